/*
 * Loops endlessly: refreshes devices, gives listeners the current table, checks attribute
 * readiness, then waits one second.
 */
package com.valvolia.device

import kotlinx.coroutines.delay

internal suspend fun updateDevicesListTask() {
    while (true) {
        DeviceManager.updateCFDLinkDeviceList()
        DeviceManager.listeners.forEach { listener ->
            listener.onDeviceRefreshCallBack(DeviceManager.getCFDLinkDeviceTable())
        }
        DeviceManager.checkAllDeviceAttributeReady()
        delay(1000)
    }
}
