/*
 * Waits for a network-state broadcast that shows Wi-Fi connected to targetSsid. It then
 * unregisters itself, sets WiFiConnectHelper.connected, and runs the callback once with null.
 * Broadcasts for other SSIDs, or for disconnected states, leave it registered and waiting.
 */
package app.ble.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.belraro.native_sync.WiFiConnectHelper

// ============================================================
//  广播监听：判断 WiFi 是否连接到目标 SSID
// ============================================================
class WifiConnectReceiver(
    private val wifiManager: WifiManager,
    private val targetSsid: String,
    private val callback: (Any?) -> Unit,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val info: NetworkInfo? =
            intent?.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)

        if (info != null && info.isConnected) {
            // connectionInfo reports the SSID in double quotes, which are stripped before
            // comparing; e.g. "\"Home\"" becomes "Home".
            val ssid = wifiManager.connectionInfo?.ssid
                ?.replace("\"", "")

            if (ssid == targetSsid) {
                Log.i("WiFiConnectHelper", "已连接 WiFi: $targetSsid")
                try {
                    // An exception from unregistering is ignored, so the connected flag and the
                    // callback still run.
                    context?.unregisterReceiver(this)
                } catch (_: Exception) {}

                WiFiConnectHelper.connected =true;
                callback(null)
            }
        }
    }
}
