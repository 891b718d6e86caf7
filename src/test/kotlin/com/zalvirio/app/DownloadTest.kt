/*
 * End-to-end downloads against SitioDeTeste. They check the summary text, what ffprobe reads in
 * the saved file, and that no file is left under the app's private filesDir after success, cancel
 * or failure.
 */
package com.zalvirio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zalvirio.app.SitioDeTeste.CANAL
import com.zalvirio.app.SitioDeTeste.TITULO
import com.zalvirio.app.SitioDeTeste.link
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val tela = createAndroidComposeRule<MainActivity>()

    @Before fun registrar() = registrarMediaStore()

    /**
     * drop(1) skips filesDir itself, so any leftover file or folder inside it fails the
     * comparison.
     */
    private fun arquivosDoApp() = tela.activity.filesDir.walk().drop(1).toList()

    private fun salvos() = pastaZalvirio().list().orEmpty().toList()

    @Test fun baixarMp3() {
        tela.baixar(link("audio.m4a"), "MP3", "192K")
        tela.esperarFim()
        // 0:04 comes from the page's PT4S duration.
        for (texto in listOf("DOWNLOAD CONCLUÍDO", TITULO, CANAL, "Duração: 0:04 • MP3 salvo em Downloads • 192 kbps")) {
            tela.onNodeWithText(texto).assertExists()
        }
        // One line per field: codec mp3 at 192000 bit/s.
        assertEquals("mp3\n192000", ffprobe(File(pastaZalvirio(), "Sinal_ Teste.mp3"), "stream=codec_name,bit_rate"))
        assertEquals(emptyList<File>(), arquivosDoApp())
    }

    @Test fun baixarMp4() {
        // 720p is requested but the manifest offers only 360p, and the summary reports the
        // resolution actually received.
        tela.baixar(link("dash.mpd"), "MP4", "720p")
        tela.esperarFim()
        tela.onNodeWithText("Duração: 0:04 • MP4 salvo em Downloads • 360p").assertExists()
        assertEquals("video\naudio", ffprobe(File(pastaZalvirio(), "Sinal_ Teste.mp4"), "stream=codec_type"))
        assertEquals(emptyList<File>(), arquivosDoApp())

        // A site with no separate tracks: one file holds both.
        File(pastaZalvirio(), "Sinal_ Teste.mp4").delete()
        tela.baixar(link("junto.mp4"), "MP4", "720p")
        tela.esperarFim()
        tela.onNodeWithText("DOWNLOAD CONCLUÍDO").assertExists()
        assertEquals("video\naudio", ffprobe(File(pastaZalvirio(), "Sinal_ Teste.mp4"), "stream=codec_type"))
        assertEquals(emptyList<File>(), arquivosDoApp())
    }

    @Test fun cancelarNoDownloadENaConversao() {
        // The /lento/ path slows the download, so the cancel lands mid-download.
        tela.baixar(link("lento/audio.m4a"), "MP3", "320K")
        tela.esperar("Baixando áudio")
        // The format can't change while a job runs.
        tela.tocar("VÍDEO MP4")
        tela.onNodeWithText("QUALIDADE DO MP3").assertExists()
        tela.tocar("✕  CANCELAR")
        tela.esperar("Pronto para baixar")
        assertEquals(emptyList<File>(), arquivosDoApp())

        tela.baixar(link("lento/dash.mpd"), "MP4", "720p")
        tela.esperar("Baixando vídeo")
        tela.tocar("✕  CANCELAR")
        tela.esperar("Pronto para baixar")
        assertEquals(emptyList<File>(), arquivosDoApp())

        // The thirty-minute FLAC downloads quickly but keeps the MP3 conversion running long
        // enough to cancel it.
        tela.baixar(link("longo.flac"), "MP3", "320K")
        tela.esperar("Convertendo para MP3")
        tela.tocar("✕  CANCELAR")
        tela.esperar("Pronto para baixar")
        assertEquals(emptyList<File>(), arquivosDoApp())
        assertEquals(emptyList<String>(), salvos())
    }

    @Test fun errosDoLinkEDaConversao() {
        // A blank link starts no job, so the screen stays ready.
        tela.baixar("   ", "MP3", "128K")
        tela.onNodeWithText("↓  BAIXAR MP3").assertExists()
        tela.onNodeWithText("Pronto para baixar").assertExists()

        // Binds and closes a socket to get a port nothing listens on, so the request is refused.
        val portaFechada = ServerSocket(0).use { it.localPort }
        tela.baixar("http://127.0.0.1:$portaFechada/v/nada", "MP3", "128K")
        tela.esperarFim()
        tela.onNodeWithText("Não foi possível concluir").assertExists()
        tela.onNodeWithText("Connection refused", substring = true).assertExists()

        // ruim.m4a downloads but isn't media, so ffmpeg fails and nothing is saved.
        tela.baixar(link("ruim.m4a"), "MP3", "128K")
        tela.esperarFim()
        tela.onNodeWithText("Falha na conversão FFmpeg.").assertExists()
        assertEquals(emptyList<String>(), salvos())
    }
}
