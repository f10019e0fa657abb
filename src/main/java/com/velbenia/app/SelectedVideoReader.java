/*
 * Opens a user-selected video URI for reading and supplies a display name for it. open first reads
 * the URI directly. On a missing-file or permission failure it collects MediaStore alternatives,
 * tries each, then tries a typed video file descriptor, and finally throws an IOException worded
 * by the original failure. All methods are static and share no state.
 */
package com.velbenia.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;

final class SelectedVideoReader {
    private SelectedVideoReader() {
    }

    /**
     * Uses the provider's name only when the first row has a non-null name column; a null or empty
     * cursor, a missing column or a runtime error from the query all fall back to the fixed
     * default.
     */
    static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException ignored) {
            // Some system providers do not expose display names; the URI can still be readable.
        }
        return "video.mp4";
    }

    static InputStream open(Context context, Uri selected) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try {
            return stream(resolver, selected);
        } catch (FileNotFoundException | SecurityException original) {
            // Insertion order makes the getMediaUri mapping go before the parsed-ID one, and the
            // set drops a URI that both steps produce.
            LinkedHashSet<Uri> alternatives = new LinkedHashSet<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    Uri mediaUri = MediaStore.getMediaUri(context, selected);
                    if (mediaUri != null && !mediaUri.equals(selected)) alternatives.add(mediaUri);
                } catch (RuntimeException ignored) {
                    // Some media providers do not map this document URI back to MediaStore.
                }
            }
            if ("com.android.providers.media.documents".equals(selected.getAuthority())) {
                try {
                    // Example: document ID "video:42" splits into "video" and "42", giving the
                    // external video collection URI with ID 42 appended; "image:7" is skipped, and
                    // a non-numeric ID part makes parseLong throw, which the catch below absorbs.
                    String[] parts = DocumentsContract.getDocumentId(selected).split(":", 2);
                    if (parts.length == 2 && "video".equals(parts[0])) {
                        alternatives.add(
                                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(parts[1])));
                    }
                } catch (RuntimeException ignored) {
                    // The URI is not a media-provider video document; no MediaStore mapping exists.
                }
            }
            for (Uri alternative : alternatives) {
                try {
                    return stream(resolver, alternative);
                } catch (FileNotFoundException | SecurityException ignored) {
                    // This alternative is not readable either; try the next one.
                }
            }
            if ("content".equals(selected.getScheme())) {
                try {
                    // Asking for any video type lets a provider hand back a descriptor even when
                    // it refused a plain input stream.
                    AssetFileDescriptor descriptor = resolver.openTypedAssetFileDescriptor(selected, "video/*", null);
                    if (descriptor != null) {
                        try {
                            return descriptor.createInputStream();
                        } catch (IOException streamError) {
                            // Closing here releases the descriptor when no stream was made; the
                            // IOException then escapes open, since only FileNotFoundException and
                            // SecurityException are caught around it.
                            descriptor.close();
                            throw streamError;
                        }
                    }
                } catch (FileNotFoundException | SecurityException ignored) {
                    // This provider grants neither MediaStore nor a file descriptor for the selection.
                }
            }
            // Failures of the fallbacks are discarded; the first error decides the message and
            // stays attached as the cause.
            if (original instanceof SecurityException) {
                throw new IOException("无法读取所选视频，请允许照片和视频访问后重新选择", original);
            }
            throw new IOException("所选视频地址不可用，请从相册重新选择（ENOENT）", original);
        }
    }

    /**
     * A null from openInputStream becomes a FileNotFoundException, so open's fallback chain
     * handles it like a missing file.
     */
    private static InputStream stream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream input = resolver.openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException("视频提供方未返回文件");
        }
        return input;
    }
}
