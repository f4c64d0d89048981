/*
 * Joins a WPA2-PSK WiFi network by SSID and password, taking one of two paths by OS level. On Q
 * and above it files a NetworkRequest with a WifiNetworkSpecifier and reports through a
 * NetworkCallback; below Q it adds a WifiConfiguration, forces a reconnect and waits up to 30 s
 * for a network-state broadcast. Both paths first call disconnect, which tears down the callback
 * or receiver left in this singleton's fields by the previous connect. All paths write the
 * connected flag, which the older plugin's WifiConnectReceiver also sets.
 */
package com.belraro.native_sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address

object WiFiConnectHelper {

    /**
     * Set true on success and false by disconnect, onLost and onUnavailable.
     */
    var connected: Boolean = false
    /**
     * Kept so disconnect can unregister a legacy receiver whose matching broadcast never arrived.
     */
    internal var receiver: BroadcastReceiver? = null

    // 连接 WiFi（统一入口）
    fun connect(
        context: Context,
        ssid: String,
        password: String,
        onSuccess: (Network?) -> Unit,
        onFailure: () -> Unit
    ) {
        // Q is API 29, where WifiNetworkSpecifier becomes available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectQ(context, ssid, password, onSuccess, onFailure)
        } else {
            connectLegacy(context, ssid, password, onSuccess, onFailure)
        }
    }

    // Android P 及以下
    private fun connectLegacy(
        context: Context,
        ssid: String,
        password: String,
        onSuccess: (Network?) -> Unit,
        onFailure: () -> Unit
    ) {

        // 连接 WiFi 前先解绑定到已有的 WiFi
        disconnect(context)

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }

        val wifiConfig = WifiConfiguration().apply {
            // WifiConfiguration takes ASCII values wrapped in quotes, so an SSID of MyNet is
            // stored as "MyNet" with the quotes included.
            SSID = "\"$ssid\""
            preSharedKey = "\"$password\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }

        val netId = wifiManager.addNetwork(wifiConfig)
        // addNetwork returns -1 on failure. No receiver is registered yet, so onFailure is the
        // only signal the caller gets.
        if (netId == -1) {
            Log.e("WiFiConnectHelper", "添加网络失败: $ssid")
            onFailure()
            return
        }
        // enableNetwork with true disables the other saved networks, and reconnect then moves the
        // device onto the new one.
        wifiManager.disconnect()
        wifiManager.enableNetwork(netId, true)
        wifiManager.reconnect()

        val intentFilter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        val wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val info = intent?.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                if (info != null && info.isConnected) {
                    val connInfo = wifiManager.connectionInfo
                    // connectionInfo.ssid comes back quoted, so the quotes are stripped before
                    // comparing. A broadcast for any other SSID is ignored and the receiver stays
                    // registered until the timeout below.
                    val realSsid = connInfo?.ssid?.replace("\"", "")
                    if (realSsid == ssid) {
                        Log.i("WiFiConnectHelper", "已连接 WiFi: $ssid")
                        try {
                            // Unregistering here stops later broadcasts from calling onSuccess
                            // again. The receiver field is not cleared, so a later disconnect
                            // unregisters it a second time, and its own catch absorbs the error.
                            context?.unregisterReceiver(this)
                        } catch (_: Exception) {}
                        connected = true
                        // The legacy path has no Network object to hand over, so it passes null.
                        onSuccess(null)
                    }
                }
            }
        }
        context.registerReceiver(wifiReceiver, intentFilter)
        receiver = wifiReceiver
        failWithoutJoin(context, wifiReceiver, onFailure)
    }

    /**
     * Below Q a network that cannot be joined (wrong password, out of range) sends no matching
     * broadcast: 30 s after [wifiReceiver] was registered, if it is still the receiver held here and
     * nothing was joined, it is dropped and [onFailure] is called.
     */
    fun failWithoutJoin(context: Context, wifiReceiver: BroadcastReceiver, onFailure: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (receiver === wifiReceiver && !connected) {
                try {
                    context.unregisterReceiver(wifiReceiver)
                } catch (_: Exception) {}
                receiver = null
                onFailure()
            }
        }, 30_000L)
    }

    // Android Q+
    private fun connectQ(
        context: Context,
        ssid: String,
        password: String,
        onSuccess: (Network?) -> Unit,
        onFailure: () -> Unit
    ) {

        // 连接 WiFi 前先解绑定到已有的 WiFi
        disconnect(context)

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Stored before requestNetwork so that disconnect can unregister it later.
        networkCallback = WiFiNetworkCallback(connectivityManager, ssid, onSuccess, onFailure)
        connectivityManager.requestNetwork(networkRequest, networkCallback!!)
    }

    //  Q+版本保存，断开连接时用来注销回调
    internal var networkCallback: ConnectivityManager.NetworkCallback? = null

    // 断开当前 WiFi，并注销网络回调或广播接收器
    fun disconnect(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                networkCallback?.let {
                    connectivityManager.unregisterNetworkCallback(it)
                    networkCallback = null
                }
                // Clears any process-wide network binding, so traffic returns to the default
                // network.
                connectivityManager.bindProcessToNetwork(null)
            } else {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.disconnect()
                receiver?.let {
                    try {
                        context.unregisterReceiver(it)
                    } catch (_: Exception) {}
                    receiver = null
                }
            }
            // Reached only if nothing above threw.
            connected = false
            Log.d("WiFiConnectHelper", "WiFi 已断开")
        } catch (e: Exception) {
            Log.e("WiFiConnectHelper", "断开 WiFi 失败: ${e.message}")
        }
    }

    // 内部封装，Q+ 网络回调
    class WiFiNetworkCallback(
        private val connectivityManager: ConnectivityManager,
        private val ssid: String,
        private val onSuccess: (Network?) -> Unit,
        private val onFailure: () -> Unit
    ) : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // The IPv4 address is used only for the log line and prints as "null" when none
            // exists.
            val linkProperties = connectivityManager.getLinkProperties(network)
            val ipv4 = linkProperties?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address } as? Inet4Address

            Log.i("WiFiConnectHelper", "已连接 WiFi(Q+): $ssid, IP=${ipv4?.hostAddress ?: "null"}")

            connected = true
            // The Network is passed on so the caller can bind sockets or the process to it.
            onSuccess(network)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.w("WiFiConnectHelper", "WiFi断开: $ssid")
            // Losing the network only clears the flag; onFailure is not called.
            connected = false
        }

        /**
         * Called when the request cannot be met, for example when the user dismisses the system
         * dialog. The networkCallback field is left set, so disconnect still unregisters it.
         */
        override fun onUnavailable() {
            super.onUnavailable()
            Log.e("WiFiConnectHelper", "WiFi连接失败: $ssid")
            connected = false
            onFailure()
        }
    }
}
