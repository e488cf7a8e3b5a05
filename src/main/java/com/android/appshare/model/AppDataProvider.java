/*
 * Serves two SQLite tables, suggested apps and remote apps, through content URIs. The URI matcher
 * maps each URI to a code: 0 and 1 for the suggest table, 10 and 11 for the remote table, with the
 * odd codes carrying a row id. Each data operation branches on that code to pick its table. For
 * item URIs, ContentProviderUtil folds the id into the selection first. Reads attach the request
 * URI to the cursor and writes call notifyChange, so open cursors learn of changes. SQLite errors
 * are logged and become null or zero results, while unknown URIs throw.
 */
package com.android.appshare.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.android.appshare.util.ContentProviderUtil;

/**
 * <p>数据提供者, 可以提供远程/本地 app 的数据服务</p>
 *
 * <p>主要的方法有:</p>
 *
 * <ul>
 *     <li>{@link #insert(android.net.Uri, android.content.ContentValues)}</li>
 *     <li>{@link #delete(android.net.Uri, String, String[])}</li>
 *     <li>{@link #update(android.net.Uri, android.content.ContentValues, String, String[])}</li>
 *     <li>{@link #query(android.net.Uri, String[], String, String[], String)}</li>
 * </ul>
 *
 */
public class AppDataProvider extends ContentProvider {

    /** 应用备选提供者的 URI, 每一条的标识为 _ID */
    public static final Uri SUGGEST_APPS_URI = Uri.parse("content://com.android.appshare.appdataprovider/" +
            AppDatabaseHelper.TABLE_NAME_SUGGEST);

    /** 远程应用提供者的 URI, 每一条的标识为 _ID */
    public static final Uri REMOTE_APPS_URI = Uri.parse("content://com.android.appshare.appdataprovider/" +
            AppDatabaseHelper.TABLE_NAME_REMOTE);

    private static final String LOG_TAG = "appshare/AppDataProvider";

    /** 匹配不同的 Uri*/
    private static final UriMatcher URI_MATCHER;

    /** 操作实际的数据库*/
    private AppDatabaseHelper mOpenHelper;

    static {
        // A URI that fits no pattern yields NO_MATCH, and each method below then throws
        // IllegalArgumentException. Since "#" matches only a numeric segment, suggest_apps/abc is
        // also NO_MATCH.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.android.appshare.appdataprovider", AppDatabaseHelper.TABLE_NAME_SUGGEST, 0);
        URI_MATCHER.addURI("com.android.appshare.appdataprovider", AppDatabaseHelper.TABLE_NAME_SUGGEST + "/#", 1);
        URI_MATCHER.addURI("com.android.appshare.appdataprovider", AppDatabaseHelper.TABLE_NAME_REMOTE, 10);
        URI_MATCHER.addURI("com.android.appshare.appdataprovider", AppDatabaseHelper.TABLE_NAME_REMOTE + "/#", 11);
    }

    @Override
    public boolean onCreate() {
        // The file is not opened here: SQLiteOpenHelper opens it, and runs onCreate or onUpgrade,
        // on the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new AppDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            // The URI is checked before the database opens, so an unknown URI throws to the
            // caller; the catch below handles only SQLiteException.
            int match = URI_MATCHER.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown uri");
            }
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            // A null or empty projection stays null, which makes db.query return every column.
            // Otherwise it is copied into an array one slot longer, leaving the caller's array
            // unchanged: {"title","version"} becomes {"title","version","_id AS _id"}.
            String[] projectionIn = null;
            if (projection != null && projection.length > 0) {
                int len = projection.length;
                projectionIn = new String[len + 1];
                System.arraycopy(projection, 0, projectionIn, 0, len);
                // 在给定的列之后追加 _id 列
                projectionIn[len] = "_id AS _id";
            }

