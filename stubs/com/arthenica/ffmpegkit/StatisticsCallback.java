/*
 * Stand-in for FFmpegKit's StatisticsCallback (com.arthenica.ffmpegkit), retired and not served: gets each progress report of ffmpeg.
 */
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
