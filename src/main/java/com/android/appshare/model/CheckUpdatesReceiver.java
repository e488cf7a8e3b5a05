/*
 * Starts AppUpdateService for any broadcast it receives and ignores the intent's contents;
 * StartupReceiver's daily alarm targets it.
 */
package com.android.appshare.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *
 * 这个类负责启动 "AppUpdateService"
 *
 */
public class CheckUpdatesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent appshareUpdateService =
                new Intent(context, AppUpdateService.class);
        context.startService(appshareUpdateService);
    }
}
