/* Stand-in for FFmpegKit's return code (see FFmpegKit): the exit status of the host's ffmpeg. */
package com.arthenica.ffmpegkit;

public final class ReturnCode {
    private final int value;

    ReturnCode(int value) { this.value = value; }

    public int getValue() { return value; }

    public static boolean isSuccess(ReturnCode returnCode) { return returnCode != null && returnCode.value == 0; }
}
