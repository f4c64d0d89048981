/*
 * Robolectric tests of the speech channel's handler on a real MainActivity. Each call is delivered
 * on com.example.speech, the main looper is idled, and a Recorder captures the reply. Method calls
 * going back to Dart are collected in toDart through the engine's outgoing hook. The tests cover
 * building and rebuilding the speech config, PCM push, stop and release, picture-in-picture, file
 * sharing through the file provider, and the not-implemented fallback.
 */
package app.channel

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.upload2.SpeechTranslatorUtil
import com.wanmei.boyanotra.MainActivity
import host.Recorder
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    private lateinit var activity: MainActivity
    private val toDart = mutableListOf<Pair<String, Any?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Replaces the outgoing hook on MainActivity's engine, so that every method sent to Dart
        // is recorded as a pair of name and arguments.
        activity.flutterEngine.outgoing = io.flutter.embedding.engine.FlutterEngine.Outgoing { _, method, args -> toDart += method to args }
    }

    private fun call(method: String, args: Map<String, Any?>? = null): Recorder {
        val result = Recorder()
        activity.flutterEngine.deliver("com.example.speech", MethodCall(method, args), result)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * Polls every 20 ms for up to five seconds, then asserts once, so a config change that
     * completes asynchronously still passes.
     */
    private fun awaitConfig(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(check())
    }

    @Test
    fun initSpeechBuildsConfigAndSwitchesRebuildIt() {
        call("initSpeech", mapOf("speechKey" to "key", "serviceRegion" to "westus", "targetLangs" to listOf("en", "ja")))
        val config = SpeechTranslatorUtil.translationConfig!!
        // zh-CN is the recognition language when initSpeech is given no source language.
        assertEquals("zh-CN", config.speechRecognitionLanguage)
        assertEquals(listOf("en", "ja"), config.targetLanguages.toList())
        assertEquals("westus", SpeechTranslatorUtil.region)
        assertTrue(toDart.isEmpty())

        call("switchTargetLanguages", mapOf("newLangs" to listOf("fr")))
        // The switches are not checked directly but polled, since the new config may appear only
        // later.
        awaitConfig { SpeechTranslatorUtil.translationConfig!!.targetLanguages.toList() == listOf("fr") }
        call("switchSourceLanguage", mapOf("newSourceLang" to "en-US"))
        awaitConfig { SpeechTranslatorUtil.translationConfig!!.speechRecognitionLanguage == "en-US" }
        // The source switch keeps the earlier target list.
        assertEquals(listOf("fr"), SpeechTranslatorUtil.translationConfig!!.targetLanguages.toList())

        call("updateAuthToken", mapOf("newToken" to "token-1"))
        assertEquals("token-1", SpeechTranslatorUtil.translationConfig!!.authorizationToken)
    }

    @Test
    fun initSpeechWithEmptyKeyRepliesTheSdkError() {
        val result = call("initSpeech", mapOf("serviceRegion" to "westus"))
        // Without a speechKey, the call must reply with exactly one error.
        assertEquals(1, result.errors.size)
    }

    @Test
    fun pushPcmStopAndRelease() {
        call("initSpeech", mapOf("speechKey" to "key", "serviceRegion" to "westus"))
        // Shutting the executor down first shows that pushPcm replaces it with a live one while
        // isRunning is set.
        SpeechTranslatorUtil.executor.shutdown()
        SpeechTranslatorUtil.isRunning = true
        call("pushPcm", mapOf("buffer" to ByteArray(320)))
        assertFalse(SpeechTranslatorUtil.executor.isShutdown)
        call("stop")
        assertFalse(SpeechTranslatorUtil.isRunning)

        val release = call("release")
        val end = System.currentTimeMillis() + 5000
        // release replies asynchronously, so the loop runs until it has replied, idling the looper
        // so that the reply is delivered.
        while (!release.replied() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<Any?>(null), release.values)
        assertTrue(SpeechTranslatorUtil.executor.isShutdown)
    }

    @Test
    fun pictureInPicture() {
        assertEquals(listOf<Any?>(true), call("isPiPMode").values)
        call("openPiPSetting")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, settings.action)
        // The settings intent targets the app's own package.
        assertEquals(Uri.parse("package:com.wanmei.boyanotra"), settings.data)
        call("startPiP")
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun shareFileSendsAContentUriAndMissingFileOnlyReplies() {
        val file = File(activity.filesDir, "take1.wav").apply { writeText("pcm") }
        assertEquals(listOf<Any?>(null), call("shareFile", mapOf("filePath" to file.path)).values)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file must be exposed as a content URI under the fileprovider authority's share path
        // and must read back through the resolver.
        assertEquals("content://com.wanmei.boyanotra.fileprovider/share/take1.wav", uri.toString())
        assertEquals("pcm", activity.contentResolver.openInputStream(uri)!!.reader().readText())

        // A missing file still gets a success reply but starts no activity.
        assertEquals(listOf<Any?>(null), call("shareFile", mapOf("filePath" to "/nope/missing.wav")).values)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("nope").notImplemented)
        // configureFlutterEngine has run, so the lateinit channel is set.
        assertNotNull(activity.speechChannel)
    }
}
