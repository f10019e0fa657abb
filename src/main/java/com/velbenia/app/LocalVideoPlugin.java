/*
 * Imports, cuts, renders and saves videos on the device for the web layer, keeping working media
 * in a private files directory and prepared clips in a cache directory. Each plugin method hands
 * its work to one of two executors: io for imports, metadata and album copies, and edits, which
 * runs the editing jobs one at a time. Media3 Transformer exports run on the main thread through
 * export, which blocks the worker on a latch. FFmpegKit runs are the fallback when hardware
 * decoding or encoding fails. Progress goes out as progress events tagged with the call's id, and
 * results are resolved as JSON built by metadata.
 */
package com.velbenia.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.common.audio.SpeedProvider;
import androidx.media3.common.util.Clock;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.RgbAdjustment;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultAssetLoaderFactory;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Permission aliases: video reading uses READ_MEDIA_VIDEO on Android 13 (TIRAMISU) and later and
 * READ_EXTERNAL_STORAGE before it. The legacy write alias is requested only by saveToAlbum below
 * Android 10.
 */
@CapacitorPlugin(name = "LocalVideo", permissions = {
    @Permission(alias = "readLegacyVideo", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
    @Permission(alias = "readVideos", strings = { Manifest.permission.READ_MEDIA_VIDEO }),
    @Permission(alias = "writeLegacyVideo", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }),
    @Permission(alias = "recordAudio", strings = { Manifest.permission.RECORD_AUDIO })
})
public class LocalVideoPlugin extends Plugin {
    // Two threads for I/O-bound work such as importing, metadata probing and album saves, so two
    // of those calls can overlap with each other and with a running edit.
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    // Single thread shared by split, render, exportClip, smartcut and studio. Because export
    // blocks its caller for up to 30 minutes, a queued edit waits until the running one finishes.
    private final ExecutorService edits = Executors.newSingleThreadExecutor();
    // Main-looper handler: Transformer instances are built, polled and cancelled through it, and
    // keep-screen-on window flags are changed through it.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Returns files/local-video, creating it on demand. The second isDirectory check covers
    // another thread creating the directory between the first check and mkdirs, so only a
    // directory that still doesn't exist throws.
    private File root() {
        File dir = new File(getContext().getFilesDir(), "local-video");
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("无法创建本机素材目录，请检查手机存储空间");
        }
        return dir;
    }

    // Random UUID name inside root with the given suffix, so concurrent jobs do not share output
    // paths. Only the path is made here; no file is created.
    private File fresh(String suffix) {
        return new File(root(), UUID.randomUUID() + suffix);
    }

    // Entry point for choosing videos. When library access is missing it requests the read
    // permission that matches the Android version, and both routes end in launchVideoPicker. The
    // chosen files are copied in picked.
    @PluginMethod
    public void pickVideos(PluginCall call) {
        // Clamps the requested count into 1..6 and writes it back into the call data, so the
        // permission callback and picked read the same clamped value. For example, 10 becomes 6
        // and 0 becomes 1.
        call.getData().put("count", Math.max(1, Math.min(6, call.getInt("count", 1))));
        if (!canReadLibrary()) {
            requestPermissionForAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "readVideos" : "readLegacyVideo", call,
                "readPermissionResult");
            return;
        }
        launchVideoPicker(call);
    }

    // Runs whether the user granted or denied access. launchVideoPicker itself chooses between the
    // in-app picker and a system picker from the resulting state.
    @PermissionCallback
    private void readPermissionResult(PluginCall call) {
        launchVideoPicker(call);
    }

    // Uses the same version-based alias choice as pickVideos, so the request and this check refer
    // to the same permission.
    private boolean canReadLibrary() {
        return getPermissionState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "readVideos" : "readLegacyVideo") ==
            PermissionState.GRANTED;
    }

    // Chooses a picker by what is available. With library access it uses VideoPickerActivity with
    // the count. Otherwise it uses the system photo picker on Android 13+ if an activity handles
    // it, and falls back to the document picker. All three report to picked.
    private void launchVideoPicker(PluginCall call) {
        if (canReadLibrary()) {
            startActivityForResult(
                call,
                new Intent(getContext(), VideoPickerActivity.class)
                    .putExtra("count", call.getInt("count", 1)),
                "picked"
            );
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The photo picker has its own maximum, so the count is clamped to it and to at least
            // 1. For a single pick the max extra is left out, and the picker stays in
            // single-select mode.
            int limit = Math.max(1, Math.min(call.getInt("count", 1), MediaStore.getPickImagesMaxLimit()));
            Intent media = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("video/*");
            if (limit > 1) media.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, limit);
            // resolveActivity returns null on devices without the photo picker; control then falls
            // through to ACTION_OPEN_DOCUMENT.
            if (media.resolveActivity(getContext().getPackageManager()) != null) {
                startActivityForResult(call, media, "picked");
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("video/*");
        // Read and persistable grants are asked for with the document picker; picked then copies
        // the files right away.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        // Multiple selection is offered only when more than one file was requested.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, call.getInt("count", 1) > 1);
        startActivityForResult(call, intent, "picked");
    }

    // Handles the results of all three pickers. A cancelled or empty result resolves with an empty
    // files list rather than rejecting. A multiple pick arrives as ClipData and a single pick
    // through getData.
    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        // No saved call remains to answer, so the result is dropped.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("files", new JSArray()));
            return;
        }
        Intent data = result.getData();
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The count check covers whichever picker returned. More URIs than the clamped count
        // rejects the whole pick, and nothing is copied.
        if (uris.size() > call.getInt("count", 1)) {
            call.reject("每次最多选择" + call.getInt("count", 1) + "个视频");
            return;
        }
        // Copying runs on io because each file can be up to 2 GB (see copy).
        io.execute(() -> {
            JSArray files = new JSArray();
            // Each destination is recorded before its copy starts. A failure in any file then
            // removes every file of this pick, together with any cover JPEG that metadata wrote
            // beside it, so the pick succeeds or fails as a whole.
            List<File> copied = new ArrayList<>();
            try {
                for (Uri uri : uris) {
                    String name = SelectedVideoReader.displayName(getContext().getContentResolver(), uri);
                    // The copy is named .mp4 whatever the source container is; metadata reads the
                    // actual content.
                    File file = fresh(".mp4");
                    copied.add(file);
                    try (InputStream in = SelectedVideoReader.open(getContext(), uri);
                         OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    // A zero-length copy is reported as an error instead of being passed to
                    // metadata.
                    if (file.length() == 0) throw new IOException("所选视频为空，请重新选择");
                    JSObject meta = metadata(file);
                    meta.put("name", name);
                    files.put(meta);
                }
                call.resolve(new JSObject().put("files", files));
            } catch (Exception e) {
                for (File file : copied) {
                    file.delete();
                    new File(file + ".jpg").delete();
                }
                call.reject("导入视频失败：" + e.getMessage(), e);
            }
        });
    }

    // Streams in 128 KiB chunks and counts bytes as it goes. Once the running total passes 2 GiB
    // (2,147,483,648 bytes) it throws before writing that chunk, leaving a partial output for the
    // caller to delete. A null stream is reported as unreadable rather than raising a
    // NullPointerException. Streams are not closed here; callers use try-with-resources.
    private void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null) throw new IOException("文件不可读");
        byte[] buffer = new byte[128 * 1024];
        long size = 0;
        for (int count; (count = in.read(buffer)) != -1;) {
            size += count;
            // The 2L literal keeps the product in long arithmetic; as int, 2*1024*1024*1024 would
            // overflow to a negative number.
            if (size > 2L * 1024 * 1024 * 1024) {
                throw new IOException("单个文件不能超过2GB");
            }
            out.write(buffer, 0, count);
        }
    }

    private File local(String value) throws Exception {
        if (value == null || value.isEmpty()) throw new IOException("素材地址为空");
        // Only https is downloaded. Plain http and other schemes fall through to the path checks
        // below and fail there unless they resolve into root.
        if (value.startsWith("https://") && !value.startsWith("https://localhost/")) {
            URL remote = new URL(value);
            if (remote.getUserInfo() != null) throw new IOException("无效素材地址");
            // Hashing the full URL string gives a stable cache name. The same URL maps to the same
            // remote-<hex>.mp4, and a different query string gives a different file.
            byte[] digestBytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder digest = new StringBuilder();
            for (byte part : digestBytes) {
                digest.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            }
            File cache = new File(root(), "remote-" + digest + ".mp4");
            // A non-empty cached download is returned without any network access.
            if (cache.isFile() && cache.length() > 0) return cache;
            // The download goes to a random .part file and is renamed into place only after a
            // complete 200 response. A failed or timed-out download therefore leaves no truncated
            // remote file for the cache check to accept.
            File partial = fresh(".part");
            HttpURLConnection connection = (HttpURLConnection) remote.openConnection();
            // Allows 15 s to connect and 30 s between reads; a stalled server surfaces as an
            // IOException from the read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IOException("下载素材失败 HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(partial)) {
                    copy(in, out);
                }
                if (!partial.renameTo(cache)) throw new IOException("无法保存素材");
            } finally {
                connection.disconnect();
                // After a successful rename the .part path no longer exists, so this delete only
                // cleans up failed downloads.
                partial.delete();
            }
            return cache;
        }
        if (value.contains("/_capacitor_file_")) {
            // The part of the URL path after /_capacitor_file_ is the absolute file path. For
            // example, /_capacitor_file_/data/user/0/x/files/local-video/a.mp4 becomes
            // /data/user/0/x/files/local-video/a.mp4.
            value = Uri.parse(value).getPath().substring("/_capacitor_file_".length());
        } else if (value.startsWith("file:")) {
            value = Uri.parse(value).getPath();
        }
        File file = new File(value).getCanonicalFile();
        // The separator suffix stops a sibling such as files/local-video2 from passing the prefix
        // test. root itself also fails, because it is not a file.
        if (!file.getPath().startsWith(root().getCanonicalPath() + File.separator) || !file.isFile()) {
            throw new IOException("本机素材不存在，请重新导入");
        }
        return file;
    }

    private JSObject metadata(File file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // METADATA_KEY_DURATION is in milliseconds; for example, "12345" becomes 12.345
            // seconds.
            double duration = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
            int width = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Width and height are reported as displayed: a 1920x1080 stream tagged with rotation
            // 90 is returned as 1080x1920.
            if (rotation == 90 || rotation == 270) {
                int swapped = width;
                width = height;
                height = swapped;
            }
            File cover = new File(file + ".jpg");
            // A cover is only attempted when a width is known, which also keeps the height ratio
            // below from dividing by zero.
            if (!cover.exists() && width > 0) {
                try {
                    // Asks for a frame 240 px wide with height in proportion; for 1080x1920 the
                    // request is 240x426 (240*1920/1080 in integer division). Before API 27
                    // (O_MR1) only a full-size frame is available, and it is scaled below.
                    Bitmap frame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                        ? retriever.getScaledFrameAtTime(
                            0,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            240,
                            Math.max(1, 240 * height / width)
                          )
                        : retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        // Rescales to exactly 240 px wide from the frame's own aspect ratio,
                        // because getScaledFrameAtTime returns a frame that fits within the
                        // requested box rather than one that fills it.
                        int coverHeight = Math.max(1, 240 * frame.getHeight() / frame.getWidth());
                        Bitmap scaled = Bitmap.createScaledBitmap(frame, 240, coverHeight, true);
                        try (OutputStream out = new FileOutputStream(cover)) {
                            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }
                        // createScaledBitmap can return the same object when no scaling is needed,
                        // so the scaled bitmap is recycled only when it is a separate object.
                        if (scaled != frame) scaled.recycle();
                        frame.recycle();
                    }
                } catch (RuntimeException | IOException ignored) {
                    // Any decode or write failure removes a partly written cover, so neither the
                    // FFmpeg attempt below nor a later call sees a broken JPEG.
                    cover.delete();
                }
            }
            // FFmpeg is tried when no cover exists yet and the file has some width or duration, so
            // audio-only files with a duration also get an attempt. A failed attempt leaves no
            // file.
            if (!cover.exists() && (width > 0 || duration > 0)) {
                extractThumbnailWithFfmpeg(file, 0L, 240, cover);
            }
            JSObject object = new JSObject();
            object.put("path", Uri.fromFile(file).toString());
            object.put("duration", duration);
            object.put("width", width);
            object.put("height", height);
            object.put("size", file.length());
            // The retriever reports "yes" when an audio track exists; anything else, including
            // null, counts as no audio.
            object.put("hasAudio", "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
            if (cover.exists()) object.put("cover", Uri.fromFile(cover).toString());
            return object;
        } finally {
            retriever.release();
        }
    }

    // Returns 0 for null or non-numeric strings instead of throwing, so missing metadata keys read
    // as zero.
    private double number(String value) {
        try { return Double.parseDouble(value); } catch (Exception ignored) { return 0; }
    }

    // Emits a progress event tagged with the call's id, so the web side can tell concurrent jobs
    // apart. The percent is rounded and clamped to 0..99; for example, 99.6 rounds to 100 and is
    // capped at 99. Completion is signalled by resolving the call, not by a progress value.
    private void progress(PluginCall call, double value, String stage) {
        JSObject payload = new JSObject();
        payload.put("id", call.getString("id"));
        payload.put("percent",
            Math.min(99L, Math.max(0L, Math.round(value))));
        payload.put("stage", stage);
        notifyListeners("progress", payload);
    }

    // Resolves metadata for a path already under root or for an https URL. local downloads and
    // caches a URL first, which is why this runs on io.
    @PluginMethod
    public void importMedia(PluginCall call) {
        io.execute(() -> {
            try { call.resolve(metadata(local(call.getString("path")))); }
            catch (Exception e) { call.reject(e.getMessage(), e); }
        });
    }

    // Runs one Transformer export and blocks the calling worker until it completes, fails or
    // reaches the 30-minute limit. start and span map the Transformer's 0..100 progress into the
    // job's overall percentage; for example, start 70 and span 30 turn 50% into 85%. Video is
    // requested as H.264 and audio as AAC wherever re-encoding happens.
    private void export(PluginCall call, Composition composition, File output, double start, double span) throws Exception {
        long exportStartedAt = SystemClock.elapsedRealtime();
        // The latch is the only signal between the main-thread work and this worker. Every outcome
        // must count it down, or the worker waits the full 30 minutes.
        CountDownLatch done = new CountDownLatch(1);
        // Written on the main thread and read after await; the latch's happens-before ordering
        // makes the value visible here.
        AtomicReference<Exception> error = new AtomicReference<>();
        // Holds the Transformer so the timeout path can cancel it; it stays null if construction
        // threw.
        AtomicReference<Transformer> active = new AtomicReference<>();
        main.post(() -> {
            try {
                // Keeps the screen on for the whole export; the finally below clears the flag
                // through another main-thread post.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Decoder fallback lets media3 try another decoder when the preferred one fails to
                // initialise.
                DefaultDecoderFactory.Builder decoderFactory =
                    new DefaultDecoderFactory.Builder(getContext())
                        .setEnableDecoderFallback(true);
                Transformer transformer = new Transformer.Builder(getContext())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setAssetLoaderFactory(new DefaultAssetLoaderFactory(
                        getContext(), decoderFactory.build(), Clock.DEFAULT, null))
                    .addListener(new Transformer.Listener() {
                        @Override public void onCompleted(Composition composition, ExportResult result) {
                            Log.i("LuoboVideo", "export completed: encoder=" +
                                result.videoEncoderName + ", frames=" + result.videoFrameCount +
                                ", elapsedMs=" + (SystemClock.elapsedRealtime() - exportStartedAt));
                            done.countDown();
                        }
                        @Override public void onError(
                            Composition composition, ExportResult result, ExportException exception) {
                            error.set(exception); done.countDown(); }
                    }).build();
                active.set(transformer);
                transformer.start(composition, output.getAbsolutePath());
                // Polls progress every 300 ms on the main thread. It stops rescheduling itself
                // once the latch reaches zero, whether through completion, error or the timeout
                // path.
                Runnable poll = new Runnable() { public void run() {
                    if (done.getCount() == 0) return;
                    ProgressHolder holder = new ProgressHolder();
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        // holder.progress runs 0..100 for this export and is scaled into
                        // start..start+span.
                        progress(call, start + span * holder.progress / 100.0, "processing");
                    }
                    main.postDelayed(this, 300);
                }};
                main.post(poll);
            } catch (Exception e) {
                // Failures while building or starting are reported like listener errors, so the
                // worker rethrows them after await.
                error.set(e); done.countDown();
            }
        });
        try {
            // On timeout, cancellation is posted to the main thread, where the Transformer lives,
            // before failing. cancel() calls no listener, so the latch is opened there to stop the
            // poll.
            if (!done.await(30, TimeUnit.MINUTES)) {
                main.post(() -> { if (active.get() != null) active.get().cancel(); done.countDown(); });
                throw new IOException("本机处理超时，请使用较短的视频重试");
            }
            // Rethrows the Transformer's ExportException unchanged, so render can catch
            // ExportException in particular.
            if (error.get() != null) throw error.get();
        } finally {
            // Posted rather than called directly because this method runs on a worker thread,
            // while window changes belong on the main thread.
            main.post(() -> getActivity().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    // Splits one source into consecutive fixed-length ranges without writing any video. Each clip
    // is the source metadata plus startMs, endMs, its own duration and a 160 px cover taken at its
    // start, and the last clip is shortened to the source end. The number of clips is the
    // requested count (default 30, at most 100), further limited by maxClips.
    @PluginMethod
    public void split(PluginCall call) {
        edits.execute(() -> {
            try {
                progress(call, 0, "preparing");
                File source = local(call.getString("path"));
                JSObject meta = metadata(source);
                double duration = meta.getDouble("duration");
                // Segment length in seconds, default 2. Segments under 0.5 s are rejected, as is a
                // source with no positive duration.
                double seconds = call.getDouble("seconds", 2.0);
                if (duration <= 0 || seconds < 0.5) {
                    throw new IOException("视频时长不满足分割条件");
                }
                int fps = 30;
                // Works in frames at a nominal 30 fps: minimumStep is the segment length in
                // frames, so 2 s gives 60.
                int minimumStep = Math.max(1, (int) Math.round(seconds * fps));
                // Counts the segment starts that fit while leaving about one second at the end,
                // plus one. For a 10 s source with 2 s segments, (300-30)/60 = 4.5, floored to 4,
                // gives 5 clips. For very short sources the inner max yields 2; a 1 s source gives
                // floor(60/60)+1 = 2, and the end<=start check drops the second.
                int maxClips = (int) Math.floor(
                    Math.max(minimumStep, (int) (duration * fps) - fps) / (double) minimumStep) + 1;
                int count = Math.min(100, call.getInt("count", 30));
                count = Math.min(count, maxClips);
                if (count < 1) throw new IOException("分镜头数量无效");
                JSArray clips = new JSArray();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Set once the retriever throws or returns no frame, so the remaining clips go
                // straight to FFmpeg instead of retrying the retriever.
                boolean retrieverCoverUnavailable = false;
                try {
                    retriever.setDataSource(source.getAbsolutePath());
                    for (int i = 0; i < count; i += 1) {
                        // Clip i spans i*seconds to min(duration, (i+1)*seconds), in milliseconds.
                        // With 2 s segments on a 9.5 s source, clip 4 is 8000..9500.
                        long start = Math.round(i * seconds * 1000);
                        long end = Math.round(Math.min(duration, (i + 1) * seconds) * 1000);
                        // Reached when earlier segments already cover the whole source; the loop
                        // stops, so fewer than count clips can be returned.
                        if (end <= start) break;
                        // Copies the source metadata through a JSON round-trip so each clip gets
                        // its own object; its path still points at the whole source file.
                        JSObject clip = new JSObject(meta.toString());
                        clip.put("startMs", start);
                        clip.put("endMs", end);
                        clip.put("duration", (end - start) / 1000.0);
                        // Covers are cached per source and start offset, as in a.mp4.4000.jpg, so
                        // splitting the same file again reuses them.
                        File cover = new File(source + "." + start + ".jpg");
                        if (!cover.exists() && !retrieverCoverUnavailable) {
                            try {
                                // The frame time is in microseconds, hence start*1000.
                                // OPTION_CLOSEST_SYNC picks the nearest key frame, which can lie
                                // before or after the exact start.
                                Bitmap frame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                                    ? retriever.getScaledFrameAtTime(
                                        start * 1000,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                        160,
                                        160
                                    )
                                    : retriever.getFrameAtTime(
                                        start * 1000,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                                    );
                                if (frame != null) {
                                    // Rescales to 160 px wide with the frame's aspect ratio, as in
                                    // metadata.
                                    int coverHeight = Math.max(1,
                                        160 * frame.getHeight() / frame.getWidth());
                                    Bitmap scaled = Bitmap.createScaledBitmap(frame, 160, coverHeight, true);
                                    try (OutputStream out = new FileOutputStream(cover)) {
                                        scaled.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                    }
                                    if (scaled != frame) scaled.recycle();
                                    frame.recycle();
                                } else {
                                    retrieverCoverUnavailable = true;
                                }
                            } catch (RuntimeException | IOException error) {
                                cover.delete();
                                retrieverCoverUnavailable = true;
                            }
                        }
                        if (!cover.exists()) {
                            extractThumbnailWithFfmpeg(source, start, 160, cover);
                        }
                        if (cover.exists()) clip.put("cover", Uri.fromFile(cover).toString());
                        clips.put(clip);
                        // Progress here counts clips only; clip 3 of 10 reports 30 in the indexing
                        // stage.
                        progress(call, 100.0 * (i + 1) / count, "indexing");
                    }
                } finally {
                    retriever.release();
                }
                // The full source metadata is returned alongside the clips.
                call.resolve(new JSObject().put("clips", clips).put("source", meta));
            } catch (Exception e) {
                call.reject("本机分割失败：" + e.getMessage(), e);
            }
        });
    }

    // Joins a list of clips into one video. Ranges are merged where possible and each becomes a
    // cached prepared clip, taking the first 70% of progress. The prepared clips are then
    // concatenated with optional lead and music tracks and exported. On failure the output and its
    // cover are removed. In every case the temporary lead audio is deleted and the prepared-clip
    // cache trimmed.
    @PluginMethod
    public void render(PluginCall call) {
        edits.execute(() -> {
            File output = null;
            File preparedLead = null;
            try {
                output = fresh(".mp4");
                JSONArray clips = call.getArray("clips");
                if (clips == null || clips.length() == 0) throw new IOException("请先添加素材");
                List<JSONObject> ranges = new ArrayList<>();
                for (int i = 0; i < clips.length(); i += 1) {
                    JSONObject clip = clips.getJSONObject(i);
                    JSONObject previous = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
                    // Merges a clip into the previous range when both have endMs, share path and
                    // mirror, the previous end equals this start, and this range is not empty. For
                    // example, a.mp4 0-2000 followed by a.mp4 2000-4000 becomes one range 0-4000,
                    // prepared once instead of twice.
                    if (previous != null && previous.has("endMs") && clip.has("endMs") &&
                        previous.getString("path").equals(clip.getString("path")) &&
                        previous.optBoolean("mirror") == clip.optBoolean("mirror") &&
                        previous.getLong("endMs") == clip.optLong("startMs", 0) &&
                        clip.getLong("endMs") > clip.optLong("startMs", 0)) {
                        previous.put("endMs", clip.getLong("endMs"));
                    } else {
                        // Ranges are stored as copies, so extending endMs leaves the caller's
                        // array unchanged.
                        ranges.add(new JSONObject(clip.toString()));
                    }
                }
                List<EditedMediaItem> items = new ArrayList<>();
                double total = 0;
                // Caches source durations per file, so a source used by several ranges is probed
                // once.
                Map<File, Double> durations = new HashMap<>();
                boolean keepSourceAudio = call.getBoolean("keepAudio", false);
                boolean realtimeBlur = call.getBoolean("blur", false);
                int index = 0;
                for (JSONObject clip : ranges) {
                    progress(call, index * 70.0 / ranges.size(), "preparing");
                    File source = local(clip.getString("path"));
                    if (!durations.containsKey(source)) {
                        durations.put(source, metadata(source).getDouble("duration"));
                    }
                    double sourceDuration = durations.get(source);
                    long start = clip.optLong("startMs", 0);
                    // A missing endMs means up to the end of the source.
                    long end = clip.optLong("endMs", Math.round(sourceDuration * 1000));
                    // Ranges must be non-negative, non-empty and end within the source, with 1 ms
                    // of slack for the rounded source duration. For a 10.0004 s source, endMs
                    // 10001 passes and 10002 fails.
                    if (start < 0 || end <= start ||
                        end > Math.round(sourceDuration * 1000) + 1) {
                        throw new IOException("分镜头时间范围无效");
                    }
                    // total is the summed video length in seconds and sets the target length of
                    // the audio tracks.
                    total += (end - start) / 1000.0;
                    boolean mirror = clip.optBoolean("mirror");
                    // Each range gets an equal slice of the 0..70 progress window; with 4 ranges,
                    // range index 2 maps into 35..52.5.
                    File prepared = preparedClip(
                        call,
                        source,
                        start,
                        end,
                        realtimeBlur,
                        mirror,
                        keepSourceAudio,
                        index * 70.0 / ranges.size(),
                        70.0 / ranges.size()
                    );
                    // Source audio is dropped from each item unless keepAudio was asked for.
                    items.add(new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(prepared)))
                        .setRemoveAudio(!keepSourceAudio).build());
                    index += 1;
                    progress(call, index * 70.0 / ranges.size(), "preparing");
                }

                List<EditedMediaItemSequence> sequences = new ArrayList<>();
                // With keepAudio, an audio track is forced for the whole sequence, so items
                // without sound still line up with those that have it.
                sequences.add(new EditedMediaItemSequence.Builder(items)
                    .experimentalSetForceAudioTrack(keepSourceAudio).build());
                String lead = call.getString("lead", "");
                String music = call.getString("music", "");
                String fallback = call.getString("fallbackVoice", "");
                // fallbackVoice is used only when there is no source audio, lead or music, and
                // only if that file has an audio track. It then plays as music at full gain.
                if (!keepSourceAudio && lead.isEmpty() && music.isEmpty() && !fallback.isEmpty()) {
                    File fallbackFile = local(fallback);
                    if (metadata(fallbackFile).optBoolean("hasAudio", false)) music = fallback;
                }
                if (!lead.isEmpty()) {
                    // The lead is first exported on its own to an m4a, retimed to the video length
                    // within 0.5-2x, over progress 70..80. It is then added as a second sequence
                    // trimmed to the video.
                    preparedLead = fresh(".m4a");
                    Composition preparedAudio =
                        new Composition.Builder(
                            audioSequence(local(lead), total, true, 1.0f, true)
                        ).build();
                    export(call, preparedAudio, preparedLead, 70, 10);
                    sequences.add(audioSequence(preparedLead, total, true, 1.0f, false));
                }
                if (!music.isEmpty()) {
                    // Music loops to cover the video. Its gain drops to 0.15 under a lead and
                    // stays at 1.0 without one.
                    sequences.add(audioSequence(
                        local(music), total, false, lead.isEmpty() ? 1.0f : 0.15f, false));
                }
                // The first attempt transmuxes video, copying the already encoded prepared clips.
                // An ExportException deletes the output, and the export is repeated with
                // re-encoding.
                Composition composition = new Composition.Builder(sequences)
                    .setTransmuxVideo(true)
                    .build();
                // The final export spans 70..100 without a lead and 80..100 with one.
                double audioProgressStart = lead.isEmpty() ? 70 : 80;
                double audioProgressSpan = lead.isEmpty() ? 30 : 20;
                try {
                    export(call, composition, output, audioProgressStart, audioProgressSpan);
                } catch (ExportException streamCopyError) {
                    Log.w("LuoboVideo",
                        "stream-copy fallback: " + streamCopyError.errorCode);
                    output.delete();
                    composition = new Composition.Builder(sequences).build();
                    export(call, composition, output, audioProgressStart, audioProgressSpan);
                }
                // Also writes the output's cover JPEG, which the catch removes along with the
                // output if a later step fails.
                call.resolve(metadata(output));
            } catch (Exception e) {
                Log.e("LuoboVideo", "render failed", e);
                if (output != null) {
                    output.delete();
                    new File(output + ".jpg").delete();
                }
                call.reject("本机合成失败：" + LocalVideoFallback.userMessage(e), e);
            } finally {
                if (preparedLead != null) preparedLead.delete();
                // Runs after every render, whether it succeeded or failed.
                trimPreparedCache();
            }
        });
    }

    // Prepared clips live under the cache directory, which the system may clear at any time. Only
    // a failed mkdirs throws.
    private File preparedDirectory() throws IOException {
        File directory = new File(getContext().getCacheDir(), "prepared-video");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建视频缓存");
        }
        return directory;
    }

    // Produces a portrait clip of startMs..endMs from source, cached under a SHA-256 of a key. The
    // key covers the source's canonical path, size and modification time, the range, blur, mirror
    // and keepAudio, so replacing the source gives a new entry. A miss is exported with media3,
    // falling back to FFmpeg when LocalVideoFallback allows it. The result must have a positive
    // duration before it is renamed into place.
    private File preparedClip(
        PluginCall call,
        File source,
        long startMs,
        long endMs,
        boolean blur,
        boolean mirror,
        boolean keepAudio,
        double progressStart,
        double progressSpan
    ) throws Exception {
        // The portrait-v2 prefix keeps these keys apart from the studio-v1 keys that share the
        // directory.
        String cacheKey = "portrait-v2|" + source.getCanonicalPath() + "|" +
            source.length() + "|" + source.lastModified() + "|" +
            startMs + "|" + endMs + "|" + blur + "|" + mirror + "|" +
            keepAudio;
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(cacheKey.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        for (byte part : digest) id.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        File cached = new File(preparedDirectory(), id + ".mp4");
        if (cached.isFile() && cached.length() > 0) {
            // Touching the file marks it as recently used; trimPreparedCache deletes files with
            // the oldest modification times first.
            cached.setLastModified(System.currentTimeMillis());
            Log.i("LuoboVideo", "prepared cache hit");
            return cached;
        }

        // Work goes to <hash>.mp4.partial.mp4 and is renamed only once valid, so an interrupted
        // job leaves nothing that the isFile and length check would accept.
        File partial = new File(cached + ".partial.mp4");
        try {
            MediaItem media = new MediaItem.Builder()
                .setUri(Uri.fromFile(source))
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(endMs)
                    .build())
                .build();
            // Resamples to 30 fps and applies PortraitVideoEffect as the only video effect.
            EditedMediaItem edit = new EditedMediaItem.Builder(media)
                .setRemoveAudio(!keepAudio)
                .setFrameRate(30)
                .setEffects(new Effects(
                    Collections.emptyList(),
                    Collections.singletonList(new PortraitVideoEffect(blur, mirror))))
                .build();
            // HDR sources are tone-mapped to SDR with OpenGL.
            Composition preparation = new Composition.Builder(
                new EditedMediaItemSequence.Builder(edit).build())
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build();
            try {
                export(call, preparation, partial,
                    progressStart, progressSpan);
            } catch (Exception decodeError) {
                // Only failures that LocalVideoFallback.shouldFallbackToFfmpeg accepts switch to
                // FFmpeg; any other exception propagates unchanged.
                if (!LocalVideoFallback.shouldFallbackToFfmpeg(decodeError)) throw decodeError;
                Log.w("LuoboVideo", "preparedClip hardware decode failed, falling back to FFmpeg: " + decodeError.getMessage());
                partial.delete();
                // FFmpeg maps audio only when it is kept and the source has an audio track.
                boolean sourceHasAudio = keepAudio && metadata(source).optBoolean("hasAudio", false);
                prepareClipWithFfmpeg(call, source, startMs, endMs, blur, mirror, keepAudio, sourceHasAudio,
                    partial, progressStart, progressSpan);
            }
            // This metadata call also writes partial.mp4.jpg, which the finally removes.
            if (metadata(partial).getDouble("duration") <= 0) {
                throw new IOException("视频缓存无效");
            }
            if (!partial.renameTo(cached)) {
                throw new IOException("无法完成视频缓存");
            }
            Log.i("LuoboVideo", "prepared cache miss");
            return cached;
        } finally {
            // After a successful rename these deletes find nothing; on failure they remove the
            // partial output and its cover.
            partial.delete();
            new File(partial + ".jpg").delete();
        }
    }

    // FFmpeg route for a prepared clip. It first encodes with h264_mediacodec straight into
    // output. If that throws IOException, it encodes with mpeg4 into an intermediate file over the
    // first 70% of the span, then re-encodes that file into output with media3 over the last 30%.
    // The screen stays on throughout.
    private void prepareClipWithFfmpeg(PluginCall call, File source, long startMs, long endMs,
                                       boolean blur, boolean mirror, boolean keepAudio, boolean sourceHasAudio,
                                       File output, double progressStart, double progressSpan) throws Exception {
        // Clip length in seconds for FFmpeg progress, with a 0.1 s floor.
        double duration = Math.max(0.1, (endMs - startMs) / 1000.0);
        File intermediate = null;
        main.post(() -> getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        try {
            List<String> hardwareArgs = LocalVideoFallback.prepareClipArgs(source.getAbsolutePath(),
                startMs, endMs, blur, mirror, keepAudio, sourceHasAudio, "h264_mediacodec", output.getAbsolutePath());
            try {
                executeFfmpeg(call, hardwareArgs, duration, progressStart, progressSpan, "LuoboVideo");
            } catch (IOException hardwareError) {
                Log.w("LuoboVideo", "FFmpeg h264_mediacodec unavailable, retrying via mpeg4 intermediate");
                output.delete();
                intermediate = fresh(".mp4");
                List<String> softwareArgs = LocalVideoFallback.prepareClipArgs(source.getAbsolutePath(),
                    startMs, endMs, blur, mirror, keepAudio, sourceHasAudio, "mpeg4", intermediate.getAbsolutePath());
                executeFfmpeg(call, softwareArgs, duration, progressStart, progressSpan * 0.7, "LuoboVideo");
                EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(intermediate)))
                    .setRemoveAudio(!keepAudio).build();
                Composition reencode = new Composition.Builder(
                    new EditedMediaItemSequence.Builder(item).build())
                    .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                    .build();
                // For a span of 17.5 starting at 35, FFmpeg reports 35..47.25 and the re-encode
                // 47.25..52.5.
                export(call, reencode, output, progressStart + progressSpan * 0.7, progressSpan * 0.3);
            }
        } finally {
            if (intermediate != null) { intermediate.delete(); new File(intermediate + ".jpg").delete(); }
            main.post(() -> getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    // Sorts prepared-video files oldest first by modification time. It deletes every file older
    // than 7 days, plus the oldest remaining files while the total is over 512 MiB, and only
    // successful deletes reduce the total. For 600 MiB of recent files, the oldest are deleted
    // until the sum is at or below 512 MiB.
    private void trimPreparedCache() {
        File[] files = new File(getContext().getCacheDir(), "prepared-video").listFiles();
        if (files == null) return;
        Arrays.sort(files,
            Comparator.comparingLong(File::lastModified));
        long total = 0;
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        for (File file : files) total += file.length();
        for (File file : files) {
            if (file.lastModified() < cutoff || total > 512L * 1024 * 1024) {
                long size = file.length();
                if (file.delete()) total -= size;
            }
        }
    }

    // Cuts one range out of a source into a new mp4 with no effects, tone-mapping HDR to SDR.
    // Decode failures that LocalVideoFallback accepts go to FFmpeg. The call resolves with the new
    // file's metadata.
    @PluginMethod
    public void exportClip(PluginCall call) {
        edits.execute(() -> {
            File output = null;
            try {
                File source = local(call.getString("path"));
                JSObject meta = metadata(source);
                long start = call.getInt("startMs", 0);
                // A missing endMs defaults to 0, which fails the end > start check below.
                long end = call.getInt("endMs", 0);
                // Allows the same 1 ms slack over the rounded source duration as render.
                if (start < 0 || end <= start ||
                    end > Math.round(meta.getDouble("duration") * 1000) + 1) {
                    throw new IOException("分镜头时间范围无效");
                }
                output = fresh(".mp4");
                MediaItem item = new MediaItem.Builder().setUri(Uri.fromFile(source))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(start).setEndPositionMs(end).build()).build();
                EditedMediaItem clip = new EditedMediaItem.Builder(item).build();
                try {
                    export(call, new Composition.Builder(
                        new EditedMediaItemSequence.Builder(clip).build())
                        .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL).build(), output, 0, 100);
                } catch (Exception decodeError) {
                    if (!LocalVideoFallback.shouldFallbackToFfmpeg(decodeError)) throw decodeError;
                    Log.w("LuoboVideo", "exportClip hardware decode failed, falling back to FFmpeg: " + decodeError.getMessage());
                    output.delete();
                    boolean hasAudio = meta.optBoolean("hasAudio", false);
                    exportClipWithFfmpeg(call, source, start, end, hasAudio, output);
                }
                call.resolve(metadata(output));
            } catch (Exception e) {
                Log.e("LuoboVideo", "exportClip failed", e);
                if (output != null) output.delete();
                call.reject("片段导出失败：" + LocalVideoFallback.userMessage(e), e);
            }
        });
    }

    // Same two-step FFmpeg route as prepareClipWithFfmpeg, for a plain cut. h264_mediacodec is
    // tried over progress 0..100. Otherwise an mpeg4 intermediate takes 0..75 and a media3
    // re-encode 75..100.
    private void exportClipWithFfmpeg(PluginCall call, File source, long startMs, long endMs,
                                      boolean sourceHasAudio, File output) throws Exception {
        double duration = Math.max(0.1, (endMs - startMs) / 1000.0);
        File intermediate = null;
        main.post(() -> getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        try {
            List<String> hardwareArgs = LocalVideoFallback.exportClipArgs(source.getAbsolutePath(),
                startMs, endMs, sourceHasAudio, "h264_mediacodec", output.getAbsolutePath());
            try {
                executeFfmpeg(call, hardwareArgs, duration, 0, 100, "LuoboVideo");
            } catch (IOException hardwareError) {
                Log.w("LuoboVideo", "exportClip FFmpeg h264_mediacodec unavailable, retrying via mpeg4 intermediate");
                output.delete();
                intermediate = fresh(".mp4");
                List<String> softwareArgs = LocalVideoFallback.exportClipArgs(source.getAbsolutePath(),
                    startMs, endMs, sourceHasAudio, "mpeg4", intermediate.getAbsolutePath());
                executeFfmpeg(call, softwareArgs, duration, 0, 75, "LuoboVideo");
                EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(intermediate))).build();
                Composition reencode = new Composition.Builder(
                    new EditedMediaItemSequence.Builder(item).build())
                    .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                    .build();
                export(call, reencode, output, 75, 25);
            }
        } finally {
            if (intermediate != null) { intermediate.delete(); new File(intermediate + ".jpg").delete(); }
            main.post(() -> getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    // Stores an image as a new .jpg under root, from base64 data when present and otherwise from
    // the path URI opened by SelectedVideoReader. The bytes are copied unchanged, so the .jpg name
    // does not convert the format, and the 2 GB limit of copy applies.
    @PluginMethod
    public void importImage(PluginCall call) {
        io.execute(() -> {
            File output = fresh(".jpg");
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below like any other failure.
            try (InputStream in = call.getString("data") != null
                    ? new ByteArrayInputStream(Base64.decode(call.getString("data"), Base64.DEFAULT))
                    : SelectedVideoReader.open(getContext(), Uri.parse(call.getString("path")));
                    OutputStream out = new FileOutputStream(output)) {
                copy(in, out);
                call.resolve(new JSObject().put("path", Uri.fromFile(output).toString()));
            } catch (Exception e) {
                // The output file exists once the stream is opened, so it is removed on any
                // failure.
                output.delete();
                call.reject("背景导入失败：" + e.getMessage(), e);
            }
        });
    }

    // Copies a bundled effect asset from assets/fx into root on first use and reuses it
    // afterwards. The name must match a fixed pattern, such as mask-3.png, mask-edge.png or
    // bgNoise_2.ac3, so recipe values cannot name other assets or paths.
    private File smartcutAsset(String name) throws Exception {
        if (!name.matches("mask-(edge|[1-5])\\.png|bgNoise_[1-3]\\.ac3")) {
            throw new IOException("效果素材无效");
        }
        File target = new File(root(), name);
        if (!target.isFile()) {
            try (InputStream in = getContext().getAssets().open("fx/" + name);
                    OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
        }
        return target;
    }

    // A 2x2 opaque black PNG, written once and reused, that fills the smartcut background input
    // when no background file is used.
    private File blackBackground() throws Exception {
        File target = new File(root(), "smartcut-black.png");
        if (!target.isFile()) {
            Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            try (OutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                bitmap.recycle();
            }
        }
        return target;
    }

    // Hook that smartcut uses for each FFmpeg run; progress starts at 0 and covers progressSpan.
    protected void executeSmartcut(PluginCall call, List<String> args, double duration, double progressSpan)
            throws Exception {
        executeFfmpeg(call, args, duration, 0, progressSpan, "LuoboSmartcut");
    }

    // Runs FFmpeg asynchronously and blocks the caller until the completion callback opens the
    // latch, for at most 30 minutes. A timeout cancels the session. A failing return code logs the
    // last 4000 characters of the session log and throws IOException, which callers treat as the
    // signal to retry with another encoder.
    protected void executeFfmpeg(PluginCall call, List<String> args, double duration,
                                  double progressStart, double progressSpan, String logTag) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(
            args.toArray(new String[0]),
            completed -> done.countDown(),
            log -> {
                // FFmpeg levels are lower for more severe messages; 24 is the warning level, so
                // warnings, errors and fatal messages are forwarded.
                if (log.getLevel().getValue() <= 24) {
                    Log.w(logTag, log.getMessage());
                }
            },
            statistics -> {
                // Statistics time is milliseconds of output written. For example, 4500 ms of a 9 s
                // clip gives ratio 0.5, reported as progressStart + progressSpan/2.
                double ratio = statistics.getTime() / (1000.0 * Math.max(0.1, duration));
                progress(call, progressStart + progressSpan *
                    Math.min(1.0, Math.max(0.0, ratio)), "processing");
            }
        );
        if (!done.await(30, TimeUnit.MINUTES)) {
            FFmpegKit.cancel(session.getSessionId());
            throw new IOException("本机处理超时");
        }
        if (!ReturnCode.isSuccess(session.getReturnCode())) {
            String logs = session.getAllLogsAsString();
            Log.e(logTag, logs.substring(Math.max(0, logs.length() - 4000)));
            throw new IOException("视频效果处理失败，请重试");
        }
    }

    // Best-effort cover extraction: a timeout after 15 s, a failed run or an empty result removes
    // target. No exception leaves this method, so callers only check whether target exists.
    private void extractThumbnailWithFfmpeg(File source, long atMs, int width, File target) {
        try {
            CountDownLatch done = new CountDownLatch(1);
            List<String> args = LocalVideoFallback.thumbnailArgs(
                source.getAbsolutePath(), atMs, width, target.getAbsolutePath());
            FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(
                args.toArray(new String[0]), completed -> done.countDown(), null, null);
            if (!done.await(15, TimeUnit.SECONDS)) {
                FFmpegKit.cancel(session.getSessionId());
                target.delete();
                return;
            }
            if (!ReturnCode.isSuccess(session.getReturnCode()) || !target.isFile() || target.length() == 0) {
                target.delete();
            }
        } catch (Exception ignored) {
            target.delete();
        }
    }

    // Builds one FFmpeg filter_complex job from a recipe, using the cut range of an imported
    // video, a background input, a mask image and a noise audio track. Hardware H.264 encoding is
    // tried first; on IOException an mpeg4 intermediate is re-encoded with media3. A result
    // without positive duration and width is rejected. LinkageError is caught too, so a native
    // library load failure rejects the call instead of escaping the worker.
    @PluginMethod
    public void smartcut(PluginCall call) {
        edits.execute(() -> {
            File output = fresh(".mp4");
            File fallback = null;
            long startedAt = SystemClock.elapsedRealtime();
            main.post(() -> getActivity().getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            try {
                File source = local(call.getString("path"));
                // Downloaded remote-* files are refused; only files imported from the phone are
                // accepted.
                if (source.getName().startsWith("remote-")) {
                    throw new IOException("请先导入手机视频");
                }
                JSObject recipe = call.getObject("recipe");
                double videoDuration = metadata(source).getDouble("duration");
                double start = call.getDouble("start", 0.0);
                // end is capped at the source length; start 3 and end 20 on a 12 s video cut
                // 3..12.
                double end = Math.min(videoDuration, call.getDouble("end", videoDuration));
                if (start < 0 || end <= start) throw new IOException("视频截取范围无效");
                double speed = recipe.optDouble("speed", 1);
                // Output length after the speed change: 9 s of source at speed 1.5 gives 6 s, used
                // for -t and for progress.
                double duration = (end - start) / speed;
                String filter = recipe.getString("filter");
                if (filter == null || filter.length() > 20000) throw new IOException("效果配置无效");
                // Rewrites two exact filter fragments from the recipe before FFmpeg sees them;
                // text that differs at all is left as it is. A brightness of -0.1 becomes a luma
                // shift of 0.1 × 256 = 25.6, clipped to 0..255.
                filter = filter.replace(
                    "mpdecimate=8000:lo=2000",
                    "select='eq(n,0)+gt(scene,0.003)+gte(t-prev_selected_t,0.25)'");
                filter = filter.replace(
                    "eq=brightness=-0.1",
                    "lutyuv=y='clip(val-25.6,0,255)'");

                // Input 0 is the source, with -ss and -t placed before -i so only the chosen range
                // is read.
                List<String> args = new ArrayList<>(Arrays.asList(
                    "-y", "-hide_banner", "-threads", "2", "-filter_complex_threads", "2", "-ss", String.valueOf(start),
                    "-t", String.valueOf(end - start), "-i", source.getAbsolutePath()));
                String backgroundPath = call.getString("background", "");
                // The background file is input 1 only when a path is given and the filter reads
                // [1:v].
                if (!backgroundPath.isEmpty() && filter.contains("[1:v]")) {
                    args.addAll(Arrays.asList("-i", local(backgroundPath).getAbsolutePath()));
                } else {
                    // 没有保留背景素材时补入不可见底层，避免 FFmpeg 输入序号错位。
                    args.addAll(Arrays.asList("-i", blackBackground().getAbsolutePath()));
                }
                // Input 2 is the mask PNG and input 3 the noise track, which -ss noiseStart seeks
                // into before reading. The filter graph must label its video output [v0] and, when
                // audio is on, its audio output [a0].
                args.addAll(Arrays.asList(
                    "-i", smartcutAsset(recipe.getString("mask") + ".png").getAbsolutePath(),
                    "-ss", String.valueOf(recipe.getInteger("noiseStart", 0)),
                    "-i", smartcutAsset(recipe.getString("noise") + ".ac3").getAbsolutePath(),
                    "-filter_complex", filter, "-map", "[v0]"));
                if (recipe.optBoolean("audio", false)) {
                    args.addAll(Arrays.asList("-map", "[a0]", "-c:a", "aac", "-b:a", "128k"));
                } else {
                    args.add("-an");
                }
                // Output options shared by both encoders: the post-speed duration, 4:2:0 pixels,
                // stripped metadata and the moov atom moved to the front with +faststart.
                args.addAll(Arrays.asList(
                    "-t", String.valueOf(duration), "-pix_fmt", "yuv420p",
                    "-map_metadata", "-1", "-movflags", "+faststart"));

                // Hardware attempt: h264_mediacodec at 6 Mbit/s, writing straight to output over
                // progress 0..97.
                List<String> hardwareArgs = new ArrayList<>(args);
                hardwareArgs.addAll(Arrays.asList(
                    "-c:v", "h264_mediacodec", "-b:v", "6000000", output.getAbsolutePath()));
                try {
                    executeSmartcut(call, hardwareArgs, duration, 97);
                } catch (IOException hardwareError) {
                    // 硬件编码失败时先输出 mpeg4 中间文件，再转码为最终视频。
                    output.delete();
                    fallback = fresh(".mp4");
                    List<String> softwareArgs = new ArrayList<>(args);
                    softwareArgs.addAll(Arrays.asList(
                        "-c:v", "mpeg4", "-q:v", "2", fallback.getAbsolutePath()));
                    // The software route takes progress 0..75 for FFmpeg and 75..97 for the media3
                    // re-encode.
                    executeSmartcut(call, softwareArgs, duration, 75);
                    EditedMediaItem item = new EditedMediaItem.Builder(
                        MediaItem.fromUri(Uri.fromFile(fallback))).build();
                    Composition composition = new Composition.Builder(
                        new EditedMediaItemSequence.Builder(item).build())
                        .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                        .build();
                    export(call, composition, output, 75, 22);
                }
                JSObject result = metadata(output);
                // A file that FFmpeg wrote but that has no readable duration or width is rejected,
                // and the catch deletes it.
                if (result.optDouble("duration", 0) <= 0 ||
                    result.getInteger("width", 0) <= 0) {
                    throw new IOException("生成视频无效");
                }
                Log.i("LuoboSmartcut", "completed elapsedMs=" +
                    (SystemClock.elapsedRealtime() - startedAt));
                call.resolve(result);
            } catch (Exception | LinkageError e) {
                output.delete();
                call.reject("本机制作失败：" + e.getMessage());
            } finally {
                // The intermediate and its cover are removed whether the job succeeded or failed.
                if (fallback != null) {
                    fallback.delete();
                    new File(fallback + ".jpg").delete();
                }
                main.post(() -> getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            }
        });
    }

    // Builds a one-item, audio-only sequence from file. With retimeToVideo, audio is sped by
    // audioSeconds/videoSeconds, clamped to 0.5-2x, so a 30 s voice over 20 s of video plays at
    // 1.5x. A gain stage then scales every channel. When trimToVideo is false the sequence loops,
    // as background music does.
    private EditedMediaItemSequence audioSequence(
        File file,
        double videoSeconds,
        boolean trimToVideo,
        float gain,
        boolean retimeToVideo
    ) throws Exception {
        double audioSeconds = metadata(file).getDouble("duration");
        if (audioSeconds <= 0) throw new IOException("音频时长无效");
        List<AudioProcessor> audioEffects = new ArrayList<>();
        if (retimeToVideo) {
            SonicAudioProcessor speed = new SonicAudioProcessor();
            speed.setSpeed((float) Math.max(0.5, Math.min(2.0, audioSeconds / videoSeconds)));
            audioEffects.add(speed);
        }
        ChannelMixingAudioProcessor gainStage = new ChannelMixingAudioProcessor();
        // Registers a gain-scaled identity matrix for each channel count from 1 to 8, so input
        // with any of those layouts keeps its channels and only changes level.
        for (int channels = 1; channels <= 8; channels += 1) {
            gainStage.putChannelMixingMatrix(
                ChannelMixingMatrix.createForConstantGain(channels, channels).scaleBy(gain));
        }
        audioEffects.add(gainStage);
        // Clip end in source seconds. When retimed it is videoSeconds × speed, so that after the
        // speed-up it lasts videoSeconds; 20 s of video at 1.5x needs 30 s of source. Past the
        // clamp it cuts: a 60 s voice over 20 s plays at 2x and ends at 40 s of source.
        double clippedSeconds = retimeToVideo
            ? videoSeconds * Math.max(0.5, Math.min(2.0, audioSeconds / videoSeconds))
            : videoSeconds;
        MediaItem media = new MediaItem.Builder().setUri(Uri.fromFile(file))
            .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                .setEndPositionMs(Math.round(Math.min(audioSeconds, clippedSeconds) * 1000))
                .build()).build();
        EditedMediaItem item = new EditedMediaItem.Builder(media)
            .setRemoveVideo(true)
            .setEffects(new Effects(audioEffects, Collections.emptyList()))
            .build();
        // A looping sequence repeats until the non-looping video sequence ends.
        return new EditedMediaItemSequence.Builder(item).setIsLooping(!trimToVideo).build();
    }

    // Copies a local file into the shared Movies album. Below Android 10 it needs both legacy
    // storage permissions and writes the file directly in saveLegacyAlbum. From Android 10 it
    // inserts a pending MediaStore entry, writes through the resolver and then clears the pending
    // flag. Any failure after the insert deletes the entry in finally.
    @PluginMethod
    public void saveToAlbum(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getPermissionState("writeLegacyVideo") != PermissionState.GRANTED ||
                getPermissionState("readLegacyVideo") != PermissionState.GRANTED) {
                String[] aliases = new String[] { "readLegacyVideo", "writeLegacyVideo" };
                requestPermissionForAliases(aliases, call, "writePermissionResult");
                return;
            }
            saveLegacyAlbum(call);
            return;
        }
        io.execute(() -> {
            Uri saved = null;
            try {
                File source = local(call.getString("path"));
                ContentValues values = new ContentValues();
                // The display name uses the current time in milliseconds.
                values.put(MediaStore.Video.Media.DISPLAY_NAME, "AI-" + System.currentTimeMillis() + ".mp4");
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/金钥匙AI");
                // IS_PENDING keeps the entry hidden from other apps until the copy finishes and
                // the flag is set to 0.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                saved = getContext().getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (saved == null) throw new IOException("无法创建相册文件");
                try (InputStream in = new FileInputStream(source);
                        OutputStream out = getContext().getContentResolver().openOutputStream(saved)) {
                    if (out == null) throw new IOException("相册不可写");
                    copy(in, out);
                }
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.Video.Media.IS_PENDING, 0);
                // Exactly one row must be updated; otherwise the save counts as failed and the
                // entry is removed.
                if (getContext().getContentResolver().update(saved, ready, null, null) != 1) {
                    throw new IOException("无法完成相册保存");
                }
                call.resolve(new JSObject().put("savedToAlbum", true).put("path", saved.toString()));
                // Cleared after resolving so finally keeps the entry; a non-null value there means
                // an unfinished save to roll back.
                saved = null;
            } catch (Exception e) {
                call.reject("保存相册失败：" + e.getMessage(), e);
            } finally {
                if (saved != null) {
                    try { getContext().getContentResolver().delete(saved, null, null); }
                    catch (Exception ignored) {}
                }
            }
        });
    }

    // Rejects with PERMISSION_DENIED unless both legacy permissions were granted.
    @PermissionCallback
    private void writePermissionResult(PluginCall call) {
        if (getPermissionState("writeLegacyVideo") != PermissionState.GRANTED ||
            getPermissionState("readLegacyVideo") != PermissionState.GRANTED) {
            call.reject("请允许存储权限后重新保存", "PERMISSION_DENIED");
            return;
        }
        saveLegacyAlbum(call);
    }

    // Pre-Android-10 route: copies into a fixed subfolder of the public Movies directory under a
    // random name, then asks MediaScannerConnection to register it. The call is answered from the
    // scan callback rather than after the copy. A null URI there means the scan failed, so the
    // copy is deleted and the call rejected.
    private void saveLegacyAlbum(PluginCall call) {
        io.execute(() -> {
            File output = null;
            try {
                File source = local(call.getString("path"));
                File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "金钥匙AI"
                );
                if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                    throw new IOException("无法创建相册目录");
                }
                output = new File(dir, "AI-" + UUID.randomUUID() + ".mp4");
                try (InputStream in = new FileInputStream(source);
                        OutputStream out = new FileOutputStream(output)) {
                    copy(in, out);
                }
                File saved = output;
                MediaScannerConnection.scanFile(
                    getContext(),
                    new String[] { saved.getAbsolutePath() },
                    new String[] { "video/mp4" },
                    (path, uri) -> {
                        if (uri == null) {
                            saved.delete();
                            call.reject("相册登记失败，请重新保存");
                        } else {
                            call.resolve(new JSObject()
                                .put("savedToAlbum", true)
                                .put("path", uri.toString()));
                        }
                    }
                );
            } catch (Exception e) {
                if (output != null) output.delete();
                call.reject("保存相册失败：" + e.getMessage(), e);
            }
        });
    }

    // Opens StudioActivity with the draft JSON (default {}) and answers through studioEdited.
    @PluginMethod
    public void editStudio(PluginCall call) {
        startActivityForResult(
            call,
            new Intent(getContext(), StudioActivity.class)
                .putExtra("draft", call.getString("draft", "{}")),
            "studioEdited"
        );
    }

    // A cancelled or empty result resolves with action cancel instead of rejecting; otherwise
    // action and draft come from the activity's result extras.
    @ActivityCallback
    private void studioEdited(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            call.resolve(new JSObject()
                .put("action", result.getData().getStringExtra("action"))
                .put("draft", result.getData().getStringExtra("draft")));
        } else {
            call.resolve(new JSObject().put("action", "cancel"));
        }
    }

    // Renders a studio draft. Each clip is processed with speed, colour look, the portrait effect
    // and an overlay into a cached file, and optional 0.4 s solid slides go between clips. Voice
    // and music are then mixed in and the whole is exported. Clips take progress 5..80, voice
    // 82..88 and the final export 88..100. Source audio is kept by default.
    @PluginMethod
    public void studio(PluginCall call) {
        edits.execute(() -> {
            File output = null;
            File preparedVoice = null;
            try {
                JSONObject draft = new JSONObject(call.getString("draft", "{}"));
                JSONArray values = draft.optJSONArray("clips");
                if (values == null || values.length() == 0) throw new IOException("请先添加视频");
                boolean keepAudio = draft.optBoolean("keepAudio", true);
                String look = draft.optString("look", "original");
                // StudioGraphics.look returns per-channel RGB scales; a null result skips the
                // colour adjustment in studioClip.
                float[] colorFilter = StudioGraphics.look(look);
                String title = draft.optString("title");
                String titleStyle = draft.optString("titleStyle", "bold");
                String ending = draft.optString("endText");
                String logoPath = draft.optString("logoPath");
                // The logo is decoded once and shared by the overlay of every clip; it is recycled
                // after the loop.
                Bitmap logo = logoPath.isEmpty() ? null : BitmapFactory.decodeFile(
                    local(logoPath).getAbsolutePath());
                // A colour of 0 turns slides off; any other value is drawn into a cached 1080x1920
                // PNG.
                int slideColor = StudioGraphics.transitionColor(draft.optString("transition", "none"));
                File slideFrame = slideColor == 0 ? null : solidPng(slideColor);
                List<EditedMediaItem> items = new ArrayList<>();
                double total = 0.0;
                for (int i = 0; i < values.length(); i += 1) {
                    // A slide goes before every clip except the first and adds 0.4 s to total, so
                    // the audio tracks cover it; 3 clips give 2 slides and 0.8 s extra.
                    if (i > 0 && slideFrame != null) {
                        items.add(solidSlide(slideFrame));
                        total += 0.4;
                    }
                    StudioClip clip = StudioClip.fromJson(values.getJSONObject(i));
                    // The title shows on the first clip and the ending on the last; a single clip
                    // can show both.
                    boolean showTitle = i == 0 && !title.isEmpty();
                    boolean showEnding =
                        i == values.length() - 1 && !ending.isEmpty();
                    Bitmap overlay = showTitle || showEnding || logo != null
                        ? StudioGraphics.frame(title, titleStyle, ending,
                        showTitle, showEnding, logo)
                        : null;
                    // Overlay times are in microseconds of the clip's output. With a title the
                    // overlay starts at 0; otherwise it covers the last 3 s, so a 10 s clip gets
                    // 7,000,000..10,000,000. It ends at 2.5 s when only the title shows and at the
                    // clip end otherwise, so title plus ending covers the whole clip.
                    long overlayStartUs = showTitle ? 0 : Math.max(0,
                        clip.outputMs() * 1000L - 3_000_000L);
                    long overlayEndUs = showTitle && !showEnding ? 2_500_000L
                        : clip.outputMs() * 1000L;
                    // Everything that changes the look or overlay is part of the cache key, so a
                    // different title or logo produces a new prepared clip.
                    String cacheToken = look + "|" + title + "|" + titleStyle + "|" +
                        ending + "|" + logoPath + "|" + showTitle + "|" + showEnding;
                    File prepared = studioClip(
                        call, clip, keepAudio, colorFilter, overlay,
                        overlayStartUs, overlayEndUs, cacheToken,
                        5 + i * 75.0 / values.length(), 75.0 / values.length());
                    // export has returned by this point, so the overlay bitmap is no longer in
                    // use.
                    if (overlay != null) overlay.recycle();
                    MediaItem media = new MediaItem.Builder()
                        .setUri(Uri.fromFile(prepared)).build();
                    items.add(new EditedMediaItem.Builder(media)
                        .setRemoveAudio(!keepAudio).build());
                    total += clip.outputMs() / 1000.0;
                }
                if (logo != null) logo.recycle();

                List<EditedMediaItemSequence> sequences = new ArrayList<>();
                sequences.add(new EditedMediaItemSequence.Builder(items)
                    .experimentalSetForceAudioTrack(keepAudio).build());
                String voicePath = draft.optString("voicePath");
                String musicPath = draft.optString("musicPath");
                if (!voicePath.isEmpty()) {
                    preparedVoice = fresh(".m4a");
                    // The voice is first exported alone, retimed to the total length, over
                    // progress 82..88, then added as a sequence trimmed to the video.
                    export(call, new Composition.Builder(
                        audioSequence(local(voicePath), total, true, 1, true)).build(),
                        preparedVoice, 82, 6);
                    sequences.add(audioSequence(preparedVoice, total, true, 1, false));
                }
                if (!musicPath.isEmpty()) {
                    sequences.add(audioSequence(
                        local(musicPath), total, false, voicePath.isEmpty() ? 0.35f : 0.15f, false));
                }
                output = fresh(".mp4");
                Composition composition = new Composition.Builder(sequences)
                    .setTransmuxVideo(true).build();
                // As in render, video is first copied from the prepared clips and re-encoded only
                // when that export fails; here any exception triggers the retry.
                try {
                    export(call, composition, output, 88, 12);
                } catch (Exception streamCopyError) {
                    output.delete();
                    composition = new Composition.Builder(sequences)
                        .setTransmuxVideo(false).build();
                    export(call, composition, output, 88, 12);
                }
                call.resolve(metadata(output));
            } catch (Exception e) {
                if (output != null) output.delete();
                call.reject("本机合成失败：" + LocalVideoFallback.userMessage(e), e);
            } finally {
                if (preparedVoice != null) preparedVoice.delete();
            }
        });
    }

    // Builds one processed studio clip and caches it in the prepared-video directory under a key
    // over source identity, range, speed, keepAudio and cacheToken. Video effects run in list
    // order: speed change, RGB look, PortraitVideoEffect with blur, then the timed overlay. The
    // export writes to a .tmp.mp4 that is renamed on success; a failed export deletes the
    // temporary file and rethrows.
    private File studioClip(
        PluginCall call,
        StudioClip clip,
        boolean keepAudio,
        float[] colorFilter,
        Bitmap overlay,
        long overlayStartUs,
        long overlayEndUs,
        String cacheToken,
        double start,
        double span
    ) throws Exception {
        File source = local(clip.path);
        // The "studio-v1" prefix versions these entries separately from the portrait-v2 clips in
        // the same directory. keepAudio is in the key, so a clip made without sound is not reused
        // when sound is asked for.
        String key = "studio-v1|" + source.getCanonicalPath() + "|" +
            source.length() + "|" + source.lastModified() + "|" +
            clip.startMs + "|" + clip.endMs + "|" + clip.speed +
            "|" + keepAudio + "|" + cacheToken;
        File cached = new File(preparedDirectory(), sha(key) + ".mp4");
        // A hit does not touch the modification time, so trimPreparedCache ages it from when it
        // was written.
        if (cached.isFile() && cached.length() > 0) return cached;
        File output = new File(preparedDirectory(), sha(key) + ".tmp.mp4");
        // A leftover temporary file from an interrupted run is removed before the new export.
        if (output.exists() && !output.delete()) throw new IOException("无法清理未完成的处理");

        List<AudioProcessor> audio = new ArrayList<>();
        List<Effect> effects = new ArrayList<>();
        // Speeds within 0.01 of 1 count as normal speed and skip the speed effect.
        if (Math.abs(clip.speed - 1f) > 0.01f) {
            // The provider returns clip.speed at every time, and C.TIME_UNSET as the next change,
            // so speed is constant across the clip. The paired audio processor is added only when
            // audio is kept; the video effect is always added.
            Pair<AudioProcessor, Effect> speed =
                Effects.createExperimentalSpeedChangingEffect(
                    new SpeedProvider() {
                        @Override public float getSpeed(long timeUs) { return clip.speed; }
                        @Override public long getNextSpeedChangeTimeUs(long timeUs) {
                            return C.TIME_UNSET;
                        }
                    });
            if (keepAudio) audio.add(speed.first);
            effects.add(speed.second);
        }
        if (colorFilter != null) effects.add(new RgbAdjustment.Builder()
            .setRedScale(colorFilter[0]).setGreenScale(colorFilter[1])
            .setBlueScale(colorFilter[2]).build());
        // Blur on and mirror off for every studio clip.
        effects.add(new PortraitVideoEffect(true, false));
        if (overlay != null) effects.add(new OverlayEffect(Collections.singletonList(
            new StudioGraphics.Timed(overlay, overlayStartUs, overlayEndUs))));

        MediaItem media = new MediaItem.Builder().setUri(Uri.fromFile(source))
            .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(clip.startMs).setEndPositionMs(clip.endMs)
                .build()).build();
        EditedMediaItem edit = new EditedMediaItem.Builder(media)
            .setRemoveAudio(!keepAudio)
            .setFrameRate(30)
            .setEffects(new Effects(audio, effects)).build();
        Composition composition = new Composition.Builder(
            new EditedMediaItemSequence.Builder(edit)
                .experimentalSetForceAudioTrack(keepAudio).build())
            .setTransmuxVideo(false)
            .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            .build();
        try {
            export(call, composition, output, start, span);
            if (!output.renameTo(cached)) throw new IOException("无法保存处理结果");
            return cached;
        } catch (Exception error) {
            output.delete();
            throw error;
        }
    }

    // One cached 1080x1920 PNG per colour, named by the colour's int value; opaque black gives
    // solid--16777216.png.
    private File solidPng(int color) throws IOException {
        File file = new File(preparedDirectory(), "solid-" + color + ".png");
        if (file.isFile() && file.length() > 0) return file;
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        bitmap.recycle();
        return file;
    }

    // Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
    private String sha(String value) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))) {
            result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return result.toString();
    }

    // Shows the PNG as a 0.4 s silent still at 30 fps, matching the 0.4 s that studio adds to
    // total for each slide.
    private EditedMediaItem solidSlide(File image) {
        MediaItem media = new MediaItem.Builder()
            .setUri(Uri.fromFile(image))
            .setMimeType(MimeTypes.IMAGE_PNG)
            .build();
        return new EditedMediaItem.Builder(media)
            .setDurationUs(400_000)
            .setFrameRate(30)
            .setRemoveAudio(true)
            .build();
    }
}
