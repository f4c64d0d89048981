/*
 * Turns location-provider broadcasts into a 0/1 event on a Flutter event stream. onReceive accepts
 * either provider-change action, queries the system LocationManager, and posts the result to the
 * sink given at construction.
 */
package app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import io.flutter.plugin.common.EventChannel

// 定位服务开关变化时发送 1（GPS 或网络定位已开）或 0
class ProviderStateReceiver(private val eventSink: EventChannel.EventSink?) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION || intent.action == "android.intent.action.PROVIDER_CHANGED") {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Network location alone counts as on, so 0 is sent only when both GPS and network are
            // off.
            val enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // With a null sink the broadcast is still checked but nothing is sent.
            eventSink?.success(if (enabled) 1 else 0)
        }
    }
}
