/*
 * Creates and versions the SQLite file behind the provider. It holds two tables with the same
 * columns except the last, which is suggest in one and status in the other. SQLiteOpenHelper calls
 * onCreate when the file does not yet exist and onUpgrade when the stored version is below
 * DB_VERSION. The upgrade discards both tables and rebuilds them, so cached rows and icons do not
 * survive a version change.
 */
package com.android.appshare.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <p>这个类负责创建/更新数据库. 其中包括两个表, 一个是 TABLE_NAME_SUGGEST, 另一个是
 * TABLE_NAME_REMOTE. 表结构如下:</p>
 *
 * <p><table>
 *     <tr><td>字段名</td><td>备注</td><td>数据类型</td></tr>
 *
 *     <tr><td>_id</td><td>主键自增长</td><td>INTEGER PRIMARY KEY</td></tr>
 *     <tr><td>title</td><td>名称</td><td>TEXT</td></tr>
 *     <tr><td>packagename</td><td>包名</td><td>TEXT NOT NULL</td></tr>
 *     <tr><td>description</td><td>相关信息， 在用户点开以后会显示</td><td>TEXT</td></tr>
 *     <tr><td>category</td><td>种类. 如游戏, 生活等等</td><td>TEXT</td></tr>
 *     <tr><td>downloads</td><td>这个appshare 已经下载的次数统计</td><td>LONG DEFAULT 0</td></tr>
 *     <tr><td>version</td><td>当前最新版本, 用于和本地的版本做比较</td><td>INTEGER DEFAULT 0</td></tr>
 *     <tr><td>created</td><td>添加到 appshare 创建的时间</td><td>LONG DEFAULT 0</td></tr>
 *     <tr><td>icon</td><td>缓存到数据库中的图标</td><td>BLOB DEFAULT NULL</td></tr>
 *     <tr><td>suggest/status</td><td>是否是推荐应用/本地应用是否可以升级, suggest仅TABLE_NAME_SUGGEST</td>
 *     <td>INTEGER DEFAULT 0</td></tr>
 * </table></p>
 *
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    public static final String LOG_TAG = "appshare/AppDatabaseHelper";

    /** 数据库建名 */
    private static final String DB_NAME = "appshare.db";
    /** 数据库版本 */
    private static final int DB_VERSION = 3;

    /** 最新应用列表的一次性获取 */
    public static final String TABLE_NAME_SUGGEST = "suggest_apps";
    /** 所有安装应用（有仓库映射返回）的版本号获取 */
    public static final String TABLE_NAME_REMOTE = "remote_apps";

    /** 构造出表 TABLE_NAME_SUGGEST的SQL*/
    static final String CREATE_TB_SUGGEST_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME_SUGGEST + " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "title TEXT," +
                    "packagename TEXT NOT NULL," +
                    "description TEXT," +
                    "category TEXT," +
                    "downloads LONG DEFAULT 0," +
                    "version INTEGER DEFAULT 0," +
                    "created LONG DEFAULT 0," +
                    "icon BLOB DEFAULT NULL," +
                    "suggest INTEGER DEFAULT 0" +
                    ");";

    /** 构造出表 TABLE_NAME_REMOTE 为远程本地应用绑定的表 的SQL*/
    static final String CREATE_TB_REMOTE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME_REMOTE + " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "title TEXT," +
                    "packagename TEXT NOT NULL," +
                    "description TEXT," +
                    "category TEXT," +
                    "downloads LONG DEFAULT 0," +
                    "version INTEGER DEFAULT 0," +
                    "created LONG DEFAULT 0," +
                    "icon BLOB DEFAULT NULL," +
                    "status INTEGER DEFAULT 0" +
                    ");";

    /**
     * A null factory selects the default cursor; the file is opened only when a database is first
     * requested.
     */
    public AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onUpgrade also ends by calling onCreate, so a table added here appears both on fresh
        // installs and after upgrades.
        db.execSQL(CREATE_TB_SUGGEST_TABLE_SQL);
        db.execSQL(CREATE_TB_REMOTE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // IF EXISTS lets the drop succeed on a file that lacks either table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SUGGEST);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_REMOTE);
        } catch (SQLException ex) {
            Log.e(LOG_TAG, "couldn't drop table in downloads database");
            // Rethrowing skips onCreate, so a failed drop propagates to whoever requested the
            // database instead of leaving half-rebuilt tables.
            throw ex;
        }
        onCreate(db);
    }

}
