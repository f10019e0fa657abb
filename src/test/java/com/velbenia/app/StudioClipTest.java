/*
 * Unit tests of StudioClip's limits, splitting and JSON form, and of StudioGraphics' looks,
 * transition colours, overlay frame and timed overlay window, run under Robolectric for the
 * Android graphics and JSON classes.
 */
package com.velbenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudioClipTest {
    @Test
    public void clipsClampTheirTimesAndSpeedAndGiveTheirOutputLength() {
        // Arguments are path, name, duration, start, end and speed: a null name becomes empty,
        // negative times become 0, and speed is held to 0.5–3.
        StudioClip fast = new StudioClip("a", null, -5, -100, -200, 5f);
        assertEquals("", fast.name);
        assertEquals(0, fast.durationMs);
        assertEquals(0, fast.startMs);
        assertEquals(0, fast.endMs);
        assertEquals(3f, fast.speed, 0f);
        // Output length is the kept span divided by the speed, e.g. 6000 / 1.5 = 4000, with 1 as
        // the least, as this zero-length clip shows.
        assertEquals(1, fast.outputMs());
        assertEquals(0.5f, new StudioClip("a", "", 0, 0, 0, 0.2f).speed, 0f);
        assertEquals(4000, new StudioClip("a", "", 6000, 0, 6000, 1.5f).outputMs());
    }

    @Test
    public void splitNeedsSixHundredMillisecondsAndThreeHundredOnEachSide() {
        StudioClip clip = new StudioClip("a", "n", 9000, 1000, 4000, 2f);
        StudioClip[] halves = StudioClip.split(clip, 1300);
        assertEquals(1000, halves[0].startMs);
        assertEquals(1300, halves[0].endMs);
        assertEquals(1300, halves[1].startMs);
        assertEquals(4000, halves[1].endMs);
        assertEquals(2f, halves[1].speed, 0f);
        // Each side must keep 300 ms: at 1299 the left side is 299 ms, at 3701 the right side is,
        // and a 599 ms clip cannot split at all.
        assertNull(StudioClip.split(clip, 1299));
        assertNull(StudioClip.split(clip, 3701));
        assertNull(StudioClip.split(new StudioClip("a", "n", 9000, 0, 599, 1f), 300));
    }

    @Test
    public void jsonRoundTripsAndDefaultsMissingFields() throws Exception {
        StudioClip clip = new StudioClip("file:///v.mp4", "视频", 8000, 500, 7000, 1.5f);
        StudioClip back = StudioClip.fromJson(new JSONObject(clip.toJson().toString()));
        assertEquals(clip.toJson().toString(), back.toJson().toString());
        // With only path given, speed falls back to 1 and end to 0.
        StudioClip bare = StudioClip.fromJson(new JSONObject().put("path", "p"));
        assertEquals(1f, bare.speed, 0f);
        assertEquals(0, bare.endMs);
    }

    @Test
    public void looksTransitionsAndTheOverlayWindow() throws Exception {
        assertArrayEquals(new float[] {1.14f, 1.04f, 0.90f}, StudioGraphics.look("warm"), 0f);
        assertNull(StudioGraphics.look("original"));
        assertEquals(Color.BLACK, StudioGraphics.transitionColor("dip"));
        assertEquals(Color.TRANSPARENT, StudioGraphics.transitionColor(null));
        Bitmap frame = StudioGraphics.frame("标题", "bar", "欢迎", true, true, null);
        assertEquals(1080, frame.getWidth());
        assertEquals(1920, frame.getHeight());
        StudioGraphics.Timed timed = new StudioGraphics.Timed(frame, 1_000_000, 2_500_000);
        assertSame(frame, timed.getBitmap(1_000_000));
        assertSame(frame, timed.getBitmap(2_500_000));
        // Bounds are in microseconds and both inclusive; outside them a 1-pixel-wide bitmap comes
        // back instead of the frame.
        assertEquals(1, timed.getBitmap(2_500_001).getWidth());
        assertEquals(1, timed.getBitmap(999_999).getWidth());
    }
}
