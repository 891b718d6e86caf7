/*
 * Test support shared by the Robolectric suites. SitioDeTeste is a local HTTP site whose pages and
 * media are generated once per JVM with the ffmpeg binary on PATH. The Tela extensions drive the
 * Compose screen by visible text, as a user would: baixar fills the link and taps the format, the
 * quality and the button, and esperar and esperarFim poll for up to two minutes.
 * registrarMediaStore must run before any save, so the MediaStore stub receives the inserted
 * files, and ffprobe reads back what was saved.
 */
package com.zalvirio.app

import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.android.providers.media.MediaProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import org.robolectric.Robolectric

/**
 * Any Compose rule over a ComponentActivity, so these helpers accept
 * createAndroidComposeRule<MainActivity>().
 */
typealias Tela = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * The tests' YouTube: pages on 127.0.0.1 whose JSON-LD VideoObject names media that ffmpeg makes
 * at run time. /v/NAME is the page of media NAME; /lento/ serves media slowly.
 */
object SitioDeTeste {
    const val TITULO = "Sinal: Teste"
    const val CANAL = "Canal de Teste"

    // Lazy, so ffmpeg runs only in a JVM whose tests need the site; check fails the first caller
    // if any ffmpeg call exits non-zero.
    private val pasta: File by lazy {
        Files.createTempDirectory("sitio").toFile().also { p ->
            fun ffmpeg(vararg args: String) =
                check(ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).directory(p).inheritIO().start().waitFor() == 0)
            ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=4", "-c:a", "aac", "audio.m4a")
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=10:duration=4", "-pix_fmt", "yuv420p", "-c:v", "libx264", "video.mp4")
            ffmpeg("-i", "video.mp4", "-i", "audio.m4a", "-c", "copy", "junto.mp4")
            // Thirty minutes of silence, long enough for a conversion to be cancelled while it is
            // still running.
            ffmpeg("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", "1800", "-c:a", "flac", "longo.flac")
            ffmpeg("-f", "lavfi", "-i", "color=c=0x8B5CF6:s=160x90", "-frames:v", "1", "thumb.png")
            // Text with a media extension, so ffmpeg can't read it and the conversion fails.
            File(p, "ruim.m4a").writeText("isto não é mídia\n".repeat(200))
            // A DASH manifest naming video.mp4 (640x360) and audio.m4a as separate tracks, so the
            // saved MP4 is 360p whatever quality was asked for.
            File(p, "dash.mpd").writeText(
                """<?xml version="1.0"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT4S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011"><Period>
<AdaptationSet mimeType="video/mp4"><Representation id="v360" codecs="avc1.64001e" width="640" height="360" bandwidth="200000"><BaseURL>video.mp4</BaseURL></Representation></AdaptationSet>
<AdaptationSet mimeType="audio/mp4"><Representation id="a" codecs="mp4a.40.2" bandwidth="64000"><BaseURL>audio.m4a</BaseURL></Representation></AdaptationSet>
</Period></MPD>"""
            )
        }
    }

    private val servidor: HttpServer by lazy {
        // Touched first so the media exist before the first request is served.
        pasta
        // Port 0 lets the system pick a free port; the cached pool keeps a slow response from
        // blocking the others.
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { troca ->
                val caminho = troca.requestURI.path
                val base = "http://127.0.0.1:${address.port}"
                val corpo = if (caminho.startsWith("/v/")) {
                    val midia = caminho.removePrefix("/v/")
                    troca.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    """<html><head><title>x</title><script type="application/ld+json">{"@context": "https://schema.org",
"@type": "VideoObject", "name": "$TITULO", "author": {"@type": "Person", "name": "$CANAL"}, "duration": "PT4S",
"uploadDate": "2024-01-01", "description": "x", "thumbnailUrl": "$base/thumb.png", "contentUrl": "$base/$midia"}</script></head></html>""".toByteArray()
                } else {
                    // Only the last path segment is used, so /lento/audio.m4a serves the same file
                    // as /audio.m4a; an unknown name gives null and then a 404.
                    File(pasta, caminho.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
                }
                troca.use {
                    if (corpo == null) {
                        it.sendResponseHeaders(404, -1)
                    } else {
                        it.sendResponseHeaders(200, corpo.size.toLong())
                        // Under /lento/ the body goes out in 1024-byte chunks with 150 ms between
                        // them, e.g. 10240 bytes take about 1.5 s; elsewhere one write sends it
                        // all.
                        val passo = if (caminho.startsWith("/lento/")) 1024 else corpo.size
                        for (inicio in corpo.indices step passo) {
                            it.responseBody.write(corpo, inicio, minOf(passo, corpo.size - inicio))
                            it.responseBody.flush()
                            if (passo < corpo.size) Thread.sleep(150)
                        }
                    }
                }
            }
            start()
        }
    }

    // Reading the port starts the lazy server and, through it, the media generation.
    fun link(midia: String) = "http://127.0.0.1:${servidor.address.port}/v/$midia"
}

fun registrarMediaStore() {
    // Registers the MediaProvider stub under the "media" authority.
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
}

/**
 * The public Downloads/Zalvirio folder, where saved media and the stub's inserted items land.
 */
fun pastaZalvirio() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zalvirio")

/**
 * Substring match, so a label is found even inside longer text.
 */
fun SemanticsNodeInteractionsProvider.existe(texto: String) =
    onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

fun Tela.tocar(texto: String) {
    onNodeWithText(texto).performScrollTo().performClick()
}

fun Tela.esperar(texto: String) = waitUntil(120_000) { existe(texto) }

/** Types the link, picks format and quality, taps BAIXAR as a user would. */
fun Tela.baixar(link: String, formato: String, qualidade: String) {
    // The link field is found as the only node that accepts text input.
    onNode(hasSetTextAction()).performTextReplacement(link)
    tocar(if (formato == "MP4") "VÍDEO MP4" else "ÁUDIO MP3")
    tocar(qualidade)
    tocar("↓  BAIXAR $formato")
}

/** Waits until the job has ended and the screen offers BAIXAR again. */
fun Tela.esperarFim() {
    // Both "↓  BAIXAR MP3" and "↓  BAIXAR MP4" match, so this waits for whichever format is
    // selected.
    waitUntil(120_000) { existe("↓  BAIXAR") }
}

/** What ffprobe says of [arquivo]'s [campos] (e.g. "format=format_name"), one value a line. */
fun ffprobe(arquivo: File, campos: String): String {
    // nw=1:nk=1 drops section wrappers and key names, leaving bare values; stderr is not read.
    val processo = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", campos, "-of", "default=nw=1:nk=1", arquivo.path).start()
    // Output is read before waitFor, so a full pipe can't stall the process.
    return processo.inputStream.bufferedReader().readText().trim().also { processo.waitFor() }
}
