// Stand-in for the device's BLE radio (test scope: it drives Robolectric's Bluetooth shadows). It advertises the
// device to the phone's running LE scan, accepts the phone's GATT connection with the device's service (write
// d8528401, notify d8528402 + CCCD), hands every byte written to the write characteristic to the device, and sends
// the device's frames as notifications. Connection events and notifications come from the radio's own thread.
package host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import device.SimulatedDevice
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BleDeviceLink(
    mac: String,
    name: String,
    sn: String,
    serviceUuid: UUID = SCAN_UUID_PID_28,
    private val toDevice: (ByteArray) -> Unit,
) {
    companion object {
        val SCAN_UUID_PID_28: UUID = UUID.fromString("00004149-0000-1000-8000-00805F9B34FB")
        val SERVICE: UUID = UUID.fromString("d8528400-66f0-40ff-8f3d-bc7a9853e04a")
        val WRITE: UUID = UUID.fromString("d8528401-66f0-40ff-8f3d-bc7a9853e04a")
        val NOTIFY: UUID = UUID.fromString("d8528402-66f0-40ff-8f3d-bc7a9853e04a")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Puts the simulated device behind BLE at mac: it advertises its name and SN, and talks over the link. */
        fun of(device: SimulatedDevice, mac: String, serviceUuid: UUID = SCAN_UUID_PID_28) =
            BleDeviceLink(mac, device.name, device.sn, serviceUuid) { device.receive(it) }.also { device.setOutput(it::send) }

        fun adapter(): BluetoothAdapter =
            RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

        // Advertising data: flags, the 128-bit service UUID, the name, and a manufacturer element of 2 bytes + the SN.
        fun advert(name: String, serviceUuid: UUID, sn: String): ByteArray {
            val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
            fun element(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data
            return element(0x01, byteArrayOf(0x06)) + element(0x07, uuid) + element(0x09, name.toByteArray()) +
                element(0xFF, byteArrayOf(0x01, 0x00) + sn.toByteArray())
        }
    }

    val device: BluetoothDevice = adapter().getRemoteDevice(mac)
    private val advert = advert(name, serviceUuid, sn)
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "ble-radio").apply { isDaemon = true } }
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var phone: BluetoothGattCallback? = null
    @Volatile private var mtu = 23
    private val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    init {
        shadowOf(device).setName(name)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** One advert reaches every LE scan the phone runs. */
    fun advertise(rssi: Int) {
        shadowOf(adapter()).leScanCallbacks.toList().forEach { it.onLeScan(device, rssi, advert) }
    }

    /** Advertises every 500 ms from the radio's thread while no phone is connected. */
    fun startAdvertising(rssi: Int) {
        radio.scheduleWithFixedDelay({ if (gatt == null) runCatching { advertise(rssi) } }, 0, 500, TimeUnit.MILLISECONDS)
    }

    /** The device's frame reaches the phone as notifications of at most MTU - 3 bytes. */
    fun send(frame: ByteArray) = radio.execute {
        val g = gatt ?: return@execute
        for (start in frame.indices step mtu - 3) {
            val part = frame.copyOfRange(start, minOf(frame.size, start + mtu - 3))
            notify.value = part
            phone?.onCharacteristicChanged(g, notify, part)
        }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val callback = shadow.gattCallback
        // The phone's callback, with the writes to the write characteristic handed to the device first.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                if (state == BluetoothProfile.STATE_DISCONNECTED) gatt = null
                callback.onConnectionStateChange(g, status, state)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = callback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                callback.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) this@BleDeviceLink.mtu = mtu
                callback.onMtuChanged(g, mtu, status)
            }
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) =
                callback.onReadRemoteRssi(g, rssi, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (c.uuid == WRITE) toDevice(c.value.copyOf())
                callback.onCharacteristicWrite(g, c, status)
            }
        })
        phone = callback
        radio.execute {
            mtu = 23
            gatt = g
            g.connect()
        }
    }
}
