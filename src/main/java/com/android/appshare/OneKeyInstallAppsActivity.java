/*
 * Shows the suggested apps as a selectable list grouped by category, and lets the user install the
 * chosen ones in one step. The inner adapter reads suggested rows from the app data provider and
 * preselects every app that is absent or older than the suggested version. It redraws whenever the
 * provider reports a change. Item clicks toggle entries in the selection map kept by the base
 * class, and each toggle updates the count on the install button. The install and refresh buttons
 * hand a request URI to base-class helpers, and onDestroy unregisters the adapter's observer.
 */
package com.android.appshare;

import android.app.Activity;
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

public class OneKeyInstallAppsActivity extends BasicActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Set in onCreate; requery and onDestroy use the field directly rather than getAdapter, so
	 * they rely on onCreate having run.
	 */
	private OneKeyInstallAppsListAdapter mAdapter;
	private TextView mInstallButton;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onekey_install_apps_list);
		ListView list = (ListView) findViewById(R.id.onekey_install_app_list);
		mAdapter = new OneKeyInstallAppsListAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setEmptyView(findViewById(R.id.empty));
		mInstallButton = (TextView) findViewById(R.id.install);
		mInstallButton.setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarRefresh);
		// The label starts with the count of apps the adapter constructor preselected, because the
		// adapter is built before this call.
		AppShareUtil.setNumberTextViewAppearance(this, mInstallButton,
				R.string.one_click_install, R.string.install_apps,
				mSelectedApps.size());
	}

	@Override
	protected BaseAdapter getAdapter() {
		if (null == mAdapter)
			mAdapter = new OneKeyInstallAppsListAdapter(this);

		return mAdapter;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return mProgressBar;
	}

	@Override
	protected void setRefreshText(int id) {
		TextView refreshText = (TextView) findViewById(R.id.refreshText);
		refreshText.setText(id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getView disables rows for apps installed at or above the suggested version, so clicks on
		// them change nothing.
		if (view.isEnabled()) {
			String[] app = (String[]) getAdapter().getItem(position);
			// The selection is keyed by package name with the app name as value, so a second click
			// on the same row removes it and the map never holds duplicates.
			if (!mSelectedApps.containsKey(app[0])) {
				mSelectedApps.put(app[0], app[1]);
			} else {
				mSelectedApps.remove(app[0]);
			}
			AppShareUtil.setNumberTextViewAppearance(this, mInstallButton,
					R.string.one_click_install, R.string.install_apps,
					mSelectedApps.size());
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super so the adapter stops receiving provider changes once the
		// screen is destroyed.
		mAdapter.unRegisterContentObserver();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.install:
			String uri = "http://api.appshare.example/api?r=apps/selected";
			installSelectedApps(mSelectedApps, uri);
			// Resets the label to the text without a count once the selection is handed off.
			mInstallButton.setText(R.string.one_click_install);
			break;
		case R.id.refresh:
			uri = "http://api.appshare.example/api?r=apps/selected";
			// The refresh helper is told whether the device is on Wi-Fi.
			refreshAppsOnClick(uri, NetworkUtil.isWifi(this));
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	protected LinearLayout getRefreshButton() {
		return (LinearLayout) findViewById(R.id.refresh);
	}

	@Override
	protected void requery() {
		// Repeats the content observer's steps so the base class can force a reload.
		mAdapter.mCursor.requery();
		mAdapter.notifyDataSetChanged();
	}

	private class OneKeyInstallAppsListAdapter extends BaseAdapter {
		private Context mContext;

		public OneKeyInstallAppsListAdapter(Context context) {
			mContext = context;
			// managedQuery lets the activity handle the cursor's lifecycle. Rows are limited to
			// suggested apps and sorted by category, and the header logic in getView depends on
			// that order.
			mCursor = ((Activity) mContext).managedQuery(
					AppDataProvider.SUGGEST_APPS_URI,
					AppshareInternal.SUGGEST_APPS_PROJECTION,
					"suggest = 1 ", "category ASC");

			mContentObserver = new MyContentObserver(new Handler());
			// Registered with descendant notification enabled, so changes under the suggest URI
			// also trigger a requery.
			mContext.getContentResolver().registerContentObserver(
					AppDataProvider.SUGGEST_APPS_URI, true,
					mContentObserver);
			// Preselect every suggested app that is missing or outdated
			initInstalledAppsSet();
			// Columns used here are 1 for the app name, 2 for the suggested version code and 7 for
			// the package name. Example: an installed version 3 against a suggested 5, or no
			// installed entry, puts the app in the selection; an installed 5 leaves it out.
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					int version = mCursor.getInt(2);
					String packagename = mCursor.getString(7);
					if(!mInstalledApps.containsKey(packagename)
							|| mInstalledApps.get(packagename) < version)
						mSelectedApps.put(packagename, mCursor.getString(1));
				} while (mCursor.moveToNext());
			}
		}

		class MyContentObserver extends ContentObserver {

			public MyContentObserver(Handler handler) {
				super(handler);
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// The handler was created on the thread that built the adapter, so the requery and
				// redraw run there.
				mCursor.requery();
				notifyDataSetChanged();
			}
		}

		private Cursor mCursor;
		private MyContentObserver mContentObserver;

		public void unRegisterContentObserver() {
			mContext.getContentResolver().unregisterContentObserver(
					mContentObserver);
		}

		// Use size of all apps
		public int getCount() {
			return mCursor.getCount();
		}

		public Object getItem(int position) {
			// Returns {package name, app name}, the pair onItemClick stores in the selection.
			mCursor.moveToPosition(position);
			String name = mCursor.getString(1);
			String packagename = mCursor.getString(7);
			return new String[] { packagename, name };
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < 0 || position > getCount()) {
				throw new IllegalArgumentException(
						"OneKeyInstallAppsListAdapter tried to get a view out of range");
			}
			// Moves the shared cursor, so every column read below refers to this row until the
			// category check steps back one.
			mCursor.moveToPosition(position);

			View rowView;
			ViewHolder holder;
			if (convertView == null) {
				rowView = LayoutInflater.from(mContext).inflate(
						R.layout.apps_list_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) rowView.findViewById(R.id.icon);
				holder.select = (ImageView) rowView
						.findViewById(R.id.select_icon);
				holder.name = (TextView) rowView.findViewById(R.id.name);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				// A recycled row may still show a header from its last position; hiding it here
				// leaves only the check at the end to show one.
				TextView category = (TextView) rowView
						.findViewById(R.id.category_seperator);
				category.setVisibility(View.GONE);
				holder = (ViewHolder) rowView.getTag();
			}

			String packagename = mCursor.getString(7);
			
			holder.name.setText(mCursor.getString(1));
			TextView desText = (TextView) rowView.findViewById(R.id.description);
			desText.setText(mCursor.getString(6));

			holder.image.setTag(packagename);
			sendFetchImageMessage(holder.image, packagename);

			rowView.setEnabled(true);
			int version = mCursor.getInt(2);
			boolean installed = mInstalledApps.containsKey(packagename);
			
			// An installed app older than the suggestion gets the update mark beside its name. Any
			// other case clears the drawable, since a recycled row may still carry one.
			if(installed 
					&& mInstalledApps.get(packagename) < version){
				holder.name.setCompoundDrawablesWithIntrinsicBounds(null,
						null, mContext.getResources().getDrawable(R.drawable.update_icon),
						null);
			}else{
				holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
			

			// Up-to-date apps are disabled, shown as installed and dropped from the selection, so
			// a preselection made before the app was installed is not kept.
			if (installed
					&& mInstalledApps.get(packagename) >= version) {
				rowView.setEnabled(false);
				holder.select.setImageResource(R.drawable.installed);
				if (mSelectedApps.containsKey(packagename))
					mSelectedApps.remove(packagename);
			} else if (mSelectedApps.containsKey(packagename)) {
				holder.select.setImageResource(17301724);
			} else {
				holder.select.setImageResource(17301719);
			}

			// Show the category header on the first row of each category
			if (position == 0) {
				TextView category = (TextView) rowView
						.findViewById(R.id.category_seperator);
				category.setVisibility(View.VISIBLE);
				category.setText(mCursor.getString(4));
			} else {
				// Column 4 holds the category, and because rows are sorted by it, comparing with
				// the previous row finds where each group starts. Example with categories A, A, B:
				// row 1 matches A and shows no header, while row 2 differs and shows B.
				String curCategory = mCursor.getString(4);
				mCursor.moveToPrevious();
				if (!mCursor.getString(4).equals(
						curCategory)) {
					TextView category = (TextView) rowView
							.findViewById(R.id.category_seperator);
					category.setVisibility(View.VISIBLE);
					category.setText(curCategory);
				}
			}
			return rowView;
		}
	}
}
