/*
 * Tests the upload handler that MainActivity registers, against a LocalS3Server whose endpoint is
 * passed through the s3.endpoint system property. Every call sends the same argument map (bucket
 * b, fixed credentials, a fileUuid derived from taskId) and ignores the direct reply. Outcomes are
 * read from the event stream and from the objects the server stores. The tests cover a round-trip
 * upload and download, resuming a failed upload of the same key, empty files, cancellation, and a
 * missing secret or file.
 */
package app.upload

import android.os.Looper
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.wanmei.boyanotra.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import s3.LocalS3Server
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AwsFileUploadHandlerTest {
    private val server = LocalS3Server()
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    private lateinit var channel: AwsFileUploadHandler
    private lateinit var dir: File

    @Before
    fun setUp() {
        server.start()
        // The resume tests change this property between calls, and the value in force at each call
        // is the one that transfer uses.
        System.setProperty("s3.endpoint", server.endpoint())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dir = activity.cacheDir
        channel = activity.flutterEngine.getHandler("com.example.awsFileUpload") as AwsFileUploadHandler
        (activity.flutterEngine.getHandler("com.example.awsFileUploadEvent") as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("s3.endpoint")
    }

    /**
     * fileUuid is "u-" plus taskId, so task 7 reports "u-7"; secret defaults to "secret", and
     * passing null sends a null value.
     */
    private fun call(method: String, taskId: String? = null, file: File? = null, key: String? = null, secret: String? = "secret") =
        channel.onMethodCall(MethodCall(method, mapOf("taskId" to taskId, "filePath" to file?.path, "s3Key" to key, "bucket" to "b",
            "accessKeyId" to "id", "secretAccessKey" to secret, "sessionToken" to "t", "region" to "us-east-1", "fileUuid" to "u-$taskId")),
            object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!what()) {
            shadowOf(Looper.getMainLooper()).idle()
            // Times out after eight seconds and lists every event received in the failure message.
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            Thread.sleep(20)
        }
    }

    private fun file(name: String, size: Int) = File(dir, name).apply { writeBytes(Random.nextBytes(size)) }

    @Test
    fun uploadsThenDownloadsBack() {
        // 6 MiB plus 100 bytes, which is 6,291,556 bytes of random data.
        val original = file("up.bin", 6 * 1024 * 1024 + 100)
        call("uploadFileToAws", "1", original, "k/up.bin")
        // Waits for both the stored object and the event with progress 1.0, which may arrive in
        // either order.
        waitFor { server.get("b", "k/up.bin") != null && events.any { it["progress"] == 1.0 } }
        assertArrayEquals(original.readBytes(), server.get("b", "k/up.bin"))
        assertEquals(mapOf("isUpload" to true, "isError" to false, "progress" to 1.0, "taskId" to "1", "fileUuid" to "u-1", "isSave" to true),
            events.first { it["progress"] == 1.0 })

        val back = File(dir, "down.bin")
        call("downloadFileFromAws", "2", back, "k/up.bin")
        waitFor { events.any { it["isUpload"] == false && it["progress"] == 1.0 } }
        assertArrayEquals(original.readBytes(), back.readBytes())
    }

    /**
     * The upload records still held for this key; transferManager is a Lazy, and reading value
     * here creates it.
     */
    private fun uploads(key: String) = channel.transferManager!!.value.transfer.getTransfersWithType(TransferType.UPLOAD).filter { it.key == key }

    @Test
    fun resumesUnfinishedUploadOfSameKey() {
        // Starts and at once stops a second server, which leaves an endpoint that nothing listens
        // on, so the first upload fails.
        System.setProperty("s3.endpoint", LocalS3Server().run { start(); endpoint().also { stop() } })
        val original = file("r.bin", 200_000)
        call("uploadFileToAws", "3", original, "k/r.bin")
        waitFor { events.any { it["isError"] == true } }
        // Exactly one FAILED record exists for the key before the retry.
        assertEquals(TransferState.FAILED, uploads("k/r.bin").single().state)

        System.setProperty("s3.endpoint", server.endpoint())
        call("uploadFileToAws", "4", original, "k/r.bin")
        waitFor { events.any { it["taskId"] == "4" && it["progress"] == 1.0 } }
        assertArrayEquals(original.readBytes(), server.get("b", "k/r.bin"))
        // resumed, not uploaded anew: the failed record was the one that completed (completed records are dropped)
        assertEquals(listOf<Any>(), uploads("k/r.bin"))
    }

    @Test
    fun uploadsAndDownloadsAnEmptyFile() {
        call("uploadFileToAws", "8", file("empty.bin", 0), "k/empty.bin")
        waitFor { server.get("b", "k/empty.bin") != null && events.any { it["taskId"] == "8" && it["progress"] == 1.0 } }
        val back = File(dir, "empty-back.bin")
        call("downloadFileFromAws", "9", back, "k/empty.bin")
        waitFor { events.any { it["taskId"] == "9" && it["progress"] == 1.0 } }
        // A zero-byte object downloads to a zero-length file, and no error event is raised.
        assertEquals(0L, back.length())
        assertTrue(events.none { it["isError"] == true })
    }

    @Test
    fun resumesUnfinishedEmptyUpload() {
        System.setProperty("s3.endpoint", LocalS3Server().run { start(); endpoint().also { stop() } })
        val empty = file("re.bin", 0)
        call("uploadFileToAws", "10", empty, "k/re.bin")
        waitFor { events.any { it["isError"] == true } }

        System.setProperty("s3.endpoint", server.endpoint())
        call("uploadFileToAws", "11", empty, "k/re.bin")
        waitFor { server.get("b", "k/re.bin") != null && events.any { it["taskId"] == "11" && it["progress"] == 1.0 } }
        // No record remains for the key, so the empty upload was completed rather than left
        // pending.
        assertEquals(listOf<Any>(), uploads("k/re.bin"))
    }

    @Test
    fun cancelsAndReportsEachDirection() {
        call("uploadFileToAws", "5", file("c.bin", 6 * 1024 * 1024), "k/c.bin")
        // The cancels are issued right after the start; each direction reports one event with
        // isError false and an empty error, even the download direction, where nothing is running.
        call("cancelUploadFileToAws")
        call("cancelDownloadFileFromAws")
        assertEquals(listOf(mapOf("isUpload" to true, "isError" to false, "error" to ""),
            mapOf("isUpload" to false, "isError" to false, "error" to "")), events.toList())
        // The upload may still be winding down, so either cancel state is accepted.
        assertTrue(uploads("k/c.bin").single().state in listOf(TransferState.PENDING_CANCEL, TransferState.CANCELED))
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, nothing is stored under the cancelled key.
        assertNull(server.get("b", "k/c.bin"))
    }

    @Test
    fun noSecretDoesNothingAndMissingFileReportsError() {
        call("uploadFileToAws", "6", File(dir, "none.bin"), "k/none", secret = null)
        // Without a secret, the call returns before the lazy transfer manager is even created.
        assertFalse(channel.transferManager!!.isInitialized())
        call("uploadFileToAws", "7", File(dir, "none.bin"), "k/none")
        shadowOf(Looper.getMainLooper()).idle()
        val error = events.single()
        // The missing file yields exactly one error event that carries the task's id and uuid and
        // has the file name in its text.
        assertEquals(listOf(true, true, "7", "u-7", true), listOf(error["isUpload"], error["isError"], error["taskId"], error["fileUuid"], error["isSave"]))
        assertTrue(error["error"].toString(), error["error"].toString().contains("none.bin"))
    }
}
