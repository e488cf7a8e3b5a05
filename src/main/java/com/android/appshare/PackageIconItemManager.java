/*
 * Resolves package icons to bitmaps and fetches online icons into the app's cache directory.
 * tryGetBitmapLocally checks the item's in-memory bitmap first, then decodes a resource or a
 * cached file, and stores any result back on the item. downloadOneIcon writes the remote image
 * into the cache file that the online case reads, so it must run before the local lookup can find
 * a new icon.
 */
package com.android.appshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PackageIconItemManager {
    private final Context mContext;
    private final File mCacheDir;

    public PackageIconItemManager(final Context context) {
        mContext = context;

        mCacheDir = context.getCacheDir();
        // A security failure while creating the directory is only logged, and construction
        // continues.
        if (!mCacheDir.exists()) {
            try {
                mCacheDir.mkdirs();
            } catch (SecurityException e) {
                Log.e("PackageIconItemManager", e.toString());
            }
        }
    }

    public Bitmap tryGetBitmapLocally(final PackageIconItem item) {
        Bitmap bm;

        if (item == null) {
            throw new IllegalArgumentException("item");
        }

        if (item.getCachedBitmap() != null) {
            bm = item.getCachedBitmap();
        } else {
            bm = null;

            final PackageIconItem.StorageTypeEnum itemType = item.getStorageType();
            switch (itemType) {
                case RESOURCE_ID:
                    bm = BitmapFactory.decodeResource(mContext.getResources(),
                            (Integer) item.getValue());
                    break;
                case ONLINE:
                    // Online items are stored under their value as the file name, the same name
                    // downloadOneIcon writes to.
                    final File file = new File(mCacheDir, (String) item.getValue());
                    if (file.exists()) {
                        bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                    break;
                default:
                    throw new IllegalArgumentException("item.getStorageType()");
            }

            // A null decode result is not cached, so a later call tries again.
            if (bm != null) {
                item.setCachedBitmap(bm);
            }
        }
        return bm;
    }

    public void downloadOneIcon(final PackageIconItem item) throws IOException {

        // Resource items, and online items whose bitmap is still held, need no download.
        if (item.hasLocalCache()) {
            return;
        }
        // Clears an earlier failure so a retry starts fresh; only the two exception types caught
        // below set the flag again.
        item.setDownloadFailed(false);
        // The item value names the remote image, with a png suffix added. A malformed URL is
        // logged and the method returns without marking a failure.
        final String urlString = String.format("%s/icon/%s.png", "http://file.apps.example/apps",
                item.getValue());
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e1) {
            Log.e("PackageIconItemManager", e1.toString());
            return;
        }

        // Connection errors here, and read errors below other than the two caught types, propagate
        // as IOException to the caller.
        final URLConnection conn = url.openConnection();
        conn.connect();

        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);

            final String filename = (String) item.getValue();
            final File file = new File(mCacheDir, filename);
            fos = new FileOutputStream(file);

            final byte[] buffer = new byte[1024];
            int read;
            // Copies in chunks of up to 1024 bytes until read reports no more data.
            while ((read = bis.read(buffer, 0, buffer.length)) > 0) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
        } catch (FileNotFoundException e) {
            item.setDownloadFailed(true);
			Log.e("PackageIconItemManager", e.toString());
        } catch (final SecurityException e) {
            item.setDownloadFailed(true);
            Log.e("PackageIconItemManager", e.toString());
        } finally {
            // Closing may itself throw IOException, which then also reaches the caller.
            if (bis != null) {
                bis.close();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }
}
