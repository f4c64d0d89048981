/*
 * Runs firmware upgrades through SoloOtaManager to a simulated Solo over a Robolectric BLE link.
 * The listener logs "start", each progress value and the result flag, in order, in events. connect
 * must come first: it switches on the shadow adapter, initialises the BLE manager and SoakBle,
 * sets splitWriteNum to 180, initialises the native link and waits for the GATT connection.
 * notraSoloOTA resets the manager before each start. waitFor advances the main looper in 50 ms
 * steps of simulated time until its condition holds or 5 s of real time pass.
 */
package ota

import android.os.Handler
import android.os.Looper
import com.selteren.ble2.SoakBle
import com.selteren.ble2.holdWriteResults
import com.valvolia.device.CFDLinkNativeJni
import device.SimulatedDevice
import host.BleDeviceLink
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import manager.BleManagerHolder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NativeSyncPlugin's notraSoloOTA: SoloOtaManager over OtaSender and SoakBle, to the Solo behind BLE. */
@RunWith(RobolectricTestRunner::class)
class SoloOtaManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val soakBle = SoakBle.getInstance()
    private val solo = SimulatedDevice.solo()
    private val events = CopyOnWriteArrayList<Any>()
    private val listener = object : SoloOtaManager.UpgradeListener {
        override fun onStart() { events.add("start") }
        override fun onProgress(progress: Int) { events.add(progress) }
        override fun onComplete(success: Boolean) { events.add(success) }
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            assertTrue("timed out: $events", System.currentTimeMillis() < end)
            // Simulated time moves here, so delayed tasks such as write timeouts do fire while
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    // as NativeSyncPlugin attaches, with the Solo found and connected
    private fun connect() {
        shadowOf(BleDeviceLink.adapter()).setEnabled(true)
        BleManagerHolder.INSTANCE.initManager(app)
        soakBle.init(app)
        BleManagerHolder.INSTANCE.splitWriteNum = 180
        CFDLinkNativeJni.init(app, 0)
        val link = BleDeviceLink.of(solo, "C0:FF:EE:00:00:36", UUID.fromString("0000534E-0000-1000-8000-00805F9B34FB"))
        soakBle.connectBle(BleManagerHolder.INSTANCE.convertBleDevice(link.device))
        // Returns once SoakBle holds a GATT connection.
        waitFor { soakBle.connectBleGatt != null }
    }

    /** notraSoloOTA's calls */
    private fun notraSoloOTA(path: String) {
        // reset is called before every startUpgrade, so each run starts from the manager's reset
        // state.
        SoloOtaManager.getInstance().reset()
        SoloOtaManager.getInstance().startUpgrade(path, listener)
    }

    @After
    fun tearDown() {
        soakBle.disConnectBle()
        solo.stop()
    }

    @Test
    fun firmwareReachesTheSoloPacketByPacketWithProgressAndCompletion() {
        connect()
        val file = File.createTempFile("solo", ".bin").apply { writeBytes(Random(36).nextBytes(1000)) }
        notraSoloOTA(file.path)
        // Both must hold before comparing: the last event is true and the Solo holds a firmware
        // image.
        waitFor { events.lastOrNull() == true && solo.firmware != null }
        assertArrayEquals(file.readBytes(), solo.firmware)
        // 6 packets of 175 bytes
        assertEquals(listOf("start", 16, 33, 50, 66, 83, 100, true), events)
    }

    @Test
    fun missingFileOrNoConnectionFails() {
        notraSoloOTA(File(app.cacheDir, "none.bin").path)
        // No connect here: a path with no file reports false alone, with no start or progress
        // before it.
        assertEquals(listOf<Any>(false), events)
        notraSoloOTA(File.createTempFile("solo", ".bin").apply { writeBytes(ByteArray(10)) }.path)
        // A 10-byte file that exists still gives only false, since no GATT link is open in this
        // test.
        assertEquals(listOf<Any>(false, false), events)
    }

    @Test
    fun aQuickResultLeavesNoStaleTimeoutToStartASecondWrite() {
        connect()
        // Removed while write results are held, and restored once the upgrade has completed.
        soakBle.removeSendDataListener()
        // the Solo answers each packet 8 ms after its write: the next packet then goes out 58 ms after the one
        // before, in flight when the earlier packet's 60 ms timeout comes
        val most = holdWriteResults(soakBle.connectBleGatt) { _, result -> Handler(Looper.getMainLooper()).postDelayed(result, 8) }
        val file = File.createTempFile("solo", ".bin").apply { writeBytes(Random(36).nextBytes(1000)) }
        notraSoloOTA(file.path)
        waitFor { events.lastOrNull() == true && solo.firmware != null }
        soakBle.reConnectedSendDataListener()
        assertEquals(1, most.get())
        assertArrayEquals(file.readBytes(), solo.firmware)
    }
}
