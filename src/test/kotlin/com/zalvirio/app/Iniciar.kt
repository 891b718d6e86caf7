/*
 * A manually run start test plus mostrar, which lets the screen settle for about a second, then
 * gathers every Text and EditableText in the unmerged semantics tree level by level and prints
 * them before writing a PNG capture.
 */
package com.zalvirio.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: opens MainActivity under Robolectric, prints the texts on the screen and saves it as
 * target/tela-inicio.png. Given -Dlink (a "teste:NAME" link is a page of the tests' local site),
 * -Dformato (MP3, MP4) and -Dqualidade, it types and taps as a user would, waits until the job
 * ends, then prints the screen again and saves target/tela-fim.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class Iniciar {
    @get:Rule val tela = createAndroidComposeRule<MainActivity>()

    @Test fun iniciar() {
        registrarMediaStore()
        mostrar(tela, "inicio")
        // Without -Dlink, the run ends after the first screen.
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() } ?: return
        val formato = System.getProperty("formato", "MP3").uppercase()
        tela.baixar(
            if (link.startsWith("teste:")) SitioDeTeste.link(link.removePrefix("teste:")) else link,
            formato,
            System.getProperty("qualidade", if (formato == "MP4") "720p" else "320K")
        )
        tela.esperarFim()
        mostrar(tela, "fim")
    }
}

/** Prints the texts on the screen and saves it as target/tela-NAME.png. */
fun mostrar(tela: Tela, nome: String) {
    // A second for the thumbnail, which Coil loads off the main thread.
    repeat(10) { Thread.sleep(100); tela.waitForIdle() }
    // generateSequence yields one tree level at a time and stops at the first empty level, so
    // every node is visited once.
    val textos = tela.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { raiz ->
        generateSequence(listOf(raiz)) { nos -> nos.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            .map { it.text }.toList()
    }
    println("== Tela ($nome):\n" + textos.joinToString("\n"))
    // Relative to the working directory; the target folder must already exist, or outputStream
    // throws FileNotFoundException.
    val png = File("target/tela-$nome.png")
    // PNG is lossless, so the quality value 100 is ignored.
    png.outputStream().use { tela.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("PNG: ${png.absolutePath}")
}
