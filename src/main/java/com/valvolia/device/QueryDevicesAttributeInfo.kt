/*
 * Drains DeviceManager.commandQueue, querying each polled device's attributes. The isCanContinue
 * flag, read and set under DeviceManager.mutex, lets one drain run at a time. The finally block
 * restores the flag and timeOut even if a query throws.
 */
package com.valvolia.device

import com.valvolia.device.utils.LogUtil
import kotlinx.coroutines.sync.withLock

internal suspend  fun queryDevicesAttributeInfoTask() {
    DeviceManager.mutex.withLock {
        // A call that finds the flag cleared returns at once and leaves the queue untouched.
        if (!DeviceManager.isCanContinue) {
            return
        }
        DeviceManager.timeOut = DeviceManager.TIME_OUT_NORMAL
        DeviceManager.isCanContinue = false
    }
    try {
        LogUtil.e("DeviceManager", "queryDevicesAttributeInfo: commandQueue.size= ${DeviceManager.commandQueue.size}")
        // Emptiness is re-checked on every pass, so devices enqueued mid-drain are also processed;
        // a null poll is skipped.
        while (!DeviceManager.commandQueue.isEmpty()) {
            val device = DeviceManager.commandQueue.poll()
            device?.let { DeviceManager.queryDeviceAttributeInfo(it) }
        }
    } finally {
        DeviceManager.mutex.withLock {
            DeviceManager.timeOut = 3
            DeviceManager.isCanContinue = true
        }
    }
}
