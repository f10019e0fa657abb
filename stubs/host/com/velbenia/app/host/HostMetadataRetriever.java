/*
 * Stand-in for the device's media metadata (Robolectric shadow of MediaMetadataRetriever): answers
 * the keys that the app reads from Debian's ffprobe and decodes the frames asked for with ffmpeg,
 * for a data source set by path or by context and Uri.
 */
package com.velbenia.app.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class HostMetadataRetriever {
    private String path;
    private File copy;
    private final Map<Integer, String> keys = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        try {
            JSONObject probe = new JSONObject(new String(run(Arrays.asList("ffprobe", "-v", "error", "-of", "json",
                "-show_entries", "format=duration:stream=codec_type,width,height:stream_tags=rotate", path)), "UTF-8"));
            String duration = probe.getJSONObject("format").optString("duration", "");
            if (!duration.isEmpty()) keys.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(duration) * 1000)));
            JSONArray streams = probe.getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                if ("audio".equals(stream.optString("codec_type"))) keys.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                if ("video".equals(stream.optString("codec_type")) && !keys.containsKey(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
                    keys.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    keys.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(stream.optInt("width")));
                    keys.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(stream.optInt("height")));
                    JSONObject tags = stream.optJSONObject("tags");
                    keys.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, tags == null ? "0" : tags.optString("rotate", "0"));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("ffprobe cannot read " + path, e);
        }
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        copy = File.createTempFile("retriever-", ".media");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        setDataSource(copy.getAbsolutePath());
    }

    @Implementation
    protected String extractMetadata(int key) {
        return keys.get(key);
    }

    /**
     * option is ignored in this stub and ffmpeg decodes the frame at timeUs itself, whereas
     * Android's retriever uses option to choose a sync frame or the closest frame.
     */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, "null");
    }

    /** Scaled to fit within the size asked for, keeping the picture's aspect ratio. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        // option is ignored here as well, unlike Android's retriever.
        return frame(timeUs, "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease");
    }

    @Implementation
    protected void release() {
        if (copy != null) copy.delete();
    }

    private Bitmap frame(long timeUs, String filter) {
        try {
            byte[] png = run(Arrays.asList("ffmpeg", "-v", "error", "-ss", String.format(Locale.ROOT, "%.6f", timeUs / 1e6),
                "-i", path, "-frames:v", "1", "-vf", filter, "-f", "image2pipe", "-c:v", "png", "-"));
            return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Exception e) {
            throw new IllegalStateException("ffmpeg cannot decode a frame of " + path, e);
        }
    }

    private static byte[] run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        if (process.waitFor() != 0) throw new IOException(command.get(0) + " exited with " + process.exitValue());
        return out.toByteArray();
    }
}
