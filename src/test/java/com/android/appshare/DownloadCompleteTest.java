package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Downloads;

import com.android.appshare.util.AppShareUtil;

import org.junit.Test;

import java.io.File;

public class DownloadCompleteTest extends AppShareTestCase {
    private void requestAlpha() {
        AppShareUtil.downloadAndInstallApp(context.getContentResolver(), context.getPackageName(), "com.example.a", "Alpha");
    }

    private Notification installNotification() {
        idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.drawable.stat_sys_install_complete);
    }

    @Test
    public void aCompletedDownloadIsInstalledAndTheOutcomeNotified() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        requestAlpha();
        installed("com.example.a", 1, 0);
        launchable("com.example.a");

        Notification done = installNotification();
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("Alpha", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alpha installed", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.example.a.Main",
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anApkThatCannotBeReadIsNotifiedAsAFailedInstall() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        new File(catalogDir, "apk/com.example.a.apk").delete();
        requestAlpha();

        Notification failed = installNotification();
        assertEquals("Alpha could not be installed", failed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aClickOnTheDownloadNotificationOpensTheDownloadList() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        requestAlpha();
        Uri row = Uri.parse(Downloads.Impl.CONTENT_URI + "/1");

        new OpenDownloadOrDownloadCompleteReceiver().onReceive(context,
                new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", row));
        Intent list = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.providers.downloads.ui.DownloadList", list.getComponent().getClassName());
        assertEquals(row, list.getData());
    }
}
