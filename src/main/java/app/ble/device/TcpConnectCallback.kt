/*
 * Handles one step of the access-point connection by mode. Mode 0 casts its argument to Network
 * and calls TcpClient.connect with mode-1 and mode-2 ConnectStateActions and a mode-1
 * TcpConnectCallback; other modes cast it to Exception and report onFailure.
 */
package app.ble.device

import android.net.Network
import android.util.Log
import com.valvolia.device.quick_transmission.TcpClient

///TCP 连接回调
class TcpConnectCallback(val owner: DeviceBridgePlugin, val mode: Int) : Function1<Any?, Unit>{
    override fun invoke(result: Any?) {
        when(mode){
            0 ->{
                val network = result as Network?
                TcpClient.connect(network, ConnectStateAction(owner, 1), TcpConnectCallback(owner, 1), ConnectStateAction(owner, 2))
            }
            else -> {
                // A null or non-Exception argument makes this cast throw.
                val exception = result as Exception
                Log.e("TcpClient", "连接失败: ${exception.message}")
                val map = mapOf(
                    "event" to "apConnectState",
                    "state" to "onFailure"
                )
                owner.notifyEvent( map)
            }
        }
    }
}
