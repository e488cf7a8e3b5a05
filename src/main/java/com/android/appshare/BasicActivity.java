/*
 * Abstract base for screens that list online apps, where subclasses supply the adapter, progress
 * bar, refresh button, refresh text and requery. onCreate builds the icon manager, icon loader and
 * package monitor. onResume and onPause then start and stop them, and onResume also reloads
 * installed packages. A refresh checks connectivity and preferences before running
 * AppsCheckerTask, which fetches in the background and hands mHandler to the fetch; message 1000
 * and task completion both call requery on the UI thread. Installing moves selections into
 * mInstallingApps. The monitor then clears each entry as its package is added or updated and
 * records it in mInstalledApps.
 */
package com.android.appshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.appshare.model.AppUpdateService;
import com.android.appshare.util.AppShareUtil;
import com.android.appshare.util.NetworkUtil;
import com.android.internal.content.PackageMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The basic activity class includes basic api like 'refresh', 'onResume', etc.
 */
public abstract class BasicActivity extends Activity implements View.OnClickListener{
    // 所需安装的应用集合，key为应用package name
    protected Map<String, String> mSelectedApps = new HashMap<String, String>();
    
    // 正在安装的应用集合，key为应用package name
    protected Map<String, String> mInstallingApps = new HashMap<String, String>();
    
    /**
     * One PackageIconItem per package name, created on first request and reused by later
     * getSelectedAppsIcon calls; nothing here removes entries.
     */
    private HashMap<String, PackageIconItem> mPackageIconItemMaps = new HashMap<String, PackageIconItem>();
    // 用于更新应用状态
    public HashMap<String, Integer> mInstalledApps = new HashMap<String, Integer>();
    
    private PackageIconLoader mIconLoader;
    private PackageIconItemManager mPackageIconManager;
    
    private MyPackageMonitor mPackageMonitor;
    
    /**
     * The no-argument Handler binds to the thread constructing the activity, so requery runs on
     * the UI thread even when the message comes from the background fetch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // sent while the app list is being fetched
            case 1000:
                requery();
                break;
            }
        }
    };
    
    /**
     * Clears the current map, then replaces the reference with a fresh map of installed packages
     * from AppShareUtil.
     */
    public void initInstalledAppsSet() {
        mInstalledApps.clear();
        mInstalledApps = AppShareUtil.getInstalledPackages(getApplicationContext());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader takes the manager, so the manager must be built first. All three objects must
        // exist before onResume, onPause and onDestroy use them.
        mPackageIconManager = new PackageIconItemManager(this);
        mIconLoader = new PackageIconLoader(this, mPackageIconManager);
        mPackageMonitor = new MyPackageMonitor();        
    }
    
    @Override
    protected void onResume() {
        // Callbacks are delivered on the main looper, where calling notifyDataSetChanged on the
        // adapter is allowed.
        mPackageMonitor.register(this, Looper.getMainLooper(), true);
        
        mIconLoader.resume();
        
        // Installs and removals can happen while paused, when the monitor is unregistered, so the
        // installed set is re-read before the adapter redraws.
        initInstalledAppsSet();
        
        getAdapter().notifyDataSetChanged();

        super.onResume();
    }
    
