/*
 * Helpers that read per-network update settings, keep the local remote-apps and suggested-apps
 * tables in step with a JSON feed, and start account, download and install requests through
 * platform services. getAppsInfo builds a query from common parameters, the last sync time kept in
 * default preferences and the account token. It fetches the feed through getResponseText and, for
 * each entry, uses queryByPackageName to decide whether to insert, update or delete a row. The
 * feed URL passed in picks the table, the columns and the preference key, so it has to equal one
 * of the two feed URLs compared throughout. installPackage streams an APK into a PackageInstaller
 * session and reports the result to an observer on the main thread.
 */
package com.android.appshare.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Downloads;
import android.util.Log;
import android.widget.TextView;

import com.android.appshare.AppInfo;
import com.android.appshare.OpenDownloadOrDownloadCompleteReceiver;
import com.android.appshare.Utils;
import com.android.appshare.model.AppDataProvider;
import com.android.appshare.model.AppshareInternal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppShareUtil {
    /**
     * Preference keys that hold the device time of the last finished sync for each feed, in
     * milliseconds; the value is sent back as the updatetime query parameter.
     */
    private static String PREF_REMOTE_APPS_UPDATETIME = "pref_remote_apps_updatetime";
    private static String PREF_SUGGEST_APPS_UPDATETIME = "pref_suggest_apps_updatetime";
    public static int ERROR_TYPE_NOT_PASS_VERIFICATION = 401;


    /**
     * The Wi-Fi flags default to update off, remind on and refresh on, while the mobile-data flags
     * below all default to off. With no saved choices, only the Wi-Fi reminder turns the update
     * service on.
     */
    public static boolean isWifiAutoUpdate(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_wifi_auto_update",
                false);
    }

    public static boolean isWifiAutoRemind(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_wifi_remind_update",
                true);
    }

    public static boolean isWifiRefreshAppInfos(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_wifi_refresh_app_infos",
                true);
    }

    public static boolean isGprsAutoUpdate(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_no_wifi_auto_update",
                false);
    }

    public static boolean isGprsAutoRemind(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_no_wifi_remind_update",
                false);
    }

    public static boolean isGprsRefreshAppInfos(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_no_wifi_refresh_app_infos",
                false);
    }

    /**
     * Queues the APK download by inserting a row into the platform downloads provider rather than
     * fetching it here. The row names OpenDownloadOrDownloadCompleteReceiver in pkgName as the
     * class to notify, and puts the file in the purgeable cache partition.
     */
    public static void downloadAndInstallApp(ContentResolver resolver, String pkgName, String appId,
            String appName) {
        String host = "http://file.appshare.example/apps";
        // The URL has the form host/apk/<appId>.apk?g=<user id>; for example, appId 42 and user 7
        // give .../apk/42.apk?g=7.
        Uri obtainDownloadURI = Uri
                .parse(String.format("%s/apk/%s.apk?%s=%s", host, appId, "g",
                        Utils.getUserId()));
        ContentValues values = new ContentValues();

        values.put("uri", obtainDownloadURI.toString());

        values.put("visibility", Downloads.Impl.VISIBILITY_VISIBLE);
        values.put("mimetype", "application/apk-ota");

        values.put("notificationpackage", pkgName);
        values.put("notificationclass",
                OpenDownloadOrDownloadCompleteReceiver.class.getCanonicalName());
        // otheruid also lets the system UID reach the downloaded file.
        values.put("otheruid", android.os.Process.SYSTEM_UID);
        values.put("title", appName);
        values.put("hint", appName);
        // entity keeps the appId on the download row so the completion side can tell which app it
        // was; description shows only the URL's host.
        values.put("entity", appId);
        values.put("description", obtainDownloadURI.getHost());

        values.put("destination", Downloads.Impl.DESTINATION_CACHE_PARTITION_PURGEABLE);

        values.put("is_visible_in_downloads_ui", true);

        resolver.insert(Downloads.Impl.CONTENT_URI, values);

    }

    /**
     * Returns suggested-apps rows for one package with a higher version. arg must hold exactly two
     * values, in order: the package name and the version to compare against.
     */
    public static Cursor querySuggestAppsHasUpdate(ContentResolver contentResolver, String[] arg) {
        String whereClause = "packagename =? AND version >? ";
        return contentResolver.query(AppDataProvider.SUGGEST_APPS_URI, AppshareInternal.SUGGEST_APPS_PROJECTION,
                whereClause, arg, null);
    }

    /**
     * Syncs one table from the feed at url. The url must already contain a query string, because
     * more parameters are added after '&'. Database, JSON and network errors are logged and
     * swallowed, and the sync time is then left unchanged, so the next call asks for the same
     * window again.
     */
    public static void getAppsInfo(Context context, ContentResolver contentResolver, String url,
            Handler handler) {
        HashMap<String, String> queries = new HashMap<String, String>();
        Utils.addCommonQuery(queries);

        String query = url + "&" + Utils.buildQuery(queries);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String updatetimePrefKey = null;
        // Only the two feed URLs map to a sync-time key.
        if ("http://api.appshare.example/api?r=apps/selected".equals(url)) {
            updatetimePrefKey = PREF_SUGGEST_APPS_UPDATETIME;
        } else if ("http://api.appshare.example/api?r=apps/json".equals(url)) {
            updatetimePrefKey = PREF_REMOTE_APPS_UPDATETIME;
        }
        // Once a sync has finished, only entries changed since then are requested; on the first
        // call the parameter is left out and the whole list is returned.
        String updatetime = prefs.getString(updatetimePrefKey, null);
        if (updatetime != null) {
            query = query + "&updatetime=" + updatetime;
        }

        AccountInfo accountInfo = getAccountInfo(context);

        // The token is added only when the stored account carries a nickname.
        if (accountInfo.nickname != null) {
            try {
            	query = query + "&token=" + URLEncoder.encode(accountInfo.token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.v("AppShare/AppshareUtil", "error", e);
            }
        }

        Cursor cursor = null;
        try {
            // A null buffer means a non-200 status or a malformed URL; in that case nothing is
            // written and the sync time stays as it was.
            StringBuffer buf = getResponseText(query);
            if (buf != null) {
                JSONObject mainJSONObject = new JSONObject(buf.toString());
                JSONArray appList = mainJSONObject.getJSONArray("AppList");

                int length = appList.length();
                for (int i = 0; i < length; i++) {
                    // notify the handler once the first 16 entries have been processed
                    if (handler != null && i == 16) {
                        handler.sendEmptyMessage(1000);
                    }
                    // Null slots in the array are skipped without touching the table.
                    if (!appList.isNull(i)) {
                        JSONObject itemObj = appList.getJSONObject(i);
                        AppInfo appInfo = new AppInfo(itemObj);
                        Uri uri = null;

                        // Both tables get the same columns, except that only remote-apps rows get
                        // status and only suggested-apps rows get suggest.
                        ContentValues contentValues = new ContentValues();
                        if ("http://api.appshare.example/api?r=apps/json".equals(url)) {
                            uri = AppDataProvider.REMOTE_APPS_URI;

                            contentValues.put("packagename",
                                    appInfo.packageName);
                            contentValues
                                    .put("category", appInfo.category);
                            contentValues.put("created",
                                    appInfo.updateTime);
                            contentValues.put("description",
                                    appInfo.description);
                            contentValues.put("downloads",
                                    appInfo.download);
                            contentValues.put("title", appInfo.name);
                            contentValues.put("version",
                                    appInfo.version);
                            contentValues.put("status", appInfo.status);
                        } else if ("http://api.appshare.example/api?r=apps/selected".equals(url)) {
                            uri = AppDataProvider.SUGGEST_APPS_URI;

                            contentValues.put("packagename",
                                    appInfo.packageName);
                            contentValues.put("category",
                                    appInfo.category);
                            contentValues.put("created",
                                    appInfo.updateTime);
                            contentValues.put("description",
                                    appInfo.description);
                            contentValues.put("downloads",
                                    appInfo.download);
                            contentValues
                                    .put("suggest", appInfo.suggest);
                            contentValues.put("title", appInfo.name);
                            contentValues.put("version",
                                    appInfo.version);
                        }

                        // Column 3 of the projection is compared as the stored time. A row is
                        // updated only when the entry's updateTime, parsed as a long, is strictly
                        // greater: 1500 against 1200 updates, while 1200 against 1200 does not.
                        boolean isNeedUpdate = false;
                        cursor = queryByPackageName(contentResolver, url, appInfo.packageName);
                        // An existing row leads to update or delete; without one the entry is
                        // inserted.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            int id;
                            if (AppDataProvider.SUGGEST_APPS_URI.equals(uri)) {
                                id = cursor.getInt(0);
                                if (Long.parseLong(appInfo.updateTime) > cursor.getLong(3)) {
                                    isNeedUpdate = true;
                                }
                            } else {
                                id = cursor.getInt(0);
                                if (Long.parseLong(appInfo.updateTime) > cursor.getLong(3)) {
                                    isNeedUpdate = true;
                                }
                            }
                            // The row id is appended to the table URI so that update or delete
                            // touches only this row.
                            uri = ContentUris.withAppendedId(uri, id);

                            // A removed flag of 1 deletes an existing row and also keeps a new one
                            // from being inserted; any other value keeps or adds the row.
                            if (appInfo.removed == 1) {
                                contentResolver.delete(uri, null, null);
                            }else if (isNeedUpdate) {
                                contentResolver.update(uri, contentValues, null, null);
                            }
                        } else {
                            if (appInfo.removed != 1) {
                                contentResolver.insert(uri, contentValues);
                            }
                        }
                        // Closed inside the loop because each entry opens a new cursor; the
                        // finally block only catches the cursor left open when an exception ends
                        // the loop.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                // The stored sync time comes from the device clock after the loop, not from the
                // server, and is written only when the whole list was processed.
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString(updatetimePrefKey, String.valueOf(new Date().getTime()));
                edit.commit();
            }
        } catch (SQLiteException sqlException) {
            Log.e("AppShare/AppshareUtil", "error", sqlException);
        } catch (JSONException jsonException) {
            Log.e("AppShare/AppshareUtil", "error", jsonException);
        } catch (IOException ioException) {
            Log.e("AppShare/AppshareUtil", "error", ioException);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Sends a GET with a 6 s connect timeout, a 5 s read timeout and a no-cache header. It returns
     * the body lines joined with their line breaks dropped, so "a\nb" becomes "ab". It returns
     * null for a malformed URI or a non-200 status, and passes connection or read IOExceptions to
     * the caller.
     */
    public static StringBuffer getResponseText(String uri) throws IOException {
        StringBuffer buf = null;

        HttpEntity responseEntity = null;
        boolean failed = false;
        int statusCode;

        // keep the account token out of the log
        String loggedUri = uri == null ? null : uri.replaceAll("token=[^&]*", "token=***");
        Log.v("AppShare/AppshareUtil", "uri: " + loggedUri);
        try {
            URI serverUri = URI.create(uri);
            HttpUriRequest request = new HttpGet(serverUri);

            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    6000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);

            // A new client is built on each call, so no connection is shared between requests.
            final HttpClient httpClient = new DefaultHttpClient(httpParameters);
            request.addHeader("Cache-Control", "no-cache");

            HttpResponse response = httpClient.execute(request);
            statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                failed = true;
            }

            // Taken on any status, so that an error answer is consumed too
            responseEntity = response.getEntity();
        } catch (IllegalArgumentException e) {
            failed = true;
        }

        // The entity is consumed on both paths, so its content is released whether or not it was
        // read.
        if (!failed) {
            try {
                BufferedReader lineReader = new BufferedReader(new InputStreamReader(
                        responseEntity.getContent()), 2048);
                buf = new StringBuffer();

                String line = null;
                while ((line = lineReader.readLine()) != null) {
                    buf.append(line);
                }

                lineReader.close();
            } finally {
                if (responseEntity != null) {
                    responseEntity.consumeContent();
                }
            }
        } else {
            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
            buf = null;
        }

        return buf;
    }

    /**
     * Returns the rows of the table that url selects for one package, or null when url is neither
     * feed URL. Callers must handle null and close the cursor they get.
     */
    public static Cursor queryByPackageName(ContentResolver contentResolver, String url,
            String packagename) {
        Cursor cursor = null;
        if ("http://api.appshare.example/api?r=apps/json".equals(url)) {
            cursor = contentResolver.query(AppDataProvider.REMOTE_APPS_URI,
                    AppshareInternal.REMOTE_APPS_PROJECTION, "packagename = ?", new String[] {
                        packagename
                    }, null);
        } else if ("http://api.appshare.example/api?r=apps/selected".equals(url)) {
            cursor = contentResolver.query(AppDataProvider.SUGGEST_APPS_URI,
                    AppshareInternal.SUGGEST_APPS_PROJECTION,
                    "packagename = ?", new String[] {
                        packagename
                    }, null);
        }
        return cursor;
    }

    /**
     * Maps each installed package name to its versionCode; flags 0 loads no extra package details.
     */
    public static HashMap<String, Integer> getInstalledPackages(Context context) {
        HashMap<String, Integer> installedApps = new HashMap<String, Integer>();
        List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : infos) {
            installedApps.put(info.packageName, info.versionCode);
        }
        return installedApps;
    }

    /**
     * Refreshes credentials by removing the first account of this type, if there is one, and
     * starting the add-account flow again. The context is cast to Activity so the login screen can
     * be shown, so it must be one. callback receives the result of the add.
     */
    public static void updateAuthToken(Context activity, AccountManagerCallback<Bundle> callback) {
        AccountManager am = AccountManager.get(activity);
        Account[] miuiUserAccounts = am.getAccountsByType("com.miui.auth");
        if (miuiUserAccounts.length > 0) {
            am.removeAccount(miuiUserAccounts[0], null, null);
            am.addAccount("com.miui.auth", "miuiToken", null, null,
                    (Activity) activity, callback, null);
        } else {
            am.addAccount("com.miui.auth", "miuiToken", null, null,
                    (Activity) activity, callback, null);
        }
    }

    /**
     * Returns true when either the auto-update flag or the remind flag for the current network
     * kind is on. Any non-Wi-Fi state, including no network at all, uses the mobile-data flags.
     */
    public static boolean needToStartUpdateService(Context context) {
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (NetworkUtil.isWifi(context)) {
            // Wifi
            if (!isWifiAutoUpdate(defaultPrefs) && !isWifiAutoRemind(defaultPrefs)) {
                return false;
            }
        } else {
            // Gprs
            if (!isGprsAutoUpdate(defaultPrefs) && !isGprsAutoRemind(defaultPrefs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the nickname and token stored as account user data; both stay null when no account of
     * the type exists.
     */
    public static class AccountInfo {
        public String nickname;
        public String token;
    }

    public static AccountInfo getAccountInfo(Context context) {
        AccountInfo accountInfo = new AccountInfo();
        AccountManager am = AccountManager.get(context);
        // When several accounts of the type exist, only the first is read.
        Account[] miuiUserAccounts = am.getAccountsByType("com.miui.auth");

        if (miuiUserAccounts.length > 0) {
            accountInfo.nickname = am.getUserData(miuiUserAccounts[0], "nickname");
            accountInfo.token = am.getUserData(miuiUserAccounts[0], "token");
        }
        return accountInfo;
    }

    /**
     * Works like updateAuthToken but passes no callback, so the caller gets no result from the
     * add; the context must still be an Activity.
     */
    public static void addAccount(Context activity) {
        AccountManager am = AccountManager.get(activity);
        Account[] miuiUserAccounts = am.getAccountsByType("com.miui.auth");
        if (miuiUserAccounts.length > 0) {
            am.removeAccount(miuiUserAccounts[0], null, null);
        }
        am.addAccount("com.miui.auth",
                "miuiToken", null, null, (Activity) activity, null, null);
    }

    /**
     * A positive number fills the numberTextId format, so 3 is shown through that string; zero or
     * a negative number shows the plain textResourceId text.
     */
    public static void setNumberTextViewAppearance(Context context, TextView numberTextView,
            int textResourceId, int numberTextId, int number) {
        if (number > 0) {
            numberTextView.setText(context.getString(numberTextId, number));
        } else {
            numberTextView.setText(textResourceId);
        }
    }
    
    /**
     * Returns the launch intent only if some activity resolves it, otherwise null, so a non-null
     * result can be started directly.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent launchAppIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchAppIntent != null) {
            final List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(
                    launchAppIntent, 0);
            if (resolveInfoList == null || resolveInfoList.size() == 0) {
                launchAppIntent = null;
            }

        }
        return launchAppIntent;
    }

    /**
     * The path of the installed APK of the package, or null when it is not installed.
     */
    public static String getPackageInstallPath(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Installs the APK read from packageUri through a PackageInstaller session. When the platform
     * finishes the session, the observer gets the package name and INSTALL_SUCCEEDED on success, or
     * INSTALL_FAILED_INTERNAL_ERROR.
     */
    public static void installPackage(Context context, Uri packageUri,
            final IPackageInstallObserver observer, int flags, String installerPackageName) {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Caller flags are ORed onto the session's default flags rather than replacing them.
        params.installFlags |= flags;
        params.installerPackageName = installerPackageName;
        int sessionId = -1;
        try {
            sessionId = installer.createSession(params);
            final int id = sessionId;
            // The callback is registered before commit so this session's finish event cannot be
            // missed. It runs on the main looper and ignores other sessions' ids.
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int sessionId) {
                }

                @Override
                public void onBadgingChanged(int sessionId) {
                }

                @Override
                public void onActiveChanged(int sessionId, boolean active) {
                }

                @Override
                public void onProgressChanged(int sessionId, float progress) {
                }

                @Override
                public void onFinished(int finishedId, boolean success) {
                    if (finishedId == id) {
                        // Unregistering on the first matching finish means the observer is called
                        // once. The session info is read after the finish and may be null, which
                        // gives a null package name.
                        installer.unregisterSessionCallback(this);
                        PackageInstaller.SessionInfo info = installer.getSessionInfo(id);
                        observer.packageInstalled(info == null ? null : info.getAppPackageName(),
                                success ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
            PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = context.getContentResolver().openInputStream(packageUri);
            // The APK is written as one entry named base.apk with unknown length (-1), copied in 8
            // KB chunks until read returns no bytes.
            OutputStream out = session.openWrite("base.apk", 0, -1);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            // fsync makes sure the written bytes reach storage before the session is committed.
            session.fsync(out);
            out.close();
            // commit needs an IntentSender, so a broadcast with sessionId as its request code is
            // supplied. The observer's result still comes from the session callback above.
            session.commit(PendingIntent.getBroadcast(context, sessionId,
                    new Intent("com.android.appshare.INSTALL_STATUS"), 0).getIntentSender());
            session.close();
        } catch (IOException e) {
            Log.e("AppShare/AppshareUtil", "install failed", e);
            if (sessionId != -1) {
                installer.abandonSession(sessionId);
            } else {
                observer.packageInstalled(null, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
            }
        }
    }
}
