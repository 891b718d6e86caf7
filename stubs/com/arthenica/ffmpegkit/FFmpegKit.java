/*
 * Stand-in for FFmpegKit's FFmpegKit (com.arthenica.ffmpegkit), retired and not served: runs Debian's ffmpeg with the given arguments on a thread of its own.
 */
package com.arthenica.ffmpegkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegKit {
    private static final AtomicLong ids = new AtomicLong();
    static final Map<Long, FFmpegSession> running = new ConcurrentHashMap<>();

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
            FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(ids.incrementAndGet());
        running.put(session.getSessionId(), session);
        // Every session gets a new thread, with no limit, whereas the real library runs sessions
        // on a shared executor.
        new Thread(() -> session.run(arguments, completeCallback, logCallback, statisticsCallback),
            "ffmpeg-" + session.getSessionId()).start();
        return session;
    }

    public static void cancel() {
        running.values().forEach(FFmpegSession::cancel);
    }

    public static void cancel(long sessionId) {
        FFmpegSession session = running.get(sessionId);
        if (session != null) session.cancel();
    }
}
