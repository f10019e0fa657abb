/*
 * Robolectric tests of the picker and studio screens, driven through their code-built views: Views
 * finds widgets by text prefix and taps them, and the Intent each screen sets as its result is
 * read back through shadows. The picker and import tests first fill MediaStoreProvider with real
 * videos made by ffmpeg, and Page.await runs the main looper until the grid has loaded.
 */
package com.velbenia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void pickerSelectsUpToTheCountInTapOrderAndReturnsThem() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) store.add(name);
        // count caps the selection at two.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPickerActivity.class).putExtra("count", 2);
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, intent).setup().get();
        View root = picker.getWindow().getDecorView();
        GridView grid = (GridView) Views.find(root, view -> view instanceof GridView);
        // The grid fills after the activity starts, so the looper runs until all three rows are
        // there.
        Page.await(() -> grid.getAdapter().getCount() == 3);
        // Taps rows 2, 0, 1; rows follow insertion order, so these are ids 3, 1, 2. The third tap
        // is over the count of two and is not taken.
        for (int position : new int[] {2, 0, 1}) grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        assertEquals("完成(2/2)", Views.withText(root, "完成").getText().toString());
        Views.tap(root, "完成");

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // getData holds the first pick, and the ClipData holds every pick in tap order: 3, then 1.
        assertEquals(3, ContentUris.parseId(result.getData()));
        assertEquals(2, result.getClipData().getItemCount());
        assertEquals(3, ContentUris.parseId(result.getClipData().getItemAt(0).getUri()));
        assertEquals(1, ContentUris.parseId(result.getClipData().getItemAt(1).getUri()));
    }

    @Test
    public void studioEditsChangeTheDraftThatSaveReturns() throws Exception {
        JSONArray clips = new JSONArray();
        // Three clips of 4000 ms, each kept whole at speed 1.
        for (String name : new String[] {"a", "b", "c"}) clips.put(new StudioClip("file:///" + name + ".mp4", name, 4000, 0, 4000, 1f).toJson());
        JSONArray music = new JSONArray().put(new JSONObject().put("url", "m1").put("name", "轻快")).put(new JSONObject().put("url", "m2").put("name", "温柔"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudioActivity.class)
            .putExtra("draft", new JSONObject().put("clips", clips).put("musicChoices", music).toString());
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class, intent).setup().get();
        View root = studio.getWindow().getDecorView();
        // Taps in this order; the assertions expect 删除 to leave b and c, b then to be trimmed from
        // 0–4000 to 1000–3000, sped to 1.5 and moved behind c, the look and transition to step
        // once, and the first music choice to be picked.
        for (String button : new String[] {"删除", "开头少1秒", "结尾少1秒", "1.5x", "后移", "画面", "转场", "背景音乐", "保存"}) Views.tap(root, button);

        assertEquals("save", shadowOf(studio).getResultIntent().getStringExtra("action"));
        JSONObject draft = new JSONObject(shadowOf(studio).getResultIntent().getStringExtra("draft"));
        assertEquals("bright", draft.getString("look"));
        assertEquals("dip", draft.getString("transition"));
        assertEquals("m1", draft.getString("musicPath"));
        assertEquals("轻快", draft.getString("musicName"));
        JSONArray edited = draft.getJSONArray("clips");
        assertEquals(2, edited.length());
        assertEquals("c", edited.getJSONObject(0).getString("name"));
        StudioClip moved = StudioClip.fromJson(edited.getJSONObject(1));
        assertEquals("b", moved.name);
        assertEquals(1000, moved.startMs);
        assertEquals(3000, moved.endMs);
        assertEquals(1.5f, moved.speed, 0f);
    }

    @Test
    public void studioAddsPickedVideosOnTheUiThreadAndSelectsTheLast() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        Uri first = store.add("a.mp4");
        Uri second = store.add("b.mp4");
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), StudioActivity.class)).setup().get();
        // Granted after setup but before the tap, so the import has the permission when it runs.
        shadowOf(studio.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        View root = studio.getWindow().getDecorView();
        Views.tap(root, "添加视频");
        ClipData picked = ClipData.newRawUri("videos", first);
        picked.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(picked);
        // Plays the system picker's answer: two Uris in ClipData, returned for the intent that the
        // tap started.
        shadowOf(studio).receiveResult(shadowOf(studio).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);

        // The imports have run on the worker, but the clip list is the UI thread's alone.
        Field io = StudioActivity.class.getDeclaredField("io");
        Field clips = StudioActivity.class.getDeclaredField("clips");
        io.setAccessible(true);
        clips.setAccessible(true);
        ((ExecutorService) io.get(studio)).submit(() -> {}).get();
        // No clip yet: the imports are done, but adding them waits on the main looper, which has
        // not run.
        assertEquals(0, ((List<?>) clips.get(studio)).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((List<?>) clips.get(studio)).size());
        // The label shows the selected clip, the second and last one added: one second long at
        // speed 1.0.
        assertEquals("第2段  0.0秒 – 1.0秒  1.0倍", Views.withText(root, "第").getText().toString());
    }

    @Test
    public void studioExportWithoutClipsReturnsSave() {
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), StudioActivity.class)).setup().get();
        // With no clips, 导出 ends with a save result.
        Views.tap(studio.getWindow().getDecorView(), "导出");
        assertEquals("save", shadowOf(studio).getResultIntent().getStringExtra("action"));
    }
}
