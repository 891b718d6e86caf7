/*
 * Checks what happens after a save: REPRODUZIR and COMPARTILHAR start a chooser whose inner intent
 * carries the format's MIME type and a Uri that reads back the bytes in Downloads/Zalvirio, and
 * ABRIR PASTA DE DOWNLOADS falls back step by step when no activity resolves. Robolectric's shadow
 * application records started activities and, with checkActivities(true), makes startActivity fail
 * for intents nothing resolves, which drives the error paths.
 */
package com.zalvirio.app

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zalvirio.app.SitioDeTeste.link
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArquivoSalvoTest {
    @get:Rule val tela = createAndroidComposeRule<MainActivity>()

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before fun registrar() = registrarMediaStore()

    /** The intent that the chooser last started offers. */
    private fun escolhida(): Intent {
        // Pops the most recently started activity, so each call consumes one.
        val seletor = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, seletor.action)
        return seletor.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * Reads both the file in Downloads/Zalvirio and what the Uri opens through the MediaStore
     * stub, and compares them byte for byte.
     */
    private fun assertAbreOSalvo(uri: Uri, nome: String) = assertArrayEquals(
        File(pastaZalvirio(), nome).readBytes(),
        tela.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    )

    @Test fun reproduzirAbreOArquivoSalvoComOTipoDoFormato() {
        tela.baixar(link("audio.m4a"), "MP3", "128K")
        tela.esperarFim()
        tela.tocar("▶ REPRODUZIR")
        val audio = escolhida()
        assertEquals(Intent.ACTION_VIEW, audio.action)
        assertEquals("audio/mpeg", audio.type)
        // The colon of "Sinal: Teste" becomes an underscore in the saved name.
        assertAbreOSalvo(audio.data!!, "Sinal_ Teste.mp3")

        // With no player registered, startActivity now throws and the screen must show the error
        // message.
        app.checkActivities(true)
        tela.tocar("▶ REPRODUZIR")
        tela.onNodeWithText("Não foi encontrado um aplicativo capaz de reproduzir o MP3.").assertExists()

        app.checkActivities(false)
        tela.baixar(link("dash.mpd"), "MP4", "360p")
        tela.esperarFim()
        tela.tocar("▶ REPRODUZIR")
        val video = escolhida()
        assertEquals("video/mp4", video.type)
        assertAbreOSalvo(video.data!!, "Sinal_ Teste.mp4")
    }

    @Test fun compartilharEnviaOArquivoSalvo() {
        tela.baixar(link("audio.m4a"), "MP3", "128K")
        tela.esperarFim()
        tela.tocar("↗ COMPARTILHAR")
        val envio = escolhida()
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals("audio/mpeg", envio.type)
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertAbreOSalvo(envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!, "Sinal_ Teste.mp3")
    }

    @Test fun abrirPastaDeDownloadsComSeuRecursoESeuErro() {
        fun documento(caminho: String) = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", caminho)
        tela.tocar("ABRIR PASTA DE DOWNLOADS")
        var aberta = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, aberta.action)
        // While Download/Zalvirio does not exist, the app opens the Download root.
        assertEquals(documento("primary:Download"), aberta.data)
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, aberta.type)

        pastaZalvirio().mkdirs()
        tela.tocar("ABRIR PASTA DE DOWNLOADS")
        assertEquals(documento("primary:Download/Zalvirio"), app.nextStartedActivity.data)

        // The folder view does not resolve, so the app must fall back to the DownloadManager list
        // registered here.
        app.checkActivities(true)
        val lista = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        val gerenciador = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "downloads"; name = "Lista" } }
        shadowOf(tela.activity.packageManager).addResolveInfoForIntent(lista, gerenciador)
        tela.tocar("ABRIR PASTA DE DOWNLOADS")
        aberta = app.nextStartedActivity
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, aberta.action)

        // With neither intent resolvable, only the error message remains.
        shadowOf(tela.activity.packageManager).removeResolveInfosForIntent(lista, "downloads")
        tela.tocar("ABRIR PASTA DE DOWNLOADS")
        tela.onNodeWithText("Não foi possível abrir o gerenciador de arquivos", substring = true).assertExists()
    }
}
