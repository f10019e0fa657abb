package com.velbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.transformer.ExportException;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoFallbackTest {
    private static ExportException export(int code) {
        return ExportException.createForAssetLoader(new IOException("codec"), code);
    }

    @Test
    public void onlyDecoderAndFrameProcessingFailuresAnywhereInTheChainFallBackToFfmpeg() {
        assertTrue(LocalVideoFallback.shouldFallbackToFfmpeg(new RuntimeException(export(ExportException.ERROR_CODE_DECODING_FAILED))));
        assertTrue(LocalVideoFallback.shouldFallbackToFfmpeg(export(ExportException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED)));
        assertFalse(LocalVideoFallback.shouldFallbackToFfmpeg(export(ExportException.ERROR_CODE_ENCODING_FAILED)));
        assertFalse(LocalVideoFallback.shouldFallbackToFfmpeg(export(ExportException.ERROR_CODE_MUXING_TIMEOUT)));
        assertFalse(LocalVideoFallback.shouldFallbackToFfmpeg(new IOException("disk")));
        assertFalse(LocalVideoFallback.shouldFallbackToFfmpeg(null));
    }

    @Test
    public void userMessagesFollowTheFirstExportErrorElseTheMessage() {
        assertEquals("本机视频编码失败，请重试", LocalVideoFallback.userMessage(new RuntimeException(export(ExportException.ERROR_CODE_ENCODER_INIT_FAILED))));
        assertEquals("读取或写入视频文件失败，请检查存储空间后重试", LocalVideoFallback.userMessage(export(ExportException.ERROR_CODE_IO_UNSPECIFIED)));
        assertEquals("视频封装失败，请检查手机存储空间后重试", LocalVideoFallback.userMessage(export(ExportException.ERROR_CODE_MUXING_TIMEOUT)));
        assertEquals("视频处理失败，请重试（错误码 1000）", LocalVideoFallback.userMessage(export(ExportException.ERROR_CODE_UNSPECIFIED)));
        assertEquals("当前视频编码格式或分辨率暂不受本机支持，请更换或转码素材后重试", LocalVideoFallback.userMessage(new IOException("Codec exception: 0x1")));
        assertEquals("处理失败，请重试", LocalVideoFallback.userMessage(new IOException(" ")));
        assertEquals("分镜头时间范围无效", LocalVideoFallback.userMessage(new IOException("分镜头时间范围无效")));
        assertEquals("处理失败", LocalVideoFallback.userMessage(null));
    }

    @Test
    public void argumentListsLimitTheRangeMapAudioOnlyWhenPresentAndEndWithEncoderAndOutput() {
        List<String> hardware = LocalVideoFallback.prepareClipArgs("in.mp4", 1500, 1500, true, true, true, true, "h264_mediacodec", "out.mp4");
        assertEquals(List.of("-ss", "1.500", "-t", "0.001"), hardware.subList(6, 10));
        assertTrue(hardware.get(hardware.indexOf("-filter_complex") + 1).contains(",hflip,fps=30,format=yuv420p[v]"));
        assertTrue(hardware.containsAll(List.of("-map", "0:a:0")));
        assertEquals(List.of("-c:v", "h264_mediacodec", "-b:v", "6000000", "out.mp4"), hardware.subList(hardware.size() - 5, hardware.size()));

        List<String> software = LocalVideoFallback.prepareClipArgs("in.mp4", 0, 2000, false, false, true, false, "mpeg4", "out.mp4");
        assertTrue(software.contains("-an") && !software.contains("0:a:0"));
        assertFalse(software.get(software.indexOf("-filter_complex") + 1).contains("hflip"));
        assertEquals(List.of("-c:v", "mpeg4", "-q:v", "2", "out.mp4"), software.subList(software.size() - 5, software.size()));

        List<String> clip = LocalVideoFallback.exportClipArgs("in.mp4", -500, 2500, true, null, "out.mp4");
        assertEquals(List.of("-ss", "0.000", "-t", "3.000"), clip.subList(4, 8));
        assertTrue(clip.contains("aac") && !clip.contains("-map"));

        List<String> thumbnail = LocalVideoFallback.thumbnailArgs("in.mp4", 2000, 10, "cover.jpg");
        assertTrue(thumbnail.contains("scale=32:-2,format=yuvj420p"));
        assertEquals("cover.jpg", thumbnail.get(thumbnail.size() - 1));
    }
}
