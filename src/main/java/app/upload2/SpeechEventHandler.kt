/*
 * Routes events from the speech translation SDK to callbacks held in SpeechTranslatorUtil. The
 * eventType fixed at construction picks both the cast and the callback: 0 for recognizing results,
 * 1 for recognized results, 2 for cancellation, and any other value for session stop. An event
 * that does not match the handler's eventType throws ClassCastException.
 */
package app.upload2

import android.util.Log
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.util.EventHandler

class SpeechEventHandler(val eventType: Int) : EventHandler<Any> {

    override fun onEvent(sender: Any?, event: Any?) {
        when (eventType) {
            0 -> {
                val recognizingEventArgs = event as TranslationRecognitionEventArgs
                // A null result text becomes an empty string, and nothing is called when
                // onRecognizing is unset.
                SpeechTranslatorUtil.onRecognizing?.invoke(
                    recognizingEventArgs.result.text ?: "",
                    recognizingEventArgs.result.translations
                )
            }

            1 -> {
                val recognizedEventArgs = event as TranslationRecognitionEventArgs
                SpeechTranslatorUtil.onRecognised?.invoke(
                    recognizedEventArgs.result.text ?: "",
                    recognizedEventArgs.result.translations
                )
            }

            2 -> { // canceled
                val cancelledEventArgs = event as TranslationRecognitionCanceledEventArgs
                Log.e("SpeechTranslatorUtil", "识别取消: ${cancelledEventArgs.errorDetails}")
                // Only the error details text reaches onRecognitionError.
                SpeechTranslatorUtil.onRecognitionError?.invoke(cancelledEventArgs.errorDetails)
                if (cancelledEventArgs.errorDetails.contains("401")) {

                }
            }

            else -> { // sessionStopped
                event as SessionEventArgs
                Log.d("SpeechTranslatorUtil", "识别会话结束")
            }
        }
    }

}
