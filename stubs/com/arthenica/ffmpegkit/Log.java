/*
 * Stand-in for FFmpegKit's Log (com.arthenica.ffmpegkit), retired and not served: one line of ffmpeg's log.
 */
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
