// Stand-in for the recorder's Wi-Fi access point (test scope: it answers the app's Wi-Fi request through
// Robolectric's ConnectivityManager shadow). The device reports its AP (attribute 29: SSID, 0, password, 0); the
// phone's network request is answered with a network; the device's TCP end listens on 127.0.0.1 and the app's
// setting quick_transmission.host/port points at it. While the TCP link is up the device talks over it; once the app
// withdraws its network request the AP link drops and the device talks over `otherLink` again.
package host

import android.net.ConnectivityManager
import device.SimulatedDevice
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class WifiApLink(
    private val device: SimulatedDevice,
    private val otherLink: (ByteArray) -> Unit,
    private val ssid: String = "REC-AP",
    private val password: String = "12345678",
) {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()
    @Volatile private var client: Socket? = null
    private val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    init {
        System.setProperty("quick_transmission.host", "127.0.0.1")
        System.setProperty("quick_transmission.port", server.localPort.toString())
        thread(isDaemon = true, name = "ap-tcp") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { return@thread }
                client = socket
                device.setOutput { bytes -> try { socket.getOutputStream().write(bytes) } catch (_: IOException) {} }
                val buffer = ByteArray(1024)
                try {
                    while (true) {
                        val n = socket.getInputStream().read(buffer)
                        if (n < 0) break
                        device.receive(buffer.copyOf(n))
                    }
                } catch (_: IOException) {
                }
                device.setOutput(otherLink)
                client = null
            }
        }
    }

    /** The device turns its AP on and reports it. */
    fun report() = device.changeValue(29, "$ssid\u0000$password\u0000".toByteArray())

    /** Answers new network requests of the app; drops the TCP link once the app has withdrawn its request. */
    fun pump() {
        val callbacks = connectivity.networkCallbacks
        for (callback in callbacks - answered) {
            answered += callback
            callback.onAvailable(ShadowNetwork.newInstance(100))
        }
        if (answered.isNotEmpty() && answered.none { it in callbacks }) {
            answered.clear()
            client?.close()
        }
    }

    /** The device's AP refuses connections from now on. */
    fun close() = server.close()
}
