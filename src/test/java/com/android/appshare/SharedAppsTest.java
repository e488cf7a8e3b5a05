/*
 * Exercises the shared-apps grid, which shows server apps one category at a time with status
 * marks, a search box, a sort menu and a long-press dialog. The setup publishes four soft apps and
 * one game, installs two of them, and starts the activity. Its queued background tasks run only
 * afterwards, followed by draining the main looper. The helpers read the grid through its adapter,
 * whose items are string arrays holding the package name first.
 */
package com.android.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.appshare.host.AppShareServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SharedAppsTest extends AppShareTestCase {
    /**
     * Both are set by the setup before each test; the grid is looked up only after the queued
     * fetch has run.
     */
    private SharedAppsActivity activity;
    private GridView grid;

    @Before
    public void sharedApps() throws Exception {
        // Plain gets a fixed early update time. Pending has status 0 and 99 downloads, which the
        // marks and the download sort below depend on.
        serverApp("com.example.plain", SOFT, 2, false).put("updatetime", 5000);
        serverApp("com.example.pending", SOFT, 2, false).put("status", 0).put("download", 99);
        serverApp("com.example.outdated", SOFT, 2, false);
        serverApp("com.example.current", SOFT, 2, true);
        serverApp("com.example.game", GAME, 2, false);
        writeCatalog();
        installed("com.example.outdated", 1, 0);
        installed("com.example.current", 2, 0);
        // The first fetch ends after the activity has started, as it does on a device.
        List<Runnable> fetches = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        activity = start(SharedAppsActivity.class);
        // Restoring the inline executor before running the queue lets any task the queued work
        // starts run at once too.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        fetches.forEach(Runnable::run);
        idle();
        grid = activity.findViewById(R.id.shared_apps_grid);
    }

    private View row(String packageName) {
        // Asks the adapter for a new view at the package's position, so the marks reflect the
        // current state.
        return grid.getAdapter().getView(position(packageName), null, grid);
    }

    private int position(String packageName) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((String[]) grid.getAdapter().getItem(i))[0].equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Folds visibility and image into one int: 0 when hidden, otherwise the resource id the
     * drawable was created from.
     */
    private static int mark(View row, int id) {
        ImageView mark = row.findViewById(id);
        return mark.getVisibility() != View.VISIBLE ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.add(((String[]) grid.getAdapter().getItem(i))[0].substring("com.example.".length()));
        }
        return shown;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theGridShowsEachCategoryWithItsMarks() {
        // The default sort is by date; plain, with the earliest update time, comes first, and the
        // game is absent.
        assertEquals(List.of("plain", "current", "outdated", "pending"), shown());
        assertEquals("4 apps in " + SOFT, text(R.id.app_numbers));

        View pending = row("com.example.pending");
        // Status 0 disables a row even though the app is not installed.
        assertFalse(pending.isEnabled());
        assertEquals(R.drawable.need_check_icon, mark(pending, R.id.status_icon));
        assertEquals(0, mark(pending, R.id.select_icon));
        View outdated = row("com.example.outdated");
        assertTrue(outdated.isEnabled());
        assertEquals(R.drawable.update_icon, mark(outdated, R.id.status_icon));
        View current = row("com.example.current");
        assertFalse(current.isEnabled());
        assertEquals(R.drawable.installed, mark(current, R.id.select_icon));
        assertEquals(0, mark(row("com.example.plain"), R.id.status_icon));

        // Tapping the disabled pending row selects nothing, so the count reflects only plain.
        click(grid, position("com.example.pending"));
        click(grid, position("com.example.plain"));
        assertEquals("Install (1)", text(R.id.install));
        assertEquals(17302434, mark(row("com.example.plain"), R.id.select_icon));
        activity.findViewById(R.id.install).performClick();
        assertEquals(1, downloads.rows.size());
        assertEquals("com.example.plain", downloads.rows.get(0).getAsString("entity"));

        // Switching category replaces the grid contents and disables the chosen category's button
        // while re-enabling the other.
        activity.findViewById(R.id.game_category).performClick();
        assertEquals(List.of("game"), shown());
        assertEquals("1 apps in " + GAME, text(R.id.app_numbers));
        assertFalse(activity.findViewById(R.id.game_category).isEnabled());
        assertTrue(activity.findViewById(R.id.soft_category).isEnabled());
    }

    @Test
    public void searchMatchesTitlesAndPackagesAndBackRestoresTheList() {
        activity.findViewById(R.id.search_button).performClick();
        SearchEditText box = activity.findViewById(R.id.search_edittext);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.category_bar).getVisibility());

        // The upper-case query still finds the game through its title, so matching ignores case.
        box.setText("App com.example.GAME");
        assertEquals(List.of("game"), shown());
        box.setText("dated");
        assertEquals(List.of("outdated"), shown());
        assertEquals("Back to the list", text(R.id.apps_sort_mode_text));
        // Laid out 480 wide, the box takes touches by x. At 300 the text is kept. At 450, near the
        // right edge, it is cleared, and the cleared search shows all five apps across both
        // categories.
        box.layout(0, 0, 480, 60);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 30, 0));
        assertEquals("dated", box.getText().toString());
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 30, 0));
        assertEquals("", box.getText().toString());
        assertEquals(5, grid.getAdapter().getCount());
        // A query with no match empties the grid and swaps the empty text for the search message.
        box.setText("nothing like it");
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("No app matches", text(R.id.empty));

        // Back is consumed while searching, and it restores the four soft apps with the normal
        // empty text and sort label.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_bar).getVisibility());
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("No apps", text(R.id.empty));
        assertEquals("Sorted by date", text(R.id.apps_sort_mode_text));
    }

    @Test
    public void theSortMenuSortsAndHidesTheChosenMode() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The menu hides the item for the mode in use, date at first, and each new choice shows
        // the previous mode's item again.
        assertFalse(menu.findItem(R.id.menu_sort_by_date).isVisible());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by_name)));
        assertEquals(List.of("current", "outdated", "pending", "plain"), shown());
        assertEquals("Sorted by name", text(R.id.apps_sort_mode_text));
        assertTrue(menu.findItem(R.id.menu_sort_by_date).isVisible());
        assertFalse(menu.findItem(R.id.menu_sort_by_name).isVisible());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by_download)));
        // Pending's 99 downloads put it first; current, outdated and plain follow in the same
        // order as under the name sort.
        assertEquals(List.of("pending", "current", "outdated", "plain"), shown());
        assertEquals("Sorted by downloads", text(R.id.apps_sort_mode_text));
        assertTrue(menu.findItem(R.id.menu_sort_by_name).isVisible());
        assertFalse(menu.findItem(R.id.menu_sort_by_download).isVisible());
    }

    private AlertDialog longPress(String packageName) {
        longPress(grid, position(packageName));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aLongPressReportsTheAppOrSearchesTheMarket() throws Exception {
        AlertDialog dialog = longPress("com.example.plain");
        assertEquals("Package: com.example.plain\nVersion: 2\nSize: 10",
                shadowOf(dialog).getMessage().toString());
        // The long press is not also a tap: the app stays unselected.
        assertEquals("Install", text(R.id.install));
        // The check compares against the count read before the click rather than assuming zero.
        int reports = AppShareServer.REPORTS.getOrDefault("com.example.plain", 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
        assertEquals(reports + 1, (int) AppShareServer.REPORTS.get("com.example.plain"));

        // The neutral button starts a market search for the package name.
        longPress("com.example.outdated").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("market://search?q=pname:com.example.outdated",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // With the catalog file deleted, the report request fails and the failure toast shows.
        new java.io.File(catalogDir, "catalog.json").delete();
        longPress("com.example.current").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Report failed", ShadowToast.getTextOfLatestToast());
    }
}
