/*
 * Runs one continuous speech-translation session. PCM bytes passed to pushPcm are written to a
 * push stream that a TranslationRecognizer reads, and its events go to SpeechEventHandler
 * instances. createRecognizer needs translationConfig to be set first, and start builds the
 * recognizer when none exists. The recognizer, its stream and the pending stop future are shared
 * state, which closeRecognizer clears together after waiting for any stop. stop and release clear
 * isRunning, and reload restarts only while it is still true.
 */
package app.upload2

import android.util.Log
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import com.microsoft.cognitiveservices.speech.util.EventHandler
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音翻译：PCM 由 Flutter 推入，Azure 翻译识别器的结果经回调送回。
 * The recognizer reads a push stream; SpeechEventHandler passes its events to the callbacks below.
 */
@Suppress("UNCHECKED_CAST")
object SpeechTranslatorUtil {
    var speechKey: String? = null
    var region: String? = null
    var targetLanguage: String = ""
    /**
     * While this is null, createRecognizer returns at once, so start does nothing.
     */
    var translationConfig: SpeechTranslationConfig? = null

    @Volatile
    var isRunning = false
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * release shuts this down, and nothing here creates a new one.
     */
    var executor: ExecutorService = Executors.newSingleThreadExecutor()

    var onRecognizing: ((String, Map<String, String>) -> Unit)? = null
    var onRecognised: ((String, Map<String, String>) -> Unit)? = null
    var onRecognitionError: ((String) -> Unit)? = null

    private var recognizer: TranslationRecognizer? = null
    private var pushStream: PushAudioInputStream? = null
    private var stopping: Future<Void>? = null

    /** Builds the recognizer on a new push stream from translationConfig, replacing the old one. */
    fun createRecognizer() {
        val config = translationConfig ?: return
        // Closing first waits for any pending stop, and it keeps two recognizers from existing at
        // once.
        closeRecognizer()
        try {
            val stream = AudioInputStream.createPushStream()
            pushStream = stream
            recognizer = TranslationRecognizer(config, AudioConfig.fromStreamInput(stream)).apply {
                // The number picks the event each handler serves: 0 recognizing, 1 recognized, 2
                // canceled, 3 sessionStopped. These casts are what the UNCHECKED_CAST suppression
                // covers.
                recognizing.addEventListener(SpeechEventHandler(0) as EventHandler<TranslationRecognitionEventArgs>)
                recognized.addEventListener(SpeechEventHandler(1) as EventHandler<TranslationRecognitionEventArgs>)
                canceled.addEventListener(SpeechEventHandler(2) as EventHandler<TranslationRecognitionCanceledEventArgs>)
                sessionStopped.addEventListener(SpeechEventHandler(3) as EventHandler<SessionEventArgs>)
            }
        } catch (e: Exception) {
            Log.e("SpeechTranslatorUtil", "createRecognizer: ${e.message}")
            // The recognizer stays null here, so the next start tries to build it again.
            onRecognitionError?.invoke(e.message.toString())
        }
    }

    suspend fun start() {
        if (recognizer == null) createRecognizer()
        try {
            // get() blocks this IO coroutine until the SDK confirms the start or throws. start
            // does not set isRunning.
            recognizer?.startContinuousRecognitionAsync()?.get()
        } catch (e: Exception) {
            onRecognitionError?.invoke(e.message.toString())
        }
    }

    fun pushPcm(buffer: ByteArray) {
        // Bytes pushed before a stream exists are dropped.
        pushStream?.write(buffer)
    }

    fun stop() {
        isRunning = false
        // stop does not block. The future is kept so that closeRecognizer can wait on it.
        stopping = recognizer?.stopContinuousRecognitionAsync()
    }

    /** Rebuilds the recognizer from the current config and restarts it if it was running. */
    fun reload() {
        createRecognizer()
        if (isRunning) {
            // start suspends, so it runs in the IO scope rather than on the caller's thread.
            scope.launch { start() }
        }
    }

    suspend fun release(result: MethodChannel.Result) {
        isRunning = false
        closeRecognizer()
        executor.shutdown()
        // The reply is sent from the main thread.
        withContext(Dispatchers.Main) { result.success(null) }
    }

    private fun closeRecognizer() {
        // the SDK refuses to close a recognizer while a stop is still running
        stopping?.get()
        stopping = null
        // The recognizer is closed before the stream it reads.
        recognizer?.close()
        recognizer = null
        pushStream?.close()
        pushStream = null
    }
}
