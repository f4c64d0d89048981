/*
 * Sends a payment outcome back over a Flutter MethodChannel as a map of three strings, then logs
 * the raw result map.
 */
package app.bridge

import android.util.Log
import app.pay.PayChannel
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class PayResultReporter(
    private val channel: MethodChannel.Result,
    private val statusRef: Ref.ObjectRef<String>,
    private val resultInfoRef: Ref.ObjectRef<String>,
    private val msgRef: Ref.ObjectRef<String>,
    private val owner: PayChannel,
    private val payResult: Ref.ObjectRef<Map<String, String>>
) {

    fun run() {
        // A MethodChannel.Result accepts one reply, so run should be called once per launch.
        channel.success(
            mapOf(
                "payStatus" to statusRef.element,
                "resultInfo" to resultInfoRef.element,
                "payMsg" to msgRef.element
            )
        )
        Log.d("PayChannel", "launchAliPay result= ${payResult.element}")
    }
}
