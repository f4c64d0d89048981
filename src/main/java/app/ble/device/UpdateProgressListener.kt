/*
 * Forwards device update progress to manager.subscriptionSink as "updating" events, sending only
 * when the whole percent changes; manager.lastIndex holds the last percent sent.
 */
package app.ble.device

import android.util.Log
import com.valvolia.device.CFDLinkNativeJni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class UpdateProgressListener(private val manager: DeviceBridgePlugin) : CFDLinkNativeJni.DeviceUpdateProgress {
    override fun onStart() {
        Log.d("TAG", "onStart: 开始升级")
        // -1 lies outside 0–100, so the first report after a start is always sent, even at 0.
        manager.lastIndex = -1
    }

    override fun onDeviceUpdateProgress(sliceIndex: Int, totalSliceSize: Int, progress: String) {
        // progress is read as a fraction and truncated: "0.257" gives 25.7, then 25.
        val percent = (progress.toFloat() * 100).toInt()
        if (manager.lastIndex != percent) {
            manager.lastIndex = percent
            Log.d(
                "TAG", "onDeviceUpdateProgress: $percent"
            )
            val data = mapOf("event" to "updating", "index" to percent)
            CoroutineScope(Dispatchers.Main).launch {
                manager.subscriptionSink(data)
            }
        }
    }
}
