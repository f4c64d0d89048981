// Stand-in for the USB side of the receiver (host glue, test scope): puts the simulated device (device.SimulatedDevice)
// on the bus behind Robolectric's USB shadows as a HID device: vendor 0x2E88, one HID interface with an IN and an OUT
// endpoint, 64-byte reports. attach() lists it with permission granted and broadcasts ACTION_USB_DEVICE_ATTACHED; the
// device then says hello (a report starting 0x55) and sends each of its frames as 64-byte reports, zero-padded, from
// its own threads; what the app writes to the OUT endpoint reaches the device. detach() takes it off the bus and
// broadcasts ACTION_USB_DEVICE_DETACHED. Robolectric does not expose the connection the app opened (CFDLinkHidManager's
// mDeviceConnection) nor its pending read request: they are looked up by reflection.
package host

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.valvolia.device.CFDLinkHidManager
import device.SimulatedDevice
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField
import java.io.IOException
import java.io.PipedOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class UsbDeviceLink @JvmOverloads constructor(
    private val context: Context,
    val device: SimulatedDevice,
    vendorId: Int = 0x2E88,
    productId: Int = device.pid,
) {
    val usbDevice: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/%03d".format(++address), vendorId, productId, 0, 0, 0, "Simulated", "Receiver", "1.0",
        arrayOf(UsbConfiguration(1, "", 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                    UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)))
            }))
        }), device.sn, false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = device.sn
    })

    // each link its own bus address: UsbManager keys devices by name, and UsbDevice.equals compares names
    private companion object { var address = 0 }

    private val manager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val reports = LinkedBlockingQueue<ByteArray>()
    @Volatile private var session = 0
    @Volatile private var connection: UsbDeviceConnection? = null

    fun attach() {
        val s = ++session
        val before = openedConnection()
        reports.clear()
        reports.put(ByteArray(64).also { it[0] = 0x55 })
        device.setOutput { frame -> for (i in frame.indices step 64) reports.put(frame.copyOfRange(i, minOf(i + 64, frame.size)).copyOf(64)) }
        thread(isDaemon = true, name = "usb-in") { awaitConnection(s, before)?.let { toHost(s, it) } }
        thread(isDaemon = true, name = "usb-out") { awaitConnection(s, before)?.let { fromHost(s, it) } }
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        device.start()
    }

    fun detach() {
        session++
        device.stopAnnouncing()
        device.setOutput { }
        shadowOf(manager).removeUsbDevice(usbDevice)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        val c = connection ?: return
        connection = null
        // after the app's receiver has run: the app's pending read ends, as it does when a device is unplugged
        Handler(Looper.getMainLooper()).post { request(c)?.let { getField<PipedOutputStream>(it, "incomingDataPipedOutputStream").close() } }
    }

    private fun openedConnection(): UsbDeviceConnection? = getField(CFDLinkHidManager.getInstance(), "mDeviceConnection")

    /** The app opened [c] to this device and claimed its interface (the OUT pipe exists). */
    private fun claimed(c: UsbDeviceConnection) =
        getField<UsbDevice?>(CFDLinkHidManager.getInstance(), "mHidUsbDevice") == usbDevice && getField<Any?>(shadowOf(c), "outgoingDataPipedInputStream") != null

    /**
     * The connection the app uses now: it may open a new one to this device (another attach rescans the bus). The read
     * it queued on the old one stays pending: Robolectric waits in queue() and only then calls requestWait on the new
     * connection, where a real requestWait, entered before the reopen, returns that read; so the new connection is
     * handed the pending request until the app queues its own there.
     */
    @Synchronized
    private fun current(c: UsbDeviceConnection): UsbDeviceConnection =
        openedConnection()?.takeIf { it !== c && claimed(it) }
            ?.also {
                connection = it
                if (getField<Any?>(shadowOf(it), "dataListener") == null) setField(shadowOf(it), "dataListener", getField(shadowOf(c), "dataListener"))
            } ?: c

    private fun awaitConnection(s: Int, before: UsbDeviceConnection?): UsbDeviceConnection? {
        while (session == s) {
            val c = openedConnection()
            if (c != null && c !== before && claimed(c)) {
                connection = c
                return c
            }
            Thread.sleep(5)
        }
        return null
    }

    // the app's UsbRequest (its shadow) waiting on this connection, if any
    private fun request(c: UsbDeviceConnection): Any? =
        getField<Any?>(shadowOf(c), "dataListener")?.let { getField<Any>(it, "this$0") }

    /** One report per read the app queues: each goes into a fresh request, none into one already answered. */
    private fun toHost(s: Int, first: UsbDeviceConnection) {
        var c = first
        var answered: Any? = null
        while (session == s) {
            val report = reports.poll(20, TimeUnit.MILLISECONDS) ?: continue
            while (session == s) {
                c = current(c)
                val request = request(c)
                val pipe = request?.let { getField<Any?>(it, "incomingDataPipedInputStream") }
                if (pipe != null && pipe !== answered) {
                    answered = pipe
                    // as writeIncomingData does, and flushed: an unflushed pipe wakes its reader only once a second
                    try {
                        getField<PipedOutputStream>(request, "incomingDataPipedOutputStream").apply { write(report); flush() }
                    } catch (e: IOException) {
                    }
                    break
                }
                Thread.sleep(1)
            }
        }
    }

    /** What the app writes to the OUT endpoint, read as it comes (the app's writes are not flushed). */
    private fun fromHost(s: Int, first: UsbDeviceConnection) {
        var c = first
        val buf = ByteArray(1024)
        while (session == s) {
            c = current(c)
            val out = shadowOf(c).outgoingDataStream
            val n = out.available()
            if (n > 0) device.receive(buf.copyOf(out.read(buf, 0, minOf(n, buf.size)))) else Thread.sleep(2)
        }
    }
}