    @Override
    protected void onPause() {
        // Pairs with the register in onResume, so package events are only handled while the
        // activity is in the foreground.
        mPackageMonitor.unregister();
        
        mIconLoader.pause();
        
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The loader is paused in onPause and stopped for good here.
        mIconLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {   
    }
    
    /*
     * The search key is consumed so that it does nothing here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            return true;
        default:     
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Only id 0 builds a dialog, the About dialog with the agreement text and a neutral button
     * with no listener that just closes it. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            String agreementMsg = getResources().getString(R.string.agreement_msg);
            dialog = new AlertDialog.Builder(BasicActivity.this).setMessage(agreementMsg).setTitle(
                    R.string.about).setNeutralButton(R.string.confirm, null).create();
            break;
        default:
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Unhandled items return false without calling super.
        switch (item.getItemId()) {
        case R.id.menu_about:
            showDialog(0);
            consumed = true;
            break;
        case R.id.menu_download_page:
            Intent intent = new Intent();
            // Opens the system download list by explicit package and class name rather than by an
            // action.
            intent.setClassName("com.android.providers.downloads.ui",
                    "com.android.providers.downloads.ui.DownloadList");
            startActivity(intent);
            consumed = true;
            break;
        case R.id.menu_settings:
            intent = new Intent();
            intent.setClass(this, AppPreferenceActivity.class);
            startActivity(intent);
            consumed = true;
            break;
        }
        
        return consumed;
    }
    
    /**
     * A locally cached bitmap is shown at once. Otherwise the default app icon is a placeholder,
     * and the view is tagged with the item before the loader fetches the icon over the network.
     */
    protected void sendFetchImageMessage(ImageView iv, String packageName) {
        Pair<Bitmap, PackageIconItem> tempPair = getSelectedAppsIcon(packageName);
        if (tempPair.first != null) {
            iv.setImageBitmap(tempPair.first);
        } else {
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
            // For Network access
            iv.setTag(tempPair.second);
            mIconLoader.loadIcon(iv, tempPair.second);
        }
    }
    
    /**
     * first is null when tryGetBitmapLocally finds no bitmap. second is never null, because a
     * missing item is created as an ONLINE item and cached.
     */
    protected Pair<Bitmap, PackageIconItem> getSelectedAppsIcon(String packageName){
        PackageIconItem item = mPackageIconItemMaps.get(packageName);
        if (item == null) {
            item = new PackageIconItem(PackageIconItem.StorageTypeEnum.ONLINE,
                    packageName);
            mPackageIconItemMaps.put(packageName, item);
        }

        Bitmap bitmap = mPackageIconManager.tryGetBitmapLocally(item);
        return new Pair<Bitmap, PackageIconItem>(bitmap, item);
    }
    
    /**
     * Holds the views of one list row so adapters can reuse them.
     */
    protected static class ViewHolder{
        public ImageView select;
        public ImageView image;
        public TextView name;
        public ImageView status;
    }
    
    protected abstract void requery();
    
    protected abstract LinearLayout getRefreshButton();
    
    protected abstract BaseAdapter getAdapter();
    
    protected abstract ProgressBar getProgressBar();
    
    protected abstract void setRefreshText(int textId);
    
    /**
     * Each entry's key (the package name) and value are passed to downloadAndInstallApp. The
     * entries then become the new mInstallingApps, replacing any earlier set, and the caller's map
     * is emptied, so passing mSelectedApps clears the selection.
     */
    public void installSelectedApps(Map<String, String> selectedApps, String url) {
        Iterator<Map.Entry<String, String>> it = selectedApps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            AppShareUtil.downloadAndInstallApp(getContentResolver(), getPackageName(), pairs.getKey(),
                    pairs.getValue());
        }
        // The copy must be made before clear; sharing the same map would leave mInstallingApps
        // empty too.
        mInstallingApps = new HashMap<String, String>(selectedApps);
        selectedApps.clear();
        getAdapter().notifyDataSetChanged();   
    }
    
    /**
     * Both callbacks act only on packages in mInstallingApps. Each such package is removed from
     * that map and marked in mInstalledApps with Integer.MAX_VALUE, then the list redraws; other
     * packages are ignored.
     */
    class MyPackageMonitor extends PackageMonitor {
        @Override
        public void onPackageAdded(String packageName, int uid) {
            super.onPackageAdded(packageName, uid);
            if (mInstallingApps.containsKey(packageName)) {
                mInstallingApps.remove(packageName);
                mInstalledApps.put(packageName, Integer.MAX_VALUE);
                BasicActivity.this.getAdapter().notifyDataSetChanged();
            }
        }
        
        @Override
        public void onPackageUpdateFinished(String packageName, int uid) {
            if (mInstallingApps.containsKey(packageName)) {
                mInstallingApps.remove(packageName);
                mInstalledApps.put(packageName, Integer.MAX_VALUE);
                BasicActivity.this.getAdapter().notifyDataSetChanged();
                
                super.onPackageUpdateFinished(packageName, uid);
            }
        }
    }
    
