package com.velbenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoPluginTest {
    private static File root(Page page) {
        return new File(page.activity.getFilesDir(), "local-video");
    }

    private static String uri(File file) {
        return Uri.fromFile(file).toString();
    }

    private static File file(String uri) throws Exception {
        return new File(new URI(uri));
    }

    private static String message(JSObject reply) {
        return reply.getJSObject("error").getString("message");
    }

    private static ShadowActivity.IntentForResult started(Page page) {
        page.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    private static Intent picked(Uri... uris) {
        ClipData clip = ClipData.newRawUri("videos", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent().setData(uris[0]);
        data.setClipData(clip);
        return data;
    }

    @Test
    public void pickVideosOpensThePickerForTheClampedCountAndCopiesWhatItReturns() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        Uri first = store.add("first.mp4");
        Uri second = store.add("second.mp4");
        Page page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        String id = page.send("LocalVideo", "pickVideos", new JSObject().put("count", 9));
        ShadowActivity.IntentForResult picker = started(page);
        assertEquals(VideoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(6, picker.intent.getIntExtra("count", 0));
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked(second, first));
        JSONArray files = page.reply(id).getJSObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        String[] names = {"second.mp4", "first.mp4"};
        for (int i = 0; i < 2; i++) {
            JSONObject meta = files.getJSONObject(i);
            assertEquals(names[i], meta.getString("name"));
            File copy = file(meta.getString("path"));
            assertEquals(root(page).getCanonicalFile(), copy.getParentFile().getCanonicalFile());
            assertEquals(store.file(ContentUris.parseId(i == 0 ? second : first)).length(), copy.length());
            assertEquals(1.0, meta.getDouble("duration"), 0.1);
            assertEquals(160, meta.getInt("width"));
            assertTrue(file(meta.getString("cover")).isFile());
        }
    }

    @Test
    public void pickVideosRejectsMoreThanTheCountAndResolvesNothingWhenCancelled() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        Uri uri = store.add("a.mp4");
        Page page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        String id = page.send("LocalVideo", "pickVideos", new JSObject());
        shadowOf(page.activity).receiveResult(started(page).intent, Activity.RESULT_OK, picked(uri, uri));
        assertEquals("每次最多选择1个视频", message(page.reply(id)));

        id = page.send("LocalVideo", "pickVideos", new JSObject());
        shadowOf(page.activity).receiveResult(started(page).intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, page.reply(id).getJSObject("data").getJSONArray("files").length());
    }

    @Test
    public void importMediaReadsFilesInAppStorageOnly() throws Exception {
        Page page = new Page();
        File video = TestMedia.video(new File(root(page), "clip.mp4"), 1, 320, 240);
        String webPath = "https://localhost/_capacitor_file_" + video.getAbsolutePath();
        JSObject meta = page.call("LocalVideo", "importMedia", new JSObject().put("path", webPath)).getJSObject("data");
        assertEquals(uri(video), meta.getString("path"));
        assertEquals(1.0, meta.getDouble("duration"), 0.1);
        assertEquals(320, (int) meta.getInteger("width"));
        assertEquals(240, (int) meta.getInteger("height"));
        assertTrue(meta.getBool("hasAudio"));
        assertTrue(file(meta.getString("cover")).isFile());

        File outside = TestMedia.video(new File(page.activity.getCacheDir(), "clip.mp4"), 1, 320, 240);
        assertEquals("本机素材不存在，请重新导入", message(page.call("LocalVideo", "importMedia", new JSObject().put("path", uri(outside)))));
    }

    @Test
    public void splitGivesTwoSecondClipsWithCovers() throws Exception {
        Page page = new Page();
        File video = TestMedia.video(new File(root(page), "long.mp4"), 5, 320, 240);
        JSObject data = page.call("LocalVideo", "split", new JSObject().put("path", uri(video)).put("seconds", 2)).getJSObject("data");
        JSONArray clips = data.getJSONArray("clips");
        long end = Math.round(data.getJSObject("source").getDouble("duration") * 1000);
        long[][] ranges = {{0, 2000}, {2000, 4000}, {4000, end}};
        assertEquals(ranges.length, clips.length());
        for (int i = 0; i < ranges.length; i++) {
            JSONObject clip = clips.getJSONObject(i);
            assertArrayEquals(ranges[i], new long[] {clip.getLong("startMs"), clip.getLong("endMs")});
            assertTrue(file(clip.getString("cover")).getName().endsWith("." + ranges[i][0] + ".jpg"));
            assertTrue(file(clip.getString("cover")).isFile());
        }
    }

    @Test
    public void renderJoinsTheClipsIntoOnePortraitVideo() throws Exception {
        Page page = new Page();
        String landscape = uri(TestMedia.video(new File(root(page), "landscape.mp4"), 4.2, 640, 360));
        String portrait = uri(TestMedia.video(new File(root(page), "portrait.mp4"), 2, 360, 640));
        JSONArray clips = new JSArray().put(new JSObject().put("path", landscape).put("startMs", 0).put("endMs", 1200))
            .put(new JSObject().put("path", portrait).put("mirror", true));
        JSObject meta = page.call("LocalVideo", "render", new JSObject().put("clips", clips).put("blur", true)).getJSObject("data");
        assertEquals(1080, (int) meta.getInteger("width"));
        assertEquals(1920, (int) meta.getInteger("height"));
        assertEquals(3.2, meta.getDouble("duration"), 0.25);
    }

    @Test
    public void exportClipCutsTheRange() throws Exception {
        Page page = new Page();
        String video = uri(TestMedia.video(new File(root(page), "clip.mp4"), 4.2, 640, 360));
        JSObject meta = page.call("LocalVideo", "exportClip", new JSObject().put("path", video).put("startMs", 1000).put("endMs", 3500))
            .getJSObject("data");
        assertEquals(2.5, meta.getDouble("duration"), 0.1);
        assertEquals(640, (int) meta.getInteger("width"));
    }

    @Test
    public void renderExportClipAndStudioRejectWhatCannotBeExported() throws Exception {
        Page page = new Page();
        String video = uri(TestMedia.video(new File(root(page), "clip.mp4"), 1, 320, 240));
        assertEquals("本机合成失败：请先添加素材", message(page.call("LocalVideo", "render", new JSObject().put("clips", new JSArray()))));
        JSONArray past = new JSArray().put(new JSObject().put("path", video).put("startMs", 0).put("endMs", 5000));
        assertEquals("本机合成失败：分镜头时间范围无效", message(page.call("LocalVideo", "render", new JSObject().put("clips", past))));
        assertEquals("片段导出失败：分镜头时间范围无效",
            message(page.call("LocalVideo", "exportClip", new JSObject().put("path", video).put("startMs", 800).put("endMs", 800))));
        assertEquals("本机合成失败：请先添加视频", message(page.call("LocalVideo", "studio", new JSObject().put("draft", "{\"clips\":[]}"))));
    }

    @Test
    public void importImageStoresTheDecodedBytes() throws Exception {
        Page page = new Page();
        byte[] image = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3};
        JSObject data = page.call("LocalVideo", "importImage", new JSObject().put("data", Base64.encodeToString(image, Base64.NO_WRAP))).getJSObject("data");
        File stored = file(data.getString("path"));
        assertEquals(root(page).getCanonicalFile(), stored.getParentFile().getCanonicalFile());
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void smartcutRunsTheRecipeOverVideoBackgroundMaskAndNoise() throws Exception {
        Page page = new Page();
        File video = TestMedia.video(new File(root(page), "source.mp4"), 2, 320, 240);
        File background = new File(root(page), "background.png");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=320x240", "-frames:v", "1", background.getPath()).start().waitFor());
        JSObject recipe = new JSObject().put("mask", "mask-1").put("noise", "bgNoise_2").put("audio", true).put("filter",
            "[1:v]scale=320:240[bg];[0:v][bg]overlay=0:0[x];[2:v]scale=80:80[m];"
                + "[x][m]overlay=10:10,mpdecimate=8000:lo=2000,eq=brightness=-0.1,format=yuv420p[v0];"
                + "[0:a][3:a]amix=inputs=2:duration=first[a0]");
        JSObject meta = page.call("LocalVideo", "smartcut", new JSObject().put("path", uri(video))
            .put("background", uri(background)).put("recipe", recipe)).getJSObject("data");
        assertEquals(320, (int) meta.getInteger("width"));
        assertTrue(meta.getDouble("duration") > 1);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name",
            "-of", "csv=p=0", file(meta.getString("path")).getPath()).start();
        assertEquals("h264", new String(probe.getInputStream().readAllBytes()).trim());
        assertTrue(new File(root(page), "mask-1.png").isFile() && new File(root(page), "bgNoise_2.ac3").isFile());

        File remote = new File(root(page), "remote-" + "0".repeat(64) + ".mp4");
        Files.copy(video.toPath(), remote.toPath());
        assertEquals("本机制作失败：请先导入手机视频",
            message(page.call("LocalVideo", "smartcut", new JSObject().put("path", uri(remote)).put("recipe", recipe))));
    }

    @Test
    public void saveToAlbumPublishesTheVideoInTheAlbum() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        Page page = new Page();
        File video = TestMedia.video(new File(root(page), "done.mp4"), 1, 320, 240);
        JSObject data = page.call("LocalVideo", "saveToAlbum", new JSObject().put("path", uri(video))).getJSObject("data");
        assertTrue(data.getBool("savedToAlbum"));
        long id = ContentUris.parseId(Uri.parse(data.getString("path")));
        ContentValues row = store.rows.get(id);
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals("Movies/金钥匙AI", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(store.file(id).toPath()));
    }

    @Test
    public void editStudioResolvesTheStudiosResultOrCancel() throws Exception {
        Page page = new Page();
        String draft = new JSONObject().put("clips", new JSONArray().put(new StudioClip("file:///v.mp4", "v", 3000, 0, 3000, 1f).toJson())).toString();
        String id = page.send("LocalVideo", "editStudio", new JSObject().put("draft", draft));
        ShadowActivity.IntentForResult request = started(page);
        assertEquals(StudioActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(draft, request.intent.getStringExtra("draft"));
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class, request.intent).setup().get();
        Views.tap(studio.getWindow().getDecorView(), "导出");
        shadowOf(page.activity).receiveResult(request.intent, shadowOf(studio).getResultCode(), shadowOf(studio).getResultIntent());
        JSObject data = page.reply(id).getJSObject("data");
        assertEquals("export", data.getString("action"));
        assertEquals(3000, new JSONObject(data.getString("draft")).getJSONArray("clips").getJSONObject(0).getLong("endMs"));

        id = page.send("LocalVideo", "editStudio", new JSObject().put("draft", draft));
        shadowOf(page.activity).receiveResult(started(page).intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", page.reply(id).getJSObject("data").getString("action"));
    }
}
