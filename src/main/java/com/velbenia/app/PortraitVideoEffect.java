/*
 * A Media3 GL effect that renders each frame into a 1080x1920 portrait canvas. It fits the input
 * inside that canvas and fills the leftover area with black or with a blurred, zoomed copy,
 * optionally mirrored. configure must run before drawFrame, because it sets the aspect-ratio
 * uniform and allocates a small offscreen texture when blur is needed. drawFrame runs a horizontal
 * blur pass into that texture, then a final pass that draws the foreground over the vertically
 * blurred background, and release frees the programs and buffers.
 */
package com.velbenia.app;

import android.content.Context;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

public final class PortraitVideoEffect implements GlEffect {
  private final boolean blur;
  private final boolean mirror;

  public PortraitVideoEffect(boolean blur, boolean mirror) {
    this.blur = blur;
    this.mirror = mirror;
  }

  @Override
  public boolean isNoOp(int width, int height) {
    // An unmirrored 1080x1920 input already fills the canvas exactly, so the effect is skipped
    // even with blur on.
    return !mirror && width == 1080 && height == 1920;
  }

  @Override
  public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) throws VideoFrameProcessingException {
    return new Shader(blur, mirror);
  }

  private static final class Shader extends BaseGlShaderProgram {
    private static final String VERTEX =
      "attribute vec4 aPosition; varying vec2 vPos; void main(){gl_Position=aPosition;vPos=aPosition.xy;}";
    /**
     * uRatio is input width over height, and target is 1080/1920. For a 1920x1080 input, fit.y is
     * about 3.16, so the foreground covers only the middle 31.6% of the height, and fill.x of
     * about 0.316 makes the background sample the central part of the input stretched to fill. The
     * vertical background taps finish the blur started by the horizontal pass; the weights
     * 0.40261995, 2x0.24420134 and 2x0.05448868 sum to 1.
     */
    private static final String FRAGMENT =
      "precision mediump float;" +
      "uniform sampler2D uTex;" +
      "uniform sampler2D uBackground;" +
      "uniform float uRatio;" +
      "uniform float uBlur;" +
      "uniform float uMirror;" +
      "varying vec2 vPos;" +
      "vec2 mirrored(vec2 uv){if(uMirror>0.5)uv.x=1.0-uv.x;return clamp(uv,vec2(0.001),vec2(0.999));}" +
      "vec4 bg(vec2 uv,float y){return texture2D(uBackground,mirrored(uv+vec2(0.0,y)));}" +
      "void main(){" +
      "float target=0.5625;" +
      "vec2 fit=vec2(1.0);vec2 fill=vec2(1.0);" +
      "if(uRatio>target){fit.y=uRatio/target;fill.x=target/uRatio;}else{fit.x=target/uRatio;fill.y=uRatio/target;}" +
      "vec2 foreground=vPos*fit;" +
      "if(abs(foreground.x)<=1.0&&abs(foreground.y)<=1.0){" +
      "gl_FragColor=texture2D(uTex,mirrored((foreground+1.0)*0.5));" +
      "}else if(uBlur>0.5){" +
      "vec2 uv=(vPos*fill+1.0)*0.5;" +
      "gl_FragColor=bg(uv,0.0)*0.40261995+(bg(uv,-0.018)+bg(uv,0.018))*0.24420134+(bg(uv,-0.036)+bg(uv,0.036))*0.05448868;" +
      "}else{gl_FragColor=vec4(0.0,0.0,0.0,1.0);}" +
      "}";
    /**
     * Applies the same five-tap weights along x to build the first, downscaled blur pass. Clamping
     * keeps taps near the edges inside the texture.
     */
    private static final String HORIZONTAL =
      "precision mediump float;" +
      "uniform sampler2D uTex;" +
      "varying vec2 vPos;" +
      "vec4 at(float x){return texture2D(uTex,clamp((vPos+1.0)*0.5+vec2(x,0.0),vec2(0.001),vec2(0.999)));}" +
      "void main(){gl_FragColor=at(0.0)*0.40261995+(at(-0.018)+at(0.018))*0.24420134+(at(-0.036)+at(0.036))*0.05448868;}";

    private final GlProgram program;
    private final GlProgram horizontal;
    private final boolean blur;
    private final int[] outputFbo = new int[1];
    private final int[] viewport = new int[4];
    private int blurTexture;
    private int blurFbo;
    private int blurWidth;
    private int blurHeight;
    private boolean needsBlur;

    Shader(boolean blur, boolean mirror) throws VideoFrameProcessingException {
      // Uses a pool of one output texture and no high-precision color.
      super(false, 1);
      this.blur = blur;
      try {
        program = create(FRAGMENT);
        // The horizontal program exists only when blur was requested. uBlur decides whether
        // blurred background or black is drawn outside the foreground.
        horizontal = blur ? create(HORIZONTAL) : null;
        program.setFloatUniform("uBlur", blur ? 1f : 0f);
        program.setFloatUniform("uMirror", mirror ? 1f : 0f);
      } catch (GlUtil.GlException error) {
        throw new VideoFrameProcessingException(error);
      }
    }

    private static GlProgram create(String fragment) throws GlUtil.GlException {
      GlProgram created = new GlProgram(VERTEX, fragment);
      // Four clip-space corners drawn as a triangle strip cover the whole target, and vPos passes
      // each fragment's position in -1..1 to the fragment shader.
      created.setBufferAttribute("aPosition", new float[] {
        -1, -1, 0, 1,
        1, -1, 0, 1,
        -1, 1, 0, 1,
        1, 1, 0, 1
      }, 4);
      return created;
    }

    @Override
    public Size configure(int inputWidth, int inputHeight) throws VideoFrameProcessingException {
      program.setFloatUniform("uRatio", (float) inputWidth / inputHeight);
      // Blur is needed only when the input is not exactly 9:16, since otherwise the foreground
      // covers everything. The long multiplication avoids int overflow on large sizes.
      needsBlur = blur && (long) inputWidth * 16 != (long) inputHeight * 9;
      try {
        // Buffers from an earlier configure call are freed first, so reconfiguring does not leak
        // them.
        releaseBackground();
        if (needsBlur) {
          // The blur texture keeps the input's aspect ratio with its longer side at most 512. A
          // 1920x1080 input gives scale 0.2667 and a 512x288 texture, while smaller inputs keep
          // their size.
          float scale = Math.min(1f, 512f / Math.max(inputWidth, inputHeight));
          blurWidth = Math.max(1, Math.round(inputWidth * scale));
          blurHeight = Math.max(1, Math.round(inputHeight * scale));
          blurTexture = GlUtil.createTexture(blurWidth, blurHeight, false);
          blurFbo = GlUtil.createFboForTexture(blurTexture);
        }
      } catch (GlUtil.GlException error) {
        throw new VideoFrameProcessingException(error);
      }
      // Output is always 1080x1920, whatever the input size.
      return new Size(1080, 1920);
    }

    @Override
    public void drawFrame(int inputTexture, long presentationTimeUs) throws VideoFrameProcessingException {
      try {
        if (needsBlur) {
          // The framebuffer and viewport current on entry are saved, then restored in finally, so
          // the final pass draws into the same target after the offscreen pass.
          GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, outputFbo, 0);
          GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
          try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFbo);
            GLES20.glViewport(0, 0, blurWidth, blurHeight);
            horizontal.use();
            horizontal.setSamplerTexIdUniform("uTex", inputTexture, 0);
            horizontal.bindAttributesAndUniforms();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
          } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFbo[0]);
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
          }
        }
        program.use();
        program.setSamplerTexIdUniform("uTex", inputTexture, 0);
        // Without the offscreen texture, the background sampler points at the input, which keeps
        // unit 1 bound to a real texture.
        program.setSamplerTexIdUniform("uBackground", needsBlur ? blurTexture : inputTexture, 1);
        program.bindAttributesAndUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError();
      } catch (GlUtil.GlException error) {
        throw new VideoFrameProcessingException(error);
      }
    }

    private void releaseBackground() throws GlUtil.GlException {
      // Zero marks an absent handle, so a second call deletes nothing.
      if (blurFbo != 0) {
        GlUtil.deleteFbo(blurFbo);
        blurFbo = 0;
      }
      if (blurTexture != 0) {
        GlUtil.deleteTexture(blurTexture);
        blurTexture = 0;
      }
    }

    @Override
    public void release() throws VideoFrameProcessingException {
      super.release();
      try {
        releaseBackground();
        program.delete();
        // The horizontal program is null when blur was off at construction.
        if (horizontal != null) horizontal.delete();
      } catch (GlUtil.GlException error) {
        throw new VideoFrameProcessingException(error);
      }
    }
  }
}
