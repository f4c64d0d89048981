/*
 * Robolectric tests of DeviceBridgePlugin against a simulated recorder. Each test builds a fresh
 * engine, attaches the plugin and subscribes recorders to the scan and attribute event channels.
 * It then drives the plugin through engine.deliver on the native_sync channel. Replies arrive in
 * Recorder objects, and onNativeEvent calls from the plugin are captured through the engine's
 * outgoing hook. Teardown stops the recorder, clears native device state and waits out pending
 * rescans, so that one test's scans cannot leak into the next.
 */
package app.ble.device

import android.os.Looper
import ble.ScanFilter
import data.ScanState
import manager.BleManagerHolder
import com.selteren.ble2.SoakBle
import com.valvolia.device.CFDLinkNativeJni
import device.SimulatedDevice
import host.BleDeviceLink
import host.Recorder
import host.WifiApLink
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

// The older plugin on a fresh engine of its own (MainActivity's engine carries NativeSyncPlugin).
@RunWith(RobolectricTestRunner::class)
class DeviceBridgePluginTest {
    /**
     * Started at construction, so the simulated device is already running before attach registers
     * the plugin.
     */
    private val recorder = SimulatedDevice.recorder().also { it.start() }
    private val plugin = DeviceBridgePlugin()
    private val nativeEvents = CopyOnWriteArrayList<Any?>()
    private val scan = Recorder()
    private val attrs = Recorder()
    private lateinit var engine: FlutterEngine
    private var connectedAt = 0L

    private fun call(method: String, args: Any? = null) =
        Recorder().also { engine.deliver("native_sync", MethodCall(method, args), it) }

    /**
     * Polls for up to eight seconds and idles the main looper each round, so that posted callbacks
     * and channel events get delivered; on timeout it fails with "timed out".
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Scan events are maps; this keeps the ones with the given connectState, in arrival order.
     */
    private fun scanEvents(state: String) = scan.values.map { it as Map<*, *> }.filter { it["connectState"] == state }

    @Before
    fun attach() {
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).create().get()
        engine = FlutterEngine(activity)
        engine.outgoing = FlutterEngine.Outgoing { _, method, args -> if (method == "onNativeEvent") nativeEvents.add(args) }
        engine.plugins.add(plugin)
        (engine.getHandler("com.example.bleScanning") as EventChannel.StreamHandler).onListen(null, scan)
        (engine.getHandler("com.example.deviceAttrChange") as EventChannel.StreamHandler).onListen(null, attrs)
    }

    @After
    fun detach() {
        plugin.onDetachedFromActivity()
        recorder.stop()
        // a status listener still registered blocks the caller's thread until the main looper runs
        CFDLinkNativeJni.clearDeviceInfo()
        // the plugin rescans 3 s after a scan ends; that scan, and the one after the disconnect, must not reach the next test
        if (connectedAt > 0) Thread.sleep((connectedAt + 3300 - System.currentTimeMillis()).coerceAtLeast(0))
        SoakBle.getInstance().cancelScanning()
        SoakBle.getInstance().setScanRule(ScanFilter())
    }

    @Test
    fun scanConnectAndListConnectedDevices() {
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        // Bluetooth starts disabled in the shadow adapter, so the first scan request is rejected
        // with this error.
        assertEquals(listOf("Bluetooth is not enabled: Please enable Bluetooth"), call("bleStartScan").errors)

        shadowOf(BleDeviceLink.adapter()).setEnabled(true)
        assertEquals(listOf<Any?>(null), call("bleStartScan").values)
        // a cancelled scan stays stopped
        assertEquals(listOf<Any?>(null), call("bleCancelScan").values)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits longer than the 3 s rescan delay, so a rescan that ignored the cancel would show
        // up as a non-idle scan state.
        Thread.sleep(3300)
        assertEquals(ScanState.STATE_IDLE, BleManagerHolder.INSTANCE.scanState)
        call("bleStartScan")
        link.advertise(-48)
        waitFor { scanEvents("scanningBle").isNotEmpty() }
        // sn: the manufacturer element after 0xFF, as hex
        val sn = "0100" + recorder.sn.toByteArray().joinToString("") { "%02X".format(it) }
        assertEquals(mapOf("connectState" to "scanningBle", "name" to "Recorder", "mac" to link.device.address,
            "rssi" to -48, "sn" to sn), scanEvents("scanningBle")[0])

        assertEquals(listOf<Any?>(null), call("bleConnect", mapOf("mac" to link.device.address)).values)
        waitFor { scanEvents("connectSuccessful").isNotEmpty() && scanEvents("onNewDeviceOnline").isNotEmpty() }
        // Recorded for detach, which sleeps until 3.3 s past this moment before it cancels
        // scanning.
        connectedAt = System.currentTimeMillis()
        assertEquals(sn, scanEvents("connectSuccessful")[0]["sn"])
        assertEquals(mapOf("connectState" to "onNewDeviceOnline", "vid" to 2, "pid" to 28), scanEvents("onNewDeviceOnline")[0])
        // once every attribute has arrived the device goes to the attribute stream as JSON
        waitFor { attrs.values.isNotEmpty() }
        assertTrue((attrs.values[0] as String).contains("\"micGain\":18"))
        assertEquals(listOf(true), call("isGetAttribute").values)
        // each attribute the device reports reaches Dart as an onNativeEvent
        assertTrue(nativeEvents.any { (it as Map<*, *>)["attrId"] == 4 })
        // Writes attribute 4 with value 30; only the empty success reply is checked.
        assertEquals(listOf<Any?>(null), call("sendValueToDevice", mapOf("vid" to 2, "pid" to 28, "chiId" to 1, "attrId" to 4, "value" to 30)).values)
        // the device reports its AP; the password (12345678) stays out of the log
        val ap = WifiApLink(recorder, { link.send(it) })
        ap.report()
        waitFor { nativeEvents.any { (it as Map<*, *>)["attrId"] == 29 } }
        ap.close()
        // Checks that no captured log line contains that spaced hex sequence.
        assertTrue(ShadowLog.getLogs().none { "31 32 33 34 35 36 37 38" in it.msg })

        val devices = call("getAllBleConnectDevice").values.single() as List<*>
        val device = devices.single() as Map<*, *>
        assertEquals(listOf(link.device.address, true, sn), listOf(device["mac"], device["isConnected"], device["sn"]))

        // With isForgetDevice true, the device must be gone from the connected list once the
        // disconnect event arrives.
        assertEquals(listOf<Any?>(null), call("disconnectBleConnect", mapOf("isForgetDevice" to true)).values)
        waitFor { scanEvents("onDisConnected").isNotEmpty() }
        assertEquals(listOf(emptyList<Any>()), call("getAllBleConnectDevice").values)
    }

    @Test
    fun broadcastNameSkipsLengthsOutsideTheAdvert() {
        // The first byte is the element length and 0xFF (-1) the type; length 3 covers the type
        // plus two bytes, which are read as the hex "1234".
        assertEquals("1234", DeviceBridgePlugin.parseBroadcastName(byteArrayOf(3, -1, 0x12, 0x34)))
        // A length of 0, a negative length (-128 as a signed byte) and a length running past the
        // end of the array each yield an empty name.
        assertEquals("", DeviceBridgePlugin.parseBroadcastName(byteArrayOf(0, -1, 0x12)))
        assertEquals("", DeviceBridgePlugin.parseBroadcastName(byteArrayOf(-128, -1, 0x12)))
        assertEquals("", DeviceBridgePlugin.parseBroadcastName(byteArrayOf(9, -1, 0x12)))
    }
}
