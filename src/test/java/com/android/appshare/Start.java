/*
 * Boots the whole app on a simulated device and saves a picture of its first window. Host services
 * and an active wifi network are set up first. The launcher activity is then resolved and built,
 * and a polling loop lets background work settle before the decor view is drawn into a bitmap.
 */
package com.android.appshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.android.appshare.host.AppShareServer;
import com.android.appshare.host.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part (the server replacement on the sample catalog, the download
 * provider, a device on wifi), then the launcher's activity as the platform starts it, and a
 * picture of its window in target/start.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppShareServer.serve(new File("stubs/catalog"));
        Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "start");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The class is loaded by the name the launch intent carries, so whatever the manifest
        // declares as launcher is what gets built.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        // The first tab fetches in the background; its icons load after it.
        View refresh = main.findViewById(R.id.refresh);
        // Runs at least 20 and at most 100 rounds, each draining the main looper and sleeping 100
        // ms, so roughly 2 to 10 seconds. After round 20 it stops as soon as a refresh view exists
        // and is enabled; otherwise it gives up at 100 and draws whatever is shown.
        for (int i = 0; i < 100 && (refresh == null || !refresh.isEnabled() || i < 20); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            refresh = main.findViewById(R.id.refresh);
        }

        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + main.getClass().getName() + "; its window is in target/start.png");
    }
}
