package com.zalvirio.app

import java.io.File

// Remove os arquivos de saída e de entrada.
suspend fun apagarArquivos(caminhoSaida: String, caminhoEntrada: String) {
    // Missing files are skipped, and a failed delete() is ignored.
    File(caminhoSaida).takeIf { it.exists() }?.delete()
    File(caminhoEntrada).takeIf { it.exists() }?.delete()
}
