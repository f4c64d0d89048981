/*
 * Runs an Alipay payment for one order and reports its outcome to Flutter. The payment result map
 * is reduced to three strings, which are held in Ref holders and handed to PayResultReporter on
 * the main dispatcher.
 */
package app.bridge

import android.text.TextUtils
import app.pay.PayChannel
import io.flutter.plugin.common.MethodChannel
import com.alipay.sdk.app.PayTask
import com.wanmei.boyanotra.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AliPayLauncher(
    private val payChannel: PayChannel,
    private val orderInfo: String,
    private val channel: MethodChannel.Result
) {

    suspend fun invoke() {
        // The activity must be a MainActivity, or the cast throws before any payment starts.
        val task = PayTask(payChannel.activity as MainActivity)
        val result = Ref.ObjectRef<Map<String, String>>()
        result.element = task.payV2(orderInfo, true)
        val payStatus = Ref.ObjectRef<String>()
        payStatus.element = "0"
        val payMsg = Ref.ObjectRef<String>()
        payMsg.element = ""
        val resultInfo = Ref.ObjectRef<String>()
        resultInfo.element = ""
        // Keys that are absent leave the defaults, so payStatus stays "0" and the other two stay
        // empty.
        result.element.keys.forEach {
            if (TextUtils.equals(it, "resultStatus")) {
                payStatus.element = result.element[it].toString()
            }
            if (TextUtils.equals(it, "result")) {
                resultInfo.element = result.element[it].toString()
            }
            if (TextUtils.equals(it, "memo")) {
                payMsg.element = result.element[it].toString()
            }
        }
        // Flutter replies must be sent on the platform main thread.
        withContext(Dispatchers.Main) {
            PayResultReporter(channel, payStatus, resultInfo, payMsg, payChannel, result).run()
        }
    }
}
