/*
 * Checks the start screen and the format switch. A selected chip is detected by sampling its pixel
 * colour, so format and quality choices are proven by what is drawn rather than by state.
 */
package com.zalvirio.app

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InicioTest {
    @get:Rule val tela = createAndroidComposeRule<MainActivity>()

    @Test fun inicioMostraATelaPronta() {
        // MP3 is the default format, so its quality row and button are shown.
        for (texto in listOf("ZALVIRIO", "Cole o link do vídeo aqui...", "ÁUDIO MP3", "VÍDEO MP4", "QUALIDADE DO MP3",
            "128K", "192K", "256K", "320K", "↓  BAIXAR MP3", "ABRIR PASTA DE DOWNLOADS", "Pronto para baixar")) {
            tela.onNodeWithText(texto).assertExists()
        }
    }

    @Test fun formatoEQualidadeSeguemAEscolhaECadaFormatoGuardaASua() {
        tela.tocar("192K")
        tela.tocar("VÍDEO MP4")
        for (texto in listOf("RESOLUÇÃO MÁXIMA • ATÉ FULL HD", "360p", "480p", "720p", "1080p", "↓  BAIXAR MP4")) {
            tela.onNodeWithText(texto).assertExists()
        }
        // In MP4 mode the resolution row replaces the MP3 qualities.
        tela.onNodeWithText("128K").assertDoesNotExist()
        tela.tocar("480p")
        tela.tocar("ÁUDIO MP3")
        tela.onNodeWithText("↓  BAIXAR MP3").assertExists()
        // Each format keeps its own choice across switches: 192K for MP3 and 480p for MP4.
        assertTrue(selecionado("192K") && !selecionado("320K"))
        tela.tocar("VÍDEO MP4")
        assertTrue(selecionado("480p") && !selecionado("1080p"))
    }

    /** The chosen option is filled with Purple (blue 0xF6), the others with Card2 (blue 0x29). */
    private fun selecionado(texto: String): Boolean {
        val imagem = tela.onNodeWithText(texto).captureToImage().asAndroidBitmap()
        // The pixel an eighth across and halfway down sits inside the chip's fill; 0xC0 lies
        // between the two blues.
        return Color.blue(imagem.getPixel(imagem.width / 8, imagem.height / 2)) > 0xC0
    }
}
