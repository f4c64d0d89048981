/*
 * Exercises SoakBle directly under Robolectric, with the recorder reached through BleDeviceLink.
 * attach repeats the plugin's own setup: manager init, one connection at most, the recording
 * callback, SoakBle init, 180-byte write chunks, native init, and a device-manager listener. A
 * proxy callback logs each callback name and its arguments to calls, and args picks out one name's
 * argument lists in order. The listener logs the pid of each device that comes online. Tests cover
 * scanning with and without a rule, connecting with notify and MTU, writes, disconnect, connect
 * failures, one write waiting for the one before, a refused priority request and ACL disconnects.
 */
package com.selteren.ble2

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import ble.ScanFilter
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.DeviceManagerListener
import com.valvolia.device.bean.CFDLinkDevice
import data.BleDevice
import data.ScanState
import device.SimulatedDevice
import host.BleDeviceLink
import manager.BleManagerHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SoakBleTest {
    private val soakBle = SoakBle.getInstance()
    /**
     * Callbacks can arrive from non-test threads, so the log is a copy-on-write list.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, Array<Any?>>>()
    /**
     * Methods called with no arguments give null args, which is stored as an empty array; each
     * method returns null.
     */
    private val callBack = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SoakBleCallBack::class.java)) { proxy, m, args ->
        when (m.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "recorder"
            else -> calls.add(m.name to (args ?: arrayOf())).let { null }
        }
    } as SoakBleCallBack
    private val online = CopyOnWriteArrayList<Int>()
    private val listener = object : DeviceManagerListener {
        override fun onAllDeviceAttributeReadyCallBack(isAllAttrReady: Boolean) = Unit
        override fun onDeviceRefreshCallBack(devices: ArrayList<CFDLinkDevice>?) = Unit
        override fun onDeviceUpdateTime(vid: Int, pid: Int, chId: Int, time: Long) = Unit
        override fun onDeviceOffline(vid: Int, pid: Int, chId: Int) = Unit
        override fun onNewDeviceOnline(vid: Int, pid: Int, chId: Int) { online.add(pid) }
    }
    /**
     * A new instance is made for each test, so every test starts its own device.
     */
    private val recorder = SimulatedDevice.recorder().also { it.start() }

    private fun args(name: String) = calls.filter { it.first == name }.map { it.second }

    /**
     * A fixed 5 s limit; each round idles the main looper and then sleeps 5 ms.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Waits until connectSuccessful has been called at least once.
     */
    private fun connect(link: BleDeviceLink) {
        soakBle.connectBle(BleManagerHolder.INSTANCE.convertBleDevice(link.device))
        waitFor { args("connectSuccessful").isNotEmpty() }
    }

    // as NativeSyncPlugin attaches
    @Before
    fun attach() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BleDeviceLink.adapter()).setEnabled(true)
        BleManagerHolder.INSTANCE.initManager(app)
        // Only one device may be connected at a time.
        BleManagerHolder.INSTANCE.maxConnectCount = 1
        soakBle.registerBleCallBack(callBack)
        soakBle.init(app)
        // Writes are split into 180-byte chunks; aWriteWaitsForTheResultOfTheOneBefore depends on
        // this number.
        BleManagerHolder.INSTANCE.splitWriteNum = 180
        CFDLinkNativeJni.init(app, 0)
        DeviceManager.registerDeviceManagerListener(listener)
        // The device list is set up with 2, the vid that later lookups use.
        DeviceManager.initDeviceList(2)
    }

    @After
    fun detach() {
        soakBle.cancelScanning()
        soakBle.disConnectBle()
        soakBle.unRegisterBleCallBack(callBack)
        // An empty ScanFilter resets the rule a test may have set.
        soakBle.setScanRule(ScanFilter())
        DeviceManager.unRegisterDeviceManagerListeners(listener)
        recorder.stop()
    }

    @Test
    fun scanFindsTheDeviceWithNameMacAndRssi() {
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        soakBle.startScan()
        waitFor { args("onScanStarted").isNotEmpty() }
        // The first argument of the first onScanStarted call must be true.
        assertEquals(true, args("onScanStarted")[0][0])
        link.advertise(-48)
        link.advertise(-50)
        // Two advertisements give two onLeScan calls but only one scanningBle, carrying the first
        // rssi, -48.
        waitFor { args("onLeScan").size == 2 }
        val found = args("scanningBle").single()[0] as BleDevice
        assertEquals(listOf("Recorder", "C0:FF:EE:00:00:28", -48), listOf(found.name, found.mac, found.rssi))
        // the 10 s scan timeout ends the scan with what it found
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The scan ends with the list of the devices it found.
        assertEquals(listOf(found), args("onScanFinished").single()[0])
        assertEquals(ScanState.STATE_IDLE, BleManagerHolder.INSTANCE.scanState)
    }

    @Test
    fun scanWithARuleFindsOnlyMatchingDevices() {
        val other = BleDeviceLink.of(SimulatedDevice.solo(), "C0:FF:EE:00:00:36", UUID.fromString("0000534E-0000-1000-8000-00805F9B34FB"))
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        // The other device advertises under a different UUID, so it is left out even though it is
        // stronger at -40.
        soakBle.setScanRule(ScanFilter().apply { serviceUuid = BleDeviceLink.SCAN_UUID_PID_28 })
        soakBle.startScan()
        other.advertise(-40)
        link.advertise(-60)
        waitFor { args("scanningBle").isNotEmpty() }
        soakBle.cancelScanning()
        waitFor { args("onScanFinished").isNotEmpty() }
        assertEquals(listOf("C0:FF:EE:00:00:28"), args("scanningBle").map { (it[0] as BleDevice).mac })
    }

    @Test
    fun connectsWithNotifyAndMtu200AndTheDeviceComesOnline() {
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        connect(link)
        assertEquals(1, args("onNotifySuccess").size)
        // A connected device holds a positive port number; after a disconnect it is -1.
        assertTrue(soakBle.mountPortNum > 0)
        assertEquals(listOf(link.device.address), BleManagerHolder.INSTANCE.allConnectedDevice.map { it.mac })
        var mtu = 0
        // The assert right after this call expects onMtuChanged to have run before requestMtu
        // returns.
        BleManagerHolder.INSTANCE.requestMtu(args("connectSuccessful")[0][0] as BleDevice, 200, object : callback.MtuCallback() {
            override fun onSetMTUFailure(exception: exception.BleException) = Unit
            override fun onMtuChanged(value: Int) { mtu = value }
        })
        assertEquals(200, mtu)
        waitFor { online.isNotEmpty() }
        assertEquals(listOf(28), online)
        // The device must be listed under vid 2, pid 28, channel 1.
        assertNotNull(DeviceManager.getCFDLinkByID(2, 28, 1))
    }

    @Test
    fun writeReachesTheDevice() {
        connect(BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28"))
        waitFor { online.isNotEmpty() }
        // Sets attribute 4 to 0x33 for vid 2, pid 28, channel 1; the device must store it as the
        // first byte.
        CFDLinkNativeJni.setBOYAMicSingleValueAttr(2, 28, 1, 4, 0x33)
        waitFor { recorder.values[4]?.first() == 0x33.toByte() }
    }

    @Test
    fun disconnectFreesThePortAndReportsIt() {
        connect(BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28"))
        waitFor { DeviceManager.getCFDLinkByID(2, 28, 1) != null }
        soakBle.disConnectBle()
        waitFor { args("onDisConnected").isNotEmpty() }
        assertEquals(true, args("onDisConnected")[0][0])
        assertEquals(-1, soakBle.mountPortNum)
        assertTrue(BleManagerHolder.INSTANCE.allConnectedDevice.isEmpty())
        waitFor { DeviceManager.getCFDLinkByID(2, 28, 1) == null }
    }

    @Test
    fun connectFailuresAreReportedOnce() {
        // Bluetooth off: every retry fails at once; one report, no endless recursion
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        shadowOf(BleDeviceLink.adapter()).setEnabled(false)
        soakBle.connectBle(BleManagerHolder.INSTANCE.convertBleDevice(link.device))
        assertEquals(1, args("onConnectFail").size)
        assertEquals(0, args("onStartConnect").size)
        // an address nothing answers: five attempts of 10 s each, then one report
        calls.clear()
        shadowOf(BleDeviceLink.adapter()).setEnabled(true)
        soakBle.connectBle(BleManagerHolder.INSTANCE.convertBleDevice(BleDeviceLink.adapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")))
        // Each 10 s step lets one attempt time out, five in all.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) }
        assertEquals(5, args("onStartConnect").size)
        assertEquals("AA:BB:CC:DD:EE:FF", (args("onConnectFail").single()[0] as BleDevice).mac)
    }

    @Test
    fun aWriteWaitsForTheResultOfTheOneBefore() {
        connect(BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28"))
        // the device answers each write only when the test hands the result on
        val results = LinkedBlockingQueue<() -> Unit>()
        val written = CopyOnWriteArrayList<ByteArray>()
        val most = holdWriteResults(soakBle.connectBleGatt) { value, result -> written.add(value); results.add(result) }
        // two payloads before the first one's result; the first goes in two chunks (180 + 20)
        soakBle.writeData(ByteArray(200) { 0x41 })
        soakBle.writeData(byteArrayOf(0x42, 0x42))
        // Hands on held results one at a time until a 0x42 write shows up; if no write comes
        // within 2 s, the test fails with "no write".
        while (written.none { it[0] == 0x42.toByte() }) (results.poll(2, TimeUnit.SECONDS) ?: error("no write"))()
        // A peak of 1 means no write went out while an earlier one still waited for its result.
        assertEquals(1, most.get())
        // The 200-byte payload is split by splitWriteNum into 180 + 20, and the 2-byte payload
        // follows only after them.
        assertEquals(listOf(180, 20, 2), written.filter { it[0] == 0x41.toByte() || it[0] == 0x42.toByte() }.map { it.size })
    }

    @Test
    fun aRefusedIntervalRequestDoesNotBlockForever() {
        connect(BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28"))
        // From here on, the shadow GATT answers connection-priority requests with false.
        shadowOf(soakBle.connectBleGatt).setRequestConnectionPriorityResult(false)
        // A daemon thread, so a call that never returns cannot keep the JVM alive; the join waits
        // at most 2 s.
        val asking = thread(isDaemon = true) { soakBle.setConnectionIntervalHigh() }
        asking.join(2000)
        assertFalse(asking.isAlive)
    }

    @Test
    fun onlyTheLinkedDevicesAclDisconnectEndsTheLink() {
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        connect(link)
        // Broadcasts an ACL disconnect for the given device and runs the posted main-looper work.
        fun aclDisconnected(device: BluetoothDevice) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // a headset goes away
        aclDisconnected(BleDeviceLink.adapter().getRemoteDevice("11:22:33:44:55:66"))
        // A disconnect from another device must leave the link and its port alone.
        assertEquals(0, args("onDisConnected").size)
        assertTrue(soakBle.mountPortNum > 0)
        aclDisconnected(link.device)
        waitFor { args("onDisConnected").isNotEmpty() }
        assertEquals(-1, soakBle.mountPortNum)
    }
}
