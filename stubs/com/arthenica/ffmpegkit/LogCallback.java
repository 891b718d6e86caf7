/*
 * Stand-in for FFmpegKit's LogCallback (com.arthenica.ffmpegkit), retired and not served: gets each line that ffmpeg writes to its log.
 */
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
