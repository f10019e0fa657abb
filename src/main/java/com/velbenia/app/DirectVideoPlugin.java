/*
 * Exposes a Capacitor plugin that fetches MP4 videos over HTTPS from an allowlist of hosts, either
 * into a temporary cache file or, on Android 10 and later, into the shared Movies collection. Each
 * public entry point validates the address to its own degree and then hands off to transfer.
 * Transfer runs on a two-thread pool, follows redirects by hand, and checks the MP4 header, the
 * size limit, range completeness and playable duration while sending throttled progress events. On
 * success it resolves with the location, byte count, duration and elapsed time; on failure it
 * rejects with a phase-specific reason and deletes the partial output. Cache files are later
 * deleted through remove, which accepts only files named the way transfer names them.
 */
package com.velbenia.app;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "DirectVideo")
public class DirectVideoPlugin extends Plugin {
    /**
     * Shared by every transfer, so at most two downloads stream at once and further calls queue
     * while the plugin thread returns immediately.
     */
    private final ExecutorService transfers = Executors.newFixedThreadPool(2);

    /**
     * Applied to the first address and to every redirect target. It requires HTTPS, no user info,
     * the default or explicit 443 port, and a host from the listed families. Suffix checks start
     * with a dot, so a host only ending in the same letters fails. Because && binds tighter than
     * ||, the path conditions apply only to videos.example.
     */
    private boolean allowed(URL url) {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return "https".equals(url.getProtocol()) &&
            url.getUserInfo() == null &&
            (url.getPort() == -1 || url.getPort() == 443) &&
            (
                host.equals("aweme.snssdk.com") ||
                host.endsWith(".douyinvod.com") ||
                host.endsWith(".bdcgslb.com") ||
                host.equals("xhscdn.com") ||
                host.endsWith(".xhscdn.com") ||
                host.equals("kwimgs.com") ||
                host.endsWith(".kwimgs.com") ||
                host.equals("videos.example") &&
                    (
                        url.getPath().startsWith("/files/video/") &&
                            url.getPath().endsWith(".mp4") ||
                        url.getPath().equals("/api/jevideo/v2/watermark/media")
                    )
            );
    }

    /**
     * Uses the same host families as allowed to choose the Referer; any other host, including
     * videos.example, falls through to the last address.
     */
    private String refererFor(URL url) {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return host.equals("xhscdn.com") || host.endsWith(".xhscdn.com")
            ? "https://www.xiaohongshu.com/"
            : host.equals("kwimgs.com") || host.endsWith(".kwimgs.com")
                ? "https://www.kuaishou.com/"
                : "https://www.douyin.com/";
    }

    @PluginMethod
    public void download(PluginCall call) {
        transfer(call, false);
    }

    @PluginMethod
    public void downloadProxy(PluginCall call) {
        try {
            // An empty or malformed url makes the URL constructor throw, which ends in the
            // INVALID_URL rejection.
            URL url = new URL(call.getString("url", ""));
            // Narrower than allowed: only the exact media endpoint is accepted here, while later
            // redirects need only pass allowed.
            if (!allowed(url) ||
                !url.getHost().equals("videos.example") ||
                !url.getPath().equals("/api/jevideo/v2/watermark/media")) {
                call.reject("Unsupported proxy address", "INVALID_URL");
                return;
            }
            transfer(call, false);
        } catch (Exception error) {
            call.reject("Invalid proxy address", "INVALID_URL", error);
        }
    }

