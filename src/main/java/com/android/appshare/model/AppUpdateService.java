/*
 * Runs one update check per start. It first asks AppShareUtil to fetch the suggested-apps list. A
 * background AsyncTask then walks every installed package and queries through AppShareUtil with
 * its package name and version code, collecting matches by package name. Depending on network type
 * and the auto-update preferences, it either passes each match to
 * AppShareUtil.downloadAndInstallApp or posts one notification with the match count. It then stops
 * the service. Every run logs the installed package list.
 */
package com.android.appshare.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Jlog;

import com.android.appshare.R;
import com.android.appshare.UpdateInstalledAppsActivity;
import com.android.appshare.Utils;
import com.android.appshare.util.AppShareUtil;
import com.android.appshare.util.NetworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 这个类负责软件升级的工作;
 */
public class AppUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.init(this);
        // 1: 首先获取推荐应用列表数据
        String url = "http://api.appshare.example/api?r=apps/selected";
        AppShareUtil.getAppsInfo(this, getContentResolver(), url, null);
        // 2: 然后开始检测升级
        CheckUpdateTask updateTask = new CheckUpdateTask();
        // checkUpdates runs off the main thread, and the task receives this service as its
        // Context.
        updateTask.execute(this);
        // If the process is killed before the task finishes, the system does not restart the
        // service; the next CheckUpdatesReceiver broadcast starts it again.
        return START_NOT_STICKY;
    }

    private class CheckUpdateTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            checkUpdates(params[0]);
            AppUpdateService.this.stopSelf();
            return null;
        }
    }

    /**
     * 检测软件版本升级
     * @param context
     */
    public static void checkUpdates(Context context) {
        // 1: 判断是否需要更新
        HashMap<String, String> updateAppsMap = new HashMap<String, String>();
        PackageManager pm = context.getPackageManager();
        // Flags 0 return basic PackageInfo, which is enough for packageName and versionCode.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // 记录已安装应用的包名和版本号, 最后写入日志
        StringBuilder installedAppsInfo = new StringBuilder();
        for (PackageInfo packageInfo : packages) {
            installedAppsInfo.append(packageInfo.packageName).append(":").append(packageInfo.versionCode).append(";");

            // 本地应用 有 该软件包在仓库中
            Cursor cursor =
                    AppShareUtil.querySuggestAppsHasUpdate(context.getApplicationContext().getContentResolver(),
                            new String[]{packageInfo.packageName, String.valueOf(packageInfo.versionCode)});
            // Only the first row is read. Its column 1 becomes the map value, which updateApps
            // later passes to downloadAndInstallApp.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                updateAppsMap.put(packageInfo.packageName, cursor.getString(1));
            }
            // Each cursor is closed inside the loop, so at most one stays open across hundreds of
            // packages.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // 远程仓库有新版本
        if (updateAppsMap.size() > 0) {
            // 2: 判断是否需要 notify and that's it
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // On Wi-Fi only the Wi-Fi preference counts, and off Wi-Fi only the mobile one. For
            // example, on mobile data with mobile auto-update off, 3 matches give a notification
            // counting 3 and nothing downloads.
            if ((NetworkUtil.isWifi(context) && AppShareUtil.isWifiAutoUpdate(prefs))
                    || (!NetworkUtil.isWifi(context) && AppShareUtil.isGprsAutoUpdate(prefs))) {
                // 3: 否则如果需要更新则更新之
                updateApps(context, updateAppsMap);
            } else {
                showNotification(context, updateAppsMap.size());
            }
        }

        // Runs whether or not matches were found, with entries like "com.example:12;" for each
        // installed package.
        Jlog.i("Appshare", installedAppsInfo.toString());
    }

    private static void showNotification(Context context, int updateCount) {
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //Notification情報を生成
        String titleWords = context.getString(R.string.appshare_notification_title);
        Notification notification = new Notification(R.drawable.icon, titleWords, when);

        //Notificationがタップされた時に起動されるIntentを作成
        Intent notificationIntent =
                new Intent(context, UpdateInstalledAppsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        //Notification情報のイベントにPendingIntentを追加
        String contentText = context.getString(R.string.appshare_notification_text, updateCount);
        // The title string resource id also serves as the notification id, so a later check
        // replaces the shown notification instead of adding another.
        notification.setLatestEventInfo(context, titleWords , contentText, contentIntent);
        //NotificationManagerにNotificationを通知
        nm.notify(R.string.appshare_notification_title, notification);
    }

    /**
     * 更新相应的应用
     * @param context
     * @param updateAppsMap
     */
    private static void updateApps(Context context, HashMap<String, String> updateAppsMap) {
        // HashMap has no defined order, so packages are handed over in arbitrary order, each with
        // its stored column-1 value.
        Iterator<Map.Entry<String, String>> entries = updateAppsMap.entrySet().iterator();
        // 逐个更新包名
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            AppShareUtil.downloadAndInstallApp(context.getContentResolver(), context.getPackageName(), entry.getKey(), entry.getValue());
        }
    }

}
