/*
 * Stand-in for FFmpegKit's Statistics (com.arthenica.ffmpegkit), retired and not served: one progress report of ffmpeg, with the output time reached in ms.
 */
package com.arthenica.ffmpegkit;

public class Statistics {
    private final long sessionId;
    private final double time;

    public Statistics(long sessionId, double time) {
        this.sessionId = sessionId;
        this.time = time;
    }

    public long getSessionId() {
        return sessionId;
    }

    public double getTime() {
        return time;
    }
}
