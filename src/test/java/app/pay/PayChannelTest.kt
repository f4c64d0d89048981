/*
 * Calls the pay handler registered by MainActivity directly, outside the channel, and polls for up
 * to five seconds, idling the main looper, for its asynchronous reply.
 */
package app.pay

import android.os.Looper
import com.wanmei.boyanotra.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayChannelTest {
    @Test
    fun launchAliPayRepliesUnpaid() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pay = activity.flutterEngine.getHandler("com.example.pay") as MethodChannel.MethodCallHandler
        // Stays null until success is called; an error or notImplemented reply leaves it null, so
        // those cases end only by timeout.
        var reply: Any? = null
        pay.onMethodCall(MethodCall("launchAliPay", mapOf("orderInfo" to "app_id=1&biz_content={}")), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        val end = System.currentTimeMillis() + 5000
        while (reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The expected reply is payStatus 6001 with empty resultInfo and payMsg.
        assertEquals(mapOf("payStatus" to "6001", "resultInfo" to "", "payMsg" to ""), reply)
    }
}
