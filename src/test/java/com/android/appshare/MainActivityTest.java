/*
 * Drives the tabbed main activity two ways: started from the launch intent, where switching tabs
 * by tag swaps the hosted child activity, and opened on a finished download's content URI. In the
 * download case it either hands the stored APK to a package-archive view or starts the installed
 * app, and it finishes itself.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Downloads;
import android.widget.TabHost;

import com.android.appshare.util.AppShareUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppShareTestCase {
    @Test
    public void theLauncherOpensThreeTabs() {
        // Resolving the launch intent through the package manager, rather than naming the class,
        // also checks that the manifest makes MainActivity the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        TabHost tabs = main.getTabHost();
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertTrue(main.getCurrentActivity() instanceof SuggestedAppsActivity);
        tabs.setCurrentTabByTag("remote_apps");
        assertTrue(main.getCurrentActivity() instanceof SharedAppsActivity);
        tabs.setCurrentTabByTag("installed_apps");
        assertTrue(main.getCurrentActivity() instanceof InstalledAppsActivity);
    }

    @Test
    public void aFinishedDownloadOpensTheInstalledAppOrItsApk() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        serverApp("com.example.b", SOFT, 1, true);
        // The requests are made in this order so that a's download is row 1 and b's is row 2,
        // matching the content URIs used below.
        AppShareUtil.downloadAndInstallApp(context.getContentResolver(), context.getPackageName(), "com.example.a", "A");
        AppShareUtil.downloadAndInstallApp(context.getContentResolver(), context.getPackageName(), "com.example.b", "B");
        // Only b is installed and launchable, so the two download rows take different branches.
        installed("com.example.b", 1, 0);
        launchable("com.example.b");

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(Downloads.Impl.CONTENT_URI + "/1"))).setup().get();
        Intent apk = shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        // Row 1's app is not installed, so the stored file path of the first download row is
        // viewed as a file URI.
        assertEquals("file://" + downloads.rows.get(0).getAsString("_data"), apk.getData().toString());
        assertEquals("application/vnd.android.package-archive", apk.getType());
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(Downloads.Impl.CONTENT_URI + "/2"))).setup().get();
        // Row 2's app is installed with a launchable Main activity, so that activity is started
        // instead of the APK.
        assertEquals("com.example.b.Main", shadowOf((android.app.Activity) main).getNextStartedActivity().getComponent().getClassName());
    }
}
