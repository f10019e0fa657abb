/* Stand-in for FFmpegKit's session (see FFmpegKit): one run of the host's ffmpeg. */
package com.arthenica.ffmpegkit;

public final class FFmpegSession {
    private final long sessionId;
    final StringBuffer logs = new StringBuffer();
    volatile ReturnCode returnCode;

    FFmpegSession(long sessionId) { this.sessionId = sessionId; }

    public long getSessionId() { return sessionId; }

    /** Null until the process has ended. */
    public ReturnCode getReturnCode() { return returnCode; }

    public String getAllLogsAsString() { return logs.toString(); }
}
