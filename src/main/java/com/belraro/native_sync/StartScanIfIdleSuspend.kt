/*
 * After a three-second wait, starts a SoakBle scan only when no BLE device is connected.
 */
package com.belraro.native_sync

import com.selteren.ble2.SoakBle
import manager.BleManagerHolder
import kotlinx.coroutines.delay

internal class StartScanIfIdleSuspend {
    suspend operator fun invoke() {
        delay(3000)
        if (BleManagerHolder.INSTANCE.allConnectedDevice.isEmpty()) {
            SoakBle.getInstance().startScan()
        }
    }
}
