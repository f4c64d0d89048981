/*
 * Handles Flutter method calls for payment. Only "launchAliPay" is recognised, and any other
 * method answers notImplemented. Its order string and the channel result go to AliPayLauncher on
 * an IO coroutine, which then owns the reply.
 */
package app.pay

import android.app.Activity
import app.bridge.AliPayLauncher
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 支付通道：launchAliPay 在 IO 线程发起支付，结果由 PayResultReporter 在主线程回复
class PayChannel(val activity: Activity) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launchAliPay" -> {
                // This is null when the Dart side omits orderInfo, and it is passed on as is.
                val orderInfo = call.argument<String>("orderInfo")
                // The scope is made per call and not kept, so nothing here can cancel the launched
                // payment.
                CoroutineScope(Dispatchers.IO).launch { AliPayLauncher(this@PayChannel, orderInfo, result).invoke() }
            }
            else -> result.notImplemented()
        }
    }
}