            // 单条查询时, 把 Uri 中的 ID 转成查询条件
            if (match == 1 || match == 11) {
                // The returned string replaces the caller's selection, while selectionArgs are
                // passed through unchanged.
                selection = ContentProviderUtil.fixIdQueryUri(uri, selection);
            }
            Cursor cursor;
            // Codes 0 and 1 read the suggest table; any other code reaching here is 10 or 11,
            // because NO_MATCH already threw.
            if (match == 0 || match == 1) {
                cursor = db.query(AppDatabaseHelper.TABLE_NAME_SUGGEST, projectionIn, selection, selectionArgs,
                        null, null, sortOrder);
            } else {
                cursor = db.query(AppDatabaseHelper.TABLE_NAME_REMOTE, projectionIn, selection, selectionArgs,
                        null, null, sortOrder);
            }
            // Cursor.setNotificationUri also follows descendant URIs, so a cursor on a table URI
            // hears the row URI that insert notifies.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } catch (SQLiteException e) {
            // 在出错的时候, 返回一个 null Cursor, 不抛出Exception
            Log.e(LOG_TAG, "error", e);
            // A null cursor therefore means a database error, not an empty result, and callers
            // must check for it.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String ret;
        switch (URI_MATCHER.match(uri)) {
            case 0:
                // 匹配 content://com.android.appshare.appdataprovider/suggest_apps, 复数形式
                ret = "vnd.android.cursor.dir/suggest_apps";
                break;
            case 1:
                // 匹配 content://com.android.appshare.appdataprovider/suggest_apps/3, 单数形式
                ret = "vnd.android.cursor.item/suggest_apps";
                break;
            case 10:
                // 匹配 content://com.android.appshare.appdataprovider/remote_apps, 复数形式
                ret = "vnd.android.cursor.dir/remote_apps";
                break;
            case 11:
                // 匹配 content://com.android.appshare.appdataprovider/remote_apps/3, 单数形式
                ret = "vnd.android.cursor.item/remote_apps";
                break;
            default:
                throw new IllegalArgumentException("Unkown URL");
        }
        return ret;
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        Uri result = null;
        try {
            long rowId;
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Only table URIs are accepted. An item URI such as suggest_apps/3 falls to default
            // and throws, and this method does not catch that.
            switch (URI_MATCHER.match(url)) {
                case 0:
                    // 匹配 content://com.android.appshare.appdataprovider/suggest_apps, 复数形式, 所以不用附带ID之类
                    rowId = db.insert(AppDatabaseHelper.TABLE_NAME_SUGGEST, "title", values);
                    if (rowId > -1) {
                        // 检测是否有结果插入
                        result = ContentUris.withAppendedId(SUGGEST_APPS_URI, rowId);
                    }
                    break;
                case 10:
                    // 匹配 content://com.android.appshare.appdataprovider/remote_apps, 复数形式,
                    // 所以不用附带ID之类
                    rowId = db.insert(AppDatabaseHelper.TABLE_NAME_REMOTE, "title", values);
                    if (rowId > -1) {
                        // 检测是否有结果插入
                        result = ContentUris.withAppendedId(REMOTE_APPS_URI, rowId);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL");
            }
            // Only a successful insert notifies, and it names the new row's URI rather than the
            // table URI.
            if (result != null) {
                getContext().getContentResolver().notifyChange(result, null);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "error", e);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            // The database is opened before the URI is checked, so a failure to open returns 0
            // through the catch even for an unknown URI.
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = URI_MATCHER.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown URL");
            }
            boolean singleQuery = match == 1 || match == 11;

            if (singleQuery) {
                // For codes 1 and 11 the row id narrows the caller's selection. A table URI with a
                // null selection deletes every row of that table.
                selection = ContentProviderUtil.fixIdQueryUri(uri, selection);
            }
            ContentResolver cr = getContext().getContentResolver();
            // The notification after this switch is sent even when count is 0, but it is skipped
            // if the delete throws SQLiteException.
            switch (match) {
                case 0:
                case 1:
                    count = db.delete(AppDatabaseHelper.TABLE_NAME_SUGGEST, selection, selectionArgs);
                    break;
                case 10:
                case 11:
                    count = db.delete(AppDatabaseHelper.TABLE_NAME_REMOTE, selection, selectionArgs);
                    break;
                default:
                    break;
            }
            // 无论如何都发出通知
            cr.notifyChange(uri, null);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "error", e);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;
        try {
            // Opened before the URI check, as in delete, so an open failure returns 0 instead of
            // throwing.
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = URI_MATCHER.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unknown URL");
            }
            boolean singleQuery = match == 1 || match == 11;
            if (singleQuery) {
                // Without this step an item URI would update every row matching the caller's
                // selection, or the whole table if the selection is null.
                selection = ContentProviderUtil.fixIdQueryUri(uri, selection);
            }
            ContentResolver cr = getContext().getContentResolver();
            switch (match) {
                case 1:
                case 0:
                    ret = db.update(AppDatabaseHelper.TABLE_NAME_SUGGEST, values, selection, selectionArgs);
                    break;
                case 11:
                case 10:
                    ret = db.update(AppDatabaseHelper.TABLE_NAME_REMOTE, values, selection, selectionArgs);
                    break;
                default:
                    break;
            }
            // The request URI is notified even when ret is 0. An item URI update also reaches
            // cursors registered on its table URI.
            cr.notifyChange(uri, null);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "error", e);
        }
        return ret;
    }

}
