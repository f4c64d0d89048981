/*
 * Drives the two file managers over the native link against a simulated device under Robolectric,
 * and checks what reaches the ParseDataResult callback. The router is registered as a send-data
 * event. It logs the command byte of each outgoing payload frame in sent and hands every frame for
 * the connected port to the device, and connect parses the device's output back on that port. The
 * plugin object logs each callback into events and drops each serial listed in lose once. It
 * stores the packets it keeps and acknowledges each one to the manager matching the device's pid.
 * setUp must run before connect, and event() then waits on the main looper until the expected
 * callback arrives.
 */
package com.valvolia.device.manager

import android.os.Looper
import com.tencent.mmkv.MMKV
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.bean.FileName
import com.valvolia.device.bean.TagTimeModel
import device.SimulatedDevice
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import transfer.SoloFileTransfer

/** File transfer as NativeSyncPlugin drives it (pid 28: BoYaAiRedFileManager; pid 36: SoloFileTransfer), device stand-in answering. */
@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    /**
     * The Robolectric application, handed to CFDLinkNativeJni.init and SoloFileTransfer.attach.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by connect; while it is null, the router delivers nothing to a device.
     */
    private var dev: SimulatedDevice? = null
    /**
     * The node id addCFDLinkNode returned for the connected device; the router and the device's
     * output both key on it.
     */
    private var port = 0

    /** file commands the host sent (the command byte of each payload frame) */
    private val sent = CopyOnWriteArrayList<Int>()
    /**
     * A frame longer than 15 bytes whose second byte is 0x11 counts as a payload frame, and its
     * byte 14, read unsigned, is logged. Every frame for the connected port then reaches the
     * device, whatever its type.
     */
    private val router = CFDLinkNativeJni.SendAppDataToMcu { buf, p ->
        if (buf.size > 15 && buf[1].toInt() == 0x11) sent.add(buf[14].toInt() and 0xFF)
        if (p == port) dev?.receive(buf)
    }

    /** what reaches the plugin's ParseDataResult, by event */
    private val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    /**
     * Kept packets by serial, as offset and bytes; a later packet with the same serial replaces
     * the earlier entry.
     */
    private val packets = ConcurrentHashMap<Int, Pair<Long, ByteArray>>()
    /**
     * Serials to drop on first delivery; remove returns true only while the serial is still in the
     * set, so the resend of that serial is kept.
     */
    private val lose = mutableSetOf<Int>()

    /** the plugin's callback; Flutter's writeFileSucceeds follows each packet, as the plugin routes it */
    private val plugin = object : ParseDataResult {
        // Records the callback name with its arguments, in arrival order.
        fun add(name: String, vararg args: Any?) = events.add(name to args.toList())
        override fun success(msg: String) { add("success", msg) }
        override fun errorReport(code: Int) { add("errorReport", code) }
        override fun listName(fileList: List<FileName>, allFileSize: Long?) { add("listName", fileList, allFileSize) }
        override fun fileSizeAndMd5(fileSize: Int, md5: String, allSerialNumber: Int, packetSize: Int) {
            add("fileSizeAndMd5", fileSize, md5, allSerialNumber, packetSize)
        }
        override fun fileBytes(serial: Int, offset: Long, length: Int, bytes: ByteArray) {
            // Logged before the loss check, so a dropped packet and its resend both count, giving
            // two entries for a lost serial.
            add("fileBytes", serial)
            if (synchronized(lose) { lose.remove(serial) }) return
            packets[serial] = offset to bytes
            // Only kept packets are acknowledged, to the manager for the connected pid: 36 goes to
            // BoYaNotraSoloFileManager, any other pid to BoYaAiRedFileManager.
            if (dev!!.pid == 36) BoYaNotraSoloFileManager.writeFileSucceeds(serial) else BoYaAiRedFileManager.writeFileSucceeds(serial)
        }
        override fun realTimeFileBytes(bytes: ByteArray) { add("realTimeFileBytes", bytes) }
        override fun recordingFilename(fileName: String) { add("recordingFilename", fileName) }
        override fun receiveComplete(name: String) { add("receiveComplete", name) }
        override fun transFailed(msg: String) { add("transFailed", msg) }
        override fun requestTagAndTime(recDuration: Int, tagTimeList: List<TagTimeModel>) { add("requestTagAndTime", recDuration, tagTimeList) }
    }

    /**
     * The managers are objects whose state outlives one test, so the device list, pending
     * commands, pid and callback are reset here, and the router is registered before any device
     * connects.
     */
    @Before
    fun setUp() {
        DeviceManager.cleanDevice()
        CFDLinkNativeJni.init(app, 0)
        DeviceManager.initDeviceList(2)
        CFDLinkNativeJni.addSendDataEvent(router)
        BoYaAiRedFileManager.cancelAllPendingCommands()
        BoYaAiRedFileManager.devicePid = 0
        BoYaAiRedFileManager.setParseDataResultCallBack(plugin)
    }

    /** Connects a device as a transport does; the plugin then learns its pid (onNewDeviceOnline). */
    private fun connect(device: SimulatedDevice): SimulatedDevice {
        dev = device
        // A fresh node per connect; frames the device emits are parsed as arriving on it.
        port = CFDLinkNativeJni.addCFDLinkNode()
        CFDLinkNativeJni.setBleConnectType(port)
        device.setOutput { CFDLinkNativeJni.parseCFDLinkPacket(it, port) }
        device.start()
        // Blocks until DeviceManager finds the device's pid in list 2, the list initDeviceList(2)
        // set up.
        waitFor { DeviceManager.getCFDLinkByID(2, device.pid, 1) != null }
        BoYaAiRedFileManager.devicePid = device.pid
        return device
    }

    /**
     * Each round runs only the main-looper tasks already due, because idle() does not move the
     * clock, so delayed timeouts do not fire here. It fails after 8 s of real time, naming the
     * events and commands seen.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out; events: ${events.map { it.first }}; sent: $sent", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Returns the arguments of the first event with that name, so a test clears events before
     * asking for the same name again.
     */
    private fun event(name: String): List<Any?> {
        waitFor { events.any { it.first == name } }
        return events.first { it.first == name }.second
    }

    @After
    fun tearDown() {
        dev?.stop()
        // Unregistered so this test's router sees no frames of later tests.
        CFDLinkNativeJni.removeSendDataEvent(router)
    }

    @Test
    fun recorderListsFilesAndGivesSizeAndMd5() {
        val files = connect(SimulatedDevice.recorder()).files
        BoYaAiRedFileManager.sendValueToDevice(28, 128, byteArrayOf(231.toByte(), 3))
        // Command 128's listName gives each file as FileName(type, timestamp), in the device's
        // order, with null as total size.
        assertEquals(listOf(files.files.map { FileName(it.type, it.timestamp) }, null), event("listName"))
        events.clear()
        BoYaAiRedFileManager.sendValueToDevice(28, 134, byteArrayOf(231.toByte(), 3))
        // Command 134's listName carries the summed byte size of all files as its second argument.
        assertEquals(files.files.sumOf { it.bytes.size.toLong() }, event("listName")[1])

        val file = files.files[2]
        BoYaAiRedFileManager.sendValueToDevice(28, 129, BoYaAiRedFileManager.timestampToBytes(file.timestamp), 6, 60000L, false)
        val md5 = MessageDigest.getInstance("MD5").digest(file.bytes).joinToString("") { "%02x".format(it) }
        // 2500 bytes, the lowercase two-digit-hex MD5, 25 packets and packet size 100: 25 × 100 =
        // 2500.
        assertEquals(listOf(2500, md5, 25, 100), event("fileSizeAndMd5"))
    }

    @Test
    fun recorderFetchesFileReRequestsLostPacketAndAcknowledges() {
        val files = connect(SimulatedDevice.recorder()).files
        val file = files.files[0]
        BoYaAiRedFileManager.sendValueToDevice(28, 129, BoYaAiRedFileManager.timestampToBytes(file.timestamp), 6, 60000L, false)
        event("fileSizeAndMd5")
        lose.add(3)
        BoYaAiRedFileManager.requestFile(file.timestamp, 0)
        assertEquals(listOf(file.timestamp.toString()), event("receiveComplete"))
        // Two fileBytes entries for serial 3: the dropped one and its resend.
        assertEquals(2, events.count { it == "fileBytes" to listOf(3) })
        assertTrue(0x83 in sent)
        val received = ByteArray(file.bytes.size)
        // Each packet is copied to its own offset, so the map's iteration order does not matter.
        packets.values.forEach { (offset, bytes) -> bytes.copyInto(received, offset.toInt()) }
        assertArrayEquals(file.bytes, received)

        BoYaAiRedFileManager.sendSuccess()
        assertEquals(listOf(file.timestamp.toString()), event("success"))
        assertEquals(listOf(file.timestamp), files.acknowledged)
        // After the acknowledgement, the default MMKV holds nothing under the timestamp's string.
        assertNull(MMKV.defaultMMKV().decodeBytes(file.timestamp.toString(), null))
    }

    @Test
    fun recorderGivesRecordingNameTagsAndRealTimeBytes() {
        val files = connect(SimulatedDevice.recorder()).files
        BoYaAiRedFileManager.requestRecordingFileName()
        // The timestamp counts seconds; times 1000L gives a Long of milliseconds, formatted in the
        // default locale.
        val name = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(files.recording.timestamp * 1000L))
        assertEquals(listOf(name), event("recordingFilename"))
        BoYaAiRedFileManager.requestTagAndTime()
        assertEquals(listOf(95, files.tags.map { TagTimeModel(it.first, it.second) }), event("requestTagAndTime"))

        BoYaAiRedFileManager.requestRealTimeRecordingFile(1)
        assertTrue(BoYaAiRedFileManager.isRecording)
        // Real-time bytes come in five chunks, which joined in order must equal the recording.
        waitFor { events.count { it.first == "realTimeFileBytes" } == 5 }
        val bytes = events.filter { it.first == "realTimeFileBytes" }.flatMap { (it.second[0] as ByteArray).toList() }
        assertEquals(files.recording.bytes.toList(), bytes)
        BoYaAiRedFileManager.requestRealTimeRecordingFile(0)
        assertFalse(BoYaAiRedFileManager.isRecording)
        // Waits until no command is pending, so none is left to fire in the next test.
        waitFor { BoYaAiRedFileManager.pendingCommands.isEmpty() }
    }

    @Test
    fun requestWithoutDeviceIsDroppedAndUnansweredOneRetriedThenFailed() {
        // no device: nothing goes out, no crash; the wait still ends in a failure report
        BoYaAiRedFileManager.requestRecordingFileName()
        // With no device, 12 s of simulated time let the request's wait lapse into transFailed;
        // sent stays empty, as no payload frame reached the router.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(listOf<Int>(), sent)
        assertEquals(listOf("transFailed"), events.map { it.first })

        // a file the device does not hold: no answer; sent once, resent maxRetry times, then reported
        connect(SimulatedDevice.recorder())
        events.clear()
        BoYaAiRedFileManager.requestFile(42, 0)
        // Each round gives threads off the main looper 50 ms of real time to send, then runs 3 s
        // of simulated time.
        repeat(4) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        }
        // Four 0x82 frames: the first send and three resends.
        assertEquals(listOf(0x82, 0x82, 0x82, 0x82), sent)
        assertEquals(listOf("transFailed" to listOf("42")), events)
        assertTrue(BoYaAiRedFileManager.pendingCommands.isEmpty())
    }

    @Test
    fun soloListsGivesSizeCrcFetchesFileAndAcknowledges() {
        val files = connect(SimulatedDevice.solo()).files
        val transfer = SoloFileTransfer.getInstance()
        transfer.attach(app, plugin)
        transfer.requestFileList(false)
        assertEquals(listOf(files.files.map { FileName(it.type, it.timestamp) }, null), event("listName"))
        events.clear()
        transfer.requestFileList(true)
        // With true, the total, 3810 bytes for the simulated Solo's files, is the second argument.
        assertEquals(3810L, event("listName")[1])

        val file = files.files[1]
        transfer.requestFileSizeMd5(file.timestamp)
        // The Solo reports a CRC32 in md5's place, as eight lowercase hex digits.
        val crc = "%08x".format(CRC32().apply { update(file.bytes) }.value)
        // 310 bytes in 4 packets, with 0 as packet size.
        assertEquals(listOf(310, crc, 4, 0), event("fileSizeAndMd5"))
        lose.add(2)
        transfer.requestFile(file.timestamp, 0)
        assertEquals(listOf(file.timestamp.toString()), event("receiveComplete"))
        assertEquals(2, events.count { it == "fileBytes" to listOf(2) })
        // Packets are joined in serial order, so this expects serials to follow the file's byte
        // order.
        assertArrayEquals(file.bytes, packets.toSortedMap().values.flatMap { it.second.toList() }.toByteArray())

        BoYaNotraSoloFileManager.sendSuccess() // the plugin's pid-36 sendSuccess (SendFileSuccessSuspend)
        assertEquals(listOf(file.timestamp.toString()), event("success"))
        assertEquals(listOf(file.timestamp), files.acknowledged)
    }

    @Test
    fun soloClearEndsTheWaitItLeaves() {
        connect(SimulatedDevice.solo())
        SoloFileTransfer.getInstance().attach(app, plugin)
        // a file the device does not hold: its size request is never answered
        SoloFileTransfer.getInstance().requestFileSizeMd5(42)
        // Runs the posted request so its 0x81 goes out before clear.
        shadowOf(Looper.getMainLooper()).idle()
        BoYaNotraSoloFileManager.clear()
        // Five rounds give 15 s of simulated time; the asserts then expect one 0x81 and no event,
        // neither resend nor transFailed.
        repeat(5) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        }
        assertEquals(1, sent.count { it == 0x81 })
        assertEquals(listOf<String>(), events.map { it.first })
    }

    @Test
    fun soloAnswerThatComesWithinTheWriteEndsItsWait() {
        connect(SimulatedDevice.solo())
        SoloFileTransfer.getInstance().attach(app, plugin)
        // a link that hands back the answer (size 310, 4 packets) before its write returns
        val answer = byteArrayOf(0xAA.toByte(), 0, 0, 0, 0, 0x81.toByte(), 12, 0, 0x36, 1, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0)
        // Registered beside the router, it answers through onPayload while the 0x81 frame is being
        // written, before requestFileSizeMd5's send returns.
        val link = CFDLinkNativeJni.SendAppDataToMcu { buf, _ ->
            if (buf.size > 15 && buf[1].toInt() == 0x11 && buf[14] == 0x81.toByte()) CFDLinkNativeJni.onPayload(answer)
        }
        CFDLinkNativeJni.addSendDataEvent(link)
        SoloFileTransfer.getInstance().requestFileSizeMd5(42)
        event("fileSizeAndMd5")
        // Six more simulated seconds: the wait must already be over, so no 0x81 is resent and
        // fileSizeAndMd5 stays single.
        repeat(2) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        }
        // Removed here, as tearDown removes only the router.
        CFDLinkNativeJni.removeSendDataEvent(link)
        assertEquals(1, sent.count { it == 0x81 })
        assertEquals(1, events.count { it.first == "fileSizeAndMd5" })
    }
}
