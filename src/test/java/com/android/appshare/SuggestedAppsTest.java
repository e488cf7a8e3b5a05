/*
 * Covers the suggested-apps list from fetch to install. Each test publishes a few server apps,
 * starts the screen so it fetches them, and inspects the rows. The checks cover category headers,
 * the installed and update marks, selection by tap, the batch install through the download
 * provider and the package installer, and rows marked by a package-added broadcast. They also
 * cover the long-press details dialog and the options menu, including the defaults on its settings
 * screen.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.appshare.util.AppShareUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class SuggestedAppsTest extends AppShareTestCase {
    @Test
    public void showsTheFetchedAppsByCategoryWithTheirMarks() throws Exception {
        serverApp("com.example.game", GAME, 2, true);
        // Old is installed at 4 against 5 and current at 3 against 3, so only old needs an update;
        // the app published with false stays out of the list.
        serverApp("com.example.old", SOFT, 5, true);
        serverApp("com.example.current", SOFT, 3, true);
        serverApp("com.example.notsuggested", SOFT, 1, false);
        installed("com.example.old", 4, 0);
        installed("com.example.current", 3, 0);

        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);

        ListView list = activity.findViewById(R.id.suggested_app_list);
        List<View> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals("3 suggested apps", ((TextView) activity.findViewById(R.id.app_numbers)).getText().toString());
        // The game row carries a header and so does the first soft row, while the next soft row
        // hides its header because the category does not change.
        TextView first = rows.get(0).findViewById(R.id.category_seperator);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(GAME, first.getText().toString());
        TextView softHeader = rows.get(1).findViewById(R.id.category_seperator);
        assertEquals(SOFT, softHeader.getText().toString());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.category_seperator).getVisibility());
        for (View row : rows) {
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            ImageView select = row.findViewById(R.id.select_icon);
            // The update mark is the name label's right-hand compound drawable, index 2 in left,
            // top, right, bottom order.
            boolean updateMark = ((TextView) row.findViewById(R.id.name)).getCompoundDrawables()[2] != null;
            if (name.equals("App com.example.current")) {
                // The installed same-version app is disabled and shows the installed icon; every
                // other row stays selectable.
                assertFalse(row.isEnabled());
                assertEquals(R.drawable.installed, shadowOf(select.getDrawable()).getCreatedFromResId());
            } else {
                assertTrue(row.isEnabled());
            }
            assertEquals(name.equals("App com.example.old"), updateMark);
        }
    }

    @Test
    public void installsTheSelectedAppsThroughTheDownloadProvider() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        serverApp("com.example.b", SOFT, 1, true);
        serverApp("com.example.c", SOFT, 1, true);
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        ListView list = activity.findViewById(R.id.suggested_app_list);
        TextView install = activity.findViewById(R.id.install);

        click(list, 0);
        // Positions 0 and 2 are picked so the middle row stays unselected.
        click(list, 2);
        assertEquals("Install (2)", install.getText().toString());
        install.performClick();
        idle();

        // Once the batch is handed off, the selection clears and the button loses its count.
        assertEquals("Install", install.getText().toString());
        assertEquals(2, downloads.rows.size());
        for (android.content.ContentValues row : downloads.rows) {
            String pkg = row.getAsString("entity");
            // Each row carries the package's APK URL with a device query, names the app's receiver
            // as its notification class, and ends at status 200.
            assertEquals("http://file.appshare.example/apps/apk/" + pkg + ".apk?g=device-1", row.getAsString("uri"));
            assertEquals(OpenDownloadOrDownloadCompleteReceiver.class.getName(), row.getAsString("notificationclass"));
            assertEquals(200, (int) row.getAsInteger("status"));
        }
        // Both downloads reached the app's receiver, which committed an install session for each.
        assertEquals(2, context.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void anInstallThatFinishesWhileTheListIsOpenMarksItsRow() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        serverApp("com.example.b", SOFT, 1, true);
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        ListView list = activity.findViewById(R.id.suggested_app_list);
        // Only a is selected and sent to install, yet both packages are then announced as added.
        click(list, 0);
        activity.findViewById(R.id.install).performClick();

        for (String pkg : new String[] {"com.example.a", "com.example.b"}) {
            Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null));
            // The uid and user handle extras are filled in as a system package-added broadcast
            // carries them.
            added.putExtra(Intent.EXTRA_UID, 10001);
            added.putExtra("android.intent.extra.user_handle", 0);
            context.sendBroadcast(added);
        }
        idle();

        List<View> rows = rows(list);
        // The broadcast for b, which was not requested from this list, leaves its row enabled.
        assertFalse(rows.get(0).isEnabled());
        assertTrue(rows.get(1).isEnabled());
    }

    @Test
    public void aLongPressShowsTheAppsDetails() throws Exception {
        serverApp("com.example.a", SOFT, 7, true);
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        ListView list = activity.findViewById(R.id.suggested_app_list);

        longPress(list, 0);
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("App com.example.a", dialog.getTitle().toString());
        assertEquals("Package: com.example.a\nVersion: 7\nSize: 10", dialog.getMessage().toString());
        // The long press is not also a tap: the app stays unselected.
        assertEquals("Install", ((TextView) activity.findViewById(R.id.install)).getText().toString());
    }

    @Test
    public void theMenuOpensAboutDownloadsSettingsAndUpdates() {
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(shadow.clickMenuItem(R.id.menu_about));
        ShadowAlertDialog about = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("About", about.getTitle().toString());
        assertEquals(activity.getString(R.string.agreement_msg), about.getMessage().toString());

        assertTrue(shadow.clickMenuItem(R.id.menu_download_page));
        // The downloads page is the platform download list, started by component name.
        assertEquals("com.android.providers.downloads.ui.DownloadList",
                shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.menu_update_apps_page));
        assertEquals(UpdateInstalledAppsActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadow.clickMenuItem(R.id.menu_settings));
        Intent settings = shadow.getNextStartedActivity();
        // The preference screen is built from the intent the menu started, so the test also checks
        // where that intent leads.
        AppPreferenceActivity preferences = Robolectric.buildActivity(AppPreferenceActivity.class, settings)
                .setup().get();
        // An empty preferences file makes each getter return its built-in default, and each
        // checkbox on the settings screen must start in that same state.
        SharedPreferences none = context.getSharedPreferences("none", 0);
        boolean[] defaults = {AppShareUtil.isWifiAutoUpdate(none), AppShareUtil.isWifiAutoRemind(none),
                AppShareUtil.isWifiRefreshAppInfos(none), AppShareUtil.isGprsAutoUpdate(none),
                AppShareUtil.isGprsAutoRemind(none), AppShareUtil.isGprsRefreshAppInfos(none)};
        // The keys follow the getters' order: three wifi settings, then three no-wifi ones matched
        // with the Gprs getters.
        String[] keys = {"pref_key_wifi_auto_update", "pref_key_wifi_remind_update",
                "pref_key_wifi_refresh_app_infos", "pref_key_no_wifi_auto_update",
                "pref_key_no_wifi_remind_update", "pref_key_no_wifi_refresh_app_infos"};
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) preferences.findPreference(keys[i]);
            assertEquals(keys[i], defaults[i], box.isChecked());
        }
    }
}
