/*
 * Shared Robolectric setup for the app's tests. Before each test it makes a temporary catalog
 * folder and hands it to AppShareServer, registers DownloadProvider under the "downloads"
 * authority, sets a secure device id and a wifi network, and runs AsyncTask work in place.
 * Subclasses add server apps with serverApp, which rewrites catalog.json on each call, and add
 * device packages with installed and launchable. The remaining helpers drive the main looper and
 * the UI: idle, waitFor for work on other threads, rows and click for adapter views, and longPress
 * for a laid-out list.
 */
package com.android.appshare;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.appshare.host.AppShareServer;
import com.android.appshare.host.DownloadProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host for every test: the server replacement on a catalog the test writes, the download
 * provider stand-in, a device id, a network, and background tasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppShareTestCase {
    /**
     * The two list URLs that fetches pass; the suggested one returns only apps whose selected flag
     * is true.
     */
    static final String SUGGESTED = "http://api.appshare.example/api?r=apps/selected";
    static final String SHARED = "http://api.appshare.example/api?r=apps/json";
    /**
     * Category values written into catalog entries.
     */
    static final String SOFT = "\u8f6f\u4ef6";
    static final String GAME = "\u6e38\u620f";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application context;
    protected File catalogDir;
    protected DownloadProvider downloads;
    /**
     * Holds every entry serverApp added; writeCatalog serialises them all, so a test can change a
     * returned entry and call writeCatalog to change what the server sends.
     */
    private final JSONArray catalog = new JSONArray();

    @Before
    public void setUpHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        catalogDir = folder.newFolder("catalog");
        new File(catalogDir, "apk").mkdirs();
        new File(catalogDir, "icon").mkdirs();
        // Writes an empty app list, so the server has a catalog before the first serverApp.
        writeCatalog();
        AppShareServer.serve(catalogDir);
        // The provider instance is kept so tests can read its rows directly.
        downloads = Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Utils.init(context);
        network(ConnectivityManager.TYPE_WIFI);
        // doInBackground then runs on the thread that calls execute; results posted to the main
        // looper still need idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Adds an app to the catalog, with an APK file. */
    protected JSONObject serverApp(String packageName, String category, int version, boolean selected)
            throws Exception {
        // The download count and update time come from the catalog length before the add: the
        // first app gets 10 and 1000, the second 11 and 1001.
        JSONObject app = new JSONObject().put("package", packageName).put("name", "App " + packageName)
                .put("version", version).put("download", 10 + catalog.length()).put("category", category)
                .put("description", "About " + packageName).put("updatetime", 1000 + catalog.length())
                .put("suggest", 1).put("removed", 0).put("status", 1).put("selected", selected);
        catalog.put(app);
        writeCatalog();
        // Each server app also gets an APK under apk/, named after the package.
        zip(new File(catalogDir, "apk/" + packageName + ".apk"));
        return app;
    }

    protected void writeCatalog() throws Exception {
        Files.write(new File(catalogDir, "catalog.json").toPath(),
                new JSONObject().put("apps", catalog).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Installs a package on the device, its APK of the given size (0: a small zip). */
    protected PackageInfo installed(String packageName, int versionCode, long apkSize) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Local " + packageName;
        // The device APK goes in the temporary root, not in the catalog folder.
        File apk = new File(folder.getRoot(), packageName + ".apk");
        zip(apk);
        // Grows the file to the requested size, such as 5000 bytes or 20 MB, padding with zeros
        // after the zip data.
        if (apkSize > 0) {
            try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
                file.setLength(apkSize);
            }
        }
        info.applicationInfo.sourceDir = apk.getPath();
        // Installing again with the same package name replaces the entry, which is how a test can
        // set flags afterwards.
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /** Gives an installed package a launcher activity. */
    protected void launchable(String packageName) {
        // The launcher activity is named package + ".Main", the class a success notification
        // opens.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    protected static void zip(File file) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            // The one entry holds the file name, so each zip is small but not empty.
            out.write(file.getName().getBytes(StandardCharsets.UTF_8));
        }
    }

    protected void preference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** A ConnectivityManager type, or -1 for no connection. */
    protected void network(int type) {
        // A negative type clears the active network; any other type reports a connected network of
        // that type.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected void signIn(String nickname, String token) {
        AccountManager am = AccountManager.get(context);
        // The nickname and token are stored as user data on the account, where the sign-in tests
        // read and change them.
        Account account = new Account(nickname, "com.miui.auth");
        shadowOf(am).addAccount(account);
        am.setUserData(account, "nickname", nickname);
        am.setUserData(account, "token", token);
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        // setup takes the activity through create, start and resume; idle then runs whatever it
        // posted.
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    protected static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of idle and a 50 ms sleep, about 5 seconds, then the last check is
        // returned for the caller to assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The rows that the list or grid shows, laid out. */
    protected static List<View> rows(AdapterView<? extends ListAdapter> list) {
        List<View> rows = new ArrayList<View>();
        // A null convertView inflates a fresh row for each position, so these rows are not the
        // list's attached children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    protected static void click(AdapterView<? extends ListAdapter> list, int position) {
        // Calls the item click listener with a freshly built row and id 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Holds a finger on a row of the laid-out list past the long-press time, then lifts it. */
    protected static void longPress(AbsListView list, int position) {
        // Only laid-out children exist, so the child index is position minus the first visible
        // position; the row must be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper clock past the tap and long-press timeouts plus 100 ms, so the long
        // press fires before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
