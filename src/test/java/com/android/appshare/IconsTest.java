/*
 * Checks how the suggested apps screen loads icons. A thread named PackageIconLoader fetches each
 * icon from the server's icon folder and caches it under the package name in the cache dir. A
 * failed fetch leaves the default icon. The thread ends when the screen is destroyed, and a later
 * screen reads the cached file without the server.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

public class IconsTest extends AppShareTestCase {
    private static ImageView icon(SuggestedAppsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.suggested_app_list);
        return rows(list).get(position).findViewById(R.id.icon);
    }

    /**
     * Finds live threads by name; the test subtracts the set taken before the screen opened, so
     * loaders left by other tests do not count.
     */
    private static Set<Thread> loaderThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("PackageIconLoader")).collect(Collectors.toSet());
    }

    @Test
    public void rowsShowTheFetchedIconsAndKeepTheDefaultWhenOneFails() throws Exception {
        serverApp("com.example.a", SOFT, 1, true);
        serverApp("com.example.b", SOFT, 1, true);
        // Only a gets an icon file, so b's fetch fails; the copied PNG is expected to decode 48
        // pixels wide.
        Files.copy(new File("stubs/catalog/icon/com.example.notes.png").toPath(),
                new File(catalogDir, "icon/com.example.a.png").toPath());

        Set<Thread> others = loaderThreads();
        ActivityController<SuggestedAppsActivity> screen = Robolectric.buildActivity(SuggestedAppsActivity.class).setup();
        idle();
        SuggestedAppsActivity activity = screen.get();
        ImageView a = icon(activity, 0);
        ImageView b = icon(activity, 1);
        // The icon loads on another thread, so waitFor idles the main looper until the drawable
        // becomes a bitmap.
        assertTrue(waitFor(() -> a.getDrawable() instanceof BitmapDrawable));
        assertEquals(48, ((BitmapDrawable) a.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(context.getCacheDir(), "com.example.a").isFile());
        assertFalse(new File(context.getCacheDir(), "com.example.b").exists());
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(b.getDrawable()).getCreatedFromResId());
        // The screen's loader thread ends with the screen.
        Set<Thread> loader = loaderThreads();
        loader.removeAll(others);
        assertEquals(1, loader.size());
        screen.pause().stop().destroy();
        assertTrue(waitFor(() -> !loader.iterator().next().isAlive()));

        // The next screen shows the cached icon at once, without the server.
        new File(catalogDir, "icon/com.example.a.png").delete();
        SuggestedAppsActivity next = start(SuggestedAppsActivity.class);
        assertNotNull(((BitmapDrawable) icon(next, 0).getDrawable()).getBitmap());
        // Nothing was cached for b, so the pair's first value is null.
        assertNull(next.getSelectedAppsIcon("com.example.b").first);
    }
}
