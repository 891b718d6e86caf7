package com.zalvirio.app

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback

// Descarta os logs do FFmpeg.
object FFmpegLogCallback : LogCallback {
    /**
     * Every log entry, null included, is dropped without output.
     */
    override fun apply(log: Log?) = Unit
}