    /**
     * Automatic refresh. With no connection it shows a toast and stops. On Wi-Fi it fetches if the
     * Wi-Fi preference allows or the list is empty. On mobile data it fetches only if the mobile
     * preference allows; otherwise an empty list prompts the dialog and a non-empty one stays
     * silent. Example: isWifi false, preference off, isEmpty true shows the dialog.
     */
    protected void refreshApps(String url, boolean isWifi, boolean isEmpty){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isConnection = NetworkUtil.isConnectivityActive(getApplicationContext());
        if (!isConnection) {
            Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if(isWifi){
            if(!AppShareUtil.isWifiRefreshAppInfos(pref)
                && !isEmpty){
                return;
            }
        } else {
            if (!AppShareUtil.isGprsRefreshAppInfos(pref)) {

                if (isEmpty) {
                    showAlertDialogBeforeRefresh(url);
                }

                return;
            }
        }
        getAppsTask(url);
    }
    
    /**
     * Manual refresh. Wi-Fi always fetches, and mobile data fetches if the preference allows,
     * otherwise it asks, whether or not the list is empty.
     */
    protected void refreshAppsOnClick(String url, boolean isWifi) {
        boolean isConnection = NetworkUtil.isConnectivityActive(getApplicationContext());
        if (!isConnection) {
            Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (isWifi) {
                getAppsTask(url);
            } else {
                boolean isGprsRefreshAble = AppShareUtil.isGprsRefreshAppInfos(PreferenceManager
                        .getDefaultSharedPreferences(this));
                if (isGprsRefreshAble) {
                    getAppsTask(url);
                } else {
                    showAlertDialogBeforeRefresh(url);
                }
            }
        }
    }

    /**
     * A new task is created per call because an AsyncTask instance can be executed only once.
     */
    protected void getAppsTask(String url) {
        AppsCheckerTask task = new AppsCheckerTask();
        task.execute(url);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread. Disabling the refresh button for the
     * duration blocks a second fetch until onPostExecute re-enables it.
     */
    protected class AppsCheckerTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            getProgressBar().setVisibility(View.VISIBLE);
            setRefreshText(R.string.refreshing_app_list);
            getRefreshButton().setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the url given to getAppsTask. The update check runs on the same worker
            // thread after the fetch returns.
            AppShareUtil.getAppsInfo(BasicActivity.this, getContentResolver(), params[0], mHandler);
            if(AppShareUtil.needToStartUpdateService(BasicActivity.this)){
                AppUpdateService.checkUpdates(BasicActivity.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getProgressBar().setVisibility(View.GONE);
            setRefreshText(R.string.refresh_app_list);
            getRefreshButton().setEnabled(true);

            // A final requery shows the list as it stands once the whole fetch has finished.
            requery();

        }
    }

    /**
     * Shows the supplied dialog while the task runs and dismisses it on completion or
     * cancellation. Subclasses overriding these hooks must call super to keep that.
     */
    public abstract class AsyncTaskWithProgressDialog<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        private final ProgressDialog mDialog;

        public AsyncTaskWithProgressDialog(ProgressDialog dialog) {
            mDialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            mDialog.show();
        }

        @Override
        protected void onPostExecute(Result result) {
            mDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mDialog.dismiss();
        }
    }
    
    /**
     * The checkbox starts checked. Confirm stores its state under
     * "pref_key_no_wifi_refresh_app_infos" and then starts the fetch, while cancel only closes the
     * dialog.
     */
    private void showAlertDialogBeforeRefresh(final String url) {
        final View checkBoxView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.confirm_check);
        checkBox.setChecked(true);

        new AlertDialog.Builder(this)
                .setView(checkBoxView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                                BasicActivity.this).edit();
                        edit.putBoolean("pref_key_no_wifi_refresh_app_infos",
                                checkBox.isChecked());
                        // commit writes the preference synchronously, so it is saved before the
                        // fetch task starts.
                        edit.commit();
                        getAppsTask(url);
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }
}
