package com.valvolia.device

import android.os.Looper
import com.valvolia.device.attrid.BoYaAiRecAttrId
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.ProjectType
import device.SimulatedDevice
import host.UsbDeviceLink
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The USB HID transport as the plugin starts it: CFDLinkNativeJni.init, then CFDLinkHidManager.init(BOYA_CENTRAL). */
@RunWith(RobolectricTestRunner::class)
class CFDLinkHidManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dev = SimulatedDevice.recorder()
    private var link = UsbDeviceLink(app, dev)
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : DeviceManagerListener {
        override fun onAllDeviceAttributeReadyCallBack(ready: Boolean) {}
        override fun onDeviceRefreshCallBack(devices: ArrayList<CFDLinkDevice>?) {}
        override fun onDeviceUpdateTime(vid: Int, pid: Int, ch: Int, time: Long) {}
        override fun onDeviceOffline(vid: Int, pid: Int, ch: Int) { calls.add("offline $vid,$pid,$ch") }
        override fun onNewDeviceOnline(vid: Int, pid: Int, ch: Int) { calls.add("online $vid,$pid,$ch") }
    }

    @Before
    fun start() {
        DeviceManager.cleanDevice()
        CFDLinkNativeJni.init(app, 0)
        CFDLinkHidManager.getInstance().init(app, ProjectType.BOYA_CENTRAL)
        DeviceManager.registerDeviceManagerListener(listener)
        DeviceManager.initDeviceList(2)
    }

    @After
    fun stop() {
        link.detach()
        shadowOf(Looper.getMainLooper()).idle()
        dev.stop()
        DeviceManager.unRegisterDeviceManagerListeners(listener)
        CFDLinkHidManager.getInstance().onDestroy()
    }

    private fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out; calls: $calls", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun attach(): BoYaAiRecDevice {
        link.attach()
        waitFor { "online 2,28,1" in calls }
        return DeviceManager.getCFDLinkByID(2, 28, 1) as BoYaAiRecDevice
    }

    @Test
    fun attachedDeviceComesOnlineAndItsAttributesAreRead() {
        val device = attach()
        assertEquals(0, device.connectType)
        DeviceManager.queryDevicesInfo(device)
        waitFor { device.missingAttribute() == 0 }
        assertEquals("Recorder", device.deviceName)
        assertEquals(0x12, device.micGain)
        assertEquals(10000000, device.recordingFileCapacity)
    }

    @Test
    fun setValueReachesTheDevice() {
        val device = attach()
        CFDLinkNativeJni.setBOYAMicSingleValueAttr(2, 28, 1, BoYaAiRecAttrId.MIC_GAIN, 0x16)
        waitFor { dev.values[BoYaAiRecAttrId.MIC_GAIN]?.toList() == listOf<Byte>(0x16) }
        waitFor { device.micGain == 0x16 }
    }

    @Test
    fun detachTakesItOffline() {
        attach()
        link.detach()
        waitFor { "offline 2,28,1" in calls }
        assertNull(DeviceManager.getCFDLinkByID(2, 28, 1))
        assertEquals(-1, CFDLinkHidManager.getInstance().mountHidPortNum)
    }

    @Test
    fun deviceOfAnotherVendorIsIgnored() {
        UsbDeviceLink(app, SimulatedDevice(2, 28, 3, true), 0x1234).attach()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, CFDLinkHidManager.getInstance().mountHidPortNum)
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(calls.isEmpty())
        // the recorder plugged in beside it is bound, and still answers after one more attach rescans the bus
        val device = attach()
        UsbDeviceLink(app, SimulatedDevice(2, 60, 3, false), 0x1234).attach()
        Thread.sleep(500)
        DeviceManager.queryDevicesInfo(device)
        waitFor { device.missingAttribute() == 0 }
        assertEquals(listOf("online 2,28,1"), calls)
    }
}
