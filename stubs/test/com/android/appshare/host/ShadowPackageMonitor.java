/*
 * Host stand-in (Robolectric): on SDK 35 PackageMonitor registers through a package-manager
 * callback that Robolectric does not support. This shadow registers the monitor as a receiver of
 * the package broadcasts on its handler instead, and unregisters it.
 */
package com.android.appshare.host;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class ShadowPackageMonitor extends ShadowBroadcastReceiver {
    @RealObject
    private PackageMonitor monitor;

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
        ReflectionHelpers.setField(monitor, "mRegisteredContext", context);
        ReflectionHelpers.setField(monitor, "mRegisteredHandler", handler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(monitor, filter, null, handler);
    }

    @Implementation
    protected void unregister() {
        Context context = ReflectionHelpers.getField(monitor, "mRegisteredContext");
        context.unregisterReceiver(monitor);
        ReflectionHelpers.setField(monitor, "mRegisteredContext", null);
        ReflectionHelpers.setField(monitor, "mRegisteredHandler", null);
    }
}
