/*
 * After a three-second wait, starts a SoakBle scan only when a6.a_2.n().h() is empty.
 */
package com.belraro.native_sync

import com.selteren.ble2.SoakBle
import kotlinx.coroutines.delay

internal class StartScanIfIdleSuspend {
    suspend operator fun invoke() {
        delay(3000)
        if (a6.a_2.n().h().isEmpty()) {
            SoakBle.getInstance().startScan()
        }
    }
}
