/*
 * Runs a TCP link to the device on a background thread. connect reads host and port from system
 * properties and opens the socket, bound to the given network if there is one. It then registers a
 * fresh CFDLink node and the shared sender, and feeds each received chunk to the native parser
 * under that node's port. When the stream ends or a read fails, it unregisters both, clears socket
 * and port, closes the socket and calls onDisconnected. send writes frames only while a socket is
 * open and only for the current port.
 */
package com.valvolia.device.quick_transmission

import android.net.Network
import android.util.Log
import com.valvolia.device.CFDLinkNativeJni
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * 快传：连上设备热点后，经 TCP 与设备交换 CFDLink 数据。
 * The link gets its own CFDLink port: incoming bytes are parsed on it, and McuDataSender hands this port's outgoing
 * frames to [send]. The device's address is the setting `quick_transmission.host` / `quick_transmission.port`.
 */
object TcpClient {
    private const val TAG = "TcpClient"
    private val sender = McuDataSender()

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var port = 0

    fun connect(
        network: Network?,
        onConnected: () -> Unit,
        onError: (Exception) -> Unit,
        onDisconnected: () -> Unit
    ) {
        thread(name = TAG) {
            val tcpSocket = try {
                val host = System.getProperty("quick_transmission.host")
                    ?: throw IOException("quick_transmission.host is not set")
                val tcpPort = Integer.getInteger("quick_transmission.port")
                    ?: throw IOException("quick_transmission.port is not set")
                Socket().also {
                    network?.bindSocket(it)
                    // Five-second connect timeout; a timeout, refusal or missing property lands in
                    // the catch, so only onError is called and onDisconnected never is.
                    it.connect(InetSocketAddress(host, tcpPort), 5000)
                }
            } catch (e: Exception) {
                onError(e)
                return@thread
            }
            socket = tcpSocket
            port = CFDLinkNativeJni.addCFDLinkNode()
            CFDLinkNativeJni.addSendDataEvent(sender)
            onConnected()
            val buffer = ByteArray(1024)
            try {
                val input = tcpSocket.getInputStream()
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    // copyOf(n) hands the parser only the bytes read in this call, because the
                    // buffer is reused and may hold stale bytes beyond n.
                    CFDLinkNativeJni.parseCFDLinkPacket(buffer.copyOf(n), port)
                }
            } catch (e: IOException) {
                Log.w(TAG, "read: ${e.message}")
            }
            CFDLinkNativeJni.removeSendDataEvent(sender)
            CFDLinkNativeJni.delCFDLinkNode(port)
            port = 0
            socket = null
            try {
                tcpSocket.close()
            } catch (_: IOException) {
            }
            onDisconnected()
        }
    }

    @JvmStatic
    fun send(data: ByteArray, port: Int) {
        val tcpSocket = socket ?: return
        // Frames addressed to any other CFDLink node are dropped silently.
        if (port != this.port) return
        try {
            tcpSocket.getOutputStream().write(data)
        } catch (e: IOException) {
            Log.e(TAG, "send: ${e.message}")
        }
    }
}
