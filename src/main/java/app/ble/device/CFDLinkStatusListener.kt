/*
 * Receives status callbacks from the native CFDLink layer for the plugin owner and acts on the few
 * it handles. customWriteBoyaCommandCallBack serves a connected BoYaAiRecDevice: on unbind it
 * clears the saved mac and drops BLE, it cancels pending file commands, it restores settings after
 * a factory reset, and it splits an SSID and password out of a payload to start a Wi-Fi join whose
 * outcome reaches TcpConnectCallback or ConnectStateAction. Each call then forwards the attribute
 * to owner.notifyEvent. updateFirmwareStatus turns firmware results into updateComplete or
 * updateFailed events.
 */
package app.ble.device

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.attrid.BoYaAiRecAttrId
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.CustomMsgId
import com.valvolia.device.manager.BoYaAiRedFileManager
import com.selteren.ble2.SoakBle
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.belraro.native_sync.WiFiConnectHelper

    /**
     * Keeps no state of its own; everything it changes lives on owner, the connected device, MMKV,
     * SoakBle and WiFiConnectHelper.
     */
    class CFDLinkStatusListener(val owner: DeviceBridgePlugin) : CFDLinkNativeJni.CFDLinkDevStatusInfo {
        override fun customWriteCommandCallBack(deviceType: Int, deviceId: Int, channel: Int, code: Int, msgId: CustomMsgId?, vararg buffer: Byte) {
        }

        override fun getSinglePathByAttrNameCB(deviceType: Int, deviceId: Int, channel: Int, code: Int, retData: ByteArray?, attrName: String?, cbObject: Any?) {
        }

        override fun customWriteCommandSubAttrs(deviceType: Int, deviceId: Int, channel: Int, msgId: CustomMsgId?, vararg buffer: Byte) {
        }

        override fun customWriteBoyaCommandCallBack(deviceType: Int, deviceId: Int, channel: Int, attrId: Int, dataSize: Int, ack: Int, reserved1: Int, reserved2: Int, value: ByteArray) {
            // Each byte prints as two hex digits, so bytes 0x0A and 0xFF log as "0a ff";
            // attribute 29 carries the Wi-Fi password and is not logged.
            Log.d("TAG", "customWriteBoyaCommandCallBack: attid=$attrId value=${if (attrId == BoYaAiRecAttrId.AP_NAME_PWD) "-" else value.joinToString(" ") { "%02x".format(it) }}")
            // Copied to a local so the is-check below smart-casts it for the property setters.
            val cfdDevice = owner.connectedDevice
            if (cfdDevice is BoYaAiRecDevice) {
                // For the four attributes checked with value[0], an empty array throws
                // IndexOutOfBoundsException and the event at the end is never sent.
                if (attrId == BoYaAiRecAttrId.UN_BIND) {
                    if (value[0] == 2.toByte()) {
                        // Only status 2 removes the stored mac key and drops the BLE link; other
                        // values change nothing here.
                        MMKV.defaultMMKV().remove("mac")
                        SoakBle.getInstance().disConnectBle()
                    }
                }
                if(attrId == BoYaAiRecAttrId.IS_POSSIBLE_FILE_TRANSFER){
                    if(value[0] == 0.toByte()){
                        // A 0 value cancels every pending file command.
                        BoYaAiRedFileManager.cancelAllPendingCommands()
                    }
                }
                if(attrId == BoYaAiRecAttrId.FACTORY_RESET){
                    if(value[0] == 2.toByte()){
                        // Status 2 sets these fields to fixed values on the app side: alias "Demo
                        // Recorder", micGain 24, callSensitivity 1 and every other field 0.
                        cfdDevice.deviceAliasName = "Demo Recorder"
                        cfdDevice.format = 0
                        cfdDevice.timeShutdown = 0
                        cfdDevice.fileTransferredCloud = 0
                        cfdDevice.micGain = 24
                        cfdDevice.callSensitivity = 1
                        cfdDevice.accessViaUSB = 0
                        cfdDevice.recordHighFidelityFile = 0
                        cfdDevice.noiseReduction = 0
                    }
                }
                // A zero value for attribute 23 resets only fileTransferredCloud.
                if(attrId == 23){
                    if(value[0] == 0.toByte()){
                        cfdDevice.fileTransferredCloud = 0
                    }
                }
                // The payload needs at least one zero byte to end the SSID; without one no Wi-Fi
                // join is attempted.
                if(attrId == BoYaAiRecAttrId.AP_NAME_PWD && value.indexOf(0.toByte()) >= 0){
                    //找到单独的 Wi-Fi 名称和密码
                    val firstNullIndex = value.indexOf(0.toByte())
                    val wifiName: String = value.copyOfRange(0, firstNullIndex).toString(
                        Charsets.UTF_8)
                    // Next zero byte after the SSID terminator, or -1 when there is none
                    var secondNullIndex = firstNullIndex + 1
                    while (true) {
                        if (secondNullIndex >= value.size) {
                            secondNullIndex = -1
                            break
                        }
                        if (value[secondNullIndex] == 0.toByte()) {
                            break
                        }
                        secondNullIndex++
                    }
                    // Example: bytes 61 62 00 70 77 give firstNullIndex 2, SSID "ab",
                    // secondNullIndex -1 and password "pw" up to the end; a trailing 00 at index 5
                    // gives the same password. A leading 00 yields an empty SSID.
                    val password: String = value.copyOfRange(
                        firstNullIndex + 1, if (secondNullIndex < 0) value.size else secondNullIndex
                    ).toString(Charsets.UTF_8)
                    Log.d("TAG", "customWriteBoyaCommandCallBack: ssid=$wifiName")
                    // A new join starts only when connected is exactly false.
                    if(WiFiConnectHelper.connected == false){
                        val context = owner.context
                        // Mode 0 callbacks: on success the joined network is passed on to
                        // TcpClient, and on failure an onFailure event is sent.
                        val tcpConnectCallback = TcpConnectCallback(owner, 0)
                        val connectStateAction = ConnectStateAction(owner, 0)
                        // Android 10 and later use a network request with a specifier; older
                        // versions add and enable a saved WifiConfiguration.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            WiFiConnectHelper.disconnect(context)
                            val specifier = WifiNetworkSpecifier.Builder()
                                .setSsid(wifiName)
                                .setWpa2Passphrase(password)
                                .build()
                            // Internet and trusted capabilities are removed, so a Wi-Fi network
                            // without internet access can still satisfy the request.
                            val request = NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                .setNetworkSpecifier(specifier)
                                .build()
                            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            // Kept on WiFiConnectHelper so it outlives this callback.
                            WiFiConnectHelper.networkCallback = WiFiConnectHelper.WiFiNetworkCallback(connectivityManager, wifiName, onSuccess = tcpConnectCallback, onFailure = connectStateAction)
                            connectivityManager.requestNetwork(request, WiFiConnectHelper.networkCallback!!)
                        }else{
                            WiFiConnectHelper.disconnect(context)
                            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            if(!wifiManager.isWifiEnabled) {
                                // This branch runs only below Android 10, where apps may still
                                // switch Wi-Fi on.
                                wifiManager.isWifiEnabled = true
                            }
                            val wifiConfig = WifiConfiguration().apply {
                                // WifiConfiguration expects plain-text SSID and key inside double
                                // quotes, so ab is stored as "ab".
                                SSID = "\"$wifiName\""
                                preSharedKey = "\"$password\""
                                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                            }
                            val networkId = wifiManager.addNetwork(wifiConfig)
                            // addNetwork returns -1 when the configuration is rejected; that is
                            // reported at once as onFailure.
                            if (networkId == -1) {
                                Log.e("WiFiConnectHelper", "添加网络失败: $wifiName")
                                connectStateAction()
                            } else {
                                // Disconnecting, then enabling this network with true (which
                                // disables the others), then reconnecting moves the phone onto the
                                // new network.
                                wifiManager.disconnect()
                                wifiManager.enableNetwork(networkId, true)
                                wifiManager.reconnect()
                                val intentFilter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                                // Only the success callback goes to the receiver; the failure path
                                // is left to failWithoutJoin below.
                                val wifiReceiver = WifiConnectReceiver(wifiManager,  wifiName, callback = tcpConnectCallback)
                                context.registerReceiver(wifiReceiver, intentFilter)
                                WiFiConnectHelper.receiver = wifiReceiver
                                // A network that cannot be joined is reported as a failure after 30 s.
                                WiFiConnectHelper.failWithoutJoin(context, wifiReceiver, connectStateAction)
                            }
                        }
                    }
                }
            }
            // Built for every attribute, whatever the device type.
            val map = mapOf(
                "attrId" to attrId,
                "value" to value
            )
            // Blocks the calling thread until notifyEvent finishes on the main thread, so this
            // callback must arrive off the main thread.
            runBlocking(Dispatchers.Main) {
                owner.notifyEvent( map)
            }
        }

        /**
         * This and the other callbacks apart from customWriteBoyaCommandCallBack and
         * updateFirmwareStatus are empty, so those native events are dropped.
         */
        override fun onBeatHeartStart(code: Int) {
        }

        override fun onSNCodeWriteCallBack(deviceType: Int, deviceId: Int, channel: Int, result: Int, sn: String?) {
        }

        override fun onSetAttrsCb(deviceType: Int, deviceId: Int, channel: Int, backBuffer: ByteArray?, backBufferLen: Int) {
        }

        override fun updateAttrCbStatus(deviceType: Int,deviceId: Int,channel: Int,attrValue: ByteArray?,updateAttrList: String?,abObject: Any?) {
        }

        override fun onSubAttrsCb2(deviceType: Int, deviceId: Int, channel: Int, returnCode: Int) {
        }

        override fun updateDeviceAliasCb(deviceType: Int, deviceId: Int, channel: Int, returnCode: Int, deviceAlias: String?) {
        }

        override fun customAttrsNotExistCallBack(deviceType: Int, deviceId: Int, channel: Int, returnCode: Int, msgId: CustomMsgId?) {
        }

        override fun updateFirmwareStatus(status: Int) {
            // Runs for every status, before any event, including codes not listed below.
            DeviceManager.setNotProcessHeartbeats(false)
            // 0 means success; 1, 2 and 4 all map to updateFailed; 3 and any other code send no
            // event.
            when (status) {
                0 -> {
                    Log.d("TAG", "updateFirmwareStatus: 升级成功")
                    val map = mapOf("event" to "updateComplete")
                    // Posted without waiting, unlike the attribute callback, which blocks until
                    // delivery.
                    CoroutineScope(Dispatchers.Main).launch {
                        owner.notifyEvent( map)
                    }
                }
                1 -> {
                    Log.d("TAG", "updateFirmwareStatus: 升级失败")
                    val map = mapOf("event" to "updateFailed")
                    CoroutineScope(Dispatchers.Main).launch {
                        owner.notifyEvent( map)
                    }
                }
                2 -> {
                    Log.d("TAG", "updateFirmwareStatus: 升级超时")
                    val map = mapOf("event" to "updateFailed")
                    CoroutineScope(Dispatchers.Main).launch {
                        owner.notifyEvent( map)
                    }
                }
                4 -> {
                    Log.d("TAG", "updateFirmwareStatus: 校验和错误")
                    val map = mapOf("event" to "updateFailed")
                    CoroutineScope(Dispatchers.Main).launch {
                        owner.notifyEvent( map)
                    }
                }
            }
        }

        override fun bootloaderCbStatus(deviceType: Int, deviceId: Int, channel: Int, updateStatus: Int, isSuccess: Boolean) {
        }

        override fun onSendKeyDownEventCb(deviceType: Int, deviceId: Int, channel: Int, eventId: Int) {
        }

        override fun onDeviceBackAttrError(deviceType: Int, deviceId: Int, channel: Int, attrId: Int, attrName: String?) {
        }

        override fun onDeviceUpdateFirmwareError(deviceType: Int, deviceId: Int, channel: Int, errorSeq: Int, errorString: String?) {
        }

        override fun onSubAttrsCb1(deviceType: Int, deviceId: Int, channel: Int, attrValue: ByteArray?, itemCount: Int, attrId: Int, attrName: String?, abObject: Any?) {
        }

        override fun onDeviceBackAttrSuccessful(deviceType: Int, deviceId: Int, channel: Int, attrName: String?) {
        }

}
