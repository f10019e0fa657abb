package com.velbenia.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes small test videos with Debian's ffmpeg: a test pattern with a tone, H.264 and AAC in MP4. */
final class TestMedia {
    private TestMedia() {}

    static File video(File file, double seconds, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
            "-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=" + width + "x" + height + ":r=30",
            "-f", "lavfi", "-i", "sine=d=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", "-f", "mp4", file.getAbsolutePath()));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed");
        return file;
    }
}
