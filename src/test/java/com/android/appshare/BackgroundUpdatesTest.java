/*
 * Checks the path from boot to the update service. StartupReceiver sets a repeating alarm whose
 * broadcast goes to CheckUpdatesReceiver, which starts AppUpdateService.
 * AppShareUtil.needToStartUpdateService decides this from the preferences for the current network
 * type. The service tests compare catalog versions with installed ones. They check that the
 * service either posts one notification or, with auto-update on, queues the downloads in the
 * download provider.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.android.appshare.model.AppUpdateService;
import com.android.appshare.model.CheckUpdatesReceiver;
import com.android.appshare.model.StartupReceiver;
import com.android.appshare.util.AppShareUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundUpdatesTest extends AppShareTestCase {
    /**
     * Delivers BOOT_COMPLETED and returns the alarm it scheduled, or null when none was set.
     */
    private ShadowAlarmManager.ScheduledAlarm bootAlarm() {
        new StartupReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootSetsADailyAlarmThatStartsTheUpdateService() {
        ShadowAlarmManager.ScheduledAlarm alarm = bootAlarm();
        assertNotNull(alarm);
        // 86400000 ms is 24 hours.
        assertEquals(86400000L, alarm.getIntervalMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckUpdatesReceiver.class.getName(), broadcast.getComponent().getClassName());

        new CheckUpdatesReceiver().onReceive(context, broadcast);
        assertEquals(AppUpdateService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theUpdateServiceIsNeededOnlyWhenItsNetworkAllowsUpdatesOrReminders() {
        // With the defaults on wifi the service is needed; with wifi reminders off and wifi
        // auto-update off it is not, and boot sets no alarm.
        assertTrue(AppShareUtil.needToStartUpdateService(context));
        preference("pref_key_wifi_remind_update", false);
        assertFalse(AppShareUtil.needToStartUpdateService(context));
        assertNull(bootAlarm());
        preference("pref_key_wifi_auto_update", true);
        assertTrue(AppShareUtil.needToStartUpdateService(context));

        // On mobile data only the no-wifi preferences count, so wifi auto-update alone no longer
        // starts the service.
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(AppShareUtil.needToStartUpdateService(context));
        preference("pref_key_no_wifi_remind_update", true);
        assertTrue(AppShareUtil.needToStartUpdateService(context));
    }

    @Test
    public void theServiceNotifiesOfUpdatesThatOpenTheUpdateScreen() throws Exception {
        // a and b are installed below catalog version 2 and c at version 2, so the notification
        // counts 2 updates.
        serverApp("com.example.a", SOFT, 2, true);
        serverApp("com.example.b", SOFT, 2, true);
        serverApp("com.example.c", SOFT, 2, true);
        installed("com.example.a", 1, 0);
        installed("com.example.b", 1, 0);
        installed("com.example.c", 2, 0);

        Robolectric.buildService(AppUpdateService.class).create().startCommand(0, 1);
        idle();

        Notification notification = shadowOf(notifications()).getNotification(R.string.appshare_notification_title);
        assertEquals("2 updates available", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(UpdateInstalledAppsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Without auto-update, no download is queued.
        assertEquals(0, downloads.rows.size());
    }

    @Test
    public void withAutoUpdateTheServiceRequestsEachUpdateOnce() throws Exception {
        serverApp("com.example.a", SOFT, 2, true);
        installed("com.example.a", 1, 0);
        preference("pref_key_wifi_auto_update", true);
        // The alarm may start the service in a process where MainActivity never read the id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");

        Robolectric.buildService(AppUpdateService.class).create().startCommand(0, 1);
        idle();

        assertEquals(1, downloads.rows.size());
        assertEquals("com.example.a", downloads.rows.get(0).getAsString("entity"));
        // The download Uri carries the id read while the service runs, device-2, not the one set
        // before each test.
        assertTrue(downloads.rows.get(0).getAsString("uri").endsWith("?g=device-2"));
        // When downloads were queued, no update notification is posted.
        assertNull(shadowOf(notifications()).getNotification(R.string.appshare_notification_title));
    }
}
