/*
 * Describes one package icon by its source, either a resource id or an online name. It holds a
 * soft-referenced decoded bitmap and a flag for a failed download, and two items are equal when
 * source type and value both match.
 */
package com.android.appshare;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class PackageIconItem {
    private final StorageTypeEnum mStorageType;
    private final Object mValue;

    public static enum StorageTypeEnum {
        RESOURCE_ID, ONLINE
    }

    /**
     * The soft reference lets the collector drop the bitmap under memory pressure, after which
     * getCachedBitmap returns null again.
     */
    private SoftReference<Bitmap> mCachedBitmap;
	private boolean mFailed;

    public PackageIconItem(final StorageTypeEnum storageType, final Object value) {
        mStorageType = storageType;
        mValue = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof PackageIconItem)) {
            return false;
        }
        final PackageIconItem other = (PackageIconItem) o;
        return mStorageType == other.mStorageType && mValue.equals(other.mValue);
    }


    public final StorageTypeEnum getStorageType() {
        return mStorageType;
    }

    public final Object getValue() {
        return mValue;
    }

    public final Bitmap getCachedBitmap() {
        return mCachedBitmap != null ? mCachedBitmap.get() : null;
    }

    public final void setCachedBitmap(final Bitmap cachedBitmap) {
        mCachedBitmap = new SoftReference<Bitmap>(cachedBitmap);
    }

    /**
     * Resource icons always count as local; online ones count only while the bitmap is still held.
     */
    public final boolean hasLocalCache() {
        return (mCachedBitmap != null && mCachedBitmap.get() != null)
                || !mStorageType.equals(StorageTypeEnum.ONLINE);
    }


	public final boolean downloadFailed() {
		return mFailed;
	}
	
	public final void setDownloadFailed(boolean b){
		mFailed = b;
	}
}
