/*
 * Stand-in for FFmpegKit's Log (com.arthenica.ffmpegkit), retired and not served: one line of ffmpeg's log, which the app's callback drops unread.
 */
package com.arthenica.ffmpegkit;

/**
 * Empty here, unlike the real Log, which holds session id, level and message.
 */
public class Log {
}
