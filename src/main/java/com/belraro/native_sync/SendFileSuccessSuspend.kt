/*
 * Singleton that logs a debug line and then calls BoYaNotraSoloFileManager.sendSuccess, in that
 * order.
 */
package com.belraro.native_sync

import android.util.Log
import com.valvolia.device.manager.BoYaNotraSoloFileManager

internal object SendFileSuccessSuspend {
    suspend operator fun invoke() {
        Log.d("NativeSyncPlugin", "BoYaNotraSoloFileManager.sendSuccess")
        BoYaNotraSoloFileManager.sendSuccess()
    }
}
