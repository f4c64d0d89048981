/*
 * Runs the bootloader firmware update end to end. connect() puts the simulated recorder online on
 * a port. enterBootLoad() then repeats NativeSyncPlugin's calls: it picks the device, registers a
 * progress callback, sets the file and sends the bootloader request. The router counts selected
 * packets in boots and can go deaf to simulate a device that never answers, while a proxy status
 * listener logs the status calls the tests wait for. Two further tests call the file readers of
 * BOYALink3Update and BoYaMagicUpdate directly.
 */
package com.valvolia.device

import android.os.Looper
import com.valvolia.device.utils.BOYALink3Update
import com.valvolia.device.utils.BoYaMagicUpdate
import device.SimulatedDevice
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** enterBootLoad's firmware update through CFDLinkNativeJni + DeviceManager, as NativeSyncPlugin calls them. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dev = SimulatedDevice.recorder()
    private var port = 0
    /**
     * Volatile, so a change made on the test thread is seen by the router whatever thread calls
     * it.
     */
    @Volatile private var deaf = false
    private val boots = CopyOnWriteArrayList<Int>()
    private val router = CFDLinkNativeJni.SendAppDataToMcu { buf, p ->
        if (p == port && buf[1] == 0x12.toByte()) boots.add(p)
        if (p == port && !deaf) dev.receive(buf)
    }
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Unlike DeviceCoreTest's recorder, arguments are joined with their default toString, so byte
     * arrays would not appear as lists.
     */
    private val statusListener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CFDLinkNativeJni.CFDLinkDevStatusInfo::class.java)) { p, m, args ->
        when (m.name) {
            "equals" -> p === args[0]
            "hashCode" -> System.identityHashCode(p)
            else -> calls.add(m.name + " " + args.orEmpty().joinToString(",")).let { null }
        }
    } as CFDLinkNativeJni.CFDLinkDevStatusInfo
    private val progress = CopyOnWriteArrayList<String>()

    private fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out; calls: $calls", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The recorder online on its port, as the BLE transport joins it. */
    private fun connect() {
        DeviceManager.cleanDevice()
        CFDLinkNativeJni.init(app, 0)
        DeviceManager.initDeviceList(2)
        CFDLinkNativeJni.addCFDLinkDevStatusListener(statusListener)
        port = CFDLinkNativeJni.addCFDLinkNode()
        CFDLinkNativeJni.setBleConnectType(port)
        CFDLinkNativeJni.addSendDataEvent(router)
        dev.setOutput { CFDLinkNativeJni.parseCFDLinkPacket(it, port) }
        dev.start()
        waitFor { DeviceManager.getCFDLinkByID(2, 28, 1) != null }
    }

    /** NativeSyncPlugin's enterBootLoad. */
    private fun enterBootLoad(filePath: String) {
        DeviceManager.setDeviceOfflineTimeOut(2)
        CFDLinkNativeJni.setCurrentUpdateDevice(DeviceManager.getCFDLinkByID(2, 28, 1))
        CFDLinkNativeJni.addOnProgressCallback(object : CFDLinkNativeJni.DeviceUpdateProgress {
            override fun onStart() = Unit
            override fun onDeviceUpdateProgress(index: Int, totalSliceSize: Int, progress: String) {
                this@FirmwareUpdateTest.progress.add(progress)
            }
        })
        CFDLinkNativeJni.setCurrentUpdateFilePath(filePath)
        CFDLinkNativeJni.createDevBootloaderMsgPacket(2, 28, 1, 1)
    }

    @After
    fun tearDown() {
        dev.stop()
        CFDLinkNativeJni.removeSendDataEvent(router)
        CFDLinkNativeJni.unRegisterDeviceInfo(statusListener)
    }

    @Test
    fun firmwareReachesTheDeviceSliceBySliceWithProgressAndFinish() {
        connect()
        val file = File.createTempFile("fw_", ".bin").apply { writeBytes(Random(6).nextBytes(1000)) }
        enterBootLoad(file.path)
        waitFor { "updateFirmwareStatus 0" in calls }
        assertArrayEquals(file.readBytes(), dev.firmware)
        assertTrue("bootloaderCbStatus 2,28,1,0,false" in calls)
        // 8 slices of 128 bytes: (index + 1) / 8, the last one 0.99, then 1 on the finish
        assertEquals(listOf("0.12", "0.25", "0.38", "0.5", "0.62", "0.75", "0.88", "0.99", "1"), progress)
        // A single counted packet shows the device answered the first request, so no retry was
        // sent.
        assertEquals(1, boots.size)
    }

    @Test
    fun silentDeviceOrMissingFileEndsTheBootloaderRequest() {
        connect()
        // a device that never acknowledges: 9 tries a second apart, then status -1
        deaf = true
        enterBootLoad(File.createTempFile("fw_", ".bin").apply { writeBytes(ByteArray(10)) }.path)
        // The wait is 12 seconds because 9 tries a second apart exceed the 8-second default.
        waitFor(12000) { "bootloaderCbStatus 2,28,1,-1,false" in calls }
        assertEquals(9, boots.size)
        // Without an acknowledgement no progress is reported.
        assertTrue(progress.isEmpty())
        enterBootLoad(File(app.cacheDir, "none.bin").path)
        // The missing file ends in an error while boots stays at 9, so no new counted packet went
        // out for it; deaf is still true at this point.
        waitFor { calls.any { it.startsWith("onDeviceUpdateFirmwareError 2,28,1,1,") } }
        assertEquals(9, boots.size)
    }

    @Test
    fun firmwareFileShorterThanTheRequestedRangeGivesNoData() {
        // BOYALink3Update's read of a range the file no longer holds: tried a few times, then null
        val file = File.createTempFile("fw_", ".bin").apply { writeBytes(ByteArray(40)) }
        // A 40-byte file cannot supply 100 bytes from offset 0, so the read returns null rather
        // than a short array.
        assertNull(BOYALink3Update.readFirmwareData(file, 0, 100))
    }

    @Test
    fun magicUpdateReadsTheRequestedFirmwareBytes() {
        val reported = CopyOnWriteArrayList<Int>()
        BoYaMagicUpdate.setProgressResultCallBack(object : BoYaMagicUpdate.ProgressAndResult {
            override fun progress(progress: Int) { reported.add(progress) }
            override fun success() = Unit
            override fun fail() = Unit
        })
        BoYaMagicUpdate.setFile(File.createTempFile("fw_", ".bin").apply { writeBytes(ByteArray(1000)) }.path)
        // the device asks for 64 bytes from address 500
        BoYaMagicUpdate.parseData(byteArrayOf(3, 0x92.toByte(), 8, 0xF4.toByte(), 1, 0, 0, 64, 0, 0, 0))
        // The wait shows the progress arrives asynchronously; exactly one value, 50, is reported
        // for this single request on a 1000-byte file.
        waitFor(3000) { reported.isNotEmpty() }
        assertEquals(listOf(50), reported)
    }
}
