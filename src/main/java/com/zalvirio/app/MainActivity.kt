/*
 * Runs a one-screen downloader: MainActivity starts the embedded Python runtime once and shows
 * ZalvirioApp, where the user pastes a link, picks MP3 or MP4 and a quality, and starts
 * baixarMidia in a coroutine. The screen and that job share MutableState holders, and the status
 * text alone decides which panel shows and what the main button does. A shared AtomicBoolean
 * carries cancel requests to the job and to executarFFmpegComProgresso, which turns FFmpeg
 * statistics into a 0–100 percentage. The remaining helpers save the file into Downloads/Zalvirio
 * and format durations, sizes and progress details as text.
 */
package com.zalvirio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.StatisticsCallback
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.yield

/**
 * Hosts the whole UI and keeps no state of its own; everything the screen shows lives in the
 * composition of ZalvirioApp.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind transparent status and navigation bars with light icons; the
        // screen's Column adds the bar insets back as padding.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        // Inicializar Chaquopy/Python
        if (!Python.isStarted()) {
            // Python.start must run before any Python call in the process; the isStarted check
            // keeps a recreated activity, for example after rotation, from starting it a second
            // time.
            Python.start(AndroidPlatform(this))
        }

        setContent {
            ZalvirioApp()
        }
    }
}

/**
 * Palette for the dark theme; each value is ARGB with full alpha.
 */
private val Background = Color(0xFF101014)
private val Card = Color(0xFF19191F)
private val Card2 = Color(0xFF222229)
/**
 * TextPrimary, TextSecondary and PurpleLight must stay at least internal, because the label
 * lambdas in ComposableSingletonsMainActivityKt read them.
 */
internal val TextPrimary = Color(0xFFF6F6F7)
internal val TextSecondary = Color(0xFFA8A8B3)
private val Border = Color(0xFF303039)
private val Purple = Color(0xFF8B5CF6)
internal val PurpleLight = Color(0xFFA78BFA)
private val Success = Color(0xFF4ADE80)
private val Error = Color(0xFFF87171)

/**
 * Keeps all screen state in remembered MutableState values, so it survives recomposition but
 * starts over when the activity is recreated.
 */
