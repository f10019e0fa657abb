/*
 * Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which no registry here serves: the members
 * that LocalVideoPlugin calls. Each argument list runs in the host's ffmpeg (Debian's package);
 * its exit status, log lines and output time come back through the session and the callbacks.
 * The host has no MediaCodec, so the device encoder h264_mediacodec is done by libx264.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class FFmpegKit {
    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, Process> running = new ConcurrentHashMap<>();
    private static final List<String> levels = Arrays.asList("panic", "fatal", "error", "warning", "info", "verbose", "debug", "trace");

    private FFmpegKit() {}

    public interface CompleteCallback { void apply(FFmpegSession session); }
    public interface LogCallback { void apply(Log log); }
    public interface StatisticsCallback { void apply(Statistics statistics); }

    /** ffmpeg's log level: 0 panic, 8 fatal, 16 error, 24 warning, 32 info and on in steps of 8. */
    public static final class Level {
        private final int value;
        Level(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public static final class Log {
        private final Level level;
        private final String message;
        Log(Level level, String message) { this.level = level; this.message = message; }
        public Level getLevel() { return level; }
        public String getMessage() { return message; }
    }

    public static final class Statistics {
        private final double time;
        Statistics(double time) { this.time = time; }
        /** Milliseconds of output written so far. */
        public double getTime() { return time; }
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, CompleteCallback complete,
                                                          LogCallback log, StatisticsCallback statistics) {
        FFmpegSession session = new FFmpegSession(ids.incrementAndGet());
        // "+level" prefixes each log line with its level; -progress writes out_time_us lines.
        List<String> command = new ArrayList<>(Arrays.asList(
            "ffmpeg", "-nostdin", "-loglevel", "+level", "-progress", "pipe:1", "-nostats"));
        for (String argument : arguments) command.add("h264_mediacodec".equals(argument) ? "libx264" : argument);
        Thread worker = new Thread(() -> {
            int status = 255;
            try {
                Process process = new ProcessBuilder(command).start();
                running.put(session.getSessionId(), process);
                Thread errors = new Thread(() -> lines(process.getErrorStream(), line -> {
                    int level = 32;
                    int close = line.indexOf("] ");
                    if (line.startsWith("[") && close > 0 && levels.contains(line.substring(1, close))) {
                        level = levels.indexOf(line.substring(1, close)) * 8;
                        line = line.substring(close + 2);
                    }
                    session.logs.append(line).append('\n');
                    if (log != null) log.apply(new Log(new Level(level), line));
                }));
                errors.start();
                lines(process.getInputStream(), line -> {
                    if (statistics != null && line.matches("out_time_us=[0-9]+")) {
                        statistics.apply(new Statistics(Long.parseLong(line.substring(12)) / 1000.0));
                    }
                });
                status = process.waitFor();
                errors.join();
            } catch (Exception error) {
                session.logs.append(error).append('\n');
            } finally {
                running.remove(session.getSessionId());
                session.returnCode = new ReturnCode(status);
                if (complete != null) complete.apply(session);
            }
        });
        worker.setDaemon(true);
        worker.start();
        return session;
    }

    public static void cancel(long sessionId) {
        Process process = running.get(sessionId);
        if (process != null) process.destroy();
    }

    private static void lines(InputStream stream, Consumer<String> consumer) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) consumer.accept(line);
        } catch (Exception ignored) {
            // The stream closes when the process ends or is cancelled.
        }
    }
}
