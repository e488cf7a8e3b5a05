/*
 * Shows the suggested apps stored under SUGGEST_APPS_URI (rows with created > 0, sorted by
 * category) and lets the user pick several apps to install in one batch. The inner adapter reads
 * directly from a managed cursor. Its content observer requeries that cursor and updates the count
 * label whenever the provider reports a change. A tap toggles a row in the inherited mSelectedApps
 * map, which is keyed by package name. A long tap opens dialog 1 with that row's details. The
 * install, refresh and select-all buttons are all handled in onClick. The observer is registered
 * when the adapter is built and is unregistered in onDestroy.
 */
package com.android.appshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.appshare.model.AppDataProvider;
import com.android.appshare.model.AppshareInternal;
import com.android.appshare.util.AppShareUtil;
import com.android.appshare.util.NetworkUtil;

public class SuggestedAppsActivity extends BasicActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private SuggestedAppsListAdapter mAdapter;
    private TextView mAppNumsTextView;
    private ProgressBar mProgressBar;
    private LinearLayout mSelectAll;
    private TextView mInstallButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggested_apps_list);
        ListView listView = (ListView) findViewById(R.id.suggested_app_list);
        mAdapter = new SuggestedAppsListAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setEmptyView(findViewById(R.id.empty));
        mAppNumsTextView = (TextView)findViewById(R.id.app_numbers);
        mSelectAll = (LinearLayout) findViewById(R.id.select_all);
        // The count comes from the cursor as it stands at creation; after that,
        // MyContentObserver.onChange keeps the label current.
        mAppNumsTextView.setText(getString(R.string.suggeted_app_numbers, mAdapter.getCount()));
        mInstallButton = (TextView) findViewById(R.id.install);
        mInstallButton.setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        mSelectAll.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarRefresh);
        // The last argument is true only when the local query returned no rows, so refreshApps
        // learns whether the list starts empty.
        refreshApps("http://api.appshare.example/api?r=apps/selected", NetworkUtil.isWifi(this), mAdapter.getCount() == 0);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.suggested_apps_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_update_apps_page:
                final Intent intent = new Intent();
                intent.setClassName(this, UpdateInstalledAppsActivity.class.getName());
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // This runs before super so the resolver stops calling onChange, which writes to this
        // activity's views, once the activity is gone.
        mAdapter.unRegisterContentObserver();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.install:
                // Once the selection has been handed to installSelectedApps, the button goes back
                // to its plain label with no count.
                installSelectedApps(mSelectedApps, "http://api.appshare.example/api?r=apps/selected");
                mInstallButton.setText(R.string.one_click_install);
                break;
            case R.id.refresh: {
                refreshAppsOnClick("http://api.appshare.example/api?r=apps/selected", NetworkUtil.isWifi(this));
                // After the refresh request, the installed-package data is rebuilt and the list is
                // redrawn, so the update and installed markers match the packages now on the
                // device.
                initInstalledAppsSet();
                mAdapter.notifyDataSetChanged();
                break;
            }
            case R.id.select_all: {
                final Intent intent = new Intent();
                intent.setClassName(this, OneKeyInstallAppsActivity.class.getName());
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Builds the adapter if onCreate has not done so yet, so this method never returns null.
     */
    @Override
    protected BaseAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new SuggestedAppsListAdapter(this);
        }
        return mAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getView disables the rows of installed apps that are already up to date, so a tap on one
        // of them leaves the selection unchanged.
        if (!view.isEnabled()) {
            return;
        }
        // Element 0 is the package name and element 1 is the title. A second tap on the same row
        // removes it, so each tap toggles the selection.
        String[] selectedApp = (String[]) getAdapter().getItem(position);
        if (!mSelectedApps.containsKey(selectedApp[0])) {
            mSelectedApps.put(selectedApp[0], selectedApp[1]);
        } else {
            mSelectedApps.remove(selectedApp[0]);
        }
        // The button text is switched to a form that shows how many apps are now selected.
        AppShareUtil.setNumberTextViewAppearance(this, mInstallButton,
                R.string.one_click_install, R.string.install_apps, mSelectedApps.size());
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    protected void setRefreshText(int resid) {
        TextView refreshText = (TextView)findViewById(R.id.refreshText);
        refreshText.setText(resid);
    }

    @Override
    protected LinearLayout getRefreshButton() {
        return (LinearLayout)findViewById(R.id.refresh);
    }

    @Override
    protected void requery() {
        // mCursor is the adapter's private field, reachable here because the adapter is an inner
        // class of this activity.
        mAdapter.mCursor.requery();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter that reads each row straight from the cursor at the requested position, with no copy
     * in memory.
     */
    private class SuggestedAppsListAdapter extends BaseAdapter {
        private Context mContext;
        private Cursor mCursor;
        private MyContentObserver mContentObserver;

        public SuggestedAppsListAdapter(Context context) {
            mContext = context;
            Activity activity = (Activity) mContext;
            // managedQuery ties the cursor's lifecycle to the activity. Column 7 holds the package
            // name, 1 the title, 2 the version, 4 the category, 5 the size and 6 the description.
            mCursor = activity.managedQuery(AppDataProvider.SUGGEST_APPS_URI,
                    AppshareInternal.SUGGEST_APPS_PROJECTION,
                    "created > 0 ",
                    "category ASC");
            // The Handler is created on the thread that builds the adapter (onCreate's thread), so
            // onChange is delivered there and can update views.
            mContentObserver = new MyContentObserver(new Handler());
            // Passing true also reports changes to URIs beneath SUGGEST_APPS_URI.
            mContext.getContentResolver().registerContentObserver(
                    AppDataProvider.SUGGEST_APPS_URI, true, mContentObserver);
        }

        public void unRegisterContentObserver() {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        }

        @Override
        public int getCount() {
            return  mCursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            // The version and size are turned into strings so the whole row fits in one String[]
            // that can travel in a Bundle.
            mCursor.moveToPosition(position);
            // package name, title, version, size
            return new String[] {
                    mCursor.getString(7),
                    mCursor.getString(1),
                    String.valueOf(mCursor.getInt(2)),
                    String.valueOf(mCursor.getInt(5))
            };
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers identify rows by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0 || position > getCount()) {
                throw new IllegalArgumentException("SuggestedAppsListAdapter tried to get a view out of range");
            }

            mCursor.moveToPosition(position);
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.apps_list_item, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.select = (ImageView) view.findViewById(R.id.select_icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                view = convertView;
                ((TextView) view.findViewById(R.id.category_seperator)).setVisibility(View.GONE);
                holder = (ViewHolder) view.getTag();
            }

            String packagename = mCursor.getString(7);

            holder.name.setText(mCursor.getString(1));
            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(mCursor.getString(6));

            // The tag records which package the image view currently shows, since a recycled view
            // can be reused for another row.
            holder.image.setTag(packagename);
            sendFetchImageMessage(holder.image, packagename);
            // Re-enabled first because a recycled view may have been disabled for an installed
            // row.
            view.setEnabled(true);
            int serverPackageVersion = mCursor.getInt(2);
            boolean isApkInstalled = mInstalledApps.containsKey(packagename);
            // An update icon appears when the installed version is below the server version; for
            // example, installed 3 and server 5 shows the icon and leaves the row selectable.
            if (isApkInstalled && mInstalledApps.get(packagename) < serverPackageVersion) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mContext.getResources().getDrawable(R.drawable.update_icon), null);
            } else {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // An installed version at or above the server version, for example 5 against 5,
            // disables the row and shows the installed marker instead of a selection state.
            if (isApkInstalled
                    && mInstalledApps.get(packagename) >= serverPackageVersion) {
                view.setEnabled(false);
                holder.select.setImageResource(R.drawable.installed);
            } else if (mSelectedApps.containsKey(packagename)) {
                holder.select.setImageResource(17301724);
            } else {
                holder.select.setImageResource(17301719);
            }

            // Because the cursor is sorted by category, a header is shown on row 0 and wherever a
            // row's category differs from the row before it. Categories A, A, B give headers on
            // rows 0 and 2.
            if (position == 0) {
                TextView seperator = ((TextView) view.findViewById(R.id.category_seperator));
                seperator.setVisibility(View.VISIBLE);
                seperator.setText(mCursor.getString(4));
            } else {
                String category = mCursor.getString(4);
                // This leaves the cursor one row back. That is harmless because getItem and
                // getView each call moveToPosition before reading.
                mCursor.moveToPrevious();
                String categoryPre = mCursor.getString(4);
                if (!categoryPre.equals(category)) {
                    TextView seperator = ((TextView) view.findViewById(R.id.category_seperator));
                    seperator.setVisibility(View.VISIBLE);
                    seperator.setText(category);
                }
            }
            return view;
        }

        class MyContentObserver extends ContentObserver {

            public MyContentObserver(Handler handler) {
                super(handler);
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The cursor is requeried, the list is redrawn and the count label is updated, so
                // all three reflect the provider's new contents.
                mCursor.requery();
                notifyDataSetChanged();
                mAppNumsTextView.setText(mContext.getString(R.string.suggeted_app_numbers, mAdapter
                        .getCount()));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog ids that the superclass builds are returned unchanged; only id 1 is handled here.
        Dialog dialog = super.onCreateDialog(id, args);
        if (dialog != null) {
            return dialog;
        }
        switch (id) {
            case 1:
                // The title and message given here are always replaced in onPrepareDialog before
                // the dialog is shown.
                dialog = new AlertDialog.Builder(this)
                        .setTitle("0")
                        .setMessage("")
                        .setNegativeButton(R.string.cancel, null).create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case 1:
                // The array comes from onItemLongClick. If it is missing, the dialog keeps
                // whatever it showed before.
                String[] selectedApp = (String[]) args.getSerializable("selected_app");
                if (selectedApp == null) {
                    break;
                }
                String title = selectedApp[1]; // app title
                String message = getResources().getString(R.string.package_info_format);
                // The arguments are package name, version and size, in the order the
                // package_info_format string expects.
                message = String.format(
                        message,
                        selectedApp[0], // app package name
                        selectedApp[2], // app version
                        selectedApp[3]); // app size
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                // When no bitmap is available for the package, the system default app icon is
                // used.
                Bitmap icon = getSelectedAppsIcon(selectedApp[0]).first;
                if (icon == null) {
                    alertDialog.setIcon(android.R.drawable.sym_def_app_icon);
                } else {
                    alertDialog.setIcon(new BitmapDrawable(icon));
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // A String[] is Serializable, so the whole row can be passed to showDialog in a Bundle.
        bundle.putSerializable("selected_app", (String[]) mAdapter.getItem(position));
        showDialog(1, bundle);

        // Returning true consumes the long press, so onItemClick does not also fire and toggle the
        // selection.
        return true;
    }

}
