/*
 * Lists installed apps that may be shared, lets the user tick rows, and posts each ticked app's
 * APK file to a web endpoint as a multipart form. refreshLocalList builds the candidate list from
 * the package manager, skipping unmodified system apps and packages already uploaded in this
 * process. The adapter then drops any app whose package already appears, at the same or a newer
 * version, in the remote or suggested tables of the content provider. An upload click needs an
 * account token, and without one it starts adding an account instead. Uploads pass through a
 * one-time agreement dialog and a size check, then a background task posts a notification per app
 * and rebuilds the list when done.
 */
package com.android.appshare;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.appshare.model.AppDataProvider;
import com.android.appshare.model.AppshareInternal;
import com.android.appshare.util.AppShareUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InstalledAppsActivity extends BasicActivity implements AccountManagerCallback<Bundle> {
    private static final String TAG = "InstalledAppsActivity";
    /**
     * Icons loaded by ImageDownloadTask, keyed by package name. The map is static, so it outlives
     * the activity, and getView checks it before starting any new load; entries are only ever
     * added.
     */
    private static final Map<String, Drawable> sImageCache = new HashMap<String, Drawable>();

    private LocalAppsListAdapter mAdapter;
    /**
     * True from AppUploadTask.onPreExecute to onPostExecute; while it is set, onClick ignores the
     * upload button but still handles the login button.
     */
    private boolean mUploading;
    private List<AppInfo> mLocalAppList;
    private Resources mResources;
    private PackageManager mPackageManager;
    private TextView mAppNumsTextView;

    /**
     * Package names uploaded successfully in this process. The list is static and synchronized
     * because the upload task adds to it on a background thread while refreshLocalList reads it on
     * the UI thread; it is created once, in the first onCreate.
     */
    private static List<String> sUploadedAppPackageNames;
    private AppShareUtil.AccountInfo mAccountInfo;
    private TextView mNickname;
    private Button mLoginButton;
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.installed_apps_list);

        mAccountInfo = new AppShareUtil.AccountInfo();
        mPreferences = getPreferences(MODE_PRIVATE);
        findViewById(R.id.upload).setOnClickListener(this);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
        mNickname = (TextView) findViewById(R.id.nickname);
        showNicknameOrLogin();
        mPackageManager = getPackageManager();
        mResources = getResources();

        if (sUploadedAppPackageNames == null) {
            sUploadedAppPackageNames = Collections.synchronizedList(new ArrayList<String>());
        }
        // The list must exist before the adapter is built, because the adapter's constructor
        // filters mLocalAppList straight away.
        refreshLocalList();

        mAdapter = new LocalAppsListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.installed_app_list);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.empty));

        mAppNumsTextView = (TextView) findViewById(R.id.app_numbers);
        // Shows the no-apps text or the count, depending on how many rows survived the adapter's
        // filtering.
        AppShareUtil.setNumberTextViewAppearance(this, mAppNumsTextView,
                R.string.no_apps_to_share, R.string.installed_app_numbers, mAdapter.getCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.installed_apps_menu, menu);
        return true;
    }

    @Override
    protected void requery() {
    }

    @Override
    protected void onResume() {
        // An account may have been added while the activity was away, so each resume re-reads the
        // account info from AppShareUtil and picks the nickname or the login button again.
        showNicknameOrLogin();
        super.onResume();
    }

    /**
     * Called by the account manager with the outcome of a request. When the future is done, it
     * stores the "token" entry of the result bundle and goes straight on to upload the selected
     * apps. A cancelled, failed or I/O-failed request leaves the token and the selection
     * unchanged.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        if (future.isDone()) {
            try {
                mAccountInfo.token = (String) future.getResult().get("token");
                uploadApk();
            } catch (OperationCanceledException e) {
            } catch (AuthenticatorException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Collects the adapter rows whose package is in mSelectedApps, in list order, then starts the
     * upload. If the agreement preference has never been set, the agreement dialog is shown first:
     * confirming stores the acceptance and uploads, while cancelling uploads nothing.
     */
    private void uploadApk() {
        final ArrayList<AppInfo> packages = new ArrayList<AppInfo>();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            AppInfo app = (AppInfo) getAdapter().getItem(i);
            if (mSelectedApps.containsKey(app.packageName)) {
                packages.add(app);
            }
        }
        boolean accepted = mPreferences.getBoolean("agreement_accepted", false);
        if (!accepted) {
            String agreementMsg = mResources.getString(R.string.agreement_msg);
            new AlertDialog.Builder(this)
                    .setMessage(agreementMsg)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Once saved, the acceptance makes later uploads skip the
                                    // dialog; commit writes it synchronously.
                                    SharedPreferences.Editor editor = mPreferences.edit();
                                    editor.putBoolean("agreement_accepted",
                                            true);
                                    editor.commit();
                                    startUpload(packages);
                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            startUpload(packages);
        }
        // Runs right after the dialog is shown, not after it closes. The packages list was built
        // beforehand, so the confirm handler still has the apps.
        mSelectedApps.clear();
        refreshLocalList();
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Exactly one of the login button and the nickname label is visible; a null nickname means
     * there is no account yet.
     */
    private void showNicknameOrLogin() {
        mAccountInfo = AppShareUtil.getAccountInfo(this);
        if (mAccountInfo.nickname == null) {
            mLoginButton.setVisibility(View.VISIBLE);
            mNickname.setVisibility(View.GONE);
        } else {
            mLoginButton.setVisibility(View.GONE);
            mNickname.setVisibility(View.VISIBLE);
            mNickname.setText(mAccountInfo.nickname);
        }
    }

    @Override
    public void onClick(View v) {
        // While an upload runs, the upload button is ignored. Otherwise a stored token starts the
        // upload at once, and a missing token starts adding an account instead.
        if (!mUploading) {
            if (v.getId() == R.id.upload) {
                if (mAccountInfo.token != null) {
                    uploadApk();
                } else {
                    AppShareUtil.addAccount(this);
                }
                return;
            }
        }
        // Reached for the login button whatever the upload state, because the branch above returns
        // only for the upload button.
        if (v.getId() == R.id.login_button) {
            AppShareUtil.addAccount(this);
            return;
        }
    }

    /**
     * This screen has no refresh button or progress bar, so these hooks return null and the text
     * setter does nothing.
     */
    @Override
    protected LinearLayout getRefreshButton() {
        return null;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    protected void setRefreshText(int id) {
    }

    /**
     * Builds the adapter on first use. Its constructor reads mLocalAppList, so the list must be
     * built before the first call.
     */
    @Override
    protected BaseAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new LocalAppsListAdapter(this);
        }
        return mAdapter;
    }

    /**
     * Rebuilds mLocalAppList from scratch on each call. The adapter does not see the new list
     * until initToUploadApps runs again.
     */
    private void refreshLocalList() {
        mLocalAppList = new ArrayList<AppInfo>();
        List<PackageInfo> installedList = mPackageManager.getInstalledPackages(0);
        // The mask keeps only the two flags, and an app is kept unless exactly FLAG_SYSTEM
        // remains. A plain user app gives 0 and an updated system app gives SYSTEM|UPDATED, so
        // both are kept; an untouched system app gives SYSTEM and is dropped. Packages without
        // applicationInfo are dropped as well.
        for (PackageInfo p : installedList) {
            // Skip system apps that were not updated, and apps already uploaded
            if (p.applicationInfo != null && (p.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))
                    != ApplicationInfo.FLAG_SYSTEM
                    && !sUploadedAppPackageNames.contains(p.packageName)) {
                AppInfo app = new AppInfo();
                // The label is resolved once here and reused for the row text and the upload
                // messages.
                app.name = mPackageManager.getApplicationLabel(p.applicationInfo).toString();
                app.packageName = p.packageName;
                app.version = p.versionCode;
                mLocalAppList.add(app);
            }
        }
    }

    /**
     * Splits the chosen apps by APK size. Files of 20 MiB (20,971,520 bytes) or more are left out
     * and listed by name in a dialog whose confirm button uploads only the rest. An app whose path
     * lookup throws SecurityException is logged and dropped from both lists. With no large apps
     * the upload starts at once, even for an empty list; the task then only refreshes the screen.
     */
    private void startUpload(ArrayList<AppInfo> packages) {
        final ArrayList<AppInfo> largeApps = new ArrayList<AppInfo>();
        final ArrayList<AppInfo> normalApps = new ArrayList<AppInfo>();
        for (AppInfo app : packages) {
            try {
                final String path = AppShareUtil.getPackageInstallPath(this, app.packageName);
                final File apkFile = new File(path);
                // File.length() returns 0 for a missing file, so such an app counts as normal.
                if (apkFile.length() >= 20 * 1024 * 1024) { // 20M
                    largeApps.add(app);
                } else {
                    normalApps.add(app);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "error", e);
            }
        }
        if (largeApps.size() > 0) {
            StringBuilder appsList = new StringBuilder();
            for (AppInfo app : largeApps) {
                appsList.append(app.name + "\n");
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.exceed_max_size)
                    .setMessage(appsList)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doUpload(normalApps);
                        }
                    }).show();
        } else {
            doUpload(normalApps);
        }
    }

    /**
     * The dialog cannot be dismissed by the user; it is handed to the task instead of being shown
     * here.
     */
    private void doUpload(ArrayList<AppInfo> packages) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        String uploading = mResources.getString(R.string.uploading_in_progress);
        progressDialog.setMessage(uploading);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        AppUploadTask task = new AppUploadTask(this, packages, progressDialog);
        task.execute();
    }

    /**
     * Loads one app icon from the package manager off the UI thread. A package that is not found
     * yields null, which is neither shown nor cached, so the row keeps the default icon and the
     * next bind tries again.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Drawable> {
        private final ImageView mImage;
        private final String mPackage;

        public ImageDownloadTask(ImageView image, String packageName) {
            mImage = image;
            mPackage = packageName;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            if (result != null) {
                // The row may show another app by now
                if (mPackage.equals(mImage.getTag())) {
                    mImage.setImageDrawable(result);
                }
                // The icon is cached even when the row has moved on, so the next bind of that
                // package uses it without starting a new task.
                sImageCache.put(mPackage, result);
            }
        }

        @Override
        protected Drawable doInBackground(Void... arg0) {
            Drawable d = null;
            try {
                d = mPackageManager.getApplicationIcon(mPackage);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return d;
        }
    }

    /**
     * Rows are the subset of mLocalAppList not yet known to the provider, as computed by
     * initToUploadApps. Callers must rebuild mLocalAppList first for changes to appear.
     */
    private class LocalAppsListAdapter extends BaseAdapter {
        private Context mContext;
        private List<AppInfo> mToUploadApps;

        public LocalAppsListAdapter(Context c) {
            mContext = c;
            initToUploadApps();
        }

        /**
         * Runs two provider queries per installed app on the calling thread. An app is kept only
         * if both cursors exist and both are empty, meaning neither table has that package at this
         * version or newer. For example, local version 5 with a remote row at version 4 is kept,
         * while a row at 5 hides it. A null cursor from either query drops the app.
         */
        public void initToUploadApps() {
            mToUploadApps = new ArrayList<AppInfo>();
            for (AppInfo localApp : mLocalAppList) {
                Cursor remoteCursor = mContext.getContentResolver().query(
                        AppDataProvider.REMOTE_APPS_URI,
                        AppshareInternal.REMOTE_APPS_PROJECTION,
                        "packagename =? AND version >=? ",
                        new String[] {
                                localApp.packageName, String.valueOf(localApp.version)
                        },
                        null);

                Cursor suggestCursor = mContext.getContentResolver().query(
                        AppDataProvider.SUGGEST_APPS_URI,
                        AppshareInternal.SUGGEST_APPS_PROJECTION,
                        "packagename =? AND version >=? ",
                        new String[] {
                                localApp.packageName, String.valueOf(localApp.version)
                        },
                        null);

                if (remoteCursor != null && !remoteCursor.moveToFirst() &&
                        (suggestCursor != null && !suggestCursor.moveToFirst())) {
                    mToUploadApps.add(localApp);
                }
                // Both cursors are closed whether or not the app was kept.
                if (remoteCursor != null && !remoteCursor.isClosed()) {
                    remoteCursor.close();
                }
                if (suggestCursor != null && !suggestCursor.isClosed()) {
                    suggestCursor.close();
                }
            }
        }

        public int getCount() {
            return mToUploadApps.size();
        }

        public Object getItem(int position) {
            return mToUploadApps.get(position);
        }

        /**
         * Rows have no stable ids, so every position reports 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the row and its ViewHolder when convertView is given. The icon view's tag carries
         * the package name, which the click handler and ImageDownloadTask read back later.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.installed_apps_list_item, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.select = (ImageView) view.findViewById(R.id.select_icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            AppInfo appInfo = mToUploadApps.get(position);

            holder.name.setText(appInfo.name);
            // The description view is not held in the ViewHolder, so it is looked up on every
            // bind.
            TextView description = (TextView) view.findViewById(R.id.description);
            final File apkFile = new File(AppShareUtil.getPackageInstallPath(mContext, appInfo.packageName));
            // The size is shown in KiB, rounded down; for example, a 3,500,000-byte APK shows
            // 3417.
            final long fileSize = apkFile.length();
            description.setText(getString(R.string.installed_app_description, appInfo.version, fileSize / 1024));
            // A cached icon is shown at once. Otherwise the default icon stands in while a task
            // loads the real one.
            Drawable icon = sImageCache.get(appInfo.packageName);
            if (icon != null) {
                holder.image.setImageDrawable(icon);
            } else {
                holder.image.setImageResource(android.R.drawable.sym_def_app_icon);
                final ImageDownloadTask task = new ImageDownloadTask(
                        holder.image, appInfo.packageName);
                task.execute();
            }

            holder.select.setVisibility(View.VISIBLE);
            // Framework drawables for the selected / unselected marker
            holder.select.setImageResource(mSelectedApps.containsKey(appInfo.packageName) ?
                    17301724 : 17301719);
            // This is set after execute, but onPostExecute runs later on the UI thread and
            // compares against this tag. If the row is reused for another package, the tag is
            // overwritten and the stale icon skips this view.
            holder.image.setTag(appInfo.packageName);
            // The handler reads the package from the icon tag at click time, not from appInfo, so
            // a recycled row toggles the package it currently shows. A toggle updates
            // mSelectedApps and the marker in place without redrawing the list.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mSelectedApps.containsKey(holder.image.getTag())) {
                        mSelectedApps.remove(holder.image.getTag());
                        holder.select.setImageResource(17301719);
                    } else {
                        mSelectedApps.put(holder.image.getTag().toString(),
                                holder.name.getText().toString());
                        holder.select.setImageResource(17301724);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Uploads each package in order on a background thread, posting a notification per app with a
     * success or failure message, and mUploading brackets the whole run. When the run finishes,
     * both lists are rebuilt, so apps just added to sUploadedAppPackageNames drop out of view.
     */
    private class AppUploadTask extends AsyncTaskWithProgressDialog<Void, String, String> {
        private final Context mContext;
        private final List<AppInfo> mPackages;

        public AppUploadTask(Context context,
                List<AppInfo> packages,
                ProgressDialog progressDialog) {
            super(progressDialog);
            mContext = context;
            mPackages = packages;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mUploading = true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the app name, used as the title, and values[1] is the message. The icon
            // resource is also the notification id, so each new notification replaces the previous
            // one.
            MainActivity.showNotification(mContext, null, values[0], values[1],
                    R.drawable.icon);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mUploading = false;
            refreshLocalList();
            mAdapter.initToUploadApps();
            AppShareUtil.setNumberTextViewAppearance(InstalledAppsActivity.this, mAppNumsTextView,
                    R.string.no_apps_to_share, R.string.installed_app_numbers, mAdapter.getCount());
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(Void... params) {
            String message = null;
            for (AppInfo info : mPackages) {
                final boolean result = upload(info.packageName);
                message = mContext.getString(result ?
                        R.string.upload_success : R.string.upload_failed_bad_package, info.name);
                publishProgress(info.name, message);
            }
            mSelectedApps.clear();
            return null;
        }

        /**
         * Builds the request URL from the common query parameters, an optional label and the
         * account token, then streams the APK as a single multipart part. The upload succeeds only
         * if sending finishes without an exception and the response shows neither of the two
         * failure headings; a response with none of the three known headings still counts as
         * success. Only a successful upload is recorded.
         */
        private boolean upload(String packageName) {
            final String path = AppShareUtil.getPackageInstallPath(mContext, packageName);
            if (path == null) {
                return false;
            }
            boolean isUploadSuccess = true;
            HttpURLConnection urlConnection = null;
            final File apkFile = new File(path);
            Log.d(TAG, "Uploading " + apkFile.getName());
            try {
                int bytesRead, bytesAvailable, bufferSize;
                byte[] buffer;
                int maxBufferSize = 1 * 1024 * 1024;
                FileInputStream fileInputStream = new FileInputStream(apkFile);
                Map<String, String> queries = new HashMap<String, String>();
                Utils.addCommonQuery(queries);
                String inputPath = "http://apps.example/api?r=apps/upload&"
                        + Utils.buildQuery(queries);
                Log.v(TAG, inputPath);
                // Only when the default locale is exactly zh_CN is the app label added as cnname,
                // URL-encoded as UTF-8; other Chinese locales do not match.
                if (Locale.CHINA.equals(Locale.getDefault())) {
                    ApplicationInfo app = mPackageManager.getApplicationInfo(packageName, 0);
                    if (app != null) {
                        final CharSequence cnname = app.loadLabel(mPackageManager);
                        inputPath = String.format("%s&cnname=%s", inputPath,
                                URLEncoder.encode(cnname.toString(), "UTF-8"));
                    }
                }
                inputPath = String.format("%s&token=%s", inputPath,
                        URLEncoder.encode(mAccountInfo.token, "UTF-8"));
                // Keep the auth token out of the log
                Log.v(TAG, inputPath.replaceAll("&token=[^&]*", "&token=<hidden>"));
                URL url = new URL(inputPath);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary string must match the one written around the part below, or the
                // server cannot split the body.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                        + "*****");
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                // The body is the boundary line, a part header naming the field userfile and the
                // APK file name, a blank line, the raw file bytes, a CRLF, and then the closing
                // boundary with trailing dashes.
                outputStream.writeBytes("--" + "*****" + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\""
                        + apkFile.getName() + "\"" + "\r\n");
                outputStream.writeBytes("\r\n");
                // Each chunk is the smaller of available() and 1 MiB, and the loop stops when a
                // read returns 0 or -1. For example, a 2.5 MiB file is sent as chunks of 1, 1 and
                // 0.5 MiB, and an empty file sends no bytes.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("--" + "*****" + "--" + "\r\n");
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
                isUploadSuccess = false;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                isUploadSuccess = false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
                isUploadSuccess = false;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.getMessage(), e);
                isUploadSuccess = false;
            }
            // The response is read only after a clean send. An HTTP error status makes
            // getInputStream throw, which counts as a failure.
            if (isUploadSuccess) {
                try {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        // The first line containing one of the three known headings decides the
                        // result, and reading stops there.
                        if (line.contains("<h1>已经成功上传</h1>")) {
                            isUploadSuccess = true;
                            break;
                        } else if (line.contains("<h1>无效的文件格式</h1>")) {
                            isUploadSuccess = false;
                            break;
                        } else if (line.contains("<h1>未通过验证</h1>")) {
                            isUploadSuccess = false;
                            // This heading also requests a new token, passing this activity, which
                            // implements the account callback, for both arguments.
                            AppShareUtil.updateAuthToken(InstalledAppsActivity.this, InstalledAppsActivity.this);
                            break;
                        }
                    }
                    rd.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    isUploadSuccess = false;
                }
            }
            if (isUploadSuccess) {
                // Recording the package here makes refreshLocalList in onPostExecute leave this
                // app out.
                sUploadedAppPackageNames.add(packageName);
            }
            return isUploadSuccess;
        }
    }
}
