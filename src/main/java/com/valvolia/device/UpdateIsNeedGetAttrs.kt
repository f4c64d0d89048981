/*
 * After a 50 ms pause, sets the device's isNeedGetAttrs to 0.
 */
package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice
import kotlinx.coroutines.delay

internal suspend fun updateIsNeedGetAttrsTask(device: CFDLinkDevice) {
    delay(50)
    device.isNeedGetAttrs = 0
}
