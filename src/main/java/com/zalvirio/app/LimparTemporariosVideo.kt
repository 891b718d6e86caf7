/*
 * Deletes temporary video files and their folder, touching only paths under the app's files
 * directory.
 */
package com.zalvirio.app

import android.content.Context
import java.io.File

// Limpa temporário MP4.
suspend fun limparTemporariosVideo(temporariosVideo: List<File>, contexto: Context) {
    temporariosVideo.forEach { arquivo ->
        if (arquivo.canonicalPath.startsWith(contexto.filesDir.canonicalPath + File.separator)) {
            arquivo.delete()
        }
    }
    temporariosVideo.firstOrNull()?.parentFile?.takeIf {
        it.name.startsWith("video-") &&
            it.canonicalPath.startsWith(contexto.filesDir.canonicalPath + File.separator)
    }?.delete()
}
