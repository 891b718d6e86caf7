/*
 * Turns JSON progress messages from the Python downloader into Compose state for stage, percentage
 * and details, and reports the cancellation flag back to it. Each message is parsed inside a
 * coroutine launched on the given scope, so the state writes run on that scope's dispatcher, and a
 * malformed message is only logged.
 */
package com.zalvirio.app

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Recebe atualizações vindas do motor Python.
class ProgressoCallback(
    private val scope: CoroutineScope,
    private val modoAtual: String,
    private val etapaState: MutableState<String>,
    private val percentualState: MutableFloatState,
    private val detalhesState: MutableState<String>,
    private val cancelamentoSolicitado: AtomicBoolean
) : DownloadProgressCallback {
    override fun onProgress(progressJson: String) {
        // Launching lets the caller's thread return at once instead of waiting for the state to
        // update.
        scope.launch {
            try {
                val json = JSONObject(progressJson)
                // A missing or unknown stage matches no branch and leaves all three states
                // unchanged.
                when (json.optString("etapa")) {
                    "preparando" -> {
                        etapaState.value = "Preparando download..."
                        percentualState.floatValue = 0f
                        detalhesState.value = ""
                    }
                    "download" -> {
                        etapaState.value =
                            if (modoAtual == "MP4") "Baixando ${json.optString("faixa", "vídeo")}..." else "Baixando áudio..."
                        // The value is clamped, so 104.2 becomes 100 and -1 becomes 0.
                        percentualState.floatValue =
                            json.optDouble("percentual", 0.0).toFloat().coerceIn(0f, 100f)
                        detalhesState.value =
                            montarDetalhesDownload(
                                json.optLong("baixado_bytes", 0),
                                json.optLong("total_bytes", 0),
                                json.optDouble("velocidade_bytes", 0.0),
                                json.optLong("eta_segundos", -1)
                            )
                    }
                    "download_concluido" -> {
                        etapaState.value = "Download concluído"
                        // Forces the bar to full even if the last download message reported less
                        // than 100.
                        percentualState.floatValue = 100f
                        detalhesState.value =
                            if (modoAtual == "MP4") "Preparando MP4..." else "Preparando conversão..."
                    }
                }
            } catch (e: Exception) {
                Log.w("ZALVIRIO_PROGRESS", "Não foi possível atualizar o progresso.", e)
            }
        }
    }

    /**
     * Reads the shared flag on every call, so a value set from another thread is seen at the next
     * poll.
     */
    override fun isCancellationRequested(): Boolean = cancelamentoSolicitado.get()
}
