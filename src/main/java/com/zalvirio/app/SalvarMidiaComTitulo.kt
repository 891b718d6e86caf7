package com.zalvirio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

// Salva em Downloads com o título atual.
suspend fun salvarMidiaComTitulo(
    contexto: Context,
    arquivo: File,
    modoAtual: String,
    tituloState: MutableState<String>
): Uri? =
    salvarMidiaEmDownloads(contexto, arquivo, if (modoAtual == "MP4") "video/mp4" else "audio/mpeg", tituloState.value)
