/*
 * Stand-in for Android's MediaStore provider (the "media" authority), which Robolectric lacks.
 * The start and the tests register it with Robolectric.setupContentProvider. An inserted item is a
 * real file under the public Downloads folder, in RELATIVE_PATH (less its leading "Download")
 * with DISPLAY_NAME; its Uri opens that file, and delete removes it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaProvider extends ContentProvider {
    private final Map<Long, File> items = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            relative == null ? "" : relative.replaceFirst("^" + Environment.DIRECTORY_DOWNLOADS + "/?", ""));
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        long id = ids.incrementAndGet();
        items.put(id, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = items.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Ignores the values and reports 1 for a known id; the real MediaStore applies them, such
        // as clearing IS_PENDING.
        return items.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = items.remove(ContentUris.parseId(uri));
        return file != null && (!file.exists() || file.delete()) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always null here, where the real MediaStore returns a Cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
