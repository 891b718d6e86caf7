/*
 * Runs the Python download that matches the mode and returns its result as a string.
 */
package com.zalvirio.app

import com.chaquo.python.Python

// Chama Python.
suspend fun obterResposta(
    modoAtual: String,
    urlAtual: String,
    callback: ProgressoCallback,
    qualidadeAtual: String
): String {
    val python = Python.getInstance()
    return if (modoAtual == "MP4") {
        val modulo = python.getModule("video")
        // A quality such as 720p becomes 720; text without digits throws NumberFormatException.
        modulo.callAttr("baixar_video", urlAtual, callback, qualidadeAtual.removeSuffix("p").toInt()).toString()
    } else {
        val modulo = python.getModule("zalvirio")
        modulo.callAttr("testar_download_audio", urlAtual, callback).toString()
    }
}
