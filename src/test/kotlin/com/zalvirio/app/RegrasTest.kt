/*
 * Unit checks of the pure pieces: ProgressoCallback's mapping of progress JSON to the three screen
 * states, the duration and progress text builders, and salvarMidiaEmDownloads' file naming through
 * the MediaStore stub.
 */
package com.zalvirio.app

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    private val etapa = mutableStateOf("")
    private val percentual = mutableFloatStateOf(0f)
    private val detalhes = mutableStateOf("")

    /**
     * Unconfined starts work launched in the scope on the calling thread at once, so the states
     * are set before each assert.
     */
    private fun callback(modo: String) =
        ProgressoCallback(CoroutineScope(Dispatchers.Unconfined), modo, etapa, percentual, detalhes, AtomicBoolean())

    private fun tela() = Triple(etapa.value, percentual.floatValue, detalhes.value)

    @Test fun progressoDoPythonChegaATela() {
        val mp4 = callback("MP4")
        mp4.onProgress("""{"etapa": "preparando"}""")
        assertEquals(Triple("Preparando download...", 0f, ""), tela())
        mp4.onProgress("""{"etapa": "download", "faixa": "áudio", "percentual": 150, "baixado_bytes": 5242880,
            "total_bytes": 10485760, "velocidade_bytes": 1048576, "eta_segundos": 5}""")
        // 150 is clamped to 100. 5242880 bytes read as 5.0 MB, and the ETA of 5 gives "5s
        // restantes".
        assertEquals(Triple("Baixando áudio...", 100f, "5.0 MB de 10.0 MB • 1.0 MB/s • 5s restantes"), tela())
        mp4.onProgress("""{"etapa": "download", "percentual": -5}""")
        // Without faixa, MP4 mode reports video; -5 is clamped to 0.
        assertEquals(Triple("Baixando vídeo...", 0f, ""), tela())
        mp4.onProgress("""{"etapa": "download_concluido"}""")
        assertEquals(Triple("Download concluído", 100f, "Preparando MP4..."), tela())
        // Malformed JSON and an unknown etapa leave the screen as it was.
        mp4.onProgress("{etapa")
        mp4.onProgress("""{"etapa": "outra"}""")
        assertEquals(Triple("Download concluído", 100f, "Preparando MP4..."), tela())

        val mp3 = callback("MP3")
        // In MP3 mode the stage reads áudio even when faixa says vídeo.
        mp3.onProgress("""{"etapa": "download", "faixa": "vídeo", "percentual": 42.5}""")
        assertEquals(Triple("Baixando áudio...", 42.5f, ""), tela())
        mp3.onProgress("""{"etapa": "download_concluido"}""")
        assertEquals("Preparando conversão...", detalhes.value)
    }

    @Test fun textosDeDuracaoEProgresso() {
        assertEquals("", formatarDuracao(0))
        assertEquals("2:05", formatarDuracao(125))
        assertEquals("1:02:05", formatarDuracao(3725))

        // 307200 bytes is 300 KB. A zero total and speed are left out, and an ETA of -1 drops the
        // remaining-time part.
        assertEquals("300 KB", montarDetalhesDownload(307_200, 0, 0.0, -1))
        // Singular at exactly 1 second; 0 takes the plural.
        assertEquals("1s restante", montarDetalhesDownload(0, 0, 0.0, 1))
        assertEquals("0s restantes", montarDetalhesDownload(0, 0, 0.0, 0))

        // 61999 ms is cut to 1:01; 181000 ms is capped at the 3:00 total; a zero duration leaves
        // only the bitrate.
        assertEquals("1:01 de 3:00 • 192 kbps", montarDetalhesConversao(61_999, 180, "192k"))
        assertEquals("3:00 de 3:00 • 320 kbps", montarDetalhesConversao(181_000, 180, "320K"))
        assertEquals("128 kbps", montarDetalhesConversao(5_000, 0, "128K"))
    }

    @Test fun salvarEmDownloadsLimpaONome() {
        registrarMediaStore()
        val contexto = RuntimeEnvironment.getApplication()
        val origem = File(contexto.filesDir, "origem.bin").apply { writeText("dados") }
        // ':' '/' '?' and control characters become '_' and outer spaces are trimmed; a blank
        // title becomes "Zalvirio", and a 130-character title is cut to 120.
        salvarMidiaEmDownloads(contexto, origem, "audio/mpeg", " AC/DC: Live?\u0007 ")
        salvarMidiaEmDownloads(contexto, origem, "video/mp4", "  ")
        salvarMidiaEmDownloads(contexto, origem, "audio/mpeg", "x".repeat(130))
        assertEquals(
            setOf("AC_DC_ Live__.mp3", "Zalvirio.mp4", "x".repeat(120) + ".mp3"),
            pastaZalvirio().list()!!.toSet()
        )
        assertEquals("dados", File(pastaZalvirio(), "Zalvirio.mp4").readText())

        assertThrows(Exception::class.java) {
            // A missing source throws and leaves no file behind, so the count stays at 3.
            salvarMidiaEmDownloads(contexto, File(contexto.filesDir, "falta.bin"), "audio/mpeg", "falta")
        }
        assertEquals(3, pastaZalvirio().list()!!.size)
    }
}
