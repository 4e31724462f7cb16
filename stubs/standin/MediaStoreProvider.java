/*
 * Stand-in for Android's MediaStore provider on the Robolectric host, registered by the start and
 * the tests under the "media" authority in place of Robolectric's, which refuses the app's insert as
 * Android 10 did. It does what SDK 35 does for the calls the app makes: an insert files the item
 * under the shared storage root at RELATIVE_PATH/DISPLAY_NAME (DATA is ignored), update changes the row,
 * delete removes the row and its file, a query finds the rows whose DATA is the one argument, and
 * the thumbnail of an image is read from the image itself.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaColumns._ID, MediaColumns.DATA, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE};
    /** Row n has the id n + 1; a deleted row is null. */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File file = new File(Environment.getExternalStoragePublicDirectory(""),
                values.getAsString(MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        rows.add(row);
        row.put(MediaColumns._ID, rows.size());
        row.put(MediaColumns.DATA, file.getPath());
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        String data = row.getAsString(MediaColumns.DATA);
        row.putAll(values);
        row.put(MediaColumns.DATA, data);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        new File(row.getAsString(MediaColumns.DATA)).delete();
        rows.set(row.getAsInteger(MediaColumns._ID) - 1, null);
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            if (row != null && (selectionArgs == null || row.getAsString(MediaColumns.DATA).equals(selectionArgs[0]))) {
                cursor.addRow(new Object[]{row.get(MediaColumns._ID), row.get(MediaColumns.DATA),
                        row.get(MediaColumns.DISPLAY_NAME), row.get(MediaColumns.MIME_TYPE)});
            }
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = row(uri);
        }
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private ContentValues row(Uri uri) {
        long id = ContentUris.parseId(uri);
        return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }
}
