/*
 * Lists only the installed apps for which the provider offers a higher version than the installed
 * one, and lets the user choose which of them to update. The adapter builds an in-memory list of
 * AppInfos by checking every row of SUGGEST_APPS_URI against a freshly loaded installed-package
 * map. It puts every listed app into mSelectedApps when the adapter is built. It rebuilds the list
 * when its observer reports a provider change and when requery is called. The update button shows
 * the selection count and passes the selection to installSelectedApps. Opening the screen cancels
 * the notification whose id is appshare_notification_title.
 */
package com.android.appshare;

import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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

import java.util.ArrayList;

public class UpdateInstalledAppsActivity extends BasicActivity implements
        AdapterView.OnItemClickListener {
    private UpdateInstalledAppsListAdapter mAdapter;
    private TextView mUpdateButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_installed_apps_list);
        ListView listView = (ListView) findViewById(R.id.update_installed_apps_list);
        mAdapter = new UpdateInstalledAppsListAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.empty));
        mUpdateButton = (TextView) findViewById(R.id.install);
        mUpdateButton.setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarRefresh);
        // The adapter was built above and has already preselected every listed app, so the count
        // shown here includes them.
        AppShareUtil.setNumberTextViewAppearance(this, mUpdateButton,
                R.string.update_btn_text, R.string.update_app_number, mSelectedApps.size());
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // The notification id is the resource id R.string.appshare_notification_title.
        notificationManager.cancel(R.string.appshare_notification_title);
    }

    @Override
    protected BaseAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new UpdateInstalledAppsListAdapter(this);
        }
        return mAdapter;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    protected void setRefreshText(int resid) {
        TextView refreshText = (TextView) findViewById(R.id.refreshText);
        refreshText.setText(resid);
    }

    @Override
    protected void requery() {
        // Rebuilds the list from a new query rather than requerying a cursor, because this adapter
        // keeps no cursor.
        mAdapter.setNeedToUpdateApps();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfos item = (AppInfos) getAdapter().getItem(position);

        // The selection is toggled by package name: the first tap adds the app with its title, a
        // second tap removes it.
        if (!mSelectedApps.containsKey(item.packageName)) {
            mSelectedApps.put(item.packageName, item.title);
        } else {
            mSelectedApps.remove(item.packageName);
        }
        AppShareUtil.setNumberTextViewAppearance(this, mUpdateButton,
                R.string.update_btn_text, R.string.update_app_number, mSelectedApps.size());
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Holds one provider row copied out of the cursor. Only rows that qualify for an update get
     * their title, description and category filled in.
     */
    class AppInfos {
        String packageName;
        String title;
        String description;
        String category;
        int version;
    }

    private class UpdateInstalledAppsListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<AppInfos> mNeedToUpdateApps;
        private MyContentObserver mContentObserver;

        /**
         * Clears the list, reloads mInstalledApps, then keeps each row whose package is installed
         * at a lower version. For example, installed 2 against provider 4 is kept; installed 4, or
         * not installed at all, is skipped. Unlike the suggested query, there is no created filter
         * here. Rows stay in category order, which the separator logic in getView needs.
         */
        private void setNeedToUpdateApps() {
            mNeedToUpdateApps.clear();
            mInstalledApps = AppShareUtil.getInstalledPackages(getApplicationContext());
            Cursor cursor = mContext.getContentResolver().query(AppDataProvider.SUGGEST_APPS_URI,
                    AppshareInternal.SUGGEST_APPS_PROJECTION, null, null,
                    "category ASC");
            // A null or empty cursor leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    AppInfos appInfos = new AppInfos();
                    appInfos.packageName = cursor.getString(7);
                    appInfos.version = cursor.getInt(2);
                    if (mInstalledApps.containsKey(appInfos.packageName)
                            && mInstalledApps.get(appInfos.packageName) < appInfos.version) {
                        appInfos.category = cursor.getString(4);
                        appInfos.description = cursor.getString(6);
                        appInfos.title = cursor.getString(1);
                        mNeedToUpdateApps.add(appInfos);
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed here because it comes from a plain query, not a managed one.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        public UpdateInstalledAppsListAdapter(Context context) {
            mContext = context;
            mNeedToUpdateApps = new ArrayList<AppInfos>();
            // This must run before the loop below, which preselects whatever the list holds.
            setNeedToUpdateApps();
            mContentObserver = new MyContentObserver(new Handler());
            mContext.getContentResolver().registerContentObserver(
                    AppDataProvider.SUGGEST_APPS_URI, true, mContentObserver);
            // add all to select.
            for (AppInfos infos : mNeedToUpdateApps) {
                // Every app in the list needs an update, so each one starts selected. Only this
                // constructor preselects; later rebuilds do not.
                mSelectedApps.put(infos.packageName, infos.title);
            }
        }

        public void unRegisterContentObserver() {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        }

        @Override
        public int getCount() {
            return mNeedToUpdateApps.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the stored AppInfos itself, which onItemClick reads for the package name and
            // title.
            return mNeedToUpdateApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0 || position > getCount()) {
                throw new IllegalArgumentException(
                        "UpdateInstalledAppsListAdapter tried to get a view out of range");
            }
            AppInfos appInfo = mNeedToUpdateApps.get(position);
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.apps_list_item, parent,
                        false);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.select = (ImageView) view.findViewById(R.id.select_icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                view = convertView;
                ((TextView) view.findViewById(R.id.category_seperator))
                        .setVisibility(View.GONE);
                holder = (ViewHolder) view.getTag();
            }
            holder.name.setText(appInfo.title);
            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(appInfo.description);
            holder.image.setTag(appInfo.packageName);
            sendFetchImageMessage(holder.image, appInfo.packageName);
            // Re-enabled first because a recycled view may have been disabled for an up-to-date
            // app.
            view.setEnabled(true);
            boolean isApkInstalled = mInstalledApps.containsKey(appInfo.packageName);
            if (isApkInstalled && mInstalledApps.get(appInfo.packageName) < appInfo.version) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mContext.getResources().getDrawable(R.drawable.update_icon), null);
            } else {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // setNeedToUpdateApps adds only outdated apps. So this branch is reached only when
            // mInstalledApps has changed since the list was last built.
            if (isApkInstalled
                    && mInstalledApps.get(appInfo.packageName) >= appInfo.version) {
                view.setEnabled(false);
                holder.select.setImageResource(R.drawable.installed);
                // an up-to-date app must not stay selected
                if (mSelectedApps.containsKey(appInfo.packageName)) {
                    // Removing the app here keeps a package that is now up to date out of the set
                    // passed to installSelectedApps.
                    mSelectedApps.remove(appInfo.packageName);
                }
            } else {
                if (mSelectedApps.containsKey(appInfo.packageName)) {
                    holder.select.setImageResource(17301724);
                } else {
                    holder.select.setImageResource(17301719);
                }
            }

            // The list stays in category order, so a header appears on row 0 and wherever the
            // category differs from the element before it.
            if (position == 0) {
                TextView seperator = ((TextView) view
                        .findViewById(R.id.category_seperator));
                seperator.setVisibility(View.VISIBLE);
                seperator.setText(appInfo.category);
            } else {
                // The previous element is read straight from the list, so no cursor position has
                // to be restored.
                AppInfos appInfoPre = mNeedToUpdateApps.get(position - 1);
                if (!appInfoPre.category.equals(appInfo.category)) {
                    TextView seperator = ((TextView) view
                            .findViewById(R.id.category_seperator));
                    seperator.setVisibility(View.VISIBLE);
                    seperator.setText(appInfo.category);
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
                // The list is rebuilt from the provider and the installed packages, then redrawn.
                setNeedToUpdateApps();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the resolver from calling onChange, which rebuilds this adapter, after the
        // activity is destroyed.
        mAdapter.unRegisterContentObserver();
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.install:
                installSelectedApps(mSelectedApps, "http://api.appshare.example/api?r=apps/selected");
                // Once the selection has been handed off, the button goes back to its plain label
                // with no count.
                mUpdateButton.setText(R.string.update_btn_text);
                break;
            case R.id.refresh:
                refreshAppsOnClick("http://api.appshare.example/api?r=apps/selected",
                        NetworkUtil.isWifi(this));
                // The installed-package data is rebuilt and the list is redrawn so the row markers
                // match the device.
                initInstalledAppsSet();
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected LinearLayout getRefreshButton() {
        return (LinearLayout)findViewById(R.id.refresh);
    }

}
