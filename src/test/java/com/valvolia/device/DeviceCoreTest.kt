/*
 * Joins the device core to a simulated device through the packet routing the transports use, then
 * checks what reaches the models and the listeners. connect() starts the core and mounts a port.
 * It then routes outgoing packets to the device and feeds the device's replies into
 * parseCFDLinkPacket for that port, and waits for the online call. Both listeners are dynamic
 * proxies that log every call as a string in calls, which the tests wait on and match exactly.
 */
package com.valvolia.device

import android.content.Intent
import android.os.Looper
import com.valvolia.device.attrid.BoYaAiRecAttrId
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.BoyaNotraSoloAttributesBean
import com.valvolia.device.bean.CFDLinkDevice
import device.SimulatedDevice
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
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

/** The device core as the plugin joins it: CFDLinkNativeJni + DeviceManager over the libcfdlink and device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DeviceCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dev: SimulatedDevice
    private var port = 0
    /**
     * Packets for any other port are dropped, so only the current test's device receives traffic.
     */
    private val router = CFDLinkNativeJni.SendAppDataToMcu { buf, p -> if (p == port) dev.receive(buf) }

    /** every listener call as "name a,b,c" (byte arrays as lists) */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * equals, hashCode and toString are answered by identity, so the proxy can be registered and
     * later removed from listener collections. Every other method is logged and returns null,
     * which suits only methods without a primitive result.
     */
    private fun <T> recorder(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, args ->
        when (m.name) {
            "equals" -> p === args[0]
            "hashCode" -> System.identityHashCode(p)
            "toString" -> type.simpleName
            else -> calls.add(m.name + " " + args.orEmpty().joinToString(",") { if (it is ByteArray) it.toList().toString() else "$it" }).let { null }
        }
    })
    private val dmListener = recorder(DeviceManagerListener::class.java)
    private val statusListener = recorder(CFDLinkNativeJni.CFDLinkDevStatusInfo::class.java)

    /** Starts the core as NativeSyncPlugin.onAttachedToActivity does, then a device on a port as a transport does. */
    private fun connect(device: SimulatedDevice): CFDLinkDevice {
        DeviceManager.cleanDevice()
        CFDLinkNativeJni.init(app, 0)
        DeviceManager.registerDeviceManagerListener(dmListener)
        DeviceManager.initDeviceList(2)
        CFDLinkNativeJni.addCFDLinkDevStatusListener(statusListener)
        dev = device
        // The node must exist before setBleConnectType and the routing use its port;
        // setBleConnectType is why the models here report connect type 1.
        port = CFDLinkNativeJni.addCFDLinkNode()
        CFDLinkNativeJni.setBleConnectType(port)
        CFDLinkNativeJni.addSendDataEvent(router)
        // The lambda reads port when a reply arrives, so port is assigned before the device
        // starts.
        dev.setOutput { CFDLinkNativeJni.parseCFDLinkPacket(it, port) }
        dev.start()
        waitFor { "onNewDeviceOnline ${dev.vid},${dev.pid},${dev.ch}" in calls }
        return DeviceManager.getCFDLinkByID(dev.vid, dev.pid, dev.ch)!!
    }

    /** Reads every attribute, as WaitForAttributesSuspend does, and waits until the values are stored. */
    private fun readAll(device: CFDLinkDevice) {
        DeviceManager.queryDevicesInfo(device)
        // Devices that address attributes by id answer one customWriteBoyaCommandCallBack per
        // stored value, so a device holding five values needs five of them; other devices are
        // expected to answer with one onDeviceBackAttrSuccessful.
        val (reply, count) = if (dev.attrIds) "customWriteBoyaCommandCallBack" to dev.values.size else "onDeviceBackAttrSuccessful" to 1
        waitFor { device.missingAttribute() == 0 && calls.count { it.startsWith(reply) } >= count }
    }

    private fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out; calls: $calls", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        dev.stop()
        CFDLinkNativeJni.removeSendDataEvent(router)
        CFDLinkNativeJni.unRegisterDeviceInfo(statusListener)
        DeviceManager.unRegisterDeviceManagerListeners(dmListener)
    }

    @Test
    fun announcedRecorderComesOnlineAndIsReadCompletely() {
        val device = connect(SimulatedDevice.recorder()) as BoYaAiRecDevice
        assertEquals(listOf(2, 28, 1, 1), listOf(device.vid, device.pid, device.ch_id, device.connectType))
        assertEquals("UTF-8", device.characterEncoding)
        readAll(device)
        assertEquals("Recorder", device.deviceName)
        assertEquals("SIM2800000001", device.deviceSn)
        assertEquals("V1.2", device.version)
        assertEquals(0x12, device.micGain)
        assertEquals(10000000, device.recordingFileCapacity)
    }

    @Test
    fun setValueReachesDeviceAndItsEchoTheModel() {
        val device = connect(SimulatedDevice.recorder()) as BoYaAiRecDevice
        readAll(device)
        CFDLinkNativeJni.setBOYAMicSingleValueAttr(2, 28, 1, BoYaAiRecAttrId.MIC_GAIN, 0x16)
        waitFor { device.micGain == 0x16 }
        assertArrayEquals(byteArrayOf(0x16), dev.values[BoYaAiRecAttrId.MIC_GAIN])
        // 22 in the logged byte list is 0x16, the value just set.
        assertTrue("customWriteBoyaCommandCallBack 2,28,1,4,1,0,0,0,[22]" in calls)
        // a set for a device that is not online is dropped
        CFDLinkNativeJni.setBOYAMicSingleValueAttr(2, 29, 1, BoYaAiRecAttrId.MIC_GAIN, 0x11)
        // The write to pid 29 is dropped, and this next write still reaches the device, so later
        // writes keep flowing; MIC_GAIN keeps 0x16 rather than 0x11.
        CFDLinkNativeJni.setBOYAMicByteArrValueAttr(2, 28, 1, BoYaAiRecAttrId.TIME_SETTING, byteArrayOf(1, 2, 3, 4))
        waitFor { dev.values[BoYaAiRecAttrId.TIME_SETTING]?.toList() == listOf<Byte>(1, 2, 3, 4) }
        assertArrayEquals(byteArrayOf(0x16), dev.values[BoYaAiRecAttrId.MIC_GAIN])
    }

    @Test
    fun aliasSetIsStoredAndReported() {
        val device = connect(SimulatedDevice.recorder())
        readAll(device)
        CFDLinkNativeJni.setDeviceAliasName(2, 28, 1, "Desk")
        // The alias is checked in three places: the callback, the device's stored alias and the
        // model.
        waitFor { "updateDeviceAliasCb 2,28,1,0,Desk" in calls }
        assertEquals("Desk", dev.alias)
        assertEquals("Desk", device.deviceAliasName)
    }

    @Test
    fun phoneTimeChangeSyncsDeviceTime() {
        val device = connect(SimulatedDevice(2, 60, 1, false))
        readAll(device)
        val sync = device.getDeviceAttributeByName("SyncTime")!!
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // The wait ends once the sync attribute holds a positive number after the time-change
        // broadcast.
        waitFor { (sync.value as Int) > 0 }
        val cal = Calendar.getInstance()
        // The expected value is UTC seconds plus the zone and daylight offsets, less 28800. Up to
        // 10 seconds of drift is allowed, and the device must hold the same number as a Long at
        // attrs[1]["v"].
        val expected = System.currentTimeMillis() / 1000 + (cal[Calendar.ZONE_OFFSET] + cal[Calendar.DST_OFFSET]) / 1000 - 28800
        assertTrue(Math.abs(expected - (sync.value as Int)) < 10)
        assertEquals((sync.value as Int).toLong(), dev.attrs[1]["v"])
    }

    @Test
    fun jsonAttributeTreeIsStoredByPath() {
        val device = connect(SimulatedDevice(2, 60, 1, false))
        readAll(device)
        val gain = device.getDeviceAttributeByName("Gain")!!
        // Attributes are looked up by name; Gain's path bytes and value come from the simulated
        // device's tree.
        assertEquals(listOf<Byte>(4, 1, 0, 0), gain.path.toList())
        assertEquals(2, gain.value)
        assertEquals(1, device.getDeviceAttributeByName("Label")!!.readOnly)
        // hidden, kept for its name; its path is the group-set path
        assertEquals(1, device.getDeviceAttributeByName("Group Set")!!.attribute)
        device.setGroupSet(7)
        // setGroupSet writes through the hidden attribute's path, and the value lands in the
        // device's attrs[2].
        waitFor { dev.attrs[2]["v"] == 7L }
    }

    @Test
    fun silentDeviceGoesOffline() {
        connect(SimulatedDevice.recorder())
        dev.stopAnnouncing()
        // Once the device stops announcing, the core must report it offline within 9 seconds and
        // drop its model.
        waitFor(9000) { "onDeviceOffline 2,28,1" in calls }
        assertNull(DeviceManager.getCFDLinkByID(2, 28, 1))
    }

    @Test
    fun soloVariantGetsItsModelAndKeyEventsArrive() {
        // The solo variant, announced as pid 36 as the key-event call below shows, gets the
        // BoyaNotraSoloAttributesBean model instead of the recorder's.
        val device = connect(SimulatedDevice.solo()) as BoyaNotraSoloAttributesBean
        readAll(device)
        assertEquals(90, device.mBatteryPercentage)
        assertEquals("Recorder", device.mBleName)
        dev.sendKeyEvent(3)
        waitFor { "onSendKeyDownEventCb 2,36,1,3" in calls }
    }
}
