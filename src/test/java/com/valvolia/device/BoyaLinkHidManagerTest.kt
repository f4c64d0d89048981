/*
 * Exercises the BoyaLinkHidManager singleton with its simulated receiver registered and permitted
 * before init, so init opens it without an attach broadcast. Tests read the private connection by
 * reflection. They also count the bytes written to the shadow connection's outgoing stream, to see
 * whether status polls are still being sent.
 */
package com.valvolia.device

import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Looper
import device.SimulatedDevice
import host.UsbDeviceLink
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.util.ReflectionHelpers.getField

/** The BoyaLink receiver (vendor 0x2F05, product 0x1394) plugged in with permission before init. */
@RunWith(RobolectricTestRunner::class)
class BoyaLinkHidManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(UsbManager::class.java)
    private val hid = BoyaLinkHidManager.instance
    private val receiver = UsbDeviceLink(app, SimulatedDevice(2, 28, 3, true), 0x2F05, 0x1394).usbDevice

    private val connection get() = getField<UsbDeviceConnection?>(hid, "mDeviceConnection")

    @Before
    fun start() {
        shadowOf(manager).addOrUpdateUsbDevice(receiver, true)
        hid.init(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        hid.onDestroy()
        shadowOf(manager).removeUsbDevice(receiver)
    }

    /** Bytes the app has written to the device since the last call. */
    private fun drain(): Int {
        // available() counts what is buffered now and skip consumes exactly that much, so bytes
        // written between the two calls wait for the next drain.
        val out = shadowOf(connection!!).outgoingDataStream
        val n = out.available()
        out.skip(n.toLong())
        return n
    }

    @Test
    fun statusPollingResumesAfterTheFirmwareVersionRequest() {
        hid.getFWVersion(0)
        // 200 ms of main-looper time is allowed for the firmware-version request to complete,
        // after which the static readingState flag must be true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(BoyaLinkHidManager.readingState)
    }

    @Test
    fun anotherAttachKeepsTheOpenConnection() {
        val opened = connection
        assertNotNull(opened)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, receiver))
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(opened, connection)
    }

    @Test
    fun stopTimerStopsEveryStatusPoll() {
        hid.startCountDown()
        shadowOf(Looper.getMainLooper()).idle()
        // The waits are real sleeps. The 100 ms after stopTimer lets a write already under way
        // land before the first drain resets the count, so the final 1500 ms must add no new
        // bytes.
        Thread.sleep(1500)
        hid.stopTimer()
        Thread.sleep(100)
        drain()
        Thread.sleep(1500)
        assertEquals(0, drain())
    }

    @Test
    fun onDestroyReleasesTheConnectionAndInitOpensItAgain() {
        hid.onDestroy()
        assertNull(connection)
        hid.init(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(connection)
    }
}
