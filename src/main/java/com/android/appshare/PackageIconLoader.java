package com.android.appshare;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.google.android.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageIconLoader implements Handler.Callback {

    private final Context mContext;
    private final PackageIconItemManager mManager;

    private LoaderThread mLoaderThread;
    private boolean mLoadingRequested;
    private boolean mPaused;

    private final ConcurrentHashMap<ImageView, PackageIconItem> mPendingRequests = new ConcurrentHashMap<ImageView, PackageIconItem>();

    private final Handler mMainThreadHandler = new Handler(this);

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_IMAGES_LOADED = 2;

    public PackageIconLoader(Context context, PackageIconItemManager manager) {
        mContext = context;
        mManager = manager;
    }

    public void loadIcon(final ImageView view, final PackageIconItem item) {
        mPendingRequests.put(view, item);
        if (!mPaused) {
            requestLoading();
        }
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Ends the loader thread; the owning screen calls it when it is destroyed.
     */
    public void stop() {
        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
    }

    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
                mLoadingRequested = false;
                if (!mPaused) {
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }
                    mLoaderThread.requestLoading();
                }
                return true;

            case MESSAGE_IMAGES_LOADED:
                // May happen if we get a requestLoading() in between
                // pause() and resume()
                if (!mPaused) {
                    processLoadedImages();
                }
                return true;
        }
        return false;
    }

    private void processLoadedImages() {
        final Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            final ImageView view = iterator.next();
            final PackageIconItem item = mPendingRequests.get(view);
            if (item.hasLocalCache() || item.downloadFailed()) {
                iterator.remove();
            }
            if (view.getTag() == item) {
                if (item.getCachedBitmap() != null) {
                    view.setImageBitmap(item.getCachedBitmap());
                } else {
                    view.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            }
        }
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    private void obtainIconItemsToLoad(final ArrayList<PackageIconItem> iconItems) {
        iconItems.clear();

        /*
         * Since the call is made from the loader thread, the map could be
         * changing during the iteration. That's not really a problem:
         * ConcurrentHashMap will allow those changes to happen without throwing
         * exceptions. Since we may miss some requests in the situation of
         * concurrent change, we will need to check the map again once loading
         * is complete.
         */
        final Iterator<Map.Entry<ImageView, PackageIconItem>> iter = mPendingRequests
                .entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<ImageView, PackageIconItem> entry = iter.next();
            iconItems.add(entry.getValue());
        }
    }

    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;
        private final ArrayList<PackageIconItem> mIconItems = Lists.newArrayList();

        public LoaderThread(final ContentResolver resolver) {
            super("PackageIconLoader");
        }

        /**
         * Kicks off asynchronous loading of the package icons for the list.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads icons and then sends a message to
         * the main thread to process them.
         */
        public boolean handleMessage(final Message msg) {
            loadIconsFromOnline();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_IMAGES_LOADED);
            return true;
        }


        private void loadIconsFromOnline() {
            obtainIconItemsToLoad(mIconItems);

            final int count = mIconItems.size();
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                final PackageIconItem item = mIconItems.get(i);
                try {
                    mManager.downloadOneIcon(item);
                    item.setCachedBitmap(mManager.tryGetBitmapLocally(item));
                } catch (IOException e) {
                    item.setDownloadFailed(true);
                }
            }
        }

    }

}
