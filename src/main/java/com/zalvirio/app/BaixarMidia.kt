/*
 * Runs one download job from start to end. obterResposta fetches the media on the IO dispatcher
 * while a ProgressoCallback writes download progress into the Compose states, and its JSON reply
 * then decides between cancel, error and conversion. Conversion builds an ffmpeg argument list (a
 * remux for MP4, a libmp3lame encode for MP3) and runs it through executarFFmpegComProgresso.
 * salvarMidiaComTitulo then copies the result into Downloads before the private copies are
 * deleted. The cancel flag is handed to the callback and to the ffmpeg runner and is checked after
 * conversion; finally resets it and carregando whatever the outcome, and errors reach the screen
 * only through mensagemErro.
 */
package com.zalvirio.app

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun baixarMidia(
    modoAtual: String,
    qualidadeAtual: String,
    cancelamentoSolicitado: AtomicBoolean,
    scope: CoroutineScope,
    etapa: MutableState<String>,
    percentual: MutableFloatState,
    detalhesProgresso: MutableState<String>,
    urlAtual: String,
    mensagemErro: MutableState<String>,
    titulo: MutableState<String>,
    canal: MutableState<String>,
    duracao: MutableState<String>,
    thumbnail: MutableState<String>,
    contexto: Context,
    uriSalvo: MutableState<Uri?>,
    tipoSalvo: MutableState<String>,
    carregando: MutableState<Boolean>
) {

    // Declared outside the try so the finally block can read it; it stays empty if anything fails
    // before the MP4 branch fills it.
    var arquivosTemporarios: List<File> = emptyList()

    try {
        // Built once and handed to obterResposta, which reports download progress through it. It
        // writes etapa, percentual and detalhesProgresso and holds the same cancel flag as this
        // function.
        val progresso = ProgressoCallback(
            scope,
            modoAtual,
            etapa,
            percentual,
            detalhesProgresso,
            cancelamentoSolicitado
        )

        // The reply is JSON text. A malformed reply makes the JSONObject constructor throw
        // JSONException, which the catch below turns into mensagemErro.
        val retorno = withContext(Dispatchers.IO) {
            obterResposta(modoAtual, urlAtual, progresso, qualidadeAtual)
        }

        val json = JSONObject(retorno)

        // A cancel during the info stage clears every field but leaves mensagemErro blank, so the
        // finally block does not treat it as an error.
        if (json.optBoolean("cancelado")) {
            mensagemErro.value = ""
            titulo.value = ""
            canal.value = ""
            duracao.value = ""
            thumbnail.value = ""
            etapa.value = ""
            detalhesProgresso.value = ""
            percentual.floatValue = 0f
            return
        }

        // A reply without "sucesso" counts as a failure. The fixed text is used only when "erro"
        // is absent.
        if (!json.optBoolean("sucesso")) {
            mensagemErro.value =
                json.optString("erro", "Não foi possível obter as informações do vídeo.")
            return
        }

        // optString gives "" for a missing key, so every later check on these values tests for
        // blank rather than null.
        val arquivoOrigem = json.optString("caminho")
        titulo.value = json.optString("titulo")
        canal.value = json.optString("canal")
        thumbnail.value = json.optString("thumbnail")
        // Seconds, 0 when absent. formatarDuracao(0) gives "", which picks the shorter summary
        // text further down.
        val duracaoVideo = json.optLong("duracao", 0L)
        val duracaoTotal = formatarDuracao(duracaoVideo)
        // Blank when video and audio arrive in one file; that chooses the single-input command
        // below.
        val audioTemporario = json.optString("caminho_audio")
        val arquivoSaida = if (modoAtual == "MP4") {
            // MP4 output has a fixed name next to the source, so "-y" is needed to overwrite a
            // leftover final.mp4.
            File(File(arquivoOrigem).parentFile, "final.mp4").absolutePath
        } else {
            // Swaps only the last extension, e.g. "/x/a.b.webm" becomes "/x/a.b.mp3"; a path with
            // no dot just gains ".mp3".
            arquivoOrigem.substringBeforeLast(".") + ".mp3"
        }
        // Only MP4 registers temporaries; in MP3 mode the source and output are deleted explicitly
        // after the save.
        if (modoAtual == "MP4") {
            // Blank paths are dropped, so no File("") reaches limparTemporariosVideo.
            arquivosTemporarios = listOf(arquivoOrigem, audioTemporario, arquivoSaida)
                .filter { it.isNotBlank() }
                .map(::File)
        }

        etapa.value = if (modoAtual == "MP4") "Convertendo para MP4..." else "Convertendo para MP3..."
        percentual.floatValue = 0f
        detalhesProgresso.value =
            if (modoAtual == "MP4") "Combinando vídeo e áudio" else "Qualidade: $qualidadeAtual"

        val comando = if (modoAtual == "MP4") {
            // With separate audio, video comes from input 0 and audio from input 1; otherwise both
            // come from input 0. "-c copy" remuxes without re-encoding.
            if (audioTemporario.isNotBlank()) listOf(
                "-y",
                "-i",
                arquivoOrigem,
                "-i",
                audioTemporario,
                "-map",
                "0:v:0",
                "-map",
                "1:a:0",
                "-c",
                "copy",
                "-movflags",
                "+faststart",
                arquivoSaida
            )
            else listOf(
                "-y",
                "-i",
                arquivoOrigem,
                "-map",
                "0:v:0",
                "-map",
                "0:a:0",
                "-c",
                "copy",
                "-movflags",
                "+faststart",
                arquivoSaida
            )
        } else {
            // Bitrate comes from the quality text lowercased, e.g. "192K" becomes "192k".
            listOf(
                "-y",
                "-i",
                arquivoOrigem,
                "-vn",
                "-codec:a",
                "libmp3lame",
                "-b:a",
                qualidadeAtual.lowercase(),
                arquivoSaida
            )
        }

        // duracaoVideo lets the runner turn processed time into a percentage. tempoProcessado is
        // in milliseconds: for example, 61999 against 180 s with "192k" shows "1:01 de 3:00 • 192
        // kbps".
        val sessao = executarFFmpegComProgresso(
            comando,
            duracaoVideo,
            cancelamentoSolicitado
        ) { porcentagem, tempoProcessado ->
            percentual.floatValue = porcentagem
            detalhesProgresso.value = montarDetalhesConversao(
                tempoProcessado,
                duracaoVideo,
                qualidadeAtual
            )
        }
        // Checked before the return code so a cancelled session is not reported as a conversion
        // failure.
        if (cancelamentoSolicitado.get()) {
            // In MP4 mode the separate audio file is left to limparTemporariosVideo in finally.
            withContext(Dispatchers.IO) { apagarArquivos(arquivoSaida, arquivoOrigem) }
            mensagemErro.value = ""
            titulo.value = ""
            canal.value = ""
            duracao.value = ""
            thumbnail.value = ""
            etapa.value = ""
            detalhesProgresso.value = ""
            percentual.floatValue = 0f
            return
        }
        // isSuccess holds only for return code 0, so a session that failed or was cancelled
        // without the flag goes to the else branch.
        if (ReturnCode.isSuccess(sessao.returnCode)) {

            val saida = File(arquivoSaida)
            val origem = File(arquivoOrigem)

            // In MP4 mode this is final.mp4; a zero-byte output counts as missing.
            if (saida.exists() && saida.length() > 0) {

                etapa.value = "Salvando em Downloads..."
                detalhesProgresso.value = "Pasta: Downloads/Zalvirio"

                // The titulo state names the saved file, e.g. "Sinal: Teste" ends up as "Sinal_
                // Teste.mp3".
                val uri = withContext(Dispatchers.IO) {
                    salvarMidiaComTitulo(contexto, saida, modoAtual, titulo)
                }

                // Set before the deletes so the saved Uri is kept even if a delete fails.
                uriSalvo.value = uri

                // In MP4 mode these files are also in arquivosTemporarios, so the cleanup in
                // finally finds them already gone.
                if (origem.exists()) {
                    if (!origem.delete()) {
                        Log.w("ZALVIRIO", "O WEBM temporário não pôde ser removido.")
                    }
                }

                if (saida.exists()) {
                    if (!saida.delete()) {
                        Log.w("ZALVIRIO", "O MP3 privado não pôde ser removido.")
                    }
                }

                // Kept next to uriSalvo so later actions know which kind of file the Uri points
                // to.
                tipoSalvo.value = modoAtual

                // MP4 gives e.g. "720p" ("0p" when resolucao is absent); MP3 turns "192k" into
                // "192 kbps".
                val resolucaoTexto =
                    if (modoAtual == "MP4") "${json.optInt("resolucao")}p" else qualidadeAtual.uppercase()
                        .replace("K", " kbps")
                // For a 4-second MP3 at 192K this gives "0:04 • MP3 salvo em Downloads • 192
                // kbps".
                duracao.value = if (duracaoTotal.isNotBlank()) {
                    "$duracaoTotal • $modoAtual salvo em Downloads • $resolucaoTexto"
                } else {
                    "$modoAtual salvo em Downloads • $resolucaoTexto"
                }
                etapa.value = ""
                detalhesProgresso.value = ""
                percentual.floatValue = 0f

            } else {
                // Thrown so the catch sets the error message and the finally clears progress.
                throw Exception("O FFmpeg terminou a conversão, mas o arquivo MP3 não foi encontrado.")
            }

        } else {
            // The full ffmpeg log goes only to logcat; the screen gets the short message through
            // the catch.
            Log.e("ZALVIRIO_FFMPEG", sessao.allLogsAsString)
            throw Exception("Falha na conversão FFmpeg.")
        }

    } catch (erro: Exception) {

        // Catches JSON, ffmpeg and save failures alike, after any states set before the failure
        // have already changed.
        Log.e("ZALVIRIO", "Erro no processamento do áudio", erro)

        mensagemErro.value = erro.message ?: "Ocorreu um erro inesperado."

    } finally {
        // Os temporários são limpos em qualquer desfecho
        withContext(Dispatchers.IO) { limparTemporariosVideo(arquivosTemporarios, contexto) }
        // Reset so the next run does not start already cancelled.
        cancelamentoSolicitado.set(false)
        // Cleared on every outcome so the screen offers a new download again.
        carregando.value = false

        // Progress is cleared here only on error; success and cancel paths clear it themselves.
        if (mensagemErro.value.isNotBlank()) {
            etapa.value = ""
            detalhesProgresso.value = ""
            percentual.floatValue = 0f
        }

    }
}
