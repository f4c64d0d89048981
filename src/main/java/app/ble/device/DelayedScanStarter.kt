package app.ble.device

import manager.BleManagerHolder
import com.selteren.ble2.SoakBle
import kotlinx.coroutines.delay

/**
 * 延迟后若没有已连接的设备则启动扫描
 */
internal suspend fun delayedScanStarter(manager: DeviceBridgePlugin) {
    // The connection state is read once, 3000 ms later, and a scan starts only if nothing is
    // connected then and bleCancelScan has not stopped scanning.
    delay(3000)
    val deviceBle = BleManagerHolder.INSTANCE
    val devices = deviceBle.allConnectedDevice
    if (devices.isEmpty() && !manager.scanCancelled) {
        SoakBle.getInstance().startScan()
    }
}
