/*
 * Waits three seconds, then always starts a SoakBle scan.
 */
package com.belraro.native_sync

import com.selteren.ble2.SoakBle
import kotlinx.coroutines.delay

internal class StartScanDelayedSuspend {
    suspend operator fun invoke() {
        delay(3000)
        SoakBle.getInstance().startScan()
    }
}
