/*
 * Stand-in for FFmpegKit's FFmpegSession (com.arthenica.ffmpegkit), retired and not served: one run of Debian's ffmpeg; its -progress lines become Statistics.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession {
    private final long sessionId;
    private final StringBuffer logs = new StringBuffer();
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getAllLogsAsString() {
        return logs.toString();
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    void run(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
            LogCallback logCallback, StatisticsCallback statisticsCallback) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-nostats", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(arguments));
        int code = 1;
        try {
            Process started;
            synchronized (this) {
                if (cancelled) throw new IOException("cancelled before start");
                started = process = new ProcessBuilder(command).start();
            }
            Thread logReader = new Thread(() -> {
                try (BufferedReader err = new BufferedReader(new InputStreamReader(started.getErrorStream()))) {
                    for (String line; (line = err.readLine()) != null; ) {
                        logs.append(line).append('\n');
                        if (logCallback != null) logCallback.apply(new Log());
                    }
                } catch (IOException ignored) {
                    // the process was stopped
                }
            });
            logReader.start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                double timeMs = 0;
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                        timeMs = Long.parseLong(line.substring(12)) / 1000.0;
                    } else if (line.startsWith("progress=") && statisticsCallback != null) {
                        // Only the output time is filled in, once per progress block, while the
                        // real Statistics also carries frame number, fps, quality, size, bitrate
                        // and speed.
                        statisticsCallback.apply(new Statistics(sessionId, timeMs));
                    }
                }
            }
            code = started.waitFor();
            logReader.join();
        } catch (IOException | InterruptedException e) {
            logs.append(e).append('\n');
        } finally {
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
            }
            FFmpegKit.running.remove(sessionId);
            if (completeCallback != null) completeCallback.apply(this);
        }
    }
}
