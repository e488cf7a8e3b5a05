/*
 * Checks the installed apps screen and uploading. Setup clears the activity's static
 * uploaded-package field and sets the locale to China. It puts three apps on the server at version
 * 3 and installs five packages, one flagged as a system app. It then fetches both lists, so the
 * screen filters against stored rows. Tests select rows and press upload, accepting dialogs with
 * confirm. They read the results from the uploads folder and from notifications titled with the
 * app's label.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.appshare.util.AppShareUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstalledAppsTest extends AppShareTestCase {
    private final Locale locale = Locale.getDefault();

    @Before
    public void installedApps() throws Exception {
        // The static field keeps its value between tests in one process, so uploads from an
        // earlier test could otherwise hide rows.
        ReflectionHelpers.setStaticField(InstalledAppsActivity.class, "sUploadedAppPackageNames", null);
        Locale.setDefault(Locale.CHINA);
        serverApp("com.example.shared", SOFT, 3, false);
        serverApp("com.example.suggested", SOFT, 3, true);
        serverApp("com.example.newer", SOFT, 3, false);
        installed("com.example.shared", 3, 0);
        installed("com.example.suggested", 2, 0);
        installed("com.example.newer", 4, 0);
        installed("com.example.local", 1, 5000);
        PackageInfo system = installed("com.example.system", 1, 0);
        // Reinstalling replaces the entry, now flagged FLAG_SYSTEM.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(system);
        AppShareUtil.getAppsInfo(context, context.getContentResolver(), SHARED, null);
        AppShareUtil.getAppsInfo(context, context.getContentResolver(), SUGGESTED, null);
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault is JVM-wide, so the saved locale is put back for later tests.
        Locale.setDefault(locale);
    }

    private static List<String> shown(InstalledAppsActivity activity) {
        List<String> shown = new ArrayList<String>();
        ListView list = activity.findViewById(R.id.installed_app_list);
        for (View row : rows(list)) {
            // Each row becomes "label, description".
            shown.add(((TextView) row.findViewById(R.id.name)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return shown;
    }

    /**
     * Clicks every row whose label matches, which toggles its selection.
     */
    private static void select(InstalledAppsActivity activity, String label) {
        ListView list = activity.findViewById(R.id.installed_app_list);
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(label)) {
                row.performClick();
            }
        }
    }

    /**
     * Returns the notification titled with the label, or null.
     */
    private Notification uploadNotification(String label) {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (label.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheInstalledAppsThatNoServerListHasAtTheirVersion() {
        InstalledAppsActivity activity = start(InstalledAppsActivity.class);
        List<String> shown = shown(activity);
        // The app's own row is removed first, its size being its APK length in whole KB; newer (4
        // above 3) and local (5000 bytes, shown as 4 KB) remain, while shared, suggested and
        // system are left out.
        shown.remove("App Share, Version 1, " + new File(context.getApplicationInfo().sourceDir).length() / 1024 + " KB");
        assertEquals(List.of("Local com.example.newer, Version 4, 0 KB", "Local com.example.local, Version 1, 4 KB"),
                shown);
        // The count of 3 covers the app itself, newer and local.
        assertEquals("3 apps to share", ((TextView) activity.findViewById(R.id.app_numbers)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nickname).getVisibility());

        // After sign-in, a new screen hides the login button and shows the nickname.
        signIn("Tester", "token-1");
        activity = start(InstalledAppsActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals("Tester", ((TextView) activity.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void uploadsTheSelectedAppsAfterTheAgreementIsAcceptedOnce() throws Exception {
        signIn("Tester", "token-1");
        InstalledAppsActivity activity = start(InstalledAppsActivity.class);
        select(activity, "Local com.example.local");
        activity.findViewById(R.id.upload).performClick();
        // The first upload first shows the agreement dialog, and the upload runs only after it is
        // accepted.
        assertEquals(activity.getString(R.string.agreement_msg),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        confirm();

        assertTrue(new File(catalogDir, "uploads/com.example.local.apk").isFile());
        assertEquals("Local com.example.local uploaded",
                uploadNotification("Local com.example.local").extras.getString(Notification.EXTRA_TEXT));
        // The uploaded app drops out of the list, leaving 2 rows.
        assertEquals(2, shown(activity).size());

        // Reset so the latest dialog comes only from this second upload; the agreement is not
        // asked again, so a progress dialog shows.
        ShadowAlertDialog.reset();
        select(activity, "Local com.example.newer");
        activity.findViewById(R.id.upload).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(new File(catalogDir, "uploads/com.example.newer.apk").isFile());
    }

    @Test
    public void holdsBackLargeApksAndReportsRejectedUploads() throws Exception {
        signIn("Tester", "token-1");
        installed("com.example.large", 1, 20 * 1024 * 1024);
        File text = new File(installed("com.example.text", 1, 0).applicationInfo.sourceDir);
        java.nio.file.Files.write(text.toPath(), "not a zip".getBytes());
        InstalledAppsActivity activity = start(InstalledAppsActivity.class);
        // The agreement is marked accepted directly, so the first dialog shown is the size
        // warning.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("agreement_accepted", true).commit();

        select(activity, "Local com.example.large");
        select(activity, "Local com.example.text");
        activity.findViewById(R.id.upload).performClick();
        ShadowAlertDialog warning = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // The 20 MB APK is held back and listed one label per line; the text APK is not a zip, so
        // its upload fails.
        assertEquals("These apps are 20 MB or more and will not be uploaded", warning.getTitle().toString());
        assertEquals("Local com.example.large\n", warning.getMessage().toString());
        confirm();
        assertEquals("Local com.example.text could not be uploaded",
                uploadNotification("Local com.example.text").extras.getString(Notification.EXTRA_TEXT));
        assertNull(uploadNotification("Local com.example.large"));
        // A failed file keeps the account, and the uploads folder was never created, so list
        // returns null.
        assertEquals(1, AccountManager.get(context).getAccounts().length);
        assertEquals(null, new File(catalogDir, "uploads").list());

        // Outside China the token goes with the upload too.
        Locale.setDefault(Locale.US);
        select(activity, "Local com.example.local");
        activity.findViewById(R.id.upload).performClick();
        idle();
        assertEquals("Local com.example.local uploaded",
                uploadNotification("Local com.example.local").extras.getString(Notification.EXTRA_TEXT));

        // A token that the server refuses: the upload fails and the app signs in again.
        AccountManager am = AccountManager.get(context);
        // An empty token is refused by the server, which makes the upload fail and removes the
        // account.
        am.setUserData(am.getAccounts()[0], "token", "");
        activity = start(InstalledAppsActivity.class);
        select(activity, "Local com.example.newer");
        activity.findViewById(R.id.upload).performClick();
        idle();
        assertEquals("Local com.example.newer could not be uploaded",
                uploadNotification("Local com.example.newer").extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, am.getAccounts().length);
    }
}
