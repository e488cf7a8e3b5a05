/*
 * When AppShareUtil allows it, schedules a daily repeating alarm that broadcasts to
 * CheckUpdatesReceiver.
 */
package com.android.appshare.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.appshare.util.AppShareUtil;

import java.util.Calendar;

/**
 * 这个类在系统启动时被触发, 他负责开启周期循环的服务 "CheckUpdatesReceiver"
 *
 */
public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppShareUtil.needToStartUpdateService(context)) {
            Calendar calendar = Calendar.getInstance();
            // 随机在 4 点到 18 点之间每天触发一次, 服务启动后检查升级
            int startTime = (int) (Math.random() * 15) + 4;
            // Only the hour changes; minutes and seconds keep the current time, so an hour earlier
            // than now puts the first trigger in the past.
            calendar.set(Calendar.HOUR_OF_DAY, startTime);
            Intent appshareNotificationBroadcast =
                    new Intent(context, CheckUpdatesReceiver.class);
            // The same target and request code give the same PendingIntent each time, so
            // AlarmManager replaces the earlier alarm instead of adding another.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, appshareNotificationBroadcast,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake a sleeping device, and the repeat time is inexact.
            am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        }
    }
}
