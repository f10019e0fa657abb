/*
 * Builds FFmpeg argument lists and user-facing error texts for local video processing when the
 * Media3 export path fails. shouldFallbackToFfmpeg checks an export failure's cause chain for
 * decode or frame-processing error codes. The clip builders share formatSeconds for time values
 * and appendVideoEncoder, which ends each clip command with the codec and the output path.
 * userMessage and userMessageForErrorCode turn the same failures into messages for display.
 */
package com.velbenia.app;

import androidx.media3.transformer.ExportException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class LocalVideoFallback {
  private LocalVideoFallback() {
  }

  /**
   * Walks the whole cause chain and returns true at the first ExportException with a
   * decode-related code. An ExportException with another code does not stop the search, so a
   * deeper decode failure still triggers the fallback.
   */
  static boolean shouldFallbackToFfmpeg(Throwable error) {
    for (Throwable current = error; current != null; current = current.getCause()) {
      if (current instanceof ExportException) {
        if (shouldFallbackErrorCode(((ExportException) current).errorCode)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * These four codes are the same ones userMessageForErrorCode groups under the unsupported-format
   * message. Encoder, muxing and IO codes return false.
   */
  static boolean shouldFallbackErrorCode(int errorCode) {
    return errorCode == ExportException.ERROR_CODE_DECODER_INIT_FAILED
      || errorCode == ExportException.ERROR_CODE_DECODING_FAILED
      || errorCode == ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
      || errorCode == ExportException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED;
  }

  static String formatSeconds(long milliseconds) {
    // Negative input is clamped to zero, and Locale.ROOT keeps a dot as the decimal separator on
    // any device locale, so 1500 becomes "1.500" and -20 becomes "0.000".
    return String.format(Locale.ROOT, "%.3f", Math.max(0L, milliseconds) / 1000.0);
  }

  /**
   * The final output of the filter graph is labelled [v], which the callers map. Mirroring is
   * placed after compositing, so foreground and background flip together.
   */
  static String portraitFilter(boolean blurBackground, boolean mirrored) {
    String mirror = mirrored ? ",hflip" : "";
    if (!blurBackground) {
      // Without blur the frame is scaled to fit inside 1080x1920 keeping its aspect ratio, then
      // padded with centered black. A 1920x1080 source ends up about 1080x608 with black bands
      // above and below.
      return "[0:v]scale=1080:1920:force_original_aspect_ratio=decrease,"
        + "pad=1080:1920:(ow-iw)/2:(oh-ih)/2:black,setsar=1"
        + mirror
        + ",fps=30,format=yuv420p[v]";
    }
    // One copy is scaled to cover and cropped to a quarter-size 270x480 canvas, blurred there, and
    // scaled back up to fill 1080x1920. The other copy is fitted and overlaid at the center, so
    // the blurred copy shows where the black bands would be.
    return "[0:v]split[a][b];"
      + "[a]scale=270:480:force_original_aspect_ratio=increase,"
      + "crop=270:480,format=yuv420p,avgblur=sizeX=10:sizeY=10,scale=1080:1920[bg];"
      + "[b]scale=1080:1920:force_original_aspect_ratio=decrease,format=yuv420p[fg];"
      + "[bg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1"
      + mirror
      + ",fps=30,format=yuv420p[v]";
  }

  static List<String> prepareClipArgs(
    String sourcePath,
    long startMs,
    long endMs,
    boolean applyPortraitBlur,
    boolean mirror,
    boolean keepAudio,
    boolean sourceHasAudio,
    String videoEncoder,
    String outputPath
  ) {
    // Duration is at least 1 ms, so an end at or before the start still yields "0.001". Start 2000
    // and end 5500 give -ss 2.000 -t 3.500.
    String duration = formatSeconds(Math.max(1, endMs - startMs));
    // -ss and -t placed before -i act on the input, seeking there and limiting how much is read.
    // The second -t added below also caps the output.
    List<String> args = new ArrayList<>(Arrays.asList(
      "-y",
      "-hide_banner",
      "-threads",
      "2",
      "-filter_complex_threads",
      "2",
      "-ss",
      formatSeconds(startMs),
      "-t",
      duration,
      "-i",
      sourcePath,
      "-filter_complex",
      portraitFilter(applyPortraitBlur, mirror),
      "-map",
      "[v]"
    ));
    // Because -map [v] turns off automatic stream selection, audio is kept only if mapped here.
    // The first audio stream is mapped only when the source is known to have one, since an
    // explicit map to a missing stream makes ffmpeg fail.
    if (keepAudio && sourceHasAudio) {
      args.addAll(Arrays.asList("-map", "0:a:0", "-c:a", "aac", "-ar", "44100", "-ac", "2", "-b:a", "128k"));
    } else {
      args.add("-an");
    }
    // -map_metadata -1 drops source metadata and +faststart moves the index to the start of the
    // file. These go before the encoder arguments, which end with the output path.
    args.addAll(Arrays.asList(
      "-t",
      duration,
      "-pix_fmt",
      "yuv420p",
      "-map_metadata",
      "-1",
      "-movflags",
      "+faststart"
    ));
    appendVideoEncoder(args, videoEncoder, outputPath);
    return args;
  }

  static List<String> exportClipArgs(
    String sourcePath,
    long startMs,
    long endMs,
    boolean sourceHasAudio,
    String videoEncoder,
    String outputPath
  ) {
    // Same trim rules as prepareClipArgs, but with no filter graph and no -map, so ffmpeg's
    // default stream selection applies.
    String duration = formatSeconds(Math.max(1, endMs - startMs));
    // The first scale caps each side at 1920 keeping aspect ratio, so 3840x2160 becomes 1920x1080.
    // The second rounds both sides down to even numbers as yuv420p needs, so a width of 1081
    // becomes 1080.
    List<String> args = new ArrayList<>(Arrays.asList(
      "-y",
      "-hide_banner",
      "-threads",
      "2",
      "-ss",
      formatSeconds(startMs),
      "-t",
      duration,
      "-i",
      sourcePath,
      "-vf",
      "scale=w='min(1920,iw)':h='min(1920,ih)':force_original_aspect_ratio=decrease,"
        + "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p"
    ));
    if (sourceHasAudio) {
      args.addAll(Arrays.asList("-c:a", "aac", "-ar", "44100", "-ac", "2", "-b:a", "128k"));
    } else {
      args.add("-an");
    }
    args.addAll(Arrays.asList(
      "-t",
      duration,
      "-pix_fmt",
      "yuv420p",
      "-map_metadata",
      "-1",
      "-movflags",
      "+faststart"
    ));
    appendVideoEncoder(args, videoEncoder, outputPath);
    return args;
  }

  static List<String> thumbnailArgs(String sourcePath, long milliseconds, int width, String outputPath) {
    // Width is at least 32 pixels, and the -2 height keeps the aspect ratio with an even value.
    // Exactly one frame from the seek position is written.
    int outputWidth = Math.max(32, width);
    return new ArrayList<>(Arrays.asList(
      "-y",
      "-hide_banner",
      "-loglevel",
      "error",
      "-ss",
      formatSeconds(milliseconds),
      "-i",
      sourcePath,
      "-frames:v",
      "1",
      "-vf",
      "scale=" + outputWidth + ":-2,format=yuvj420p",
      "-q:v",
      "4",
      outputPath
    ));
  }

  /**
   * Only the first ExportException in the chain decides the message. Otherwise only the top-level
   * exception's own message is checked: a blank one gets a generic retry text, codec-related text
   * is replaced by the unsupported-format message, and any other message is shown as is.
   */
  static String userMessage(Throwable error) {
    if (error == null) {
      return "处理失败";
    }
    for (Throwable current = error; current != null; current = current.getCause()) {
      if (current instanceof ExportException) {
        return userMessageForErrorCode(((ExportException) current).errorCode);
      }
    }
    String message = error.getMessage();
    if (message == null || message.trim().isEmpty()) {
      return "处理失败，请重试";
    }
    if (message.contains("CodecInfo{") || message.contains("Codec exception")) {
      return "当前视频编码格式或分辨率暂不受本机支持，请更换或转码素材后重试";
    }
    return message;
  }

  static String userMessageForErrorCode(int errorCode) {
    switch (errorCode) {
      case ExportException.ERROR_CODE_IO_UNSPECIFIED:
      case ExportException.ERROR_CODE_IO_FILE_NOT_FOUND:
      case ExportException.ERROR_CODE_IO_NO_PERMISSION:
      case ExportException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
        return "读取或写入视频文件失败，请检查存储空间后重试";
      case ExportException.ERROR_CODE_DECODER_INIT_FAILED:
      case ExportException.ERROR_CODE_DECODING_FAILED:
      case ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
      case ExportException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED:
        return "当前视频编码格式或分辨率暂不受本机支持（如4K/HEVC），请转码为1080P H.264后重试";
      case ExportException.ERROR_CODE_ENCODER_INIT_FAILED:
      case ExportException.ERROR_CODE_ENCODING_FAILED:
      case ExportException.ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED:
        return "本机视频编码失败，请重试";
      case ExportException.ERROR_CODE_MUXING_FAILED:
      case ExportException.ERROR_CODE_MUXING_TIMEOUT:
      case ExportException.ERROR_CODE_MUXING_APPEND:
        return "视频封装失败，请检查手机存储空间后重试";
      default:
        // Codes not listed fall through here with the number appended to the message.
        return "视频处理失败，请重试（错误码 " + errorCode + "）";
    }
  }

  /**
   * Only the exact name h264_mediacodec selects that encoder at 6,000,000 bit/s. Null or any other
   * value uses mpeg4 at quality 2, and calling equals on the literal keeps a null encoder from
   * throwing.
   */
  private static void appendVideoEncoder(List<String> args, String encoder, String outputPath) {
    if ("h264_mediacodec".equals(encoder)) {
      args.addAll(Arrays.asList("-c:v", "h264_mediacodec", "-b:v", "6000000", outputPath));
    } else {
      args.addAll(Arrays.asList("-c:v", "mpeg4", "-q:v", "2", outputPath));
    }
  }
}
