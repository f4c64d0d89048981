/*
 * Drives the BTwoAddUSBManager singleton against a simulated receiver registered in Robolectric's
 * USB manager shadow. Each test initialises the manager and records finish and fail from its
 * progress callback. attach() makes the receiver visible and broadcasts the attach, so the manager
 * can open it. The private connection field is read by reflection to see whether a connection is
 * held. Because the instance outlives each test, onDestroy runs and the receiver is removed after
 * every test.
 */
package com.valvolia.device

import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Looper
import device.SimulatedDevice
import host.UsbDeviceLink
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.getField

/** The B-two receiver (vendor 4310, product 18435) on the bus behind Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner::class)
class BTwoAddUSBManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(UsbManager::class.java)
    /**
     * getInstance returns one shared object, so state left by one test reaches the next unless
     * stop() releases it.
     */
    private val usb = BTwoAddUSBManager.getInstance()
    private val receiver = UsbDeviceLink(app, SimulatedDevice(2, 28, 3, true), 4310, 18435).usbDevice
    private val calls = CopyOnWriteArrayList<String>()

    private val connection get() = getField<UsbDeviceConnection?>(usb, "mDeviceConnection")

    @Before
    fun start() {
        usb.init(app)
        usb.addOnProgressCallback(object : BTwoAddUSBManager.DeviceUpdateProgress {
            override fun onStart() {}
            override fun onDeviceUpdateProgress(sliceIndex: Int, sliceSize: Int, progress: String) {}
            override fun onFinish() { calls.add("finish") }
            override fun onFail() { calls.add("fail") }
        })
    }

    @After
    fun stop() {
        usb.onDestroy()
        shadowOf(manager).removeUsbDevice(receiver)
    }

    private fun attach() {
        // Permission is granted here, and the main looper is idled after the broadcast so the
        // attach receiver runs before attach() returns.
        shadowOf(manager).addOrUpdateUsbDevice(receiver, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, receiver))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(ms: Long, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            // a writer retrying logs on every pass; Robolectric keeps each line in memory
            ShadowLog.clear()
            assertTrue("timed out; calls: $calls", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun updateAfterOneWithoutDeviceSendsItsSlices() {
        val firmware = File.createTempFile("btwo", ".bin").apply { writeBytes(ByteArray(100) { it.toByte() }); deleteOnExit() }
        usb.startUpdateBTwoDevice(firmware.path)
        // With no receiver attached, the first update must report fail within 12 seconds. The
        // second update, after attach, must then finish, so a failed run does not block the next
        // one.
        waitFor(12000) { "fail" in calls }
        attach()
        usb.startUpdateBTwoDevice(firmware.path)
        waitFor(5000) { "finish" in calls }
    }

    @Test
    fun anotherAttachKeepsTheOpenConnection() {
        attach()
        val opened = connection
        assertNotNull(opened)
        attach()
        assertSame(opened, connection)
    }

    @Test
    fun onDestroyReleasesTheConnection() {
        attach()
        usb.onDestroy()
        assertNull(connection)
        // init alone reopens the connection, since the receiver stays registered with the manager
        // until stop() removes it.
        usb.init(app)
        assertNotNull(connection)
    }
}
