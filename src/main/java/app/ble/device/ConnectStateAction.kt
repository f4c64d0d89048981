/*
 * Reports a connection outcome to the owner as an apConnectState event chosen by mode: 0 sends
 * onFailure, 1 sends onSuccess, and any other mode first disconnects through WiFiConnectHelper and
 * then sends onDisConnect. As a no-argument function it can be passed wherever a () -> Unit
 * callback is expected.
 */
package app.ble.device

import android.util.Log
import com.belraro.native_sync.WiFiConnectHelper

//连接结果回调
class ConnectStateAction(val owner: DeviceBridgePlugin, val mode: Int) :  Function0<Unit> {
    override fun invoke() {
        when (mode) {
            0 -> {
                Log.d("TAG", "customWriteBoyaCommandCallBack: 连接失败")
                val map = mapOf(
                    "event" to "apConnectState",
                    "state" to "onFailure"
                )
                owner.notifyEvent( map)
            }
            1 -> {
                Log.d("TcpClient", "连接成功了！")
                val map = mapOf(
                    "event" to "apConnectState",
                    "state" to "onSuccess"
                )
                owner.notifyEvent( map)
            }
            else -> {
                WiFiConnectHelper.disconnect(owner.context)
                val map = mapOf(
                    "event" to "apConnectState",
                    "state" to "onDisConnect"
                )
                owner.notifyEvent( map)
            }
        }
    }
}
