/*
 * Drives MainActivity's Flutter "native_sync" method channel end to end under Robolectric, against
 * simulated Bluetooth devices reached through BleDeviceLink. Setup builds the activity and hooks a
 * Recorder to every EventChannel stream handler. Each stream is keyed by the part of its channel
 * name after the last dot. Setup then starts a simulated recorder device. Tests send commands
 * through call, which returns the Recorder holding that command's reply, and then poll the
 * captured streams with waitFor until the expected events arrive. connect is the shared opening
 * for tests that need the device online with its properties read. Teardown clears the scan rule,
 * removes the saved "mac" from MMKV, drops the SoakBle connection and stops the device, so no
 * state carries into the next test.
 */
package com.belraro.native_sync

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.selteren.ble2.SoakBle
import com.tencent.mmkv.MMKV
import data.ScanState
import manager.BleManagerHolder
import com.wanmei.boyanotra.MainActivity
import device.SimulatedDevice
import host.BleDeviceLink
import host.Recorder
import host.WifiApLink
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NativeSyncPluginTest {
    /**
     * Address of the simulated recorder; tests also compare it with the MMKV entry and the
     * connected-device list.
     */
    private val mac = "C0:FF:EE:00:00:28"
    private lateinit var activity: MainActivity
    /**
     * Filled in start; events reads it with getValue, which throws if a test names a stream that
     * was never registered.
     */
    private val streams = mutableMapOf<String, Recorder>()
    /**
     * Its values, alias, files and firmware are read back to prove that a command really reached
     * the device.
     */
    private val recorder = SimulatedDevice.recorder()
    private lateinit var link: BleDeviceLink

    @Before
    fun start() {
        // The adapter is switched on before the activity is built; bleIsOpen is expected to answer
        // true and scanning needs it on.
        shadowOf(BleDeviceLink.adapter()).setEnabled(true)
        // setup() takes the activity to the resumed state before its engine's handlers are walked.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((name, handler) in activity.flutterEngine.handlers) {
            // Each stream handler is given a null argument and a fresh Recorder as its sink; for
            // example, a channel named "x.y.bleScanning" is stored as "bleScanning".
            if (handler is EventChannel.StreamHandler) handler.onListen(null, Recorder().also { streams[name.substringAfterLast('.')] = it })
        }
        // The link is built after the activity exists, and the device is started only once its
        // link is in place.
        link = BleDeviceLink.of(recorder, mac)
        recorder.start()
    }

    @After
    fun stop() {
        // This goes through the channel, so it runs first, while the activity and engine are still
        // usable.
        call("clearBleScanRule")
        // Without this, a mac saved by one test would still be stored when the next test starts.
        MMKV.defaultMMKV().remove("mac")
        // SoakBle comes from getInstance and outlives the test object, so its connection is
        // dropped here explicitly.
        SoakBle.getInstance().disConnectBle()
        recorder.stop()
        // Runs the main-looper tasks posted by the disconnect and the device stop.
        idle()
    }

    /**
     * Runs every task due now on the main looper without moving the clock; delayed tasks need
     * idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The returned Recorder holds what the handler answered: values for successes, errors for
     * error replies, and the notImplemented flag.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Recorder {
        // device replies in flight finish first: their callbacks wait for the main thread while holding the JNI lock
        repeat(5) { idle(); Thread.sleep(20) }
        val result = Recorder()
        // The call is delivered at once; the idle after it lets replies posted to the main thread
        // land in result.
        activity.flutterEngine.deliver("native_sync", MethodCall(method, args), result)
        idle()
        return result
    }

    /**
     * Checks the condition before each round, so a condition that is already true returns at once;
     * each round idles the looper, then sleeps 10 ms so device threads can progress.
     */
    private fun waitFor(seconds: Int = 10, what: () -> Boolean) {
        // With the default of 10 the deadline is 10 000 ms away; the assert fails with "timed out"
        // once that passes.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Keeps only map events and returns their value under key; for example, an event
     * {connectState=onNewDeviceOnline} gives "onNewDeviceOnline", and events without the key are
     * dropped.
     */
    private fun events(stream: String, key: String = "connectState") =
        streams.getValue(stream).values.mapNotNull { (it as? Map<*, *>)?.get(key) }

    /**
     * Both scan and connect reply null at once; the real outcome arrives later as
     * onNewDeviceOnline on bleScanning.
     */
    private fun connect() {
        assertEquals(listOf<Any?>(null), call("bleStartScan").values)
        link.advertise(-50)
        assertEquals(listOf<Any?>(null), call("bleConnect", mapOf("mac" to mac)).values)
        waitFor { "onNewDeviceOnline" in events("bleScanning") }
        // The properties request for vid 2, pid 28, chiId 1 is answered by a String on
        // deviceAttrChange, the attribute text checked in connectReadWriteAndDisconnect.
        call("getDeviceProperties", mapOf("vid" to 2, "pid" to 28, "chiId" to 1))
        waitFor { streams.getValue("deviceAttrChange").values.any { it is String } }
    }

    @Test
    fun commandsThatAnswerAtOnce() {
        assertEquals(listOf("Android 15"), call("getPlatformVersion").values)
        assertEquals(listOf(true), call("bleIsOpen").values)
        assertEquals(listOf(true), call("gpsIsOpen").values)
        assertEquals(listOf(true), call("isWifiEnabled").values)
        assertEquals(listOf(false), call("isGetAttribute").values)
        // The shadow application queues started intents; nextStartedActivity takes them in order,
        // so each check matches the command just before it.
        val started = shadowOf(activity.application)
        assertEquals(listOf<Any?>(null), call("bleTurnOn").values)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.nextStartedActivity.action)
        assertEquals(listOf<Any?>(null), call("gpsTurnOn").values)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.nextStartedActivity.action)
        assertEquals(listOf<Any?>(null), call("runToSysSetting").values)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.nextStartedActivity.action)
        // Each of the two commands answers with a single null, so the joined list holds two.
        assertEquals(listOf<Any?>(null, null), call("connectWifi").values + call("startCounting").values)
        assertTrue(call("noSuchCommand").notImplemented)

        // Broadcasting OFF and then ON must put exactly false, then true, on bleOnOff.
        for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            idle()
        }
        assertEquals(listOf<Any?>(false, true), streams.getValue("bleOnOff").values)
    }

    @Test
    fun scanFollowsTheDeviceTypeRule() {
        // The second device advertises under a different service UUID and has its own serial
        // number.
        val solo = BleDeviceLink(mac = "C0:FF:EE:00:00:36", name = "Solo", sn = "SIM3600000001",
            serviceUuid = UUID.fromString("0000534E-0000-1000-8000-00805F9B34FB")) {}
        // This rule for vid 2, pid 28 must let only the recorder through while both devices
        // advertise.
        call("sendDeviceType", mapOf("vid" to 2, "pid" to 28))
        call("bleStartScan")
        link.advertise(-50)
        solo.advertise(-60)
        waitFor { "scanningBle" in events("bleScanning") }
        // Both the set of macs and the set of serial numbers must hold exactly the recorder's
        // single value.
        assertEquals(setOf(mac), events("bleScanning", "mac").toSet())
        assertEquals(setOf("SIM2800000001"), streams.getValue("bleScanning").values.mapNotNull { (it as Map<*, *>)["sn"] }.toSet())

        // With the rule cleared, a fresh scan must report the solo device too.
        call("clearBleScanRule")
        call("bleStartScan")
        solo.advertise(-60)
        waitFor { "C0:FF:EE:00:00:36" in events("bleScanning", "mac") }
        // Cancelling replies null and also emits onScanFinished on the stream.
        assertEquals(listOf<Any?>(null), call("bleCancelScan").values)
        assertTrue("onScanFinished" in events("bleScanning"))
        // a cancelled scan stays stopped
        Thread.sleep(1000)
        idle()
        assertEquals(ScanState.STATE_IDLE, BleManagerHolder.INSTANCE.scanState)

        // With the adapter off, the scan is refused through the error reply instead of returning a
        // result.
        shadowOf(BleDeviceLink.adapter()).setEnabled(false)
        assertEquals(listOf("Bluetooth is not enabled: Please enable Bluetooth"), call("bleStartScan").errors)
    }

    @Test
    fun connectReadWriteAndDisconnect() {
        // An empty mac is rejected by argument checking before any connection attempt.
        assertEquals(listOf("Invalid mac: mac cannot be null or empty"), call("bleConnect", mapOf("mac" to "")).errors)
        connect()
        assertTrue("connectSuccessful" in events("bleScanning"))
        // A successful connect stores the mac under "mac"; forgetting the device removes it again.
        assertEquals(mac, MMKV.defaultMMKV().decodeString("mac"))
        // The attribute dump is JSON text, and the simulated recorder reports battery 80.
        assertTrue((streams.getValue("deviceAttrChange").values.first { it is String } as String).contains("\"battery\":80"))
        assertEquals(listOf(true), call("isGetAttribute").values)
        val connected = call("getAllBleConnectDevice").values.single() as List<*>
        // The single entry must match this map exactly, with rssi reported as 0 and the serial
        // number taken from the simulated device.
        assertEquals(mapOf("name" to "Recorder", "mac" to mac, "rssi" to 0, "isConnected" to true, "sn" to recorder.sn), connected.single())

        val ids = mapOf("vid" to 2, "pid" to 28, "chiId" to 1)
        // Without attrId and value the write is refused with an error.
        assertEquals(listOf("Invalid arguments: attrId and value cannot be null"), call("sendValueToDevice", ids).errors)
        assertEquals(listOf<Any?>(null), call("sendValueToDevice", ids + mapOf("attrId" to 4, "value" to 30)).values)
        // The write counts as done only when the device holds 30 as the first byte of attribute 4
        // and two attrId 4 events have been seen.
        waitFor { recorder.values[4]?.get(0) == 30.toByte() && events("deviceAttrChange", "attrId").count { it == 4 } == 2 }
        // Byte-array attributes go through a separate command that takes byteValue.
        call("sendByteToDevice", ids + mapOf("attrId" to 22, "byteValue" to byteArrayOf(1, 2)))
        waitFor { recorder.values[22]?.contentEquals(byteArrayOf(1, 2)) == true && events("deviceAttrChange", "attrId").count { it == 22 } == 2 }
        call("setDeviceAliasName", ids + mapOf("name" to "Studio"))
        waitFor { recorder.alias == "Studio" }

        // With isForgetDevice true the saved mac is removed, which is checked two lines below.
        assertEquals(listOf<Any?>(null), call("disconnectBleConnect", mapOf("isForgetDevice" to true)).values)
        waitFor { "onDisConnected" in events("bleScanning") }
        assertNull(MMKV.defaultMMKV().decodeString("mac"))
        // Re-queried on each round until the connected list comes back empty.
        waitFor { call("getAllBleConnectDevice").values == listOf(listOf<Any>()) }
    }

    @Test
    fun boundAndRememberedDevicesAreReconnected() {
        // The bound list names the recorder, so a plain scan reconnects it without any bleConnect.
        call("sendBindDeviceList", mapOf("deviceList" to listOf(mapOf("mac" to mac, "sn" to recorder.sn))))
        call("bleStartScan")
        // Advertises again on every round that has not yet seen onNewDeviceOnline, so the device
        // keeps showing up until the reconnect happens.
        waitFor { ("onNewDeviceOnline" in events("bleScanning")).also { if (!it) link.advertise(-50) } }

        // Without macAddress the unbind is refused; with it, the saved mac is removed from MMKV.
        assertEquals(listOf("Invalid arguments: macAddress and length cannot be null"), call("unBindDevice").errors)
        call("unBindDevice", mapOf("macAddress" to mac))
        assertNull(MMKV.defaultMMKV().decodeString("mac"))

        // the device stays connected to the phone's system after the app lets go; the saved one comes back
        call("disconnectBleConnect", mapOf("isForgetDevice" to false))
        waitFor { "onDisConnected" in events("bleScanning") }
        // The mac is stored again, and the device is marked bonded and GATT-connected at system
        // level, to stand as the remembered device.
        MMKV.defaultMMKV().encode("mac", mac)
        shadowOf(link.device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(activity.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, link.device)
        // Clearing the stream makes the next wait see only events from this reconnect.
        streams.getValue("bleScanning").values.clear()
        call("bleStartScan", mapOf("reconnectLastBonded" to true))
        waitFor { "onNewDeviceOnline" in events("bleScanning") }
    }

    @Test
    fun wifiApJoinTcpLinkAndDisconnect() {
        // The AP link sends through the BLE link; the pump thread calls ap.pump every 10 ms until
        // the finally block interrupts it.
        val ap = WifiApLink(recorder, { link.send(it) })
        // sleep throws InterruptedException and clears the interrupt flag, so without break,
        // Thread.interrupted() would read false and the loop would never end.
        val pump = Thread { while (!Thread.interrupted()) { ap.pump(); try { Thread.sleep(10) } catch (e: InterruptedException) { break } } }.apply { start() }
        try {
            connect()
            // The AP report makes the plugin join the network, which shows up as state onSuccess
            // on deviceFileList.
            ap.report()
            waitFor { "onSuccess" in events("deviceFileList", "state") }
            // the password (12345678) stays out of the log
            assertTrue(ShadowLog.getLogs().none { "31 32 33 34 35 36 37 38" in it.msg })
            // the device now answers over TCP
            call("sendValueToDevice", mapOf("vid" to 2, "pid" to 28, "chiId" to 1, "attrId" to 5, "value" to 9))
            waitFor { recorder.values[5]?.get(0) == 9.toByte() }

            call("disconnectWifi")
            waitFor { "onDisConnect" in events("deviceFileList", "state") }

            // Once the AP is closed, a new report must end in onFailure.
            ap.close()
            ap.report()
            waitFor { "onFailure" in events("deviceFileList", "state") }
        } finally {
            pump.interrupt()
        }
    }

    @Test
    fun firmwareUpdateOverCfdLink() {
        connect()
        val ids = mapOf("vid" to 2, "pid" to 28, "chiId" to 1)
        // Without filePath the bootloader entry answers with exactly one error.
        assertEquals(1, call("enterBootLoad", ids).errors.size)
        // 700 bytes of 0, 1, … with values wrapping through toByte give a payload that is not
        // uniform.
        val firmware = File(activity.cacheDir, "fw.bin").apply { writeBytes(ByteArray(700) { it.toByte() }) }
        call("enterBootLoad", ids + mapOf("filePath" to firmware.path))
        waitFor { "updateComplete" in events("firmwareUpdate", "event") }
        // The device must have received exactly the file's bytes, in order.
        assertArrayEquals(firmware.readBytes(), recorder.firmware)
        assertTrue("updating" in events("firmwareUpdate", "event"))
    }

    @Test
    fun fileCommandsForTheRecorder() {
        connect()
        val files = recorder.files
        // The second file of the simulated device is used for every file command below.
        val file = files.files[1]
        call("requestFileList", mapOf("isReqAllFilesByte" to true))
        waitFor { "listName" in events("deviceFileList", "event") }
        call("requestFileSizeMd5", mapOf("timestamp" to file.timestamp))
        waitFor { "fileSizeAndMd5" in events("deviceFileList", "event") }

        assertEquals(listOf("Invalid arguments: offset and length cannot be null"), call("requestGetFile").errors)
        call("requestGetFile", mapOf("offset" to 0, "timestamp" to file.timestamp))
        // Rounds up; for example, 1000 bytes with a 256-byte packet size gives (1000 + 255) / 256
        // = 4 packets.
        val packets = (file.bytes.size + files.packetSize - 1) / files.packetSize
        // The wait counts distinct serial numbers, so a packet sent twice does not count twice.
        waitFor { events("deviceFileList", "fileSerialNumber").toSet().size == packets }
        val received = ByteArray(file.bytes.size)
        // Each fileBytes event carries its data and a Long offset; copying each at its offset
        // rebuilds the file whatever the order of arrival.
        for (event in streams.getValue("deviceFileList").values.filterIsInstance<Map<*, *>>().filter { it["event"] == "fileBytes" }) {
            (event["data"] as ByteArray).copyInto(received, (event["offset"] as Long).toInt())
        }
        assertArrayEquals(file.bytes, received)
        // Every serial number from 0 to packets - 1 is confirmed, after which the plugin emits
        // receiveComplete.
        for (serial in 0 until packets) call("writeFileSucceeds", mapOf("fileSerialNumber" to serial))
        waitFor { "receiveComplete" in events("deviceFileList", "event") }
        call("sendSuccess")
        // sendSuccess must reach the device, which then lists the file's timestamp as
        // acknowledged.
        waitFor { "success" in events("deviceFileList", "event") && file.timestamp in files.acknowledged }

        call("requestRecordingFileName")
        call("requestTagAndTime")
        call("requestRealTimeRecordingFile", mapOf("value" to 1))
        waitFor { events("deviceFileList", "event").containsAll(listOf("recordingFilename", "requestTagAndTime", "realTimeFileBytes")) }
    }

    @Test
    fun soloFilesAndOta() {
        // The solo device gets its own mac and service UUID and is started here, because start()
        // only starts the recorder.
        val solo = SimulatedDevice.solo()
        val soloMac = "C0:FF:EE:00:00:36"
        val soloLink = BleDeviceLink.of(solo, soloMac, UUID.fromString("0000534E-0000-1000-8000-00805F9B34FB"))
        solo.start()
        try {
            // pid 36 sets the scan rule to the solo device.
            call("sendDeviceType", mapOf("vid" to 2, "pid" to 36))
            call("bleStartScan")
            soloLink.advertise(-60)
            call("bleConnect", mapOf("mac" to soloMac))
            waitFor { "onNewDeviceOnline" in events("bleScanning") }
            call("requestFileList")
            waitFor { "listName" in events("deviceFileList", "event") }
            call("sendSuccess")
            waitFor { solo.files.acknowledged.isNotEmpty() }

            // 900 bytes with values it * 7, truncated to a byte, give the solo firmware payload.
            val firmware = File(activity.cacheDir, "solo.bin").apply { writeBytes(ByteArray(900) { (it * 7).toByte() }) }
            call("notraSoloOTA", mapOf("filePath" to firmware.path))
            waitFor { solo.firmware?.contentEquals(firmware.readBytes()) == true }
            // Progress index 100 arrives before the completion event, which needs the delayed step
            // below.
            waitFor { 100 in events("firmwareUpdate", "index") }
            // the sender's next step is posted 50 ms later on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waitFor { "updateComplete" in events("firmwareUpdate", "event") }
        } finally {
            solo.stop()
        }
    }
}
