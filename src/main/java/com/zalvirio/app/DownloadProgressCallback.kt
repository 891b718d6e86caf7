/*
 * Declares a listener that takes progress as JSON text and answers whether cancellation was
 * requested.
 */
package com.zalvirio.app

interface DownloadProgressCallback {
    fun onProgress(progressJson: String)
    fun isCancellationRequested(): Boolean
}
