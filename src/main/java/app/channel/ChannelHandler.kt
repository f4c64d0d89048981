/*
 * Routes Flutter method-channel calls to a shared speech translator, to picture-in-picture
 * controls and to a file-share chooser, all acting on target cast to MainActivity. initSpeech
 * stores callbacks, credentials and a translation config in SpeechTranslatorUtil's shared fields,
 * which start, pushPcm, token updates and language switches then rely on. Audio buffers go through
 * pushPcm onto an executor, while start, language switches and release run as coroutines. Only
 * isPiPMode and shareFile reply to result directly, release hands result to
 * SpeechTranslatorUtil.release, and unknown methods get notImplemented.
 */
package app.channel

import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.Rational
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.upload2.SpeechTranslatorUtil
import bridge.ActivityCallback
import app.upload2.switchSourceLanguage
import app.upload2.switchTargetLanguages
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.wanmei.boyanotra.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The speech, picture-in-picture and share channel. target is the MainActivity the calls act on;
 * kind is not read here.
 */
@Suppress("UNCHECKED_CAST")
class ChannelHandler(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This cast runs before the method is matched, so a null or non-MainActivity target throws
        // ClassCastException for every call, even unknown ones.
        val context = target as MainActivity
        when (call.method) {
            "initSpeech" -> {
                // A missing argument falls back to a default, but a value of another type throws
                // here because as String? is a checked cast.
                val speechKey = call.argument<Any?>("speechKey") as String? ?: ""
                val serviceRegion = call.argument<Any?>("serviceRegion") as String? ?: ""
                val sourceLang = call.argument<Any?>("sourceLang") as String? ?: "zh-CN"
                // An absent list defaults to eight codes; the List<String> cast is unchecked, so
                // element types are only checked when the loop reads them.
                val targetLangs = call.argument<Any?>("targetLangs") as List<String>?
                    ?: listOf("en", "ja", "fr", "de", "es", "it", "ru", "ko")
                // Three callbacks on the activity differ only in their int argument and are wired
                // to the recognized, partial and error hooks below.
                val onResult = ActivityCallback(context, 0)
                val onPartial = ActivityCallback(context, 1)
                val onError = ActivityCallback(context, 4)
                SpeechTranslatorUtil.onRecognised = onResult
                SpeechTranslatorUtil.onRecognitionError = onError
                SpeechTranslatorUtil.onRecognizing = onPartial
                SpeechTranslatorUtil.region = serviceRegion
                SpeechTranslatorUtil.speechKey = speechKey
                val translationConfig = SpeechTranslationConfig.fromSubscription(speechKey, serviceRegion)
                translationConfig.setSpeechRecognitionLanguage(sourceLang)
                translationConfig.getTargetLanguages().clear()
                for (targetLang in targetLangs) {
                    translationConfig.addTargetLanguage(targetLang)
                    // Each pass overwrites targetLanguage, so it ends as the last entry; with the
                    // default list it becomes "ko", and an empty list leaves it unchanged.
                    SpeechTranslatorUtil.targetLanguage = targetLang
                }
                SpeechTranslatorUtil.translationConfig = translationConfig
                Log.d("SpeechTranslatorUtil", "init: 初始化 $sourceLang ${targetLangs.firstOrNull()}")
                // createRecognizer is called only after every field above has been assigned.
                SpeechTranslatorUtil.createRecognizer()
            }

            "start" -> {
                // isRunning is set before the coroutine is launched, so pushPcm calls that arrive
                // right after this are accepted even before start() runs.
                SpeechTranslatorUtil.isRunning = true
                SpeechTranslatorUtil.scope.launch { SpeechTranslatorUtil.start() }
            }

            "pushPcm" -> {
                // Null buffers, and any buffers received while isRunning is false, are dropped
                // without a reply.
                val buffer = call.argument<Any?>("buffer") as ByteArray?
                if (buffer != null) {
                    if (SpeechTranslatorUtil.isRunning) {
                        // A shut-down executor cannot accept tasks, so it is replaced; the
                        // replacement is single-threaded and runs buffers in submission order.
                        if (SpeechTranslatorUtil.executor.isShutdown || SpeechTranslatorUtil.executor.isTerminated) {
                            SpeechTranslatorUtil.executor = Executors.newSingleThreadExecutor()
                        }
                        // Pushing on the executor keeps the platform thread that delivers channel
                        // calls free.
                        SpeechTranslatorUtil.executor.execute {
                            SpeechTranslatorUtil.pushPcm(buffer)
                        }
                    }
                }
            }

            "stop" -> {
                // stop runs synchronously and does not touch isRunning here; no reply is sent.
                SpeechTranslatorUtil.stop()
            }

            "release" -> {
                // The IO coroutine is tied to the activity's lifecycle and is cancelled if the
                // activity is destroyed; replying is left to release.
                context.lifecycleScope.launch(Dispatchers.IO) { SpeechTranslatorUtil.release(result) } // 异步释放
            }

            "updateAuthToken" -> {
                val newToken = call.argument<Any?>("newToken") as String?

                try {
                    val configToReload = SpeechTranslatorUtil.translationConfig
                    // A null token is set as an empty string. When no config exists the update is
                    // skipped, but SpeechTranslatorUtil.reload() still runs.
                    configToReload?.setAuthorizationToken(newToken ?: "")
                    Log.d("SpeechTranslatorUtil", "Azure token 已更新")
                    SpeechTranslatorUtil.reload()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Errors from the token update or reload reach the error hook as text; a null
                    // message becomes the string "null", and nothing happens if no hook is set.
                    SpeechTranslatorUtil.onRecognitionError?.invoke(e.message.toString())
                }
            }

            "switchSourceLanguage" -> {
                val newSourceLang = call.argument<Any?>("newSourceLang") as String?
                if (newSourceLang != null) {
                    // A null language is ignored; otherwise the switch runs as a coroutine, and no
                    // reply is sent either way.
                    SpeechTranslatorUtil.scope.launch { switchSourceLanguage(newSourceLang) }
                }
            }

            "switchTargetLanguages" -> {
                // The argument key is "newLangs", not the method name.
                val newTargetLangs = call.argument<Any?>("newLangs") as List<String>?
                if (newTargetLangs != null) {
                    SpeechTranslatorUtil.scope.launch { switchTargetLanguages(newTargetLangs) }
                }
            }

            "isPiPMode" -> {
                // On API 28 and above, only MODE_ALLOWED counts as allowed, so ignored, errored or
                // default modes report false; older versions always report false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val appOps = context.getSystemService(
                        Context.APP_OPS_SERVICE
                    ) as AppOpsManager
                    val mode = appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(),
                        context.packageName
                    )
                    val allowed = mode == AppOpsManager.MODE_ALLOWED
                    result.success(
                        allowed
                    )
                } else {
                    result.success(false)
                }
            }

            "openPiPSetting" -> {
                // Opens this package's picture-in-picture settings page from the activity; no
                // reply is sent.
                val intent = Intent(
                    Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
                    android.net.Uri.parse("package:${context.packageName}")
                )
                context.startActivity(
                    intent
                )
            }

            "shareFile" -> {
                val path = call.argument<Any?>("filePath") as String?
                if (path != null) {
                    val file = File(path)
                    if (!file.exists()) {
                        Log.d(
                            "MainActivity",
                            "shareFile File not found: $path"
                        )
                    } else {
                        // The share folder is wiped on every call, so it holds only the latest
                        // file, and copyTo, which throws when the target exists, never meets a
                        // leftover copy.
                        val sharedFolder =
                            File(
                                context.cacheDir,
                                "share"
                            )
                        if (sharedFolder.exists()) {
                            sharedFolder.deleteRecursively()
                        }

                        sharedFolder.mkdirs()
                        val targetFile =
                            File(
                                sharedFolder,
                                file.name
                            )
                        file.copyTo(
                            targetFile
                        )
                        // The authority must match a FileProvider declared for the app;
                        // getUriForFile throws IllegalArgumentException for files outside its
                        // configured paths.
                        val authority =
                            "${context.packageName}.fileprovider"
                        val uri = FileProvider.getUriForFile(
                            context,
                            authority,
                            targetFile
                        )

                        val intent = Intent(
                            "android.intent.action.SEND"
                        ).apply {
                            this.type = "*/*"
                            putExtra(
                                "android.intent.extra.STREAM",
                                uri
                            )
                            // The read grant lets the receiving app open the content URI without
                            // storage permission.
                            addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        }
                        context.startActivity(
                            Intent.createChooser(
                                intent,
                                ""
                            )
                        )
                    }

                    // The null reply is sent whether or not the file was found; a null path sends
                    // no reply at all.
                    result.success(
                        null
                    )
                }
            }

            "startPiP" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The ratio is fixed at 16:9; below API 26 nothing happens, and no reply is
                    // sent in either case.
                    val rational = Rational(16, 9)
                    val params = PictureInPictureParams.Builder()
                        .setAspectRatio(rational)
                        .build()
                    context.enterPictureInPictureMode(params)
                }
            }

            else -> {
                // Unmatched method names are reported back to Flutter as not implemented.
                result.notImplemented()
            }
        }
    }
}
