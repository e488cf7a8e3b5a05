/*
 * Checks the one-key install screen and the update screen over one shared setup. The setup
 * publishes four server apps at version 2 and installs three of them at older or equal versions.
 * The one-key screen lists suggested apps and preselects those that are missing or older. The
 * update screen lists every installed app with a newer server version, whatever its suggest flag.
 * Both tests then pause and resume the screen and show that a fetch made outside it still reaches
 * the list.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.appshare.util.AppShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class OneKeyAndUpdateTest extends AppShareTestCase {
    @Before
    public void suggestedAppsAndInstalledOnes() throws Exception {
        // Installed at 1 against 2 makes an app outdated, and at 2 current. The game with suggest
        // set to 0 should reach only the update screen.
        serverApp("com.example.missing", SOFT, 2, true);
        serverApp("com.example.outdated", SOFT, 2, true);
        serverApp("com.example.current", GAME, 2, true);
        serverApp("com.example.outdated.unsuggested", GAME, 2, true).put("suggest", 0);
        writeCatalog();
        installed("com.example.outdated", 1, 0);
        installed("com.example.current", 2, 0);
        installed("com.example.outdated.unsuggested", 1, 0);
        // The fetch runs here, before either screen is built.
        AppShareUtil.getAppsInfo(context, context.getContentResolver(), SUGGESTED, null);
    }

    /**
     * Appends " (installed)" to disabled rows, so one list comparison checks both the order and
     * which rows cannot be chosen.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (View row : rows(list)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString()
                    + (row.isEnabled() ? "" : " (installed)"));
        }
        return names;
    }

    /**
     * Sorted so the check does not depend on the order in which the screen sent its download
     * requests.
     */
    private List<String> requested() {
        List<String> requested = new ArrayList<String>();
        for (android.content.ContentValues row : downloads.rows) {
            requested.add(row.getAsString("entity"));
        }
        java.util.Collections.sort(requested);
        return requested;
    }

    /** A suggested app that the server adds after the last fetch. */
    private void addedLater(String packageName) throws Exception {
        // Stamping the entry just past now marks it as added after the last fetch, and rewriting
        // the catalog publishes it.
        serverApp(packageName, SOFT, 2, true).put("updatetime", System.currentTimeMillis() + 1);
        writeCatalog();
    }

    @Test
    public void oneKeyInstallPreselectsTheSuggestedAppsThatAreMissingOrOutdated() throws Exception {
        ActivityController<OneKeyInstallAppsActivity> screen =
                Robolectric.buildActivity(OneKeyInstallAppsActivity.class).setup();
        idle();
        OneKeyInstallAppsActivity activity = screen.get();
        TextView install = activity.findViewById(R.id.install);
        // Missing and outdated are preselected; current is listed but disabled, and the
        // unsuggested app is left out.
        assertEquals("Install (2)", install.getText().toString());
        ListView list = activity.findViewById(R.id.onekey_install_app_list);
        assertEquals(List.of("App com.example.current (installed)", "App com.example.missing",
                "App com.example.outdated"), names(list));

        // Position 2 is the outdated app; the click deselects it, so only the missing app is
        // requested.
        click(list, 2);
        assertEquals("Install (1)", install.getText().toString());
        install.performClick();
        assertEquals(List.of("com.example.missing"), requested());

        // Left and shown again, the list still follows a fetch made elsewhere (the daily check).
        screen.pause().resume();
        addedLater("com.example.later");
        AppShareUtil.getAppsInfo(context, context.getContentResolver(), SUGGESTED, null);
        idle();
        assertTrue(names(list).contains("App com.example.later"));
    }

    @Test
    public void theUpdateScreenPreselectsEveryInstalledAppWithANewerVersion() throws Exception {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(R.string.appshare_notification_title, new Notification());

        ActivityController<UpdateInstalledAppsActivity> screen =
                Robolectric.buildActivity(UpdateInstalledAppsActivity.class).setup();
        idle();
        UpdateInstalledAppsActivity activity = screen.get();
        // Opening the screen cancels the notification posted above under the title's string id.
        assertNull(shadowOf(notifications).getNotification(R.string.appshare_notification_title));
        TextView update = activity.findViewById(R.id.install);
        assertEquals("Update (2)", update.getText().toString());
        ListView list = activity.findViewById(R.id.update_installed_apps_list);
        // The unsuggested game comes first, under a game header in row 0, ahead of the soft app.
        assertEquals(List.of("App com.example.outdated.unsuggested", "App com.example.outdated"), names(list));
        assertEquals(GAME, ((TextView) rows(list).get(0).findViewById(R.id.category_seperator)).getText().toString());

        update.performClick();
        assertEquals("Update", update.getText().toString());
        assertEquals(List.of("com.example.outdated", "com.example.outdated.unsuggested"), requested());

        // Left and shown again, the list follows a fetch made elsewhere (the daily check), and
        // Refresh still brings in an update that the server added meanwhile.
        screen.pause().resume();
        // The app is installed at 1 before the server offers 2, so the fetch finds it as an
        // update.
        installed("com.example.later", 1, 0);
        addedLater("com.example.later");
        AppShareUtil.getAppsInfo(context, context.getContentResolver(), SUGGESTED, null);
        idle();
        assertTrue(names(list).contains("App com.example.later"));
        installed("com.example.latest", 1, 0);
        addedLater("com.example.latest");
        // No outside fetch this time: the screen's own refresh button must bring in the new app.
        activity.findViewById(R.id.refresh).performClick();
        idle();
        assertTrue(names(list).contains("App com.example.latest"));
    }
}
