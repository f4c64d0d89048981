/*
 * Waits for a device's attributes to arrive and then publishes the device. deviceUpdateWatcher
 * looks the device up, asks DeviceManager to query its info, and polls missingAttribute() once a
 * second until it reports 0. It then records the device on the owner and sends its Gson JSON
 * through attrSink on the main thread.
 */
package app.ble.device

import android.util.Log
import com.google.gson.Gson
import com.valvolia.device.DeviceManager
import com.valvolia.device.bean.BoYaAiRecDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun deviceUpdateWatcher(vid: Int, pid: Int, chId: Int,  owner: DeviceBridgePlugin) {
    val dev = DeviceManager.getCFDLinkByID(vid, pid, chId)
    // An unknown id returns at once with nothing sent.
    if (dev != null) {
        DeviceManager.queryDevicesInfo(dev)
        var missing = dev.missingAttribute()
        val timeout = 60
        val startTime = System.currentTimeMillis() // 获取循环开始时间
        while (missing != 0) {
            val currentTime = System.currentTimeMillis() // 获取当前时间
            // Uses whole elapsed seconds, so 59 999 ms still loops; at 60 s it returns without
            // publishing.
            if ((currentTime - startTime) / 1000 >= timeout) {
                return // 超时结束循环
            }
            missing = dev.missingAttribute()
            delay(1000L)
        }
        // The device's JSON is built and sent on the main thread.
        withContext(Dispatchers.Main){
            // Only a BoYaAiRecDevice becomes connectedDevice; attributesLoaded is set for every device.
            if (dev is BoYaAiRecDevice) owner.connectedDevice = dev
            owner.attributesLoaded = true
            val json = Gson().toJson(dev)
            Log.d("TAG", "onNewDeviceOnline: ${json.length}-- $json")
            // A null attrSink drops the JSON, but the owner's flags are already set.
            owner.attrSink?.success(json)
        }
    }
}
