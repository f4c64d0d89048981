/*
 * For each connected device whose connectType matches, sends missing-attribute requests with
 * arguments 7 then 2, 400 ms apart.
 */
package com.valvolia.device

import kotlinx.coroutines.delay

internal suspend fun reSubscribeDeviceTask(connectType: Int) {
    DeviceManager.currentConnectedCFDLinkDevice.values.forEach {
        if (it.connectType == connectType) {
            it.getDeviceInfoByMissingAttribute(7)
            delay(400)
            it.getDeviceInfoByMissingAttribute(2)
        }
    }
}
