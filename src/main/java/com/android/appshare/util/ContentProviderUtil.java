package com.android.appshare.util;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

public class ContentProviderUtil {
    /**
     * Limits a selection to the row named by the last segment of a single-row Uri ("/#").
     */
    public static String fixIdQueryUri(Uri uri, String selection) {
        String idSelection = "_id = " + ContentUris.parseId(uri);
        if (TextUtils.isEmpty(selection)) {
            return idSelection;
        }
        return idSelection + " AND (" + selection + ")";
    }
}
