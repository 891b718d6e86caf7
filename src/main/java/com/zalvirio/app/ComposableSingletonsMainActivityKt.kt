/*
 * Holds fixed pieces of the screen as single composable lambda values: the root call, button
 * labels and the link placeholder. ZalvirioApp passes them into content and placeholder slots, so
 * the same instance is reused each time.
 */
package com.zalvirio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivityKt {

	val zalvirioApp: @Composable () -> Unit = {
		ZalvirioApp()
	}

	/**
	 * The RowScope receiver matches the content slot of Button and OutlinedButton, which lay their
	 * content out in a Row.
	 */
	val rotuloCompartilhar: @Composable RowScope.() -> Unit = {
		Text("\u2197 COMPARTILHAR", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
	}

	val rotuloAbrirPastaDownloads: @Composable RowScope.() -> Unit = {
		Text("ABRIR PASTA DE DOWNLOADS", color = PurpleLight, fontWeight = FontWeight.Bold)
	}

	val rotuloReproduzir: @Composable RowScope.() -> Unit = {
		Text("\u25B6 REPRODUZIR", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
	}

	val placeholderLink: @Composable () -> Unit = {
		Text("Cole o link do v\u00eddeo aqui...", color = TextSecondary)
	}
}
