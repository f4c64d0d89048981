package app.ble.device

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import app.util.StringCipher
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.manager.BoYaAiRedFileManager
import ble.ScanConstants
import ble.ScanFilter
import com.selteren.ble2.SoakBle
import data.BleDevice
import data.ScanState
import manager.BleManagerHolder
import com.tencent.mmkv.MMKV
import app.continuation.B0_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import p4.d_2
import java.util.UUID

class DeviceBridgePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    // ── 核心组件 ──────────────────────────────────────────────────────────────
    private lateinit var methodChannel: MethodChannel
    private lateinit var context: Context
    private var helper: B0_2? = null
    var activity: d_2?=null

    // ── EventChannel Sinks ────────────────────────────────────────────────────
    private var attrSink: EventChannel.EventSink? = null
    private var singleAttrSink: EventChannel.EventSink? = null
    private var bleStateSink: EventChannel.EventSink? = null
    private var scanSink: EventChannel.EventSink? = null
    private var fileListSink: EventChannel.EventSink? = null
    private var firmwareSink: EventChannel.EventSink? = null

    // ── 业务状态 ──────────────────────────────────────────────────────────────
    private var attributesLoaded = false
    private var connectedDevice: CFDLinkDevice? = null
    /** 广播包数据，key = device address */
    private val advertisementData = mutableMapOf<String, ByteArray>()
    private var lastState = -1

    // ── 内部回调 & 接收器 ─────────────────────────────────────────────────────
    private val bluetoothStateReceiver = BluetoothStateReceiver(this)
    private val bleCallback = BleCallbackHandler(this)
    private val deviceManagerListener = DeviceStateListener(this)
    private val devStatusListener = CFDLinkStatusListener(this)
    private val parseResultCallback = ParseResultCallback(this)

    // ═════════════════════════════════════════════════════════════════════════
    // FlutterPlugin 生命周期
    // ═════════════════════════════════════════════════════════════════════════

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        methodChannel = MethodChannel(messenger, "native_sync")
        methodChannel.setMethodCallHandler(this)

        EventChannel(messenger, "com.example.deviceAttrChange")
            .setStreamHandler(StreamHandler(this, StreamType.ATTR_CHANGE))
        EventChannel(messenger, "com.example.singleDeviceAttrChangeCallback")
            .setStreamHandler(StreamHandler(this, StreamType.SINGLE_ATTR))
        EventChannel(messenger, "com.example.bleOnOff")
            .setStreamHandler(StreamHandler(this, StreamType.BLE_STATE))
        EventChannel(messenger, "com.example.bleScanning")
            .setStreamHandler(StreamHandler(this, StreamType.SCAN))
        EventChannel(messenger, "com.example.deviceFileList")
            .setStreamHandler(StreamHandler(this, StreamType.FILE_LIST))
        EventChannel(messenger, "com.example.firmwareUpdate")
            .setStreamHandler(StreamHandler(this, StreamType.FIRMWARE))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is detached; the EventChannel handlers set in onAttachedToEngine
        // stay.
        methodChannel.setMethodCallHandler(null)
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ActivityAware 生命周期
    // ═════════════════════════════════════════════════════════════════════════

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The host Activity must be a d_2, or this cast throws. context is lateinit and set only
        // here, so any method call that touches context before the first activity attach throws
        // UninitializedPropertyAccessException.
        activity = binding.activity as d_2;
        context = activity!!.applicationContext

        // MMKV.defaultMMKV() needs initialize() first. The disconnectBleConnect, unBindDevice and
        // bleConnect handlers depend on this running before them.
        MMKV.initialize(context.applicationContext)

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
            addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
        }
        // From API 34 a receiver registered for non-system actions must declare an export flag.
        // NOT_EXPORTED admits only system and in-app broadcasts.
        if (Build.VERSION.SDK_INT >= 34) {
            context.applicationContext.registerReceiver(
                bluetoothStateReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.applicationContext.registerReceiver(bluetoothStateReceiver, filter)
        }

        // Returns false for every result, so results pass on to other listeners.
        binding.addActivityResultListener(NoOpActivityResultListener())
        activity?.application?.registerActivityLifecycleCallbacks(
            AppActivityLifecycleCallbacks()
        )
        // BLE 初始化
        val bleManager = BleManagerHolder.INSTANCE
        // Setup order: the BLE manager is configured, then the SoakBle callback is registered before
        // SoakBle.init, then the native layer is initialised before DeviceManager and status
        // listeners are attached.
        bleManager.initManager(binding.activity.application)
        bleManager.maxConnectCount = 1
        SoakBle.getInstance().registerBleCallBack(bleCallback)
        SoakBle.getInstance().init(binding.activity.application)
        bleManager.splitWriteNum = 180
        CFDLinkNativeJni.init(context.applicationContext, 0)
        DeviceManager.registerDeviceManagerListener(deviceManagerListener)
        DeviceManager.initDeviceList(2)
        CFDLinkNativeJni.addCFDLinkDevStatusListener(devStatusListener)
        BoYaAiRedFileManager.setParseDataResultCallBack(parseResultCallback)

    }

    override fun onDetachedFromActivity() {
        Log.d("TAG", "onDetachedFromActivity: ")
        // Disconnect runs before the callback is removed, so the disconnect callback can still
        // reach notifyEvent.
        SoakBle.getInstance().disConnectBle()
        SoakBle.getInstance().unRegisterBleCallBack(bleCallback)
        DeviceManager.unRegisterDeviceManagerListeners(deviceManagerListener)
    }

    /**
     * Nothing is torn down here, so the BLE connection and listeners survive rotation.
     * onDetachedFromActivity is not called for config changes.
     */
    override fun onDetachedFromActivityForConfigChanges() { // 配置变更（横竖屏切换）时，Activity 临时断开连接 会调用这个
        Log.d("TAG", "111onDetachedFromActivityForConfigChanges: ")

    }

    /**
     * Setup in onAttachedToActivity is not re-run. activity keeps the earlier instance, while
     * context is the application context and stays valid.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { // 配置变更后 Activity 重新连接时会调用这个
        Log.d("TAG", "111onReattachedToActivityForConfigChanges: ")
    }


    // ═════════════════════════════════════════════════════════════════════════
    // MethodCallHandler — 将每个 method 分发到对应 Handler
    // ═════════════════════════════════════════════════════════════════════════

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setDeviceAliasName"      -> handleSetDeviceAliasName(call)
            "bleStartScan"            -> handleBleStartScan(result)
            "getAllBleConnectDevice"  -> handleGetAllConnectedDevices(result)
            "bleCancelScan"           -> handleBleCancelScan()
            "bleConnect"              -> handleBleConnect(call, result)
            "bleIsOpen"               -> {
                val bleManager = BleManagerHolder.INSTANCE
                Log.d("TAG", "onMethodCall1234: "+bleManager.isBluetoothEnabled)
                result.success(bleManager.isBluetoothEnabled)
            }
            "sendValueToDevice"       -> handleSendValueToDevice(call, result)
            "enterBootLoad"           -> handleEnterBootLoad(call, result)
            "gpsIsOpen" -> {
                val locationManager = context.applicationContext
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Only the GPS provider is checked. Network-based location being on still gives
                // false.
                result.success(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            }

            "bleTurnOn" -> {
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK. success is sent right away, before the user answers the
                // prompt.
                context.applicationContext.startActivity(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                result.success(null)
            }

            // ── GPS ──
            "gpsTurnOn" -> {
                context.applicationContext.startActivity(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                result.success(null)
            }

            "isGetAttribute" -> result.success(attributesLoaded)

            // ── WiFi ──
            "isWifiEnabled" -> {
                val wifiManager = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                result.success(wifiManager.isWifiEnabled)}
            "connectWifi" -> {
            }
            "disconnectWifi" -> {
                Log.d("TAG", "onMethodCall: 断开连接 "+StringCipher.wifiConnected)
                // wifiConnected is only set true by WifiConnectReceiver, so disconnect is
                // attempted only after that receiver has matched its SSID.
                if (StringCipher.wifiConnected){
                    StringCipher.disconnectWifi(context)
                }
            }
            "runToSysSetting" -> {
                context.applicationContext.startActivity(
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            "startCounting" -> {
            }
            // ── 断开连接 ──
            "disconnectBleConnect" -> {
                val isForgetDevice = call.argument<Boolean>("isForgetDevice")
                if (isForgetDevice == null) {
                    result.error("Invalid isForgetDevice", "isForgetDevice cannot be null or empty", null)
                } else {
                    // isForgetDevice must be present; an absent key gives an error and no
                    // disconnect. When it is true, the "mac" entry is handled before the
                    // disconnect, which otherwise always runs.
                    if (isForgetDevice) MMKV.defaultMMKV().g("mac")
                    SoakBle.getInstance().disConnectBle()

                }
                // ── 解绑设备 ──
            }   "unBindDevice" -> {
                val macAddress = call.argument<Any>("macAddress")
                if ( macAddress == null) {
                    result.error("Invalid arguments", "macAddress and length cannot be null", null)
                }else {
                    val mac=MMKV.defaultMMKV().a()
                    if (mac!=null){
                        // Compared with == against the value from a(), so the "mac" entry is
                        // touched only when both hold equal values.
                        if (macAddress== mac ){
                            MMKV.defaultMMKV().g("mac")
                        }
                    }
                }
            }
            "getPlatformVersion" -> {
                Toast.makeText(context.applicationContext, "getPlatformVersion1234", Toast.LENGTH_SHORT).show()
                result.success("Android ${Build.VERSION.RELEASE}")

            }
            "sendSuccess" -> {
                BoYaAiRedFileManager.sendSuccess()
            }
            "requestFileList" -> {
                val listData = byteArrayOf(0xe7.toByte(), 0x03.toByte())
                BoYaAiRedFileManager.sendValueToDevice(
                    128,
                    listData,
                    0,
                    0,
                    false
                )

            }
            // ── 请求文件大小与 MD5 ──
            "requestFileSizeMd5" -> {
                val recordingFileName = call.argument<Int>("timestamp")
                if ( recordingFileName == null) {
                    result.error("Invalid arguments", "value cannot be null", null)
                    return
                } else {
                    val dataBytes = BoYaAiRedFileManager
                        .timestampToBytes(recordingFileName)
                    BoYaAiRedFileManager.sendValueToDevice(
                        129,
                        dataBytes,
                        6,
                        60000L,
                        false
                    )
                }
            }

            // ── 当前文件传输成功或失败 ──
            "writeFileSucceeds" -> {
                val offset = call.argument<Int>("fileSerialNumber")
                if ( offset == null ) {
                    result.error("Invalid arguments", "offset and length cannot be null", null)
                } else {
                    BoYaAiRedFileManager.writeFileSucceeds(
                        offset

                   )
               }

            }
            "requestRecordingFileName" -> {
                BoYaAiRedFileManager.requestRecordingFileName()
            }
            "requestGetFile" -> {
                // The "offset" key is read into recordingFileName and "timestamp" into
                // fileSerialNumber. requestFile then gets the "timestamp" value first and the
                // "offset" value second.
                val recordingFileName = call.argument<Int>("offset")
                val fileSerialNumber = call.argument<Int>("timestamp")

                if (recordingFileName == null || fileSerialNumber == null) {
                    result.error("Invalid arguments", "offset and length cannot be null", null)
                } else {
                    val devices = BleManagerHolder.INSTANCE.allConnectedDevice
                    // With an empty allConnectedDevice list no request is sent and no reply is given.
                    if (devices.isNotEmpty()) {
                        BoYaAiRedFileManager.requestFile(
                            fileSerialNumber,
                            recordingFileName
                        )
                    }
                }
            }
            "requestRealTimeRecordingFile" -> {
                val recordingFileName = call.argument<Int>("value")
                if ( recordingFileName == null) {
                    result.error("Invalid arguments", "value and length cannot be null", null)
                } else {
                    BoYaAiRedFileManager.requestRealTimeRecordingFile(recordingFileName)
                }
            }
            "sendByteToDevice" -> {
                val vid = call.argument<Int>("vid")
                val pid = call.argument<Int>("pid")
                val chiId = call.argument<Int>("chiId")
                val attrId = call.argument<Int>("attrId")
                val byteValue = call.argument<ByteArray>("byteValue")
                // With byteValue or attrId missing the call is silently skipped. vid, pid and
                // chiId must be present. A Dart Uint8List arrives here as ByteArray.
                if (byteValue != null && attrId != null) {

                    CFDLinkNativeJni.setBOYAMicByteArrValueAttr(vid!!, pid!!, chiId!!, attrId, byteValue)
                }
            }

            else -> result.notImplemented()
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // MethodCall Handler 实现
    // ═════════════════════════════════════════════════════════════════════════

    private fun handleSetDeviceAliasName(call: MethodCall) {
        val vid = call.argument<Int>("vid")
        val pid = call.argument<Int>("pid")
        val chId = call.argument<Int>("chiId")
        val name = call.argument<String>("name")
        Log.d("TAG", "onMethodCall: $name")
        if ( name != null) {
            CFDLinkNativeJni.setDeviceAliasName(vid!!, pid!!, chId!!, name)
        }
    }

    private fun handleBleStartScan(result: MethodChannel.Result) {
        // Same isBluetoothEnabled check that bleIsOpen reports.
        if (!BleManagerHolder.INSTANCE.isBluetoothEnabled) {
            result.error("Bluetooth is not enabled", "Please enable Bluetooth", null)
        } else {
            val serviceUuid = UUID.fromString("00004149-0000-1000-8000-00805F9B34FB")
            val rule = ScanFilter()
            rule.serviceUuid = serviceUuid
            SoakBle.getInstance().setScanRule(rule)
            // A scan already running is cancelled first, so startScan always begins a fresh scan
            // with the new rule.
            if (ScanConstants.SENTINEL.first == ScanState.STATE_SCANNING) {
                SoakBle.getInstance().cancelScanning()
            }
            SoakBle.getInstance().startScan()
        }
    }

    private fun handleGetAllConnectedDevices(result: MethodChannel.Result) {
        // connectedDevice is set on insert but never cleared on removal. If DeviceManager can no
        // longer find it by vid/pid/ch_id, the reply is an empty list instead of the BLE device
        // list.
        val isDevice = connectedDevice != null && DeviceManager.getCFDLinkByID(connectedDevice!!.vid, connectedDevice!!.pid, connectedDevice!!.ch_id) == null;
        if (isDevice){
            val emptyList = mutableListOf<Map<String, Any?>>()
            result.success(emptyList)
        }else{
            // Every entry reports isConnected true. sn is "" when no advertisement bytes are
            // stored under the device's b() key or parsing fails.
            val devices = BleManagerHolder.INSTANCE.allConnectedDevice.map { device ->
                val byteData = getBroadcastData(device!!)
               val  broadcastDataStr =if (byteData!=null){
                    parseBroadcastName(byteData)
                }else{
                   null
               }
                Log.d("TAG", "onMethodCall: 广播数据： "+broadcastDataStr)
                mapOf(
                    "name" to device.name,
                    "mac" to device.mac,
                    "rssi" to device.rssi,
                    "isConnected" to true,
                    "sn" to (byteData?.let { parseBroadcastName(it) } ?: "")
                )
            }
            result.success(devices)
        }
    }

    private fun handleBleCancelScan() {
        val mBleManager = BleManagerHolder.INSTANCE
        // Cancels only while scanning; in any other state this is a no-op.
        if (ScanConstants.SENTINEL.first == ScanState.STATE_SCANNING) {
            SoakBle.getInstance().cancelScanning()
        }
    }

    private fun handleBleConnect(call: MethodCall, result: MethodChannel.Result) {
        val mac = call.argument<String>("mac")
        if (mac == null || mac.isEmpty()) {
            result.error("Invalid mac", "mac cannot be null or empty", null)
        } else {
            // The stored "mac" entry gets the same MMKV call as the forget path of
            // disconnectBleConnect, before every connect.
            MMKV.defaultMMKV().g("mac");
            // getRemoteDevice throws IllegalArgumentException unless mac is a colon-separated
            // address with uppercase hex, e.g. "00:11:22:AA:BB:CC". The empty check above does not
            // cover this.
            val remoteDevice = (BleManagerHolder.INSTANCE.bluetoothAdapter as BluetoothAdapter).getRemoteDevice(mac)
            val bleDevice = BleDevice()
            bleDevice.device = remoteDevice
            SoakBle.getInstance().connectBle(bleDevice)
        }
    }

    private fun handleSendValueToDevice(call: MethodCall, result: MethodChannel.Result) {
        val vid = call.argument<Int>("vid")
        val pid = call.argument<Int>("pid")
        val chiId = call.argument<Int>("chiId")
        val attrId = call.argument<Int>("attrId")
        val value = call.argument<Int>("value")
        // Only attrId and value are checked. vid, pid and chiId must also be sent, or the !! below
        // throws.
        if ( attrId == null || value == null) {
            result.error("Invalid arguments", "attrId and value cannot be null", null)
        } else {
            // For attr ids 4, 5, 6, 7, 8, 12 and 20 the local BoYaAiRecDevice object is updated
            // too. Other ids go to the native call only, which always runs.
            if (connectedDevice != null&&connectedDevice is BoYaAiRecDevice){
                when(attrId){
                    4->(connectedDevice as BoYaAiRecDevice).setMicGain(value)
                    5->(connectedDevice as BoYaAiRecDevice).setCallSensitivity(value)
                    6->(connectedDevice as BoYaAiRecDevice).setRecordHighFidelityFile(value)
                    7->(connectedDevice as BoYaAiRecDevice).setAccessViaUSB(value)
                    8->(connectedDevice as BoYaAiRecDevice).setFileTransferredCloud(value)
                    12->(connectedDevice as BoYaAiRecDevice).setAutoDeleteTransferredFiles(value)
                    20->(connectedDevice as BoYaAiRecDevice).setTimeShutdown(value)
                }

            }
            CFDLinkNativeJni.setBOYAMicSingleValueAttr(vid!!, pid!!, chiId!!, attrId, value)
        }
    }

    private fun handleEnterBootLoad(call: MethodCall, result: MethodChannel.Result) {
        val vid = call.argument<Int>("vid")
        val pid = call.argument<Int>("pid")
        val chiId = call.argument<Int>("chiId")
        val filePath = call.argument<String>("filePath")
        if (filePath == null) {
            result.error("Invalid arguments", "filePath and length cannot be null", null)
        } else {
            // Offline timeout and heartbeat handling are changed before the device is put into the
            // bootloader. The target device and file path are set before the bootloader packet is
            // built.
            DeviceManager.setDeviceOfflineTimeOut(2)
            DeviceManager.setNotProcessHeartbeats(true)
            val device = DeviceManager.getCFDLinkByID(vid!!,pid!!, chiId!!)
            CFDLinkNativeJni.setCurrentUpdateDevice(device)
            // A new progress listener is added on every enterBootLoad call.
            CFDLinkNativeJni.addOnProgressCallback(UpdateProgressListener(this))
            CFDLinkNativeJni.setCurrentUpdateFilePath(filePath)
            CFDLinkNativeJni.createDevBootloaderMsgPacket(vid, pid, chiId, 1)
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // StreamHandler — 将每个 EventChannel 的 sink 分发到对应属性
    // ═════════════════════════════════════════════════════════════════════════

    private class StreamHandler(
        private val plugin: DeviceBridgePlugin,
        private val type: StreamType
    ) : EventChannel.StreamHandler {

        /**
         * One handler instance exists per EventChannel, and type picks the sink it fills. onCancel
         * nulls the same field.
         */
        override fun onListen(args: Any?, sink: EventChannel.EventSink) {
            when (type) {
                StreamType.ATTR_CHANGE  -> plugin.attrSink = sink
                StreamType.SINGLE_ATTR  -> plugin.singleAttrSink = sink
                StreamType.BLE_STATE    -> plugin.bleStateSink = sink
                StreamType.SCAN         -> plugin.scanSink = sink
                StreamType.FILE_LIST    -> plugin.fileListSink = sink
                StreamType.FIRMWARE     -> plugin.firmwareSink = sink
            }
        }

        override fun onCancel(args: Any?) {
            when (type) {
                StreamType.ATTR_CHANGE  -> plugin.attrSink = null
                StreamType.SINGLE_ATTR  -> plugin.singleAttrSink = null
                StreamType.BLE_STATE    -> plugin.bleStateSink = null
                StreamType.SCAN         -> plugin.scanSink = null
                StreamType.FILE_LIST    -> plugin.fileListSink = null
                StreamType.FIRMWARE     -> plugin.firmwareSink = null
            }
        }
    }

    private enum class StreamType {
        ATTR_CHANGE, SINGLE_ATTR, BLE_STATE, SCAN, FILE_LIST, FIRMWARE
    }

    // ═════════════════════════════════════════════════════════════════════════
    // 内部回调类
    // ═════════════════════════════════════════════════════════════════════════

    /** BLE 状态广播接收器 */
    private class BluetoothStateReceiver(
        private val plugin: DeviceBridgePlugin
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Bluetooth on/off is reported only while allConnectedDevice is an empty list. isOpen
            // is true only for STATE_ON. Turning states, and the two extra actions (which carry no
            // EXTRA_STATE and so read as 0), report false.
            if (BleManagerHolder.INSTANCE.allConnectedDevice.isEmpty()) {
                plugin.notifyEvent(
                    mapOf("type" to "bleState", "isOpen" to (intent?.extras?.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON))
                )
            }
        }
    }

    /** BLE 连接状态回调 */
    private class BleCallbackHandler(
        private val plugin: DeviceBridgePlugin
    ) : BleCallBack {
        override fun onConnectionChanged(bleDevice: BleDevice?) {
            Log.d("TAG", "onConnectionChanged: ${bleDevice?.name}")
        }

        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            Log.d("TAG", "onConnectFail: ${bleDevice?.name}")
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
            Log.d("TAG", "onConnectSuccess: ${bleDevice?.name}")
            plugin.notifyEvent(mapOf("type" to "connectSuccess", "device" to bleDevice.toString()))
        }

        override fun onDisConnected(
            isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int
        ) {
            plugin.notifyEvent(mapOf("type" to "scan"))
        }
    }

    /** 设备状态监听：设备插入 / 拔出 */
    private class DeviceStateListener(
        private val plugin: DeviceBridgePlugin
    ) : DeviceManager.DeviceManagerListener {
        override fun onDeviceUserInserted(device: CFDLinkDevice) {
            // rootFilePath is refreshed before the event so the event carries the current value.
            // connectedDevice is what getAllBleConnectDevice and sendValueToDevice read.
            AppConstants.rootFilePath = AppConstants.getRootFilePath()
            plugin.connectedDevice = device
            (device as? BoYaAiRecDevice)?.attributesMap()
            plugin.notifyEvent(
                mapOf("type" to "deviceInsert", "rootFilePath" to AppConstants.rootFilePath)
            )
        }

        override fun onDeviceUserRemoved(device: CFDLinkDevice) {
            // connectedDevice keeps the removed device. handleGetAllConnectedDevices detects this
            // through getCFDLinkByID.
            plugin.notifyEvent(mapOf("type" to "deviceRemoved"))
        }

        override fun onAllDeviceRemoved() {
            // Same initDeviceList(2) argument as in onAttachedToActivity.
            DeviceManager.initDeviceList(2)
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        override fun onDeviceInserted(device: CFDLinkDevice?) {
            DeviceManager.initDeviceList(2)
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        override fun onDeviceRemoved(device: CFDLinkDevice) {
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        override fun onSyncStateResponse(message: String?, enabled: Boolean, synced: Boolean, online: Boolean) = Unit
        override fun onOtherUserTryingConnect() {
            Log.d("TAG", "onOtherUserTryingConnect: ")
        }    }

    /** 设备状态变化回调：属性变化 / 文件 / BLE 状态 / 扫描结果 */
    private class CFDLinkStatusListener(
        private val plugin: DeviceBridgePlugin
    ) : DeviceManager.CFDLinkStatusListener {

        override fun cfdlinkUpdateProgress(device: CFDLinkDevice?, progress: Int, message: String?) {
            plugin.notifyEvent(mapOf("type" to "scan", "progress" to progress))
        }

        override fun cfdlinkUpdateDev(bean: CFDLinkDevice) {
            (bean as? BoYaAiRecDevice)?.let { device ->
                device.attributesMap()
                plugin.notifyEvent(mapOf("type" to "deviceAttrChange", "attributes" to device.attributesMap()))
                // attributesLoaded is only ever set here and never reset. So "isGetAttribute" is
                // sent once per plugin instance, right after the first attribute event from a
                // BoYaAiRecDevice.
                if (!plugin.attributesLoaded) {
                    plugin.attributesLoaded = true
                    plugin.notifyEvent(mapOf("type" to "isGetAttribute", "loaded" to true))
                }
            }
        }

        override fun cfdlinkUpdateDevStatusNotifySingleDevOnline(
            devType: String, data: ByteArray?,
            dataLength: Int, serialNumber: String?, vid: Int, pid: Int, chId: Int
        ) = Unit

        override fun cfdlinkUpdateDevStatusNotifyBootloaderUpdate(
            vid: Int, pid: Int, chId: Int, type: Int, value: Int
        ) {
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyBootloaderUpdate: ")
        }

        override fun cfdlinkUpdateDevStatusNotifyOneLineInfoUpdate(
            device: CFDLinkDevice?, info: String?, index: Int, count: Int
        ) {
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyOneLineInfoUpdate: ")

        }

        override fun cfdlinkUpdateDevStatusNotifyCurrentFile(
            name: String, length: Int, path: String,
            hourStart: Int, minutesStart: Int, secondsStart: Int,
            hourEnd: Int, minutesEnd: Int, secondsEnd: Int,
            playing: Int, recording: Int
        ) {
            // Suppressed while BoYaAiRedFileManager.isRecording is true. "pos" carries the same
            // value as "length".
            if (!BoYaAiRedFileManager.isRecording) {
                plugin.notifyEvent(mapOf(
                    "type" to "deviceAttrChange",
                    "CURRENT_INFILE_INFO" to mapOf(
                        "name" to name, "length" to length, "pos" to length,
                        "recordingStartTime" to Triple(hourStart, minutesStart, secondsStart),
                        "recordingEndTime" to Triple(hourEnd, minutesEnd, secondsEnd),
                        "playing" to playing, "recording" to recording, "path" to path
                    )
                ))
            }
        }

        override fun cfdlinkUpdateAttrChange(
            attrId: Int,
            attributesMap: MutableMap<Int, Any>,
            dev: CFDLinkDevice
        ) {
            Log.d("TAG", "cfdlinkUpdateAttrChange: ")
        }

        override fun cfdlinkUpdateDevStatusNotifyFileNamePlayProgressCurrentTime(
            fileName: String?, progress: Int, hour: Int, minutes: Int, seconds: Int, duration: Int
        ) {
            // 播放进度回调（当前空实现）
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyFileNamePlayProgressCurrentTime: ")
        }

        override fun cfdlinkUpdateSIZEDetectedInfo(
            info: String?,
            filePath: String,
            path: String
        ) {
            Log.d("TAG", "cfdlinkUpdateSIZEDetectedInfo: ")
        }

        override fun cfdlinkUpdateDevStatusNotifyAIAnalysisDataInfo(
            dataType: String?,
            data: String?,
            path: String?,
            bytes: ByteArray
        ) {
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyAIAnalysisDataInfo: ")

        }

        override fun cfdlinkUpdateDevStatusNotifyBatteryInfoUpdate(
            device: CFDLinkDevice?, battery: Int, charging: Int
        ) {
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyBatteryInfoUpdate: ")

        }

        override fun cfdlinkUpdateBootloaderProgress(state: Int, type: Int, progress: Int) {
            Log.d("TAG", "cfdlinkUpdateBootloaderProgress: $state $type $progress ")
            // Forwards progress only when state is 0x05 and type is not 0x01. Any other
            // combination is only logged.
            if (type != 0x01 && state == 0x05) {
                plugin.notifyEvent(mapOf("type" to "updateBootloaderProgress",
                "progress" to progress,     // 升级进度百分比（0-100）
                "isFinish" to (progress == 100), // true 表示全部完成，false 表示正在传输
                ))
            }
        }
    }

    /** 文件解析回调 */
    inner class ParseResultCallback(
        private val plugin: DeviceBridgePlugin
    ) : DeviceManager.CFDLinkStatusListener.parseAIAnalysDataCallBack {
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun dataInfoGetFileNameList(
            fileNameData: ByteArray?,          // 原始数据
            tmpFileName: String?,              // 解析后的文件名
            recordingFileSizeKB: Int,          // 录音文件大小 KB
            totalRecordingFileCount: Int,      // 录音文件总数
            totalMeetingFileCount: Int,        // 会议文件总数
            serialNumber: Long,                // 序列号
            recordingStartTime: String?,       // 录音开始时间
            recordingDuration: String?,        // 录音时长
            paths: List<Any>?                  // 路径列表
        ) {
            Log.d("TAG", "dataInfoGetFileNameList: ")
        }

        override fun  dataInfoGetFileChunkCallback(
            fileSize: Int,
            chunkIndex: Int,
            chunk: ByteArray,
            name: String,
            path: String
        ) {
            Log.d("TAG", "dataInfoGetFileChunkCallback: $fileSize $chunkIndex $name $path")
            plugin.notifyEvent(mapOf("type" to "dataInfoGetFileChunkCallback"
            ))

        }

        override fun  dataInfoGetFileChunkCallbackSYBA(
            fileSize: Int,
            chunkIndex: Int,
            chunk: ByteArray,
            recvMd5: String,
            name: String
        ) {
            Log.d("TAG", "dataInfoGetFileChunkCallbackSYBA: $fileSize $chunkIndex $recvMd5 $name")
        }

        override fun dataInfoGetFirmwareVersion(dataStr: String, versionHardware: String, version: String) {
            Log.d("TAG", "dataInfoGetFirmwareVersion: $dataStr $versionHardware $version")
            plugin.notifyEvent(mapOf("type" to "BoardFWVersionInfo",
                "versionHardware" to versionHardware,
                "dataStr" to dataStr,
                "version" to version
            ))        }

    }

    /** 不处理任何结果的 ActivityResultListener */
    private class NoOpActivityResultListener :
        PluginRegistry.ActivityResultListener {
        override fun onActivityResult(
            requestCode: Int, resultCode: Int, data: Intent?
        ): Boolean = false
    }

    /** App 生命周期回调（仅输出日志） */
    private class AppActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            Log.d("TAG", "onActivityCreated: ")
        }
        override fun onActivityStarted(activity: Activity) { Log.d("TAG", "onActivityStarted: ") }
        override fun onActivityResumed(activity: Activity) { Log.d("TAG", "onActivityResumed: ") }
        override fun onActivityPaused(activity: Activity) { Log.d("TAG", "onActivityPaused: ") }
        override fun onActivityDestroyed(activity: Activity) { Log.d("TAG", "onActivityDestroyed: ") }
        override fun onActivityStopped(activity: Activity) { Log.d("TAG", "onActivityStopped: ") }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            Log.d("TAG", "onActivitySaveInstanceState: ")
        }
    }

    /** 固件升级进度监听 */
    private class UpdateProgressListener(
        private val plugin: DeviceBridgePlugin
    ) : CFDLinkNativeJni.OnUpdateProgressCallback {
        override fun onUpdateProgressCallback(progress: Int, message: String) {
            plugin.notifyEvent(
                mapOf("type" to "fimwareUpdateProgress",
                    "state" to "progress",
                    "progress" to progress,
                    "message" to message)
            )
        }

        override fun onUpdateCompleteCallback(success: Boolean) {
            plugin.notifyEvent(
                mapOf("type" to "fimwareUpdateComplete",
                    "state" to "complete",
                    "success" to success)
            )
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // 工具方法
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * 在主线程向 Flutter 端通知事件
     * */
    private fun notifyEvent(event: Map<String, Any?>) {
        // MethodChannel.invokeMethod must run on the platform main thread. SDK and JNI callbacks
        // may come from other threads, so every event is posted to Dispatchers.Main. Each call
        // builds a new scope, so events are queued in call order but nothing cancels them.
        CoroutineScope(Dispatchers.Main).launch {
            // All native-to-Dart events share the one "onNativeEvent" method. Dart tells them
            // apart by the "type" key.
            methodChannel.invokeMethod("onNativeEvent", event)
        }
    }

    /** 从广播包提取 0xFF 标记后的数据，转为十六进制字符串 */
    companion object {
        fun parseBroadcastName(bleBroadcastData: ByteArray): String {
            // Returns the bytes after the first 0xFF byte as one uppercase hex string with no
            // separators. The byte just before 0xFF is taken as the length, and that length counts
            // the 0xFF byte itself, so the result is byteCount - 1 bytes. Example: [0x05, 0xFF,
            // 0x12, 0x34, 0x56, 0x78, 0x00] gives index 1 and byteCount 5, copies indices 2..5 and
            // returns "12345678".
            val index = bleBroadcastData.indexOf(0xFF.toByte())
            // A 0xFF at index 0 has no length byte in front of it, and a missing 0xFF gives -1.
            // Both return "".
            if (index < 1) {
                return ""
            }
            val byteCount: Byte = bleBroadcastData[index - 1]
            // A length that would run past the end of the array returns "" instead of throwing
            // from copyOfRange.
            if (index + 1 + byteCount > bleBroadcastData.size) {
                return ""
            }
            // 正确的范围：从 index+1 开始，到 (index + byteCount)
            val dataByte = bleBroadcastData.copyOfRange(index + 1, index + byteCount)
            // The spaced hex form is only used for the log line below. The returned value uses no
            // separator.
            val hexString = dataByte.joinToString(" ") { String.format("%02X", it) }
            Log.d("TAG", "字节数组: $hexString") // 调试并输出字节数组
             return dataByte.joinToString("") { String.format("%02X", it) }
        }
    }

    private fun getBroadcastData(bleDevice: BleDevice): ByteArray? {
        return advertisementData[bleDevice.mac]
    }
}