@Composable
fun ZalvirioApp() {
    var link by remember { mutableStateOf("") }
    // Each type keeps its own quality: 320K for MP3 and 1080p for MP4 until the user picks
    // another.
    var audioQuality by remember { mutableStateOf("320K") }
    var formato by remember { mutableStateOf("MP3") }
    var videoQuality by remember { mutableStateOf("1080p") }
    // Kept apart from formato: play and share take the MIME type from this value, so changing the
    // type selector after a download doesn't change how the saved file is opened. It goes to
    // baixarMidia as tipoSalvo.
    val formatoArquivoState = remember { mutableStateOf("MP3") }
    var formatoArquivo by formatoArquivoState
    // Each ...State holder is kept beside its delegated var because the holder itself, not its
    // value, is handed to baixarMidia; any write made through it recomposes this screen.
    val carregandoState = remember { mutableStateOf(false) }
    var carregando by carregandoState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val mensagemState = remember { mutableStateOf("") }
    var mensagem by mensagemState
    val erroState = remember { mutableStateOf("") }
    var erro by erroState
    val tituloVideoState = remember { mutableStateOf("") }
    var tituloVideo by tituloVideoState
    val canalVideoState = remember { mutableStateOf("") }
    var canalVideo by canalVideoState
    val duracaoVideoState = remember { mutableStateOf("") }
    var duracaoVideo by duracaoVideoState
    val thumbnailVideoState = remember { mutableStateOf("") }
    var thumbnailVideo by thumbnailVideoState
    val arquivoUriState = remember { mutableStateOf<Uri?>(null) }
    var arquivoUri by arquivoUriState
    // Percentage from 0 to 100, not a 0–1 fraction; the progress bar divides it by 100.
    val progressoState = remember { mutableFloatStateOf(0f) }
    var progresso by progressoState
    // Set by the cancel button and cleared before each new download. It is an AtomicBoolean
    // because FFmpeg's statistics callback, which may run on another thread, also reads it.
    val cancelamentoSolicitado = remember { AtomicBoolean(false) }
    val scope = rememberCoroutineScope()
    val screenScroll = rememberScrollState()

    // Re-runs when a saved Uri appears, when loading ends or when the content height changes, and
    // scrolls to the bottom so the result card with play and share comes into view. Nothing
    // happens while a job runs or before a file is saved.
    LaunchedEffect(arquivoUri, screenScroll.maxValue, carregando) {
        if (arquivoUri == null || carregando) return@LaunchedEffect

        // Cede a execução antes de rolar até o fim da tela.
        yield()
        screenScroll.animateScrollTo(screenScroll.maxValue)
    }

    val context = LocalContext.current

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Purple,
            background = Background,
            surface = Card
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Background) {
            // statusBarsPadding and navigationBarsPadding are needed because onCreate turned on
            // edge-to-edge drawing. verticalScroll uses screenScroll, the same state the effect
            // above scrolls.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(screenScroll)
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(36.dp))
                Text("♫", fontSize = 42.sp, color = PurpleLight, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "ZALVIRIO",
                    fontSize = 30.sp,
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
                Spacer(Modifier.height(5.dp))
                Text("YouTube Audio & Video Downloader", color = TextSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(34.dp))

                Text(
                    "LINK DO YOUTUBE",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(9.dp))
                // Stored untrimmed; the start handler trims it when it copies it into linkAtual.
                OutlinedTextField(
                    value = link,
                    onValueChange = { link = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    placeholder = ComposableSingletonsMainActivityKt.placeholderLink,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedContainerColor = Card,
                        unfocusedContainerColor = Card,
                        cursorColor = Purple,
                        focusedBorderColor = Purple,
                        unfocusedBorderColor = Border
                    )
                )

                Spacer(Modifier.height(26.dp))
                Text(
                    "TIPO DE DOWNLOAD",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf("MP3", "MP4").forEach { tipo ->
                        QualityButton(
                            if (tipo == "MP3") "ÁUDIO MP3" else "VÍDEO MP4",
                            formato == tipo,
                            Modifier.weight(1f)
                        ) {
                            // Type changes are ignored while carregando, so the selector keeps
                            // showing what the running job uses.
                            if (!carregando) formato = tipo
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))
                Text(
                    if (formato == "MP4") "RESOLUÇÃO MÁXIMA • ATÉ FULL HD" else "QUALIDADE DO MP3",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Options depend on the type. Each type keeps its selection in videoQuality or
                    // audioQuality, so switching MP4 to MP3 and back restores the earlier MP4
                    // choice.
                    val opcoesQualidade =
                        if (formato == "MP4") {
                            listOf("360p", "480p", "720p", "1080p")
                        } else {
                            listOf("128K", "192K", "256K", "320K")
                        }

                    opcoesQualidade.forEach {
                        val selecionado = if (formato == "MP4") {
                            videoQuality == it
                        } else {
                            audioQuality == it
                        }

                        QualityButton(
                            text = it,
                            selected = selecionado,
                            modifier = Modifier.weight(1f)
                        ) {
                            // Same guard as the type buttons: quality can't change while a job
                            // runs.
                            if (!carregando) {
                                if (formato == "MP4") videoQuality = it else audioQuality = it
                            }
                        }
                    }
                }

                Spacer(Modifier.height(30.dp))
                // Both flags are derived from the status text that baixarMidia writes. "Download
                // concluído" counts as downloading, so cancelling is still offered while that
                // status shows.
                val estaBaixando = status.startsWith("Baixando") ||
                    status.startsWith("Preparando") ||
                    status == "Download concluído"
                val estaConvertendo = status.startsWith("Convertendo")
                // While carregando, the button is enabled only in the download and conversion
                // phases, where it acts as cancel. Example: a status starting with "Salvando"
                // matches neither flag, so the button stays disabled until the job ends.
                Button(
                    enabled = !carregando || estaBaixando || estaConvertendo,
                    onClick = {
                        if (carregando) {
                            // A status that already starts with "Cancelando" matches no branch, so
                            // a further tap changes nothing; the button is disabled then anyway,
                            // since neither flag holds.
                            when {
                                status.startsWith("Baixando") ||
                                    status.startsWith("Preparando") ||
                                    status == "Download concluído" -> {
                                    cancelamentoSolicitado.set(true)
                                    status = "Cancelando download..."
                                    mensagem = "Interrompendo o yt-dlp com segurança..."
                                }
                                status.startsWith("Convertendo") -> {
                                    cancelamentoSolicitado.set(true)
                                    status = "Cancelando conversão..."
                                    // Conversion is also stopped directly, so the stop doesn't
                                    // wait for the next statistics event, where
                                    // executarFFmpegComProgresso checks the flag.
                                    FFmpegKit.cancel()
                                    mensagem = "Interrompendo o FFmpeg com segurança..."
                                }
                            }
                            // Returns so a cancel tap never also starts a new download.
                            return@Button
                        }

                        if (link.isBlank()) return@Button

                        cancelamentoSolicitado.set(false)
                        arquivoUri = null
                        carregando = true
                        erro = ""
                        tituloVideo = ""
                        canalVideo = ""
                        duracaoVideo = ""
                        thumbnailVideo = ""
                        status = "Preparando download..."
                        progresso = 0f
                        mensagem = ""
                        val formatoAtual = formato
                        val qualidadeAtual = if (formatoAtual == "MP4") videoQuality else audioQuality
                        val linkAtual = link.trim()
                        scope.launch {
                            // The resets just above, including arquivoUri, hide the previous
                            // result or error before this job starts. Type, quality and trimmed
                            // link were copied into locals, so later edits to the link field don't
                            // change what this job downloads.
                            baixarMidia(
                                modoAtual = formatoAtual,
                                qualidadeAtual = qualidadeAtual,
                                cancelamentoSolicitado = cancelamentoSolicitado,
                                scope = scope,
                                etapa = statusState,
                                percentual = progressoState,
                                detalhesProgresso = mensagemState,
                                urlAtual = linkAtual,
                                mensagemErro = erroState,
                                titulo = tituloVideoState,
                                canal = canalVideoState,
                                duracao = duracaoVideoState,
                                thumbnail = thumbnailVideoState,
                                contexto = context,
                                uriSalvo = arquivoUriState,
                                tipoSalvo = formatoArquivoState,
                                carregando = carregandoState
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Purple,
                        contentColor = Color.White,
                        disabledContainerColor = Purple.copy(alpha = .55f),
                        disabledContentColor = Color.White.copy(alpha = .75f)
                    )
                ) {
                    // The label follows the status: cancellable phases show CANCELAR, a status
                    // starting with "Salvando" shows SALVANDO..., and any other text, blank
                    // included, falls back to PROCESSANDO....
                    if (carregando) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (status.startsWith("Cancelando")) {
                                "CANCELANDO..."
                            } else if (
                                status.startsWith("Baixando") ||
                                status.startsWith("Preparando") ||
                                status == "Download concluído" ||
                                status.startsWith("Convertendo")
                            ) {
                                "✕  CANCELAR"
                            } else if (status.startsWith("Salvando")) {
                                "SALVANDO..."
                            } else {
                                "PROCESSANDO..."
                            },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // Shows the current type, for example "↓  BAIXAR MP4".
                        Text(
                            "↓  BAIXAR $formato",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = .5.sp
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        try {
                            // Exceptions from the folder view and from its fallback both land in
                            // the catch below.
                            abrirPastaDownloads(context)
                        } catch (e: Exception) {
                            // Any failure here is reported only as a hint to look for
                            // Downloads/Zalvirio by hand.
                            erro = "Não foi possível abrir o gerenciador de arquivos. Procure Downloads/Zalvirio no aplicativo Arquivos."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    content = ComposableSingletonsMainActivityKt.rotuloAbrirPastaDownloads
                )

                Spacer(Modifier.height(24.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Card, RoundedCornerShape(16.dp))
                        .border(1.dp, Border, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                ) {
                    // Panels are checked in order: a running job, then an error, then a finished
                    // title, else the idle hint. So an error hides a finished result: if playing
                    // fails, erro is set and the error panel replaces the title card until the
                    // next download clears it.
                    when {
                        carregando -> Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A blank status falls back to a generic processing text.
                            Text(
                                status.ifBlank { "Processando áudio..." },
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.height(12.dp))

                            // Only the download and conversion phases have a percentage; any other
                            // phase, such as preparing or saving, shows a spinner without a value.
                            when {
                                status.startsWith("Baixando") || status.startsWith("Convertendo") -> {
                                    LinearProgressIndicator(
                                        progress = { progresso / 100f },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(7.dp)
                                            .clip(RoundedCornerShape(8.dp)),
                                        color = Purple,
                                        trackColor = Card2
                                    )
                                    Spacer(Modifier.height(9.dp))
                                    // toInt truncates, so 99.7 shows as 99%.
                                    Text(
                                        "${progresso.toInt()}%",
                                        color = PurpleLight,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                else -> CircularProgressIndicator(
                                    Modifier.size(28.dp),
                                    color = Purple,
                                    strokeWidth = 3.dp
                                )
                            }

                            if (mensagem.isNotBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    mensagem,
                                    color = TextSecondary,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }

                        erro.isNotBlank() -> Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("!", color = Error, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Não foi possível concluir",
                                color = Error,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(erro, color = TextSecondary, fontSize = 11.sp, textAlign = TextAlign.Center)
                        }

                        // Shown once tituloVideo is non-blank; the thumbnail, channel and duration
                        // each appear only when their own text is not blank.
                        tituloVideo.isNotBlank() -> Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A 16:9 box with Crop fills the width whatever the image's real
                            // proportions.
                            if (thumbnailVideo.isNotBlank()) {
                                AsyncImage(
                                    model = thumbnailVideo,
                                    contentDescription = "Thumbnail do vídeo",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(16f / 9f)
                                        .clip(RoundedCornerShape(12.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(Modifier.height(14.dp))
                            }

                            Text(
                                "DOWNLOAD CONCLUÍDO",
                                color = Success,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                            Spacer(Modifier.height(9.dp))
                            Text(tituloVideo, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            if (canalVideo.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(canalVideo, color = TextSecondary, fontSize = 12.sp)
                            }
                            if (duracaoVideo.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text("Duração: $duracaoVideo", color = TextSecondary, fontSize = 12.sp)
                            }

                            // Copied into a local so the smart cast to non-null holds inside the
                            // click lambdas; play and share appear only when a Uri is present.
                            val uriSalva = arquivoUri
                            if (uriSalva != null) {
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    Modifier.fillMaxWidth(),
                                    Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Button(
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            try {
                                                // With ACTION_VIEW and the read grant, the chosen
                                                // player can open the content Uri. The MIME type
                                                // follows formatoArquivo: "MP4" gives video/mp4 and
                                                // anything else audio/mpeg.
                                                val mimeReprodutor =
                                                    if (formatoArquivo == "MP4") "video/mp4" else "audio/mpeg"
                                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                                    setDataAndType(uriSalva, mimeReprodutor)
                                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                }
                                                context.startActivity(
                                                    Intent.createChooser(
                                                        intent,
                                                        "Reproduzir $formatoArquivo"
                                                    )
                                                )
                                            } catch (e: Exception) {
                                                // Any failure to start the chooser or the activity
                                                // lands here and switches the card to the error
                                                // panel.
                                                erro =
                                                    "Não foi encontrado um aplicativo capaz de reproduzir o $formatoArquivo."
                                            }
                                        },
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Purple),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                                        content = ComposableSingletonsMainActivityKt.rotuloReproduzir
                                    )

                                    Button(
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            try {
                                                val mimeCompartilhado =
                                                    if (formatoArquivo == "MP4") "video/mp4" else "audio/mpeg"
                                                // The Uri travels as EXTRA_STREAM with the same MIME
                                                // rule as playing, and the grant flag is set so the
                                                // receiving app may read it.
                                                val intent = Intent(Intent.ACTION_SEND).apply {
                                                    type = mimeCompartilhado
                                                    putExtra(Intent.EXTRA_STREAM, uriSalva)
                                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                }
                                                context.startActivity(
                                                    Intent.createChooser(
                                                        intent,
                                                        "Compartilhar $formatoArquivo"
                                                    )
                                                )
                                            } catch (e: Exception) {
                                                // Like the play button, a failure here replaces the
                                                // result card with the error panel.
                                                erro =
                                                    "Não foi possível abrir o compartilhamento do $formatoArquivo."
                                            }
                                        },
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Card2),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                                        content = ComposableSingletonsMainActivityKt.rotuloCompartilhar
                                    )
                                }
                            }
                        }

                        else -> Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("♫", color = Purple, fontSize = 26.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Pronto para baixar",
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Cole um link do YouTube para começar",
                                color = TextSecondary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                Spacer(Modifier.height(34.dp))
                Text("ZALVIRIO MOBILE", color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Spacer(Modifier.height(6.dp))
                Text("Versão 2.0.1", color = Color(0xFF6F6F79), fontSize = 10.sp)
                Spacer(Modifier.height(22.dp))
            }
        }
    }
}

/**
 * Draws one selectable tile and keeps no state: the caller decides whether it is selected and what
 * a click does, including ignoring it.
 */
@Composable
fun QualityButton(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val background = if (selected) Purple else Card2
    val borderColor = if (selected) PurpleLight else Border
    Box(
        modifier = modifier
            .height(46.dp)
            .background(background, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Starts FFmpeg asynchronously with the given arguments and suspends until its completion callback
 * delivers the session, whatever the outcome. On each statistics event aoProgredir gets a
 * percentage and the converted time in milliseconds.
 */
suspend fun executarFFmpegComProgresso(
    comando: List<String>,
    duracaoSegundos: Long,
    cancelamentoSolicitado: AtomicBoolean,
    aoProgredir: (Float, Long) -> Unit
): FFmpegSession = suspendCancellableCoroutine { continuation ->
    FFmpegKit.executeWithArgumentsAsync(
        comando.toTypedArray(),
        FFmpegSessionCompleteCallback { completedSession ->
            if (continuation.isActive) {
                // Resumes only while the waiting coroutine is still active.
                continuation.resume(completedSession)
            }
        },
        FFmpegLogCallback,
        StatisticsCallback { statistics ->
            if (cancelamentoSolicitado.get()) {
                // The flag is checked on every statistics event, so a request takes effect at the
                // next event and cancels this session only.
                FFmpegKit.cancel(statistics.sessionId)
            }

            val tempoConvertidoMs = statistics.time
            val duracaoMs = duracaoSegundos * 1_000
            // Example: duracaoSegundos 200 gives 200 000 ms, and a statistics time of 50 000 ms
            // gives 25%. Times past the end clamp to 100, and a duration of 0 or less always
            // reports 0%.
            val progresso = if (duracaoMs > 0) {
                ((tempoConvertidoMs / duracaoMs.toDouble()) * 100)
                    .toFloat()
                    .coerceIn(0f, 100f)
            } else {
                0f
            }

            aoProgredir(progresso, tempoConvertidoMs.toLong())
        }
    )
}

/**
 * Builds the line shown under the conversion bar. Example: 95 500 ms of a 180-second file at
 * "320K" gives "1:35 de 3:00 • 320 kbps"; with no known total only the quality is returned.
 */
fun montarDetalhesConversao(
    tempoConvertidoMs: Long,
    duracaoTotalSegundos: Long,
    qualidade: String
): String {
    // Truncated to whole seconds, so 95 900 ms shows as 1:35; the next step keeps it from passing
    // the total.
    val tempoConvertidoSegundos = (tempoConvertidoMs / 1_000).coerceAtLeast(0L)
    val tempoExibido = if (duracaoTotalSegundos > 0) {
        tempoConvertidoSegundos.coerceAtMost(duracaoTotalSegundos)
    } else {
        tempoConvertidoSegundos
    }

    // "320K" becomes "320 kbps"; a video quality such as "1080p" has no K and becomes "1080P".
    val qualidadeLegivel = qualidade.uppercase(Locale.ROOT).replace("K", " kbps")

    return if (duracaoTotalSegundos > 0) {
        "${formatarDuracao(tempoExibido)} de ${formatarDuracao(duracaoTotalSegundos)} • $qualidadeLegivel"
    } else {
        qualidadeLegivel
    }
}

/**
 * Opens the files app on the Downloads folder, or on its Zalvirio subfolder once that exists,
 * through an external-storage document Uri. If no app accepts that intent, it falls back to the
 * system downloads list, and an exception from the fallback reaches the caller.
 */
private fun abrirPastaDownloads(context: Context) {
    val subpasta = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "Zalvirio"
    )
    // The document id must name a folder that exists. Before the first save there is no Zalvirio
    // folder, so plain Download is used.
    val relativeDirectory = if (subpasta.isDirectory) {
        "Download/Zalvirio"
    } else {
        "Download"
    }

    // The document id has the form primary:Download/Zalvirio. EXTRA_INITIAL_URI carries the same
    // Uri for apps that take the starting folder from that extra.
    val documentoDownloads = DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents",
        "primary:$relativeDirectory"
    )

    try {
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(documentoDownloads, DocumentsContract.Document.MIME_TYPE_DIR)
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentoDownloads)
        })
    } catch (e: Exception) {
        context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    }
}

/**
 * Copies the finished file into Download/Zalvirio under a name built from the title and throws on
 * any failure. The source file is only read here; it is neither moved nor deleted.
 */
fun salvarMidiaEmDownloads(
    context: Context,
    arquivoOrigem: File,
    mimeType: String,
    titulo: String
): Uri? {
    // Rejects a missing or empty source before anything is created in Downloads.
    if (!arquivoOrigem.exists() || arquivoOrigem.length() <= 0L) {
        throw Exception("O arquivo MP3 não está disponível para ser salvo.")
    }

    // Characters not allowed in file names, and control characters, become "_". The name is then
    // trimmed and cut to 120 characters. Example: "AC/DC: Live?" becomes "AC_DC_ Live_". A title
    // that is empty after trimming falls back to "Zalvirio".
    val nomeLimpo = titulo
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim()
        .take(120)
        .ifBlank { "Zalvirio" }

    // Only video/mp4 gives .mp4; any other MIME type is saved as .mp3.
    val extensao = if (mimeType == "video/mp4") "mp4" else "mp3"
    val nomeArquivo = "$nomeLimpo.$extensao"

    // From Android 10, the file goes through MediaStore into Download/Zalvirio. The Uri is
    // returned for playing and sharing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, nomeArquivo)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/Zalvirio"
            )
            // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are copied; it
            // is set back to 0 only after the copy succeeds.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val destinoUri = resolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            values
        ) ?: throw Exception("Não foi possível criar o arquivo em Downloads.")

        // If opening, copying or the update fails, the half-written entry is deleted before the
        // error is rethrown, so no pending file stays behind.
        try {
            resolver.openOutputStream(destinoUri)?.use { saida ->
                FileInputStream(arquivoOrigem).use { entrada ->
                    entrada.copyTo(saida)
                }
            } ?: throw Exception("Não foi possível abrir o arquivo em Downloads.")

            resolver.update(
                destinoUri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            )

            return destinoUri
        } catch (error: Exception) {
            resolver.delete(destinoUri, null, null)
            throw error
        }
    }

    // Before Android 10 the file is written straight into the public folder by path, which gives
    // no content Uri to return.
    val pastaDownloads = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS
    )
    val pastaDestino = File(pastaDownloads, "Zalvirio")

    // exists is checked first because mkdirs returns false for a folder that is already there.
    if (!pastaDestino.exists() && !pastaDestino.mkdirs()) {
        throw Exception("Não foi possível criar a pasta Zalvirio em Downloads.")
    }

    // An existing file of the same name is overwritten, since FileOutputStream truncates it.
    val destino = File(pastaDestino, nomeArquivo)
    FileInputStream(arquivoOrigem).use { entrada ->
        FileOutputStream(destino).use { saida ->
            entrada.copyTo(saida)
        }
    }
    // Callers get no Uri on this path.
    return null
}

/**
 * Formats seconds as m:ss, or as h:mm:ss from one hour up, with the leading field unpadded.
 * Examples: 125 gives "2:05", 3725 gives "1:02:05"; zero or negative gives an empty string.
 */
fun formatarDuracao(segundos: Long): String {
    if (segundos <= 0) return ""

    val horas = segundos / 3600
    val minutos = (segundos % 3600) / 60
    val segundosRestantes = segundos % 60

    return if (horas > 0) {
        String.format(Locale.getDefault(), "%d:%02d:%02d", horas, minutos, segundosRestantes)
    } else {
        String.format(Locale.getDefault(), "%d:%02d", minutos, segundosRestantes)
    }
}

/**
 * Joins only the known parts with " • ": bytes downloaded (with the total when known), speed and
 * time left; if nothing is known the result is empty. A negative eta means unknown, while 0 still
 * prints "0s restantes". Example: 5 242 880 of 10 485 760 bytes at 524 288 B/s with eta 10 gives
 * "5.0 MB de 10.0 MB • 512 KB/s • 10s restantes".
 */
fun montarDetalhesDownload(
    baixado: Long,
    total: Long,
    velocidade: Double,
    eta: Long
): String {
    val partes = mutableListOf<String>()
    if (baixado > 0) {
        partes += if (total > 0) {
            "${formatarBytes(baixado)} de ${formatarBytes(total)}"
        } else {
            formatarBytes(baixado)
        }
    }
    if (velocidade > 0) {
        // Speed is truncated to whole bytes per second before formatting.
        partes += "${formatarBytes(velocidade.toLong())}/s"
    }
    if (eta >= 0) {
        // Only exactly 1 takes the singular form.
        partes += if (eta == 1L) "1s restante" else "${eta}s restantes"
    }
    return partes.joinToString(" • ")
}

/**
 * Uses binary units: 1 MB is 1 048 576 bytes and 1 KB is 1024. Below 1 MB whole KB are shown, for
 * example 1536 bytes gives "2 KB"; from 1 MB up, one decimal, so 1 572 864 gives "1.5 MB". Zero or
 * negative gives "0 B", and the decimal separator follows the device locale.
 */
private fun formatarBytes(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val megabytes = bytes / 1_048_576.0
    return if (megabytes >= 1.0) {
        String.format(Locale.getDefault(), "%.1f MB", megabytes)
    } else {
        String.format(Locale.getDefault(), "%.0f KB", bytes / 1024.0)
    }
}
