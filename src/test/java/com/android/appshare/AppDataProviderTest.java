/*
 * Exercises the app data content provider and the catalog fetch that fills it. Each test writes
 * rows directly or writes a catalog through the AppShareTestCase helpers. It then reads the tables
 * back with versions, which flattens a query into one sorted string so a single assertEquals
 * checks a whole table. The fetch tests call AppShareUtil.getAppsInfo against the local server.
 * Where a test needs the server to send the whole list again, it clears the default shared
 * preferences.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.android.appshare.model.AppDataProvider;
import com.android.appshare.util.AppShareUtil;

import org.json.JSONObject;
import org.junit.Test;

public class AppDataProviderTest extends AppShareTestCase {
    /**
     * Only packagename and version are read back, so the title just repeats the package name.
     */
    private ContentValues app(String packageName, int version) {
        ContentValues values = new ContentValues();
        values.put("packagename", packageName);
        values.put("title", packageName);
        values.put("version", version);
        return values;
    }

    /**
     * Orders by packagename and joins each row as name:version with spaces, then trims; rows a/1
     * and b/2 give "a:1 b:2", and an empty cursor gives "". A single-row Uri works here as well as
     * a table Uri.
     */
    private String versions(Uri uri, String selection, String... args) {
        StringBuilder found = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {"packagename", "version"}, selection, args, "packagename")) {
            while (c.moveToNext()) {
                found.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
            }
        }
        return found.toString().trim();
    }

    @Test
    public void storesQueriesUpdatesAndDeletesWholeTablesAndSingleRows() {
        ContentResolver resolver = context.getContentResolver();
        // The same steps run on each table, and the first insert into each one gets id 1.
        for (Uri table : new Uri[] {AppDataProvider.SUGGEST_APPS_URI, AppDataProvider.REMOTE_APPS_URI}) {
            Uri a = resolver.insert(table, app("a", 1));
            Uri b = resolver.insert(table, app("b", 1));
            resolver.insert(table, app("c", 1));
            assertEquals(table + "/1", a.toString());
            assertEquals("a:1 b:1 c:1", versions(table, null));
            assertEquals("b:1", versions(b, null));
            // A single-row Uri still applies the extra selection: b has version 1, so "version >
            // 1" matches nothing.
            assertEquals("", versions(b, "version > ?", "1"));

            assertEquals(1, resolver.update(b, app("b", 2), null, null));
            // The id limits this update to a, and a still has version 1, so "version = 2" matches
            // no row and 0 rows change.
            assertEquals(0, resolver.update(a, app("a", 3), "version = ?", new String[] {"2"}));
            assertEquals("a:1 b:2 c:1", versions(table, null));
            assertEquals(1, resolver.delete(a, null, null));
            // After a is deleted, a whole-table update with no selection rewrites both remaining
            // rows, b and c, to x with version 5, which the delete then removes by version.
            assertEquals(2, resolver.update(table, app("x", 5), null, null));
            assertEquals(2, resolver.delete(table, "version = ?", new String[] {"5"}));
            assertEquals("", versions(table, null));
        }
        // A table Uri has the dir type and a Uri ending in an id has the item type.
        assertEquals("vnd.android.cursor.dir/suggest_apps", resolver.getType(AppDataProvider.SUGGEST_APPS_URI));
        assertEquals("vnd.android.cursor.item/suggest_apps",
                resolver.getType(ContentUris.withAppendedId(AppDataProvider.SUGGEST_APPS_URI, 4)));
        assertEquals("vnd.android.cursor.dir/remote_apps", resolver.getType(AppDataProvider.REMOTE_APPS_URI));
        assertEquals("vnd.android.cursor.item/remote_apps",
                resolver.getType(ContentUris.withAppendedId(AppDataProvider.REMOTE_APPS_URI, 4)));
    }

    @Test
    public void rejectsAnUnknownUri() {
        // Same authority as the provider, but a path it does not match.
        Uri unknown = Uri.parse("content://com.android.appshare.appdataprovider/other");
        ContentResolver resolver = context.getContentResolver();
        // Every call must throw IllegalArgumentException, including an insert aimed at a
        // single-row Uri.
        Runnable[] calls = {
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, app("a", 1)),
                () -> resolver.insert(ContentUris.withAppendedId(AppDataProvider.SUGGEST_APPS_URI, 1), app("a", 1)),
                () -> resolver.update(unknown, app("a", 1), null, null),
                () -> resolver.delete(unknown, null, null),
                () -> resolver.getType(unknown)};
        for (Runnable call : calls) {
            try {
                call.run();
                // Reached only when the call did not throw; the AssertionError is not caught
                // below.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private void fetch(String url, Handler handler) {
        AppShareUtil.getAppsInfo(context, context.getContentResolver(), url, handler);
    }

    @Test
    public void aFetchInsertsNewAppsUpdatesNewerOnesAndDeletesRemovedOnes() throws Exception {
        // Three selected apps and one unselected: the suggested fetch stores the three selected
        // ones, the shared fetch all four.
        JSONObject kept = serverApp("kept", SOFT, 1, true);
        JSONObject changed = serverApp("changed", SOFT, 1, true);
        JSONObject removed = serverApp("removed", GAME, 1, true);
        serverApp("shared.only", GAME, 1, false);
        fetch(SUGGESTED, null);
        assertEquals("changed:1 kept:1 removed:1", versions(AppDataProvider.SUGGEST_APPS_URI, null));
        fetch(SHARED, null);
        assertEquals("changed:1 kept:1 removed:1 shared.only:1", versions(AppDataProvider.REMOTE_APPS_URI, null));

        // kept gets a higher version but its old update time, so its row stays at 1; changed and
        // removed get later times, so changed becomes 2 and removed, flagged removed, loses its
        // row.
        kept.put("version", 2);
        changed.put("version", 2).put("updatetime", System.currentTimeMillis() + 100000);
        removed.put("removed", 1).put("updatetime", System.currentTimeMillis() + 100000);
        writeCatalog();
        fetch(SUGGESTED, null);
        assertEquals("changed:2 kept:1", versions(AppDataProvider.SUGGEST_APPS_URI, null));

        // Without the stored update time the server sends every app; an older one changes nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // kept's update time is now lower than the 1000 it was first sent with, so its row stays
        // at 1 although the catalog says version 2.
        kept.put("updatetime", 1);
        writeCatalog();
        fetch(SUGGESTED, null);
        assertEquals("changed:2 kept:1", versions(AppDataProvider.SUGGEST_APPS_URI, null));
    }

    @Test
    public void aLongListTellsTheHandlerOnceAfterSixteenApps() throws Exception {
        // A message with what 1000 adds 1 and any other adds 100, so the sum shows both how many
        // 1000 messages came and whether any other did.
        int[] messages = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages[0] += msg.what == 1000 ? 1 : 100;
            }
        };
        // Sixteen apps bring no message at all.
        for (int i = 0; i < 16; i++) {
            serverApp("app" + i, SOFT, 1, true);
        }
        fetch(SUGGESTED, handler);
        idle();
        assertEquals(0, messages[0]);

        // Cleared preferences make the next fetch return all 18 apps, and that brings exactly one
        // message with what 1000.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        serverApp("app16", SOFT, 1, true);
        serverApp("app17", SOFT, 1, true);
        fetch(SUGGESTED, handler);
        idle();
        assertEquals(1, messages[0]);
    }

    @Test
    public void aFailedFetchStoresNothing() throws Exception {
        // Without catalog.json the fetch fails, and neither a row nor the suggested update time
        // preference is written.
        new java.io.File(catalogDir, "catalog.json").delete();
        fetch(SUGGESTED, null);
        assertEquals("", versions(AppDataProvider.SUGGEST_APPS_URI, null));
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_suggest_apps_updatetime", null));
    }
}
