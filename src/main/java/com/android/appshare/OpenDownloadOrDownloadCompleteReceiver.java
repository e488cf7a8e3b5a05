/*
 * Reacts to download broadcasts for this app. When a download completes, it reads the title and
 * package name from the download row and installs the downloaded file, replacing an existing
 * package if one is present. PackageInstallObserver then posts a notification with the result and
 * a launch intent. For any other action it looks up the download row and, only for a notification
 * click, opens the system download list.
 */
package com.android.appshare;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.appshare.util.AppShareUtil;

public class OpenDownloadOrDownloadCompleteReceiver extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent) {
        ContentResolver cr = context.getContentResolver();
        Uri data = intent.getData();
        Cursor cursor = null;
        String action = intent.getAction();
        if ("android.intent.action.DOWNLOAD_COMPLETED".equals(action)) {
            assert data != null;

            // Column 0 is the title, used as the display name, and column 1 is the package name.
            // The cursor is closed in finally whether or not a row is found.
            cursor = context.getContentResolver().query(data, new String[] {
                    "title", "entity", "_data" }, null,
                    null, null);
            String packageName = null;
            String name = null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    packageName = cursor.getString(1);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // With no row, or with an empty title or package name, nothing is installed.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(packageName)) {
                PackageManager pm = context.getPackageManager();
                PackageInfo oldPackageInfo = null;
                try {
                    // GET_UNINSTALLED_PACKAGES also finds a package that was removed but kept its
                    // data, so it too is treated as existing.
                    oldPackageInfo = pm.getPackageInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed yet: a fresh install
                }
                IPackageInstallObserver observer = new PackageInstallObserver(
                        context, data, packageName, name);
                // Example: a package already known gets INSTALL_REPLACE_EXISTING and a new one
                // gets flags 0; this app's own package name is passed along.
                AppShareUtil.installPackage(context,
                        data,
                        observer,
                        (oldPackageInfo == null) ? 0
                                : PackageManager.INSTALL_REPLACE_EXISTING,
                        context.getPackageName());
            }
        } else {
            try {
                cursor = cr.query(data,
                        new String[] { "_id", "_data",
                                "mimetype",
                                "status" }, null, null, null);
                // When the row is missing, the click handling is skipped.
                if (cursor != null && cursor.moveToFirst()) {
                    // Show the download list
                    if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"
                            .equals(action)) {
                        Intent i = new Intent();
                        i.setClassName("com.android.providers.downloads.ui",
                                "com.android.providers.downloads.ui.DownloadList");
                        i.setAction("android.intent.action.VIEW_DOWNLOADS");
                        i.setData(data);
                        // NEW_TASK is needed because the activity is started from a receiver
                        // context rather than from an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    private static class PackageInstallObserver extends
            android.content.pm.IPackageInstallObserver.Stub {
        private final Context mContext;
        private final String mPackageName;
        private final String mName;

        public PackageInstallObserver(final Context context,
                final Uri packageUri, final String packageName,
                final String name) {
            mContext = context;
            mPackageName = packageName;
            mName = name;
        }

        /**
         * Any return code other than INSTALL_SUCCEEDED gives the failure text. Both strings are
         * formatted with the app name, and the notification carries a launch intent for the
         * package given to the constructor.
         */
        public void packageInstalled(String packageName, int returnCode) {
            final String msg = mContext
                    .getString(
                            returnCode == PackageManager.INSTALL_SUCCEEDED
                                    ? R.string.install_successful
                                    : R.string.install_failed, mName);
            Intent intent = AppShareUtil.getLaunchIntent(mContext, mPackageName);
            MainActivity.showNotification(mContext, intent, mName, msg, R.drawable.stat_sys_install_complete);
        }
        
    }

}
