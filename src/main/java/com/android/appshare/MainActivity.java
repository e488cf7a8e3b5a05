/*
 * Hosts three tabs, each backed by its own activity: suggested apps, shared apps and the
 * installed-apps upload screen. When started with a VIEW intent, it looks up the package named by
 * the data URI and launches it. If that package is not installed, it instead opens the file path
 * from the same row as an APK for installation, finishing itself either way. showNotification is a
 * static helper that other screens call to post status notifications.
 */
package com.android.appshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.android.appshare.util.AppShareUtil;

public class MainActivity extends TabActivity {
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(this);
        createTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            Uri uri = intent.getData();
            String[] columns = {
                    "entity",
                    "_data"
            };
            // Column 0 is the package name and column 1 the file path; only the first row is read.
            Cursor c = getContentResolver().query(uri, columns, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    String packageName = c.getString(0);
                    Intent launchIntent = AppShareUtil.getLaunchIntent(this, packageName);
                    // With no launch intent and no install path, the stored file is handed to the
                    // package installer. An app that is installed but cannot be launched leads to
                    // no action.
                    if (launchIntent == null) {
                        String path = AppShareUtil.getPackageInstallPath(this, packageName);
                        if (path == null) {
                            launchIntent = new Intent(Intent.ACTION_VIEW);
                            launchIntent.setDataAndType(Uri.parse("file://" + c.getString(1)),
                                    "application/vnd.android.package-archive");
                        }
                    }
                    if (launchIntent != null) {
                        // The activity finishes so that only the started target remains.
                        finish();
                        startActivity(launchIntent);
                    }
                }
                c.close();
            }
        }
    }

    private void createTabs() {
        mTabHost = getTabHost();

        TabSpec suggestedAppsListSpec = mTabHost.newTabSpec("suggested_apps");
        suggestedAppsListSpec.setIndicator(getText(R.string.suggested_apps_tab_title));
        Intent suggestedAppsListIntent = new Intent(this, SuggestedAppsActivity.class);
        suggestedAppsListSpec.setContent(suggestedAppsListIntent);

        TabSpec remoteAppsListSpec = mTabHost.newTabSpec("remote_apps");
        remoteAppsListSpec.setIndicator(getText(R.string.shared_apps_tab_title));
        Intent remoteAppsListIntent = new Intent(this, SharedAppsActivity.class);
        remoteAppsListSpec.setContent(remoteAppsListIntent);

        TabSpec installedAppsListSpec = mTabHost.newTabSpec("installed_apps");
        installedAppsListSpec.setIndicator(getText(R.string.installed_apps_tab_title));
        Intent installedAppsListIntent = new Intent(this, InstalledAppsActivity.class);
        installedAppsListSpec.setContent(installedAppsListIntent);

        // Adding all TabSpec to TabHost
        mTabHost.addTab(suggestedAppsListSpec);
        mTabHost.addTab(remoteAppsListSpec);
        mTabHost.addTab(installedAppsListSpec);
    }

    /**
     * id serves as both the small icon resource and the notification id, so calls with the same id
     * replace each other. Without an intent, tapping opens MainActivity. The pending intent uses
     * request code 0 and is one-shot, and the notification clears on tap and plays the default
     * sound.
     */
    public static void showNotification(Context context, Intent intent, String title, String message,
            int id) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification(id, message, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(context, title, message, contentIntent);
        manager.notify(id, notification);
    }
}
