/*
 * Runs the USB HID transport against a simulated recorder attached through Robolectric's USB
 * shadows. attach() plugs the recorder in and waits for the DeviceManager listener to report it
 * online. Tests then query attributes, set values or unplug it, and watch the listener calls, the
 * mounted port number and the private connection and handshake fields. Several tests also attach a
 * device of another vendor to check that it is never bound and never disturbs the recorder already
 * bound.
 */
package com.valvolia.device

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** The USB HID transport as the plugin starts it: CFDLinkNativeJni.init, then CFDLinkHidManager.init(BOYA_CENTRAL). */
@RunWith(RobolectricTestRunner::class)
class CFDLinkHidManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dev = SimulatedDevice.recorder()
    private var link = UsbDeviceLink(app, dev)
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Only online and offline are recorded, and tests compare calls against exact lists, so an
     * extra online call would fail them.
     */
    private val listener = object : DeviceManagerListener {
        override fun onAllDeviceAttributeReadyCallBack(ready: Boolean) {}
        override fun onDeviceRefreshCallBack(devices: ArrayList<CFDLinkDevice>?) {}
        override fun onDeviceUpdateTime(vid: Int, pid: Int, ch: Int, time: Long) {}
        override fun onDeviceOffline(vid: Int, pid: Int, ch: Int) { calls.add("offline $vid,$pid,$ch") }
        override fun onNewDeviceOnline(vid: Int, pid: Int, ch: Int) { calls.add("online $vid,$pid,$ch") }
    }

    @Before
    fun start() {
        // Clearing the models first keeps devices from an earlier test out of the lookups. The
        // listener is registered before any attach, so the first online call is not missed.
        DeviceManager.cleanDevice()
        CFDLinkNativeJni.init(app, 0)
        CFDLinkHidManager.getInstance().init(app, ProjectType.BOYA_CENTRAL)
        DeviceManager.registerDeviceManagerListener(listener)
        DeviceManager.initDeviceList(2)
    }

    @After
    fun stop() {
        // The link is detached and the looper idled before the device stops and onDestroy runs, so
        // the detach is handled while the transport is still alive.
        link.detach()
        shadowOf(Looper.getMainLooper()).idle()
        dev.stop()
        DeviceManager.unRegisterDeviceManagerListeners(listener)
        CFDLinkHidManager.getInstance().onDestroy()
    }

    private fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            // Idling the main looper on each pass lets broadcasts and callbacks posted to it run
            // while the test waits.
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
        // Over USB HID the connect type is 0, whereas the BLE join in DeviceCoreTest gives 1.
        assertEquals(0, device.connectType)
        DeviceManager.queryDevicesInfo(device)
        // The wait ends when missingAttribute() returns 0; the values checked below are those the
        // simulated recorder holds.
        waitFor { device.missingAttribute() == 0 }
        assertEquals("Recorder", device.deviceName)
        assertEquals(0x12, device.micGain)
        assertEquals(10000000, device.recordingFileCapacity)
    }

    @Test
    fun setValueReachesTheDevice() {
        val device = attach()
        CFDLinkNativeJni.setBOYAMicSingleValueAttr(2, 28, 1, BoYaAiRecAttrId.MIC_GAIN, 0x16)
        // The first wait proves the write reached the simulated device, and the second that the
        // model was updated after it.
        waitFor { dev.values[BoYaAiRecAttrId.MIC_GAIN]?.toList() == listOf<Byte>(0x16) }
        waitFor { device.micGain == 0x16 }
    }

    @Test
    fun detachTakesItOffline() {
        attach()
        link.detach()
        waitFor { "offline 2,28,1" in calls }
        assertNull(DeviceManager.getCFDLinkByID(2, 28, 1))
        // -1 is the port number when nothing is mounted, which the foreign-vendor test also
        // expects.
        assertEquals(-1, CFDLinkHidManager.getInstance().mountHidPortNum)
    }

    @Test
    fun deviceOfAnotherVendorIsIgnored() {
        UsbDeviceLink(app, SimulatedDevice(2, 28, 3, true), 0x1234).attach()
        shadowOf(Looper.getMainLooper()).idle()
        // Vendor 0x1234 is not bound: no port is mounted, and after 1.2 seconds no online or
        // offline call has arrived.
        assertEquals(-1, CFDLinkHidManager.getInstance().mountHidPortNum)
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(calls.isEmpty())
        // the recorder plugged in beside it is bound, and still answers after one more attach
        val device = attach()
        // A second foreign device attached while the recorder is bound must not disturb it. The
        // full attribute read afterwards, and the single online call, show the recorder stayed
        // bound.
        UsbDeviceLink(app, SimulatedDevice(2, 60, 3, false), 0x1234).attach()
        Thread.sleep(500)
        DeviceManager.queryDevicesInfo(device)
        waitFor { device.missingAttribute() == 0 }
        assertEquals(listOf("online 2,28,1"), calls)
    }

    @Test
    fun listenerThatUnregistersItselfLeavesTheReadLoopRunning() {
        val hid = CFDLinkHidManager.getInstance()
        hid.registerHidCFDLinkEventListener(object : CFDLinkHidManager.OnHidCFDLinkEventListener {
            override fun onCFHidConnected() {}
            override fun onCFDisConnected() {}
            override fun onCFConnectedError(error: Int) {}
            // Removing the listener from inside its own read callback must not end the read loop,
            // which the attribute read below still needs to complete.
            override fun onReadCallback(status: Int, bytes: ByteArray?) { hid.unRegisterHidListener(this) }
            override fun onWriteCallback(length: Int, bytes: ByteArray?) {}
        })
        val device = attach()
        DeviceManager.queryDevicesInfo(device)
        waitFor { device.missingAttribute() == 0 }
    }

    @Test
    fun anotherAttachKeepsTheOpenConnection() {
        attach()
        val opened = getField<UsbDeviceConnection>(CFDLinkHidManager.getInstance(), "mDeviceConnection")
        // The foreign attach must leave the same connection object in place, so the recorder's
        // connection is not reopened.
        UsbDeviceLink(app, SimulatedDevice(2, 28, 3, true), 0x1234).attach()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(opened, getField<UsbDeviceConnection>(CFDLinkHidManager.getInstance(), "mDeviceConnection"))
    }

    @Test
    fun unpluggingAnotherDeviceLeavesTheBoundOneOnline() {
        val device = attach()
        val other = UsbDeviceLink(app, SimulatedDevice(2, 28, 3, true), 0x1234)
        other.attach()
        shadowOf(Looper.getMainLooper()).idle()
        // Unplugging the foreign device must not take the recorder offline: no offline call is
        // recorded, and its attributes still read completely.
        other.detach()
        shadowOf(Looper.getMainLooper()).idle()
        DeviceManager.queryDevicesInfo(device)
        waitFor { device.missingAttribute() == 0 }
        assertEquals(listOf("online 2,28,1"), calls)
    }

    @Test
    fun detachReleasesTheConnectionAndTheHandshake() {
        attach()
        val hid = CFDLinkHidManager.getInstance()
        // the unplug as the system reports it; the read the app queued stays pending
        val manager = app.getSystemService(UsbManager::class.java)
        // Unlike link.detach(), this removes the device and sends the detach broadcast directly;
        // the manager must still clear its connection and its hasConnect flag.
        shadowOf(manager).removeUsbDevice(link.usbDevice)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, link.usbDevice))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(getField<UsbDeviceConnection?>(hid, "mDeviceConnection"))
        assertFalse(getField<Boolean>(hid, "hasConnect"))
    }

    @Test
    fun deviceWithoutHidInterfaceIsNotOpenedAfterAnother() {
        attach()
        link.detach()
        waitFor { "offline 2,28,1" in calls }
        // same vendor, one vendor-specific interface only
        val plain = UsbDevice.Builder("/dev/bus/usb/002/001", 0x2E88, 28, 0, 0, 0, "Simulated", "Plain", "1.0",
            arrayOf(UsbConfiguration(1, "", 0x80, 50).apply {
                setInterfaces(arrayOf(UsbInterface(0, 0, "Vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
                    setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                        UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)))
                }))
            }), "PLAIN", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "PLAIN" })
        val manager = app.getSystemService(UsbManager::class.java)
        shadowOf(manager).addOrUpdateUsbDevice(plain, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plain))
        shadowOf(Looper.getMainLooper()).idle()
        // The manager opens nothing for it, even though the recorder bound before has gone
        // offline.
        assertNull(getField<UsbDeviceConnection?>(CFDLinkHidManager.getInstance(), "mDeviceConnection"))
        // The plain device is removed and its detach is broadcast, so it is not left in the shared
        // manager for later tests.
        shadowOf(manager).removeUsbDevice(plain)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, plain))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
