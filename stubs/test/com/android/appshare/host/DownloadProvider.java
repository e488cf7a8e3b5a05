/*
 * Stand-in for the platform's download provider (authority "downloads"), which Robolectric lacks.
 * insert keeps the request, fetches its "uri" over HTTP into a file, sets "_data" and "status"
 * (200, or the HTTP error), and sends DOWNLOAD_COMPLETED with the row's Uri to the request's
 * notificationpackage / notificationclass. query answers any of the row's columns, and openFile
 * opens the fetched file. Register it with Robolectric.setupContentProvider(..., "downloads").
 */
package com.android.appshare.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Downloads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadProvider extends ContentProvider {
    /** The requests, in the order they came; a row's id is its index + 1. */
    public final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        rows.add(row);
        Uri rowUri = ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, rows.size());
        File file = new File(getContext().getCacheDir(), "download-" + rows.size() + ".apk");
        int status;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(row.getAsString("uri")).openConnection();
            status = connection.getResponseCode();
            if (status == 200) {
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                row.put("_data", file.getPath());
            }
        } catch (IOException e) {
            status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
        }
        row.put("status", status);
        Intent completed = new Intent("android.intent.action.DOWNLOAD_COMPLETED", rowUri);
        completed.setClassName(row.getAsString("notificationpackage"),
                row.getAsString("notificationclass"));
        getContext().sendBroadcast(completed);
        return rowUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = 1; id <= rows.size(); id++) {
            if (uri.getPathSegments().size() > 1 && ContentUris.parseId(uri) != id) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "_id".equals(projection[i]) ? id : rows.get(id - 1).get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data");
        if (data == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
