/*
 * Pins down when the suggested-apps screen fetches, depending on the network type, the two refresh
 * preferences, and whether a list is already stored. A stored list is made by inserting one row
 * straight through the provider. A count of 1 therefore means nothing was fetched, and 3 means the
 * server's two apps were added to it. On mobile data the confirm dialog's checkbox writes the
 * mobile refresh preference.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.appshare.model.AppDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RefreshRulesTest extends AppShareTestCase {
    @Before
    public void serverHasTwoApps() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        serverApp("com.example.b", SOFT, 1, true);
    }

    /**
     * Inserts a single suggested-app row directly, without any fetch.
     */
    private void storedList() {
        ContentValues values = new ContentValues();
        values.put("packagename", "com.example.stored");
        values.put("title", "Stored");
        values.put("category", SOFT);
        values.put("created", 1);
        context.getContentResolver().insert(AppDataProvider.SUGGEST_APPS_URI, values);
    }

    private int shown(SuggestedAppsActivity activity) {
        return ((ListView) activity.findViewById(R.id.suggested_app_list)).getAdapter().getCount();
    }

    /**
     * Yields null both when no dialog was shown and when the latest one was dismissed.
     */
    private AlertDialog confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void withoutAConnectionNothingIsFetched() {
        // The screen reports the missing connection at start, and a tap on refresh still adds no
        // rows.
        network(-1);
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(0, shown(activity));
    }

    @Test
    public void onWifiTheListIsFetchedWhenThePreferenceAllowsItOrItIsEmpty() {
        storedList();
        // With the preference at its default, the stored row is kept and the two server apps join
        // it.
        assertEquals(3, shown(start(SuggestedAppsActivity.class)));

        context.getContentResolver().delete(AppDataProvider.SUGGEST_APPS_URI, null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // With wifi refresh off, only the stored row shows until the refresh button fetches.
        preference("pref_key_wifi_refresh_app_infos", false);
        storedList();
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        assertEquals(1, shown(activity));
        activity.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(3, shown(activity));

        context.getContentResolver().delete(AppDataProvider.SUGGEST_APPS_URI, null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        preference("pref_key_wifi_refresh_app_infos", false);
        // The preference is still off, but the list is empty, so the screen fetches anyway.
        assertEquals(2, shown(start(SuggestedAppsActivity.class)));
    }

    @Test
    public void onMobileDataAnEmptyListAsksFirstAndStoresTheAnswer() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        AlertDialog dialog = confirmDialog();
        assertEquals(0, shown(activity));
        // The checkbox starts checked; unchecking it before confirming stores false, and the fetch
        // itself still goes ahead.
        CheckBox check = dialog.findViewById(R.id.confirm_check);
        assertTrue(check.isChecked());
        check.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shown(activity));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_no_wifi_refresh_app_infos", true));

        // The refresh button asks again while the preference says no; cancel fetches nothing.
        ShadowAlertDialog.reset();
        // A third app stamped well in the future lets the count tell a fetch from no fetch.
        serverApp("com.example.c", SOFT, 1, true).put("updatetime", System.currentTimeMillis() + 100000);
        writeCatalog();
        activity.findViewById(R.id.refresh).performClick();
        // Because the preference is false, refresh asks again, and cancelling keeps two rows.
        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, shown(activity));

        activity.findViewById(R.id.refresh).performClick();
        // Confirming without touching the checkbox fetches the third app and stores true.
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, shown(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_no_wifi_refresh_app_infos", false));

        // Now allowed: the button fetches without asking.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.refresh).performClick();
        assertNull(confirmDialog());
    }

    @Test
    public void onMobileDataAStoredListIsKeptWithoutAsking() {
        network(ConnectivityManager.TYPE_MOBILE);
        storedList();
        SuggestedAppsActivity activity = start(SuggestedAppsActivity.class);
        // On mobile data with a stored list, no dialog appears and nothing is fetched unless the
        // mobile refresh preference is on.
        assertNull(confirmDialog());
        assertEquals(1, shown(activity));

        preference("pref_key_no_wifi_refresh_app_infos", true);
        assertEquals(3, shown(start(SuggestedAppsActivity.class)));
    }
}
