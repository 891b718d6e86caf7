package com.zalvirio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark styles give light bar icons over transparent bars, so content draws behind both
        // bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        // Inicializar Chaquopy/Python
        if (!Python.isStarted()) {
            // Python starts once per process. The isStarted check stops a recreated activity from
            // starting it again.
            Python.start(AndroidPlatform(this))
        }

        setContent {
            ZalvirioApp()
        }
    }
}
