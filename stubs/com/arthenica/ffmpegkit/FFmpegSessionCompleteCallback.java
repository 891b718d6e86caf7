/*
 * Stand-in for FFmpegKit's FFmpegSessionCompleteCallback (com.arthenica.ffmpegkit), retired and not served: called once a session ends.
 */
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
