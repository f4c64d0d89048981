/*
 * Looks up a device by vid, pid and chId, asks it for its info, then polls once a second until it
 * reports no missing attribute or 60 seconds pass. On success it switches to the main thread,
 * marks attributes loaded, keeps supported devices on the plugin and sends the device as JSON to
 * deviceAttrSink. On timeout it only marks them not loaded.
 */
package com.belraro.native_sync

import android.util.Log
import com.google.gson.Gson
import com.valvolia.device.DeviceManager
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.BoyaNotraSoloAttributesBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class WaitForAttributesSuspend(
    private val vid: Int,
    private val pid: Int,
    private val chId: Int,
    private val plugin: NativeSyncPlugin,
) {
    suspend operator fun invoke() {
        // When no device matches, nothing is queried and setAttributesLoaded is never called.
        val device = DeviceManager.getCFDLinkByID(vid, pid, chId) ?: return
        DeviceManager.queryDevicesInfo(device)
        val startTime = System.currentTimeMillis()
        val timeoutSeconds = 60

        var missingAttribute = device.missingAttribute()
        while (missingAttribute != 0) {
            // Give up once the device has not reported all attributes within the timeout
            if ((System.currentTimeMillis() - startTime) / 1000 >= timeoutSeconds) {
                plugin.attributesLoaded = false
                return
            }
            missingAttribute = device.missingAttribute()
            delay(1000)
        }

        withContext(Dispatchers.Main) {
            // Other device types are still serialized and sent below, but they are not stored as
            // connectedDevice.
            if (device is BoYaAiRecDevice || device is BoyaNotraSoloAttributesBean) {
                plugin.connectedDevice = device
            }
            plugin.attributesLoaded = true
            val json = Gson().toJson(device)
            Log.d("TAG", "onNewDeviceOnline: " + json.length + "-- " + json)
            plugin.deviceAttrSink?.success(json)
        }
    }
}
