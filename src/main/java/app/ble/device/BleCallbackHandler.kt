/*
 * Turns SoakBle callbacks into maps sent to manager.scanSink, each tagged by a "connectState"
 * value that names the callback, and keeps scanning and reconnection going around them.
 * connectSuccessful stores the device mac in MMKV under "mac", and scanningBle reconnects to that
 * mac when it is seen again and is not already connected or connecting. A failed connect or a
 * disconnection restarts scanning when the scan state is idle, and every finished scan schedules
 * delayedScanStarter.
 */
package app.ble.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.util.Log
import ble.ScanConstants
import data.BleDevice
import data.ScanState
import exception.BleException
import manager.BleManagerHolder
import com.valvolia.device.DeviceManager
import com.valvolia.device.manager.BoYaAiRedFileManager
import com.selteren.ble2.SoakBle
import com.selteren.ble2.SoakBleCallBack
import com.belraro.native_sync.EmptyMtuCallback
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BleCallbackHandler(private val manager: DeviceBridgePlugin) : SoakBleCallBack {
    override fun connectSuccessful(
        bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int
    ) {
        val deviceBle = BleManagerHolder.INSTANCE
        // Stops a running scan once a link is up, so the scan does not keep going while connected;
        // in other scan states nothing is cancelled.
        if (ScanConstants.SENTINEL.state == ScanState.STATE_SCANNING) {
            SoakBle.getInstance().cancelScanning()
        }
        // Asks for an MTU of 200 on the new link; with EmptyMtuCallback passed, this class does
        // nothing with the result.
        deviceBle.requestMtu(bleDevice, 200, EmptyMtuCallback())

        // scanningBle compares each scanned device against this stored mac for auto-connect, so
        // the most recent successful connection is the one that gets reconnected.
        MMKV.defaultMMKV().encode("mac", bleDevice?.mac)

        // sn is null when the device or its broadcast data is null, and "" when parseBroadcastName
        // returns null; the other event maps use the same pattern.
        val broadcastData = bleDevice?.let { manager.getBroadcastData(it) }
        manager.scanSink?.success(
            mapOf(
                "connectState" to "connectSuccessful",
                "name" to bleDevice?.name,
                "mac" to bleDevice?.mac,
                "sn" to broadcastData?.let { DeviceBridgePlugin.parseBroadcastName(it) ?: "" }
            )
        )
    }

    override fun onCFDisConnected() {
    }

    override fun onCFHidConnected() {
    }

    override fun onStartConnect(bleDevice: BleDevice?) {
        Log.d("SoakBleCallBack", "onStartConnect: ")
        val broadcastData = bleDevice?.let { manager.getBroadcastData(it) }
        manager.scanSink?.success(
            mapOf(
                "connectState" to "onStartConnect",
                "name" to bleDevice?.name,
                "mac" to bleDevice?.mac,
                "sn" to broadcastData?.let { DeviceBridgePlugin.parseBroadcastName(it) ?: "" }
            )
        )
    }

    override fun onConnectFail(
        bleDevice: BleDevice?, exception: BleException?
    ) {
        val broadcastData = bleDevice?.let { manager.getBroadcastData(it) }
        manager.scanSink?.success(
            mapOf(
                "connectState" to "onConnectFail",
                "name" to bleDevice?.name,
                "mac" to bleDevice?.mac,
                "sn" to broadcastData?.let { DeviceBridgePlugin.parseBroadcastName(it) ?: "" }
            )
        )
        // A failed connect restarts scanning only from the idle state; if a scan is already
        // running it is left alone, not started twice.
        if (ScanConstants.SENTINEL.state == ScanState.STATE_IDLE) {
            SoakBle.getInstance().startScan()
        }
    }

    override fun onDisConnected(
        isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int
    ) {
        Log.d(
            "SoakBleCallBack",
            "onDisConnected: isActive: $isActiveDisConnected, Device: ${bleDevice?.name}, Gatt: $gatt, Status: $status"
        )
        // The connection fields are reset before the event is sent, so code that reads manager
        // afterwards already sees no connected device and attributes not loaded.
        manager.attributesLoaded = false
        manager.connectedDevice = null

        val broadcastData = bleDevice?.let { manager.getBroadcastData(it) }
        manager.scanSink?.success(
            mapOf(
                "connectState" to "onDisConnected",
                "name" to bleDevice?.name,
                "mac" to bleDevice?.mac,
                "sn" to broadcastData?.let { DeviceBridgePlugin.parseBroadcastName(it) ?: "" }
            )
        )

        DeviceManager.cleanDevice()

        // As in onConnectFail, scanning restarts only when idle; this restart is separate from the
        // delayed one that onScanFinished schedules.
        if (ScanConstants.SENTINEL.state == ScanState.STATE_IDLE) {
            SoakBle.getInstance().startScan()
        }
        // Commands still queued for the lost device are cancelled so they do not stay pending
        // after the link is gone.
        BoYaAiRedFileManager.cancelAllPendingCommands()
    }

    override fun onLeScan() {
    }

    override fun scanningBle(bleDevice: BleDevice?) {
        if (bleDevice != null) {
            // Each scan result overwrites the stored advertisement for its mac, so the map keeps
            // the latest scanRecord per device; a null device stores nothing.
            manager.advertisementData[bleDevice.mac] = bleDevice.scanRecord
        }
        // 如果上一次连接的设备匹配且没有被连接, 则立即尝试连接
        val lastConnectedDevice = MMKV.defaultMMKV().decodeString("mac")
        val scanRecord = bleDevice?.scanRecord
        // Auto-connect applies only when the scanned mac equals the value returned by
        // MMKV's "mac" entry.
        if (lastConnectedDevice == bleDevice?.mac) {
            val deviceBle = BleManagerHolder.INSTANCE
            val device: BluetoothDevice? = deviceBle.bluetoothAdapter.getRemoteDevice(lastConnectedDevice)
            val connectionState =
                deviceBle.bluetoothManager.getConnectionState(
                    device, BluetoothProfile.GATT
                )
            // Connects when the state is disconnected or disconnecting; connected or connecting
            // devices are skipped so a second connect is not issued.
            if (connectionState != BluetoothProfile.STATE_CONNECTED && connectionState != BluetoothProfile.STATE_CONNECTING) {
                SoakBle.getInstance().connectBle(bleDevice)
            }
        }
        // Unlike the other events, sn here is parsed from the fresh scanRecord rather than from
        // getBroadcastData, and rssi is included.
        manager.scanSink?.success(
            mapOf(
                "connectState" to "scanningBle",
                "name" to bleDevice?.name,
                "mac" to bleDevice?.mac,
                "rssi" to bleDevice?.rssi,
                "sn" to scanRecord?.let { DeviceBridgePlugin.parseBroadcastName(it) ?: "" }
            )
        )
    }

    override fun onWriteFailure() {

    }

    override fun onWriteSuccess(
        current: Int, total: Int, justWrite: ByteArray?
    ) {
    }

    override fun onReadFailure(exception: BleException?) {}
    override fun onReadSuccess(data: ByteArray?) {}
    override fun onReadWriteCharacteristicsEmpty() {}
    override fun onCFConnectedError(errorCode: Int) {}
    override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
        Log.d("SoakBleCallBack", "onScanFinished: Scanned devices: ${scanResultList?.size ?: 0}")
        // Only connectState is set, so receivers get no device fields for a finished scan.
        manager.scanSink?.success(
            mapOf(
                "connectState" to "onScanFinished"
            )
        )
        // Closes the scan loop: every finished scan schedules another scan after 3 s while no
        // device is connected, unless bleCancelScan ended it. Each call creates a new scope that
        // is never cancelled here.
        CoroutineScope(Dispatchers.IO).launch {
            delayedScanStarter(manager)
        }
    }

    override fun onScanStarted(success: Boolean) {
    }


    override fun onNotifySuccess() {
        Log.d("SoakBleCallBack", "onNotifySuccess: ")
    }

    override fun onNotifyFailure() {
    }

    override fun onRssiFailure(exception: BleException?) {
    }

    override fun onRssiSuccess(rssi: Int) {
    }

    override fun onDestroy() {
    }

    override fun onCharacteristicChanged(data: ByteArray?) {
    }
}
