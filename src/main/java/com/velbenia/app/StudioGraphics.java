/*
 * Draws the overlay art for a portrait 1080×1920 video and supplies a small set of named colour
 * and look presets. frame paints onto one transparent bitmap in a fixed order: the optional title
 * band near the top, then the optional end banner near the bottom, then the logo. Later drawings
 * land on top of earlier ones. Timed wraps a finished bitmap as a media3 BitmapOverlay that is
 * visible only inside a time window.
 */
package com.velbenia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.BitmapOverlay;

public final class StudioGraphics {
  private StudioGraphics() {}

  /**
   * Returns a fresh three-element array for each recognised look name and null for any other name,
   * including null. Callers must treat null as "no look".
   */
  public static float[] look(final String look) {
    if ("bright".equals(look)) return new float[]{1.08f, 1.08f, 1.05f};
    if ("warm".equals(look)) return new float[]{1.14f, 1.04f, 0.90f};
    if ("food".equals(look)) return new float[]{1.18f, 1.02f, 0.86f};
    if ("fresh".equals(look)) return new float[]{0.96f, 1.08f, 1.10f};
    if ("film".equals(look)) return new float[]{1.04f, 0.98f, 0.92f};
    return null;
  }

  /**
   * Unknown names, including null, map to fully transparent, so a caller can draw the result
   * without checking for a match first.
   */
  public static int transitionColor(final String transition) {
    if ("flash".equals(transition)) return Color.WHITE;
    if ("soft".equals(transition)) return Color.rgb(28, 28, 32);
    if ("dip".equals(transition)) return Color.BLACK;
    return Color.TRANSPARENT;
  }

  public static Bitmap frame(
      final String title,
      final String style,
      final String endText,
      final boolean unifiedTitle,
      final boolean firstSegment,
      final Bitmap logo) {
    final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTypeface(Typeface.DEFAULT_BOLD);

    // The title is drawn only when the title is enabled and the text is non-empty. The end text is
    // drawn only on the first segment. Both reuse the same Paint, so each helper sets every
    // attribute it depends on.
    if (unifiedTitle && title != null && !title.isEmpty()) drawTitle(canvas, paint, title, style);
    if (firstSegment && endText != null && !endText.isEmpty()) drawEnd(canvas, paint, endText);
    if (logo != null) {
      final int size = 180;
      // The logo is forced to 180×180 with filtering. It is placed at x = 1080 − 180 − 48 = 852
      // and y = 1920 − 180 − 220 = 1520, so it sits 48 px from the right edge and 220 px above the
      // bottom.
      final Bitmap scaled = Bitmap.createScaledBitmap(logo, size, size, true);
      canvas.drawBitmap(scaled, 1080 - size - 48, 1920 - size - 220, null);
      // createScaledBitmap can hand back the input itself when no scaling is needed, so the copy
      // is recycled only when it differs and the caller's logo stays usable.
      if (scaled != logo) scaled.recycle();
    }
    return bitmap;
  }

  private static void drawTitle(final Canvas canvas, final Paint paint, final String text, final String style) {
    // "clean" and "shop" use the smaller 64 px text, and every other style uses 84 px. The text is
    // centred on x = 540.
    final int textSize = "clean".equals(style) || "shop".equals(style) ? 64 : 84;
    final float baseline = 280f;
    paint.setTextSize(textSize);
    if ("bar".equals(style) || "promo".equals(style)) {
      final Paint bg = new Paint();
      bg.setColor("promo".equals(style) ? Color.rgb(196, 40, 28) : Color.argb(170, 0, 0, 0));
      // The backing bar spans from y = 190 to y = 320 (baseline − 90 to baseline + 40), which is
      // enough to cover glyphs rising above the baseline at 84 px.
      canvas.drawRect(60, baseline - 90, 1020, baseline + 40, bg);
    }
    paint.setColor("shop".equals(style) ? Color.rgb(226, 182, 87) : Color.WHITE);
    // For the outline style, a 10 px black stroke is drawn first and the white fill is drawn over
    // it at the same spot. About 5 px of black stays visible around each glyph, and the paint goes
    // back to FILL for the second draw.
    if ("outline".equals(style)) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(10);
      paint.setColor(Color.BLACK);
      canvas.drawText(text, 540, baseline, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.WHITE);
    }
    canvas.drawText(text, 540, baseline, paint);
  }

  private static void drawEnd(final Canvas canvas, final Paint paint, final String text) {
    // The style is reset to FILL explicitly because the shared Paint arrives here after drawTitle.
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(52);
    paint.setColor(Color.WHITE);
    final Paint bg = new Paint();
    bg.setColor(Color.argb(180, 11, 31, 58));
    // The band covers y 1560–1760 across the full width, and the text baseline at 1680 sits inside
    // it.
    canvas.drawRect(0, 1560, 1080, 1760, bg);
    canvas.drawText(text, 540, 1680, paint);
  }

  /**
   * Returns the same overlay bitmap for every frame whose timestamp is within the window, both
   * ends inclusive, and a 1×1 transparent bitmap otherwise.
   */
  public static final class Timed extends BitmapOverlay {
    private final Bitmap bitmap;
    private final Bitmap clear = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final long startUs;
    private final long endUs;

    public Timed(final Bitmap bitmap, final long startUs, final long endUs) {
      this.bitmap = bitmap;
      this.startUs = startUs;
      this.endUs = endUs;
    }

    @Override
    public Bitmap getBitmap(final long presentationTimeUs) throws VideoFrameProcessingException {
      return presentationTimeUs >= startUs && presentationTimeUs <= endUs ? bitmap : clear;
    }
  }
}