    @PluginMethod
    public void saveGenerated(PluginCall call) {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices are rejected
        // before any network work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Direct album saving requires Android 10", "UNSUPPORTED");
            return;
        }
        try {
            URL url = new URL(call.getString("url", ""));
            if (!allowed(url) || !url.getHost().equals("videos.example") || !url.getPath().startsWith("/files/video/") || !url.getPath().endsWith(".mp4")) {
                call.reject("Unsupported generated video address", "INVALID_URL");
                return;
            }
        } catch (Exception error) {
            call.reject("Invalid generated video address", "INVALID_URL");
            return;
        }
        // Validation runs synchronously so bad input is rejected without taking a pool thread;
        // transfer parses the same url again.
        transfer(call, true);
    }

    private void transfer(PluginCall call, boolean toAlbum) {
        transfers.execute(() -> {
            HttpURLConnection connection = null;
            File tempFile = null;
            Uri albumUri = null;
            // reason and code are rewritten before each phase so the catch block reports the step
            // that failed.
            String reason = "NETWORK_ERROR";
            String code = "DIRECT_UNAVAILABLE";
            try {
                URL url = new URL(call.getString("url", ""));
                int redirects = 0;
                // Follow at most six redirects, re-checking every target against the allowlist
                while (redirects < 6) {
                    if (!allowed(url)) throw new IOException("Unsupported video address");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    // Automatic redirects are off so each hop is re-checked by allowed and gets
                    // its own Referer.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    connection.setRequestProperty("Referer", refererFor(url));
                    // An open range from byte 0 asks for the whole file; both 200 and 206 answers
                    // are handled below.
                    connection.setRequestProperty("Range", "bytes=0-");
                    // Identity encoding keeps byte counts comparable with Content-Length and
                    // Content-Range.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int status = connection.getResponseCode();
                    // Any non-3xx status ends the loop, but only 200 and 206 pass; a 404, for
                    // example, becomes reason HTTP_404.
                    if (status < 300 || status >= 400) {
                        if (status != 200 && status != 206) {
                            reason = "HTTP_" + status;
                            throw new IOException("Video response " + status);
                        }
                        break;
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing video redirect");
                    // Relative Location values resolve against the current URL. Clearing
                    // connection lets the check after the loop detect an exhausted loop.
                    url = new URL(url, location);
                    connection.disconnect();
                    connection = null;
                    redirects++;
                }
                // Null here only when the sixth redirect was followed without reaching a final
                // response.
                if (connection == null) throw new IOException("Too many redirects");
                // A missing Content-Length gives -1, which turns off the completeness check later.
                long declared = connection.getHeaderField("Content-Length") == null ? -1 : Long.parseLong(connection.getHeaderField("Content-Length"));
                // The limit is 1073741824 bytes, 2^30, which still fits in the int product.
                if (declared > 1024 * 1024 * 1024) throw new IOException("Video exceeds download limit");
                int status = connection.getResponseCode();
                long completeTotal = declared;
                if (status == 206) {
                    String range = connection.getHeaderField("Content-Range");
                    // Only ranges that start at 0 and give a known total pass. For bytes
                    // 0-999/1000, substring(8) leaves 999/1000, so end is 999 and total is 1000,
                    // and end + 1 equals total.
                    if (range == null || !range.matches("bytes 0-[0-9]+/[0-9]+")) throw new IOException("Invalid video range");
                    String[] parts = range.substring(8).split("/");
                    long end = Long.parseLong(parts[0]);
                    long total = Long.parseLong(parts[1]);
                    if (end + 1 != total) throw new IOException("Incomplete video range");
                    // For a 206 the full file size replaces Content-Length as the expected total
                    // used in progress events and in the final check.
                    completeTotal = total;
                }
                long started = System.currentTimeMillis();
                try (DataInputStream input = new DataInputStream(new BufferedInputStream(connection.getInputStream()))) {
                    byte[] head = new byte[12];
                    reason = "INVALID_MP4";
                    input.readFully(head);
                    // Bytes 4 to 7 of an MP4 hold the ftyp box type. readFully throws when fewer
                    // than 12 bytes arrive, which is reported as INVALID_MP4.
                    if (!"ftyp".equals(new String(head, 4, 4, StandardCharsets.US_ASCII))) throw new IOException("Response is not an MP4 video");
                    code = "FILESYSTEM_ERROR";
                    reason = "FILESYSTEM_ERROR";
                    if (toAlbum) {
                        ContentValues values = new ContentValues();
                        // Slashes, backslashes and control characters become underscores so the
                        // caller's name cannot add path segments.
                        String name = call.getString("fileName", "video-" + System.currentTimeMillis() + ".mp4").replaceAll("[\\\\/\\p{Cntrl}]", "_");
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/金钥匙AI");
                        // The entry stays hidden from other apps until IS_PENDING is cleared after
                        // validation.
                        values.put(MediaStore.Video.Media.IS_PENDING, 1);
                        albumUri = getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        if (albumUri == null) throw new IOException("Cannot create album video");
                    } else {
                        // The prefix and cache directory match exactly what remove requires.
                        tempFile = File.createTempFile("luobo-direct-", ".mp4", getContext().getCacheDir());
                    }
                    // Counting starts at 12 because the header bytes were already read and are
                    // written first.
                    long total = head.length;
                    try (OutputStream output = toAlbum ? getContext().getContentResolver().openOutputStream(albumUri) : new FileOutputStream(tempFile)) {
                        if (output == null) throw new IOException("Cannot open album video");
                        output.write(head);
                        byte[] buffer = new byte[65536];
                        int read;
                        long lastProgress = 0;
                        while (true) {
                            // Codes switch between network and filesystem around each read and
                            // write so a failure is blamed on the side that threw.
                            reason = "NETWORK_ERROR";
                            code = "DIRECT_UNAVAILABLE";
                            read = input.read(buffer);
                            if (read == -1) break;
                            total += read;
                            // Enforced on received bytes too, because Content-Length may be absent
                            // or lower than what actually arrives.
                            if (total > 1024 * 1024 * 1024) throw new IOException("Video exceeds download limit");
                            code = "FILESYSTEM_ERROR";
                            reason = "FILESYSTEM_ERROR";
                            output.write(buffer, 0, read);
                            long now = System.currentTimeMillis();
                            // Events are limited to one per 200 ms, and the first chunk always
                            // emits because lastProgress starts at 0. total is -1 when the size is
                            // unknown.
                            if (now - lastProgress >= 200) {
                                JSObject progress = new JSObject();
                                progress.put("id", call.getString("id"));
                                progress.put("bytes", total);
                                progress.put("total", completeTotal);
                                notifyListeners("progress", progress);
                                lastProgress = now;
                            }
                        }
                    }
                    reason = "INCOMPLETE_DOWNLOAD";
                    // Checked only when an expected total is known, so a stream that ends early is
                    // rejected.
                    if (completeTotal > 0 && total != completeTotal) throw new IOException("Incomplete video download");
                    reason = "INVALID_VIDEO";
                    double duration;
                    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                    try {
                        if (toAlbum) metadata.setDataSource(getContext(), albumUri);
                        else metadata.setDataSource(tempFile.getAbsolutePath());
                        String rawDuration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // The duration key is in milliseconds, so 12345 becomes 12.345 seconds.
                        duration = rawDuration == null ? 0 : Double.parseDouble(rawDuration) / 1000;
                        if (duration <= 0 || !"yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                            throw new IOException("Video has no playable duration");
                    } finally {
                        metadata.release();
                    }
                    JSObject result = new JSObject();
                    if (toAlbum) {
                        reason = "ALBUM_PUBLISH_FAILED";
                        code = "FILESYSTEM_ERROR";
                        ContentValues ready = new ContentValues();
                        ready.put(MediaStore.Video.Media.IS_PENDING, 0);
                        // Clearing IS_PENDING publishes the entry. Any result other than one
                        // updated row fails, and the finally block then deletes the entry.
                        if (getContext().getContentResolver().update(albumUri, ready, null, null) != 1) throw new IOException("Cannot publish album video");
                        result.put("path", albumUri.toString());
                        result.put("savedToAlbum", true);
                    } else result.put("path", tempFile.toURI().toString());
                    result.put("bytes", total);
                    result.put("duration", duration);
                    result.put("milliseconds", System.currentTimeMillis() - started);
                    call.resolve(result);
                    // Cleared after resolving so the finally block keeps the delivered output. Any
                    // earlier exception leaves them set, and the output is deleted.
                    tempFile = null;
                    albumUri = null;
                }
            } catch (Exception error) {
                // A timeout from the 8 s connect limit or the 15 s read limit replaces the phase
                // reason.
                if (error instanceof SocketTimeoutException) reason = "TIMEOUT";
                // The reason is repeated in the error data so callers can branch on it without
                // parsing the message.
                call.reject("视频下载失败（" + reason + "）", code, error, new JSObject().put("reason", reason));
            } finally {
                if (connection != null) connection.disconnect();
                if (tempFile != null) tempFile.delete();
                if (albumUri != null) {
                    try {
                        // Delete failures are swallowed so cleanup cannot replace the rejection
                        // already sent.
                        getContext().getContentResolver().delete(albumUri, null, null);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @PluginMethod
    public void remove(PluginCall call) {
        try {
            // Expects a file URI like the ones transfer returns. Canonicalising resolves .. and
            // symlinks before the directory check.
            File file = new File(new URI(call.getString("path", ""))).getCanonicalFile();
            // Only direct children of the cache directory that carry the transfer prefix may be
            // deleted.
            if (!file.getParentFile().equals(getContext().getCacheDir().getCanonicalFile()) || !file.getName().startsWith("luobo-direct-")) {
                call.reject("Invalid temporary file");
                return;
            }
            // A file that is already gone counts as success.
            if (file.exists() && !file.delete()) throw new IOException("Cannot remove temporary video");
            call.resolve();
        } catch (Exception error) {
            call.reject("Temporary file cleanup failed", error);
        }
    }
}
