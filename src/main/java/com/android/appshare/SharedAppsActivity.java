/*
 * Lists apps from a content provider in a grid, filtered to one of two categories, sortable by
 * date, name or downloads, and searchable by title or package name. SharedAppsListAdapter holds
 * the current cursor and swaps it for a fresh managedQuery on every tab, sort or search change,
 * then updates count and sort-mode labels owned by the activity. The activity and adapter share
 * mCurrentCategory, mIsSearch and mMenu. Tapping a cell toggles it in the selection map used by
 * the install button, and a long press opens a dialog to report the app in the background or look
 * it up in the market.
 */
package com.android.appshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.appshare.model.AppDataProvider;
import com.android.appshare.model.AppshareInternal;
import com.android.appshare.util.AppShareUtil;
import com.android.appshare.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class SharedAppsActivity extends BasicActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Base address passed to the refresh and install helpers.
     */
    private static final String SHARED_APPS_URL = "http://api.appshare.example/api?r=apps/json";
    /**
     * Every category query binds the game value as its argument; the software tab is defined as
     * everything not in the game category.
     */
    private static final String SOFT_CATEGORY = "\u8f6f\u4ef6";
    private static final String GAME_CATEGORY = "\u6e38\u620f";
    private static final int DIALOG_APP_LONG_CLICKED_ITEM_INFO = 1;
    /**
     * Bundle key under which a long-pressed row's String[] travels from onItemLongClick to
     * onPrepareDialog.
     */
    private static final String SELECTED_APP = "selected_app";
    /**
     * The placeholder is always bound to GAME_CATEGORY: equality gives the game tab, inequality
     * gives the software tab.
     */
    private static final String SELECTION_IN_CATEGORY = "category =? ";
    private static final String SELECTION_NOT_IN_CATEGORY = "category !=? ";
    /**
     * Sort orders for sortCursor modes 0, 1 and 2; the date order is also used for the initial
     * list, category changes and searches.
     */
    private static final String REMOTE_APPS_DEFAULT_SORT_ORDER = "created DESC";
    private static final String REMOTE_APPS_SORT_BY_NAME = "title COLLATE LOCALIZED ASC";
    private static final String REMOTE_APPS_SORT_BY_DOWNLOADS = "downloads DESC";
    /**
     * Positions in AppshareInternal.REMOTE_APPS_PROJECTION; getView and getItem read by index, so
     * these must stay in step with that projection.
     */
    private static final int REMOTE_APPS_TITLE_COLUMN = 1;
    private static final int REMOTE_APPS_VERSION_COLUMN = 2;
    private static final int REMOTE_APPS_DOWNLOADS_COLUMN = 5;
    private static final int REMOTE_APPS_PACKAGENAME_COLUMN = 7;
    private static final int REMOTE_APPS_STATUS_COLUMN = 8;

    private LinearLayout mCategoryBar;
    private TextView mSoftCategoryButton;
    private TextView mGameCategoryButton;
    private TextView mInstallButton;
    private TextView mEmptyView;
    private TextView mSortModeTextView;
    private TextView mAppNumbersTextView;
    private SearchEditText mSearchBox;
    private SharedAppsListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    /**
     * Null until onCreateOptionsMenu runs, so code that may run earlier must check it.
     */
    private Menu mMenu;
    /**
     * True while search results are shown; set by showSearchBox and searchCursor, cleared by the
     * back key.
     */
    private boolean mIsSearch;
    /**
     * The tab sortCursor filters by and the count label names; only selectSoftwareCategoryTab
     * changes it.
     */
    private String mCurrentCategory;
    private String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_apps_list);

        GridView gridView = (GridView) findViewById(R.id.shared_apps_grid);
        // The constructor runs the initial software query at once, so getCount is already valid
        // for the count label set just below.
        mAdapter = new SharedAppsListAdapter(this);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);
        mEmptyView = (TextView) findViewById(R.id.empty);
        gridView.setEmptyView(mEmptyView);

        mCurrentCategory = SOFT_CATEGORY;
        mSortModeTextView = (TextView) findViewById(R.id.apps_sort_mode_text);
        mSortModeTextView.setText(getString(R.string.appshare_sort_mode_text,
                getResources().getString(R.string.sort_by_date)));
        mAppNumbersTextView = (TextView) findViewById(R.id.app_numbers);
        mAppNumbersTextView.setText(getString(R.string.appshare_app_numbers, mAdapter.getCount(), mCurrentCategory));

        mSoftCategoryButton = (TextView) findViewById(R.id.soft_category);
        mGameCategoryButton = (TextView) findViewById(R.id.game_category);
        // These listeners route to onClick, which first passes the view to the base class.
        mSoftCategoryButton.setOnClickListener(this);
        mGameCategoryButton.setOnClickListener(this);

        mInstallButton = (TextView) findViewById(R.id.install);
        mInstallButton.setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarRefresh);

        mCategoryBar = (LinearLayout) findViewById(R.id.category_bar);
        mSearchBox = (SearchEditText) findViewById(R.id.search_edittext);
        // Every edit, including the clear done by showSearchBox, re-runs the search with the
        // lowercased, trimmed text.
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mQuery = s.toString().toLowerCase().trim();
                mAdapter.searchCursor(mQuery);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Synchronize meta data
        refreshApps(SHARED_APPS_URL, NetworkUtil.isWifi(this), mAdapter.getCount() == 0);
        // Created on the UI thread; onPrepareDialog posts the dialog button actions through it, so
        // it must exist before any long press.
        mHandler = new Handler();
        // Must come after the labels and search box are looked up, because classifyCursor writes
        // to the count and sort labels.
        selectSoftwareCategoryTab(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the search UI but leaves mIsSearch and the search cursor as they are, so the back
        // key can still restore the category list later.
        showSearchBox(false);
        hideSoftKeyboard();
    }

    private void showSearchBox(boolean show) {
        // The search box and the category bar replace each other.
        int searchBoxVisibility = show ? View.VISIBLE : View.GONE;
        int categoryBarVisibility = show ? View.GONE : View.VISIBLE;

        mSearchBox.setVisibility(searchBoxVisibility);
        mCategoryBar.setVisibility(categoryBarVisibility);
        if (show) {
            mIsSearch = true;
            // Clearing goes through the TextWatcher, which runs searchCursor with an empty query;
            // the pattern "%%" then lists every row with a non-null title or package name, across
            // both categories.
            mSearchBox.setText(null);
            mSearchBox.requestFocus();
            showSoftKeyboard();
        }
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                showSearchBox(true);
                handled = true;
                break;
            // Back while searching restores the current tab in date order and consumes the key;
            // otherwise it falls through to the default case and the base class handles it.
            case KeyEvent.KEYCODE_BACK:
                showSearchBox(false);
                if (mIsSearch) {
                    mAdapter.sortCursor(0);
                    mIsSearch = false;
                    // Restores the empty-view text that searchCursor may have replaced.
                    mEmptyView.setText(R.string.no_application);
                    handled = true;
                    break;
                }
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shared_apps_menu, menu);
        mMenu = menu;
        // sort by date is default
        mMenu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = super.onCreateDialog(id, args);
        if (dialog == null) {
            switch (id) {
                case DIALOG_APP_LONG_CLICKED_ITEM_INFO:
                    // Title, message and listeners are placeholders; onPrepareDialog replaces them
                    // with the pressed app's details each time the dialog is shown.
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("0")
                        .setMessage("")
                        .setPositiveButton(R.string.report, null)
                        .setNeutralButton(R.string.search_in_market, null)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                    dialog = alertDialog;
                    break;
            }
        }
        return dialog;
    }

    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.refresh:
                refreshAppsOnClick(SHARED_APPS_URL, NetworkUtil.isWifi(this));
                initInstalledAppsSet();
                // Makes getView run again against mInstalledApps after the refresh calls, so
                // installed and update badges are redrawn.
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.install:
                installSelectedApps(mSelectedApps, SHARED_APPS_URL);
                // Resets the label to the plain text without the selection count that onItemClick
                // adds.
                mInstallButton.setText(R.string.one_click_install);
                break;
            case R.id.soft_category:
                selectSoftwareCategoryTab(true);
                break;
            case R.id.game_category:
                selectSoftwareCategoryTab(false);
                break;
            case R.id.search_button:
                showSearchBox(true);
                break;
            default:
                break;
        }
    }

    private void selectSoftwareCategoryTab(boolean isSoftware) {
        // The chosen tab is selected and disabled so it cannot be clicked again, and the other is
        // enabled. mCurrentCategory is set before the query because the count label and later
        // sortCursor calls read it.
        mSoftCategoryButton.setSelected(isSoftware);
        mSoftCategoryButton.setEnabled(!isSoftware);
        mGameCategoryButton.setSelected(!isSoftware);
        mGameCategoryButton.setEnabled(isSoftware);
        mCurrentCategory = isSoftware ? SOFT_CATEGORY : GAME_CATEGORY;
        getAppInfosByCategory(mCurrentCategory);
    }

    private void getAppInfosByCategory(String category) {
        mAdapter.classifyCursor(category);
    }

    @Override
    protected BaseAdapter getAdapter() {
        // Always hands back the one adapter, making it here only if onCreate has not yet done so.
        if (mAdapter == null) {
            mAdapter = new SharedAppsListAdapter(this);
        }
        return mAdapter;
    }

    private void setAllMenuItemsVisible() {
        for (int i = 0; i < mMenu.size(); i++) {
            mMenu.getItem(i).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.menu_sort_by_date:
                    mAdapter.sortCursor(0);
                    // Every option is shown again and then the chosen one hidden, so the menu
                    // offers only the orders not in use.
                    setAllMenuItemsVisible();
                    item.setVisible(false);
                    break;
                case R.id.menu_sort_by_name:
                    mAdapter.sortCursor(1);
                    setAllMenuItemsVisible();
                    item.setVisible(false);
                    break;
                case R.id.menu_sort_by_download:
                    mAdapter.sortCursor(2);
                    setAllMenuItemsVisible();
                    item.setVisible(false);
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, final Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_APP_LONG_CLICKED_ITEM_INFO:
                // The array built by getItem: package name, title, version, downloads.
                final String[] selectedApp =
                    (String[]) args.getSerializable(SELECTED_APP);
                if (selectedApp != null) {
                    final String title = selectedApp[1];
                    final String packageInfoFormat =
                        getResources().getString(R.string.package_info_format);
                    final String packageInfo = String.format(packageInfoFormat,
                            selectedApp[0],
                            selectedApp[2],
                            selectedApp[3]);
                    // Icon lookup is keyed by package name; without an icon the platform's default
                    // app icon is used.
                    Bitmap icon = getSelectedAppsIcon(selectedApp[0]).first;
                    final AlertDialog infoDialog = (AlertDialog) dialog;
                    infoDialog.setTitle(title);
                    infoDialog.setMessage(packageInfo);
                    if (icon != null) {
                        infoDialog.setIcon(new BitmapDrawable(icon));
                    } else {
                        infoDialog.setIcon(android.R.drawable.sym_def_app_icon);
                    }
                    // Message.obtain sets each runnable as the message callback, so a button press
                    // sends it to mHandler and it runs on the UI thread. New messages are made on
                    // every preparation, so they capture the app pressed this time, not an earlier
                    // one.
                    infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getResources().getString(R.string.report),
                            Message.obtain(mHandler, new Runnable() {
                                public void run() {
                                    reportApp(selectedApp);
                                }
                            }));
                    infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                            getResources().getString(R.string.search_in_market),
                            Message.obtain(mHandler, new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    final String marketSearchPattern =
                                        getResources().getString(R.string.market_search_pattern);
                                    // The package name fills the market search pattern from
                                    // resources, and the result is opened with ACTION_VIEW.
                                    String url = String.format(marketSearchPattern, selectedApp[0]);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                    infoDialog.dismiss();
                                }
                            }));
                }
            break;
        }
    }

    public boolean onItemLongClick(
            AdapterView<?> parent, View view, int position, long id) {
        final Bundle args = new Bundle();
        // A String[] is Serializable, so the row travels in the Bundle that showDialog hands to
        // onPrepareDialog.
        args.putSerializable(SELECTED_APP, (String[]) mAdapter.getItem(position));
        showDialog(DIALOG_APP_LONG_CLICKED_ITEM_INFO, args);
        // Consumed, so lifting the finger does not also select the app.
        return true;
    }

    private void reportApp(String[] app) {
        String reporting = getResources().getString(R.string.reporting);
        // The dialog is passed to the task; here it is made indeterminate and not cancelable by
        // the user.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(reporting);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        ReportAppTask task = new ReportAppTask(progressDialog);
        // The varargs parameter receives a one-element array holding this app's row.
        task.execute(new String[] [] {app});
    }

    private class ReportAppTask extends AsyncTaskWithProgressDialog<String[], Void, String> {

        public ReportAppTask(ProgressDialog progressDialog) {
            super(progressDialog);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Shows the success or failure text chosen in doInBackground as a short toast.
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(SharedAppsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String[]... app) {
            int id;
            HashMap<String, String> map = new HashMap<String, String>();
            Utils.addCommonQuery(map);
            // app[0] is the single row passed by reportApp, and its [0] entry is the package name.
            map.put("p", app[0][0]);
            String url = "http://appshare-api.example/api?r=apps/report&" + Utils.buildQuery(map);
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Only HTTP 200 counts as success; any other status, a malformed address or an I/O
                // error gives the failure text.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    id = R.string.report_succeeded;
                } else {
                    id = R.string.report_failed;
                }
                c.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                id = R.string.report_failed;
            } catch (IOException e) {
                e.printStackTrace();
                id = R.string.report_failed;
            }
            return getResources().getString(id);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String[] app = (String[]) getAdapter().getItem(position);
        // getView disables cells awaiting review or already installed at the listed version, so
        // taps on them are ignored here.
        if (view.isEnabled()) {
            // Toggle keyed by package name with the title as value; a second tap removes the app.
            // Example: tapping a fresh app grows the map from 0 to 1, and the install label shows
            // that count.
            if (!mSelectedApps.containsKey(app[0])) {
                mSelectedApps.put(app[0], app[1]);
            } else {
                mSelectedApps.remove(app[0]);
            }
            AppShareUtil.setNumberTextViewAppearance(this,
                    mInstallButton,
                    R.string.one_click_install,
                    R.string.install_apps, mSelectedApps.size());
            // Redraw so getView shows or hides the selection mark.
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    protected void setRefreshText(int id) {
        ((TextView)findViewById(R.id.refreshText)).
            setText(id);
    }

    @Override
    protected LinearLayout getRefreshButton() {
        return (LinearLayout) findViewById(R.id.refresh);
    }

    @Override
    protected void requery() {
        // Reruns the current cursor's query in place, keeping whatever tab, sort or search it was
        // built with, then refreshes the grid and count label.
        mAdapter.mCursor.requery();
        mAdapter.notifyDataSetChanged();
        mAppNumbersTextView.setText(getString(R.string.appshare_app_numbers, mAdapter.getCount(), mCurrentCategory));
    }

    /**
     * Adapter over one cursor that searchCursor, classifyCursor and sortCursor replace rather than
     * change; each replacement is followed by notifyDataSetChanged and label updates on the
     * activity's views. Because managedQuery is used, the activity manages each cursor's
     * lifecycle.
     */
    protected class SharedAppsListAdapter extends BaseAdapter {
        private Context mContext;
        private Cursor mCursor;

        public SharedAppsListAdapter(Context context) {
            mContext = context;
            // Starts on the software tab in date order, matching the default mCurrentCategory.
            mCursor = ((Activity) mContext).managedQuery(AppDataProvider.REMOTE_APPS_URI,
                    AppshareInternal.REMOTE_APPS_PROJECTION,
                    SELECTION_NOT_IN_CATEGORY,
                    new String[]{GAME_CATEGORY},
                    REMOTE_APPS_DEFAULT_SORT_ORDER);
        }

        public void searchCursor(String query) {
            String[] projection = AppshareInternal.REMOTE_APPS_PROJECTION;
            // The query is bound as an argument so quotes in it are not parsed as SQL
            String where = "title LIKE ? OR "
                    + "packagename LIKE ?";
            // Example: typing "map" gives "%map%", matching rows whose title or package name
            // contains it; no category filter applies during search.
            String pattern = "%" + query + "%";
            String sort = REMOTE_APPS_DEFAULT_SORT_ORDER;
            mCursor = ((Activity) mContext).managedQuery(AppDataProvider.REMOTE_APPS_URI, projection, where,
                    new String[]{pattern, pattern}, sort);
            // The sort label now points back to the list, and mIsSearch lets the back key restore
            // it.
            mSortModeTextView.setText(R.string.back_to_list);
            mIsSearch = true;
            mAdapter.notifyDataSetChanged();
            mAppNumbersTextView.setText(mContext.getString(
                        R.string.appshare_app_numbers,
                        getCount(),
                        mCurrentCategory));
            // An empty result swaps the empty view's text; the back key puts the default text
            // back.
            if (mAdapter.getCount() <= 0) {
                mEmptyView.setText(R.string.no_search_result);
            }
        }

        public void classifyCursor(String category) {
            String where = null;
            // Games use equality and software uses inequality, so the argument array below always
            // binds GAME_CATEGORY.
            if (GAME_CATEGORY.equals(category)) {
                where = SELECTION_IN_CATEGORY;
            } else if (SOFT_CATEGORY.equals(category)) {
                where = SELECTION_NOT_IN_CATEGORY;
            }
            // Here we want to set the sort mode to sort by date.
            if (mMenu != null && mMenu.size() > 0) {
                // The menu exists only after onCreateOptionsMenu; the date option is hidden as
                // that method does.
                setAllMenuItemsVisible();
                mMenu.getItem(0).setVisible(false);
            }
            mCursor = ((Activity) mContext).managedQuery(AppDataProvider.REMOTE_APPS_URI,
                    AppshareInternal.REMOTE_APPS_PROJECTION,
                    where,
                    new String[]{GAME_CATEGORY},
                    REMOTE_APPS_DEFAULT_SORT_ORDER);
            mAdapter.notifyDataSetChanged();
            mAppNumbersTextView.setText(mContext.getString(
                        R.string.appshare_app_numbers,
                        getCount(),
                        mCurrentCategory));
            mSortModeTextView.setText(mContext.getString(R.string.appshare_sort_mode_text,
                mContext.getResources().getString(R.string.sort_by_date)));
        }

        public void sortCursor(int mode) {
            String where = SELECTION_NOT_IN_CATEGORY;
            // The filter follows mCurrentCategory, so changing order keeps the current tab; after
            // a search this also brings the tab filter back.
            if (GAME_CATEGORY.equals(mCurrentCategory)) {
                where = SELECTION_IN_CATEGORY;
            }
            // A mode other than 0, 1 or 2 keeps the current cursor and only refreshes the grid and
            // count.
            switch (mode) {
                case 0: // sort by date
                    mCursor = ((Activity) mContext).managedQuery(AppDataProvider.REMOTE_APPS_URI,
                            AppshareInternal.REMOTE_APPS_PROJECTION,
                            where,
                            new String[]{GAME_CATEGORY},
                            REMOTE_APPS_DEFAULT_SORT_ORDER);
                    mSortModeTextView.setText(mContext.getString(R.string.appshare_sort_mode_text,
                         mContext.getResources().getString(R.string.sort_by_date)));
                    break;
                case 1: // sort by name
                    mCursor = ((Activity) mContext).managedQuery(AppDataProvider.REMOTE_APPS_URI,
                            AppshareInternal.REMOTE_APPS_PROJECTION,
                            where,
                            new String[]{GAME_CATEGORY},
                            REMOTE_APPS_SORT_BY_NAME);
                    mSortModeTextView.setText(mContext.getString(R.string.appshare_sort_mode_text,
                        mContext.getResources().getString(R.string.sort_by_name)));
                    break;
                case 2: // sort by downloads
                    mCursor = ((Activity) mContext).managedQuery(AppDataProvider.REMOTE_APPS_URI,
                            AppshareInternal.REMOTE_APPS_PROJECTION,
                            where,
                            new String[]{GAME_CATEGORY},
                            REMOTE_APPS_SORT_BY_DOWNLOADS);
                    mSortModeTextView.setText(mContext.getString(R.string.appshare_sort_mode_text,
                        mContext.getResources().getString(R.string.sort_by_download)));
                    break;
            }
            mAdapter.notifyDataSetChanged();
            mAppNumbersTextView.setText(mContext.getString(
                        R.string.appshare_app_numbers,
                        getCount(),
                        mCurrentCategory));
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if ((position < 0) || (position > getCount())) {
                throw new IllegalArgumentException("SharedAppsListAdapter tried to get a view out of range");
            }
            final ViewHolder holder;
            View view;
            // Positions the shared cursor on this row before any column is read.
            mCursor.moveToPosition(position);
            // New cells are inflated and their child views cached in a ViewHolder tag; recycled
            // cells reuse that holder.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.apps_grid_item, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.select = (ImageView) view.findViewById(R.id.select_icon);
                holder.status = (ImageView) view.findViewById(R.id.status_icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.name.setText(mCursor.getString(REMOTE_APPS_TITLE_COLUMN));
            final String packagename = mCursor.getString(REMOTE_APPS_PACKAGENAME_COLUMN);
            // The icon view is tagged with this row's package name before the image fetch is
            // requested for it.
            holder.image.setTag(packagename);
            sendFetchImageMessage(holder.image, packagename);
            // Reset for recycled cells; the branches below disable it again where needed.
            view.setEnabled(true);
            int status = mCursor.getInt(REMOTE_APPS_STATUS_COLUMN);
            int version = mCursor.getInt(REMOTE_APPS_VERSION_COLUMN);
            boolean installed = mInstalledApps.containsKey(packagename);
            // Status 0 rows get the review badge and cannot be selected; an installed mark is
            // shown over them only if installed.
            if (status == 0) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.drawable.need_check_icon);
                view.setEnabled(false);
                if (installed) {
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(R.drawable.installed);
                } else {
                    holder.select.setVisibility(View.GONE);
                }
            } else {
                holder.select.setVisibility(View.VISIBLE);
                // mInstalledApps maps a package name to a number compared with the row's version.
                // Example: installed 3, listed 5 gives the update badge and a selectable cell;
                // installed 5, listed 5 disables the cell and shows the installed mark.
                if (installed && mInstalledApps.get(packagename) < version) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.update_icon);
                } else {
                    holder.status.setVisibility(View.GONE);
                }

                if (installed && mInstalledApps.get(packagename) >= version) {
                    view.setEnabled(false);
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(R.drawable.installed);
                } else if (mSelectedApps.containsKey(packagename)) {
                    holder.select.setVisibility(View.VISIBLE);
                    // system framework drawable for a selected item
                    holder.select.setImageResource(17302434);
                } else {
                    holder.select.setVisibility(View.GONE);
                }
            }
            return view;
        }

        public int getCount() {
            // Read from whichever cursor is current, so the count changes after each swap.
            return mCursor.getCount();
        }

        public Object getItem(int position) {
            mCursor.moveToPosition(position);
            // Layout shared with onItemClick, onPrepareDialog and the report task: package name,
            // title, version, downloads.
            return new String[]{mCursor.getString(REMOTE_APPS_PACKAGENAME_COLUMN),
                mCursor.getString(REMOTE_APPS_TITLE_COLUMN),
                String.valueOf(mCursor.getInt(REMOTE_APPS_VERSION_COLUMN)),
                String.valueOf(mCursor.getInt(REMOTE_APPS_DOWNLOADS_COLUMN))};
        }

        public long getItemId(int position) {
            // Every row reports id 0; the click handlers use position instead.
            return 0;
        }
    }

}
