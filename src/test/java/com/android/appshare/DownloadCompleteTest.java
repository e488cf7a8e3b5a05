/*
 * Follows a download requested with AppShareUtil.downloadAndInstallApp to its end. Once the
 * download completes, the APK goes through the package installer and the outcome is posted under
 * the stat_sys_install_complete notification id. A success notification opens the app's launcher
 * activity, and a failure opens MainActivity. One test also checks the receiver that handles a
 * click on the download notification.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Downloads;

import com.android.appshare.util.AppShareUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadCompleteTest extends AppShareTestCase {
    /**
     * Requests package com.example.a with the label Alpha, which the notification title shows.
     */
    private void requestAlpha() {
        AppShareUtil.downloadAndInstallApp(context.getContentResolver(), context.getPackageName(), "com.example.a", "Alpha");
    }

    /** Runs the main looper a task at a time, collecting each install notification posted. */
    private List<Notification> installNotifications() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Notification> posted = new ArrayList<Notification>();
        // Each notification is recorded and cancelled after one task, because a later post with
        // the same id would replace it and the earlier outcome would be lost.
        while (!looper.isIdle()) {
            looper.runOneTask();
            Notification notification = shadowOf(manager).getNotification(R.drawable.stat_sys_install_complete);
            if (notification != null) {
                posted.add(notification);
                manager.cancel(R.drawable.stat_sys_install_complete);
            }
        }
        return posted;
    }

    @Test
    public void aCompletedDownloadIsInstalledAndTheOutcomeNotified() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        requestAlpha();
        // The package is installed and made launchable after the request but before the looper
        // runs, so it is present when the completion is handled.
        installed("com.example.a", 1, 0);
        launchable("com.example.a");

        Notification done = installNotifications().get(0);
        // Exactly one installer session was created.
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("Alpha", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alpha installed", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.example.a.Main",
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anApkThatCannotBeReadIsNotifiedAsAFailedInstall() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        // With the catalog APK deleted, the downloaded file cannot be read, and exactly one
        // failure notification follows.
        new File(catalogDir, "apk/com.example.a.apk").delete();
        requestAlpha();

        List<Notification> posted = installNotifications();
        assertEquals(1, posted.size());
        Notification failed = posted.get(0);
        assertEquals("Alpha could not be installed", failed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aClickOnTheDownloadNotificationOpensTheDownloadList() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        requestAlpha();
        // Row 1 of the download provider; the receiver opens the download list with this Uri as
        // its data.
        Uri row = Uri.parse(Downloads.Impl.CONTENT_URI + "/1");

        new OpenDownloadOrDownloadCompleteReceiver().onReceive(context,
                new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", row));
        Intent list = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.providers.downloads.ui.DownloadList", list.getComponent().getClassName());
        assertEquals(row, list.getData());
    }
}
