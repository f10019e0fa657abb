/*
 * A ContentProvider kept in memory and registered under MediaStore's authority, so code that reads
 * the MediaStore through a ContentResolver under Robolectric reaches these rows. Rows and files
 * are tied only by id: insert hands out ids from 1 upward, and file(id) names a file under the
 * cache directory, which add fills with a one-second 160x120 video and openFile opens.
 */
package com.velbenia.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore for the tests, in its plainest form: rows of values under the "media"
 * authority, each with a file of its own. Selections and sort orders are not applied.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Insertion order is kept, so queries list rows in the order they were added.
     */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long next = 1;

    /**
     * Registers a new provider for the media authority and returns it.
     */
    static MediaStoreProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    /** Adds a published one-second video named name. */
    Uri add(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, 1000);
        Uri uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The file is written after the insert because its name is the new id; this runs ffmpeg
        // through TestMedia.
        TestMedia.video(file(ContentUris.parseId(uri)), 1, 160, 120);
        return uri;
    }

    File file(long id) {
        return new File(getContext().getCacheDir(), "media-store/" + id);
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The selection is ignored: only the id at the end of the Uri picks the row, whose values are
     * then overwritten key by key.
     */
    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        // The file is removed even when no row exists; the count reports only the row.
        file(ContentUris.parseId(uri)).delete();
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        for (ContentValues row : rows.values()) {
            // A Uri ending in digits, such as .../video/media/2, keeps only the row whose _ID is
            // 2, compared as text; a collection Uri gives every row.
            if (last != null && last.matches("[0-9]+") && !last.equals(row.getAsString(MediaStore.MediaColumns._ID))) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Creating the directory and an empty file first lets a row with no written video still be
     * opened instead of failing.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(ContentUris.parseId(uri));
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "video/mp4"; }
}
