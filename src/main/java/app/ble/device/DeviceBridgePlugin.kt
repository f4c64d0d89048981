/*
 * Bridges a Flutter app to a Bluetooth LE device stack. Calls on the "native_sync" method channel
 * are dispatched by onMethodCall to handlers that drive SoakBle scanning and connection, the
 * CFDLinkNativeJni layer, DeviceManager and the file-transfer manager, and each handler replies
 * through MethodChannel.Result. Six EventChannels hand their sinks to StreamHandler. The nested
 * callback classes take the plugin in their constructors and push results back through those
 * sinks, or through notifyEvent on the main thread. onAttachedToActivity must run before any
 * method call, because it sets context, initialises MMKV and registers every receiver and
 * listener; onDetachedFromActivity undoes those registrations.
 */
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
import com.belraro.native_sync.WiFiConnectHelper
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.attrid.BoYaAiRecAttrId
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.FileName
import com.valvolia.device.bean.TagTimeModel
import com.valvolia.device.manager.BoYaAiRedFileManager
import com.valvolia.device.manager.ParseDataResult
import ble.ScanConstants
import ble.ScanFilter
import com.selteren.ble2.SoakBle
import data.BleDevice
import data.ScanState
import manager.BleManagerHolder
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Job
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
import io.flutter.embedding.android.FlutterActivity
import java.util.UUID

class DeviceBridgePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    // ── 核心组件 ──────────────────────────────────────────────────────────────
    private lateinit var methodChannel: MethodChannel
    internal lateinit var context: Context
    @JvmField internal var watcherJob: Job? = null
    /**
     * Set from the binding on each activity attach. onDetachedFromActivity uses it to reach the
     * same Application the lifecycle callbacks were registered on.
     */
    var activity: FlutterActivity?=null

    // ── EventChannel Sinks ────────────────────────────────────────────────────
    @JvmField internal var attrSink: EventChannel.EventSink? = null
    /**
     * Each sink stays null until Flutter listens on its channel. Every emit site shown uses ?. on
     * the sink, so an event sent while nothing listens is dropped without error.
     */
    @JvmField internal var singleAttrSink: EventChannel.EventSink? = null
    @JvmField internal var bleStateSink: EventChannel.EventSink? = null
    @JvmField internal var scanSink: EventChannel.EventSink? = null
    @JvmField internal var fileListSink: EventChannel.EventSink? = null
    @JvmField internal var firmwareSink: EventChannel.EventSink? = null

    // ── 业务状态 ──────────────────────────────────────────────────────────────
    internal var attributesLoaded = false
    /**
     * Read by getAllBleConnectDevice to detect a device that DeviceManager no longer knows. Also
     * read by sendValueToDevice, which mirrors attribute writes onto it when it is a
     * BoYaAiRecDevice.
     */
    internal var connectedDevice: CFDLinkDevice? = null
    /** 广播包数据，key = device address */
    internal val advertisementData = mutableMapOf<String, ByteArray>()
    private var lastState = -1
    /** true after bleCancelScan until the next bleStartScan; onScanFinished then starts no new scan */
    @Volatile internal var scanCancelled = false
    var lastIndex = -1

    // ── 内部回调 & 接收器 ─────────────────────────────────────────────────────
    private val bluetoothStateReceiver = BluetoothStateReceiver(this)
    /**
     * Each callback object is created once per plugin instance and holds the plugin. The same
     * instances are therefore registered in onAttachedToActivity and passed to the matching
     * unregister calls in onDetachedFromActivity.
     */
    private val bleCallback = BleCallbackHandler(this)
    private val deviceManagerListener = DeviceStateListener(this)
    private val devStatusListener = CFDLinkStatusListener(this)
    private val parseResultCallback = ParseResultCallback(this)
    private val lifecycleCallbacks = AppActivityLifecycleCallbacks()

    // ═════════════════════════════════════════════════════════════════════════
    // FlutterPlugin 生命周期
    // ═════════════════════════════════════════════════════════════════════════

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only channels are created here. Native and BLE initialisation waits for
        // onAttachedToActivity, because it needs the Activity's Application.
        val messenger = binding.binaryMessenger
        methodChannel = MethodChannel(messenger, "native_sync")
        methodChannel.setMethodCallHandler(this)

        // Each EventChannel gets its own StreamHandler, tagged with the ordinal of its StreamType
        // entry. The ordinal depends on the enum's declaration order, e.g. FIRMWARE.ordinal is 5
        // and ATTR_CHANGE.ordinal is 0, so reordering StreamType changes the number each channel
        // passes.
        EventChannel(messenger, "com.example.deviceAttrChange")
            .setStreamHandler(StreamHandler(this, StreamType.ATTR_CHANGE.ordinal))
        EventChannel(messenger, "com.example.singleDeviceAttrChangeCallback")
            .setStreamHandler(StreamHandler(this, StreamType.SINGLE_ATTR.ordinal))
        EventChannel(messenger, "com.example.bleOnOff")
            .setStreamHandler(StreamHandler(this, StreamType.BLE_STATE.ordinal))
        EventChannel(messenger, "com.example.bleScanning")
            .setStreamHandler(StreamHandler(this, StreamType.SCAN.ordinal))
        EventChannel(messenger, "com.example.deviceFileList")
            .setStreamHandler(StreamHandler(this, StreamType.FILE_LIST.ordinal))
        EventChannel(messenger, "com.example.firmwareUpdate")
            .setStreamHandler(StreamHandler(this, StreamType.FIRMWARE.ordinal))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method-call handler is cleared here. The stream handlers set in
        // onAttachedToEngine are left as they are.
        methodChannel.setMethodCallHandler(null)
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ActivityAware 生命周期
    // ═════════════════════════════════════════════════════════════════════════

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The host Activity must be a FlutterActivity, or this cast throws. context is lateinit and set only
        // here, so any method call that touches context before the first activity attach throws
        // UninitializedPropertyAccessException.
        activity = binding.activity as FlutterActivity;
        context = activity!!.applicationContext

        // Must come before any MMKV.defaultMMKV() call. The bleConnect, disconnectBleConnect and
        // unBindDevice handlers all read or remove the stored "mac" entry.
        MMKV.initialize(context.applicationContext)

        // Matches the adapter state-change action plus two literal action names. Any of the three
        // is delivered to BluetoothStateReceiver.onReceive.
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
            addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
        }
        // From API 34 the receiver is registered with an explicit export flag. NOT_EXPORTED stops
        // other apps from sending to it, while system broadcasts such as ACTION_STATE_CHANGED
        // still arrive.
        if (Build.VERSION.SDK_INT >= 34) {
            context.applicationContext.registerReceiver(
                bluetoothStateReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.applicationContext.registerReceiver(bluetoothStateReceiver, filter)
        }

        binding.addActivityResultListener(NoOpActivityResultListener())
        // The same lifecycleCallbacks instance is removed in onDetachedFromActivity through the
        // activity field.
        activity?.application?.registerActivityLifecycleCallbacks(
            lifecycleCallbacks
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
        // The inner ParseResultCallback turns every parse event into a map on fileListSink. File
        // data requested by the requestFileList, requestFileSizeMd5 and requestGetFile calls is
        // therefore not returned through their method results.
        BoYaAiRedFileManager.setParseDataResultCallBack(parseResultCallback)

    }

    override fun onDetachedFromActivity() {
        Log.d("TAG", "onDetachedFromActivity: ")
        // The link is dropped while bleCallback is still registered, and only then is the callback
        // removed.
        SoakBle.getInstance().disConnectBle()
        SoakBle.getInstance().unRegisterBleCallBack(bleCallback)
        DeviceManager.unRegisterDeviceManagerListeners(deviceManagerListener)
        // onAttachedToActivity registers these again on the next attach.
        CFDLinkNativeJni.unRegisterDeviceInfo(devStatusListener)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This line therefore expects the matching registerReceiver call from
        // onAttachedToActivity on the same application context.
        context.applicationContext.unregisterReceiver(bluetoothStateReceiver)
        activity?.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Nothing is torn down here or set up again in onReattachedToActivityForConfigChanges. The
     * receivers, listeners and BLE connection from the first attach stay active across a
     * configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() { // 配置变更（横竖屏切换）时，Activity 临时断开连接 会调用这个
        Log.d("TAG", "111onDetachedFromActivityForConfigChanges: ")

    }

    /**
     * The new binding is not read, so activity and context keep the values from
     * onAttachedToActivity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { // 配置变更后 Activity 重新连接时会调用这个
        Log.d("TAG", "111onReattachedToActivityForConfigChanges: ")
    }


    // ═════════════════════════════════════════════════════════════════════════
    // MethodCallHandler — 将每个 method 分发到对应 Handler
    // ═════════════════════════════════════════════════════════════════════════

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch replies once, with success, error or notImplemented, unless a call throws
        // first. Handlers that take result reply themselves; the others are answered here right
        // after the work is handed off.
        when (call.method) {
            "setDeviceAliasName"      -> { handleSetDeviceAliasName(call); result.success(null) }
            "bleStartScan"            -> handleBleStartScan(result)
            "getAllBleConnectDevice"  -> handleGetAllConnectedDevices(result)
            "bleCancelScan"           -> { handleBleCancelScan(); result.success(null) }
            "bleConnect"              -> handleBleConnect(call, result)
            "bleIsOpen"               -> {
                val bleManager = BleManagerHolder.INSTANCE
                Log.d("TAG", "onMethodCall1234: "+bleManager.isBluetoothEnabled)
                result.success(bleManager.isBluetoothEnabled)
            }
            "sendValueToDevice"       -> handleSendValueToDevice(call, result)
            "enterBootLoad"           -> handleEnterBootLoad(call, result)
            "gpsIsOpen" -> {
                // Only the GPS provider is checked. With network-based location on but GPS off,
                // the reply is false.
                val locationManager = context.applicationContext
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                result.success(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            }

            "bleTurnOn" -> {
                // The system enable-Bluetooth dialog is started from the application context,
                // which needs FLAG_ACTIVITY_NEW_TASK. The reply comes at once, before the user
                // answers. The outcome shows up later through bleIsOpen, or as a bleState event
                // while no device is connected.
                context.applicationContext.startActivity(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                result.success(null)
            }

            // ── GPS ──
            "gpsTurnOn" -> {
                // Opens the location settings screen and replies at once. The caller must ask
                // gpsIsOpen again to learn whether GPS was turned on.
                context.applicationContext.startActivity(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                result.success(null)
            }

            "isGetAttribute" -> result.success(attributesLoaded)

            // ── WiFi ──
            "isWifiEnabled" -> {
                // Reports only whether the Wi-Fi radio is enabled, not whether a network is
                // joined.
                val wifiManager = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                result.success(wifiManager.isWifiEnabled)}
            "connectWifi" -> {
                result.success(null)
            }
            "disconnectWifi" -> {
                Log.d("TAG", "onMethodCall: 断开连接 "+WiFiConnectHelper.connected)
                // connected is only set true by WifiConnectReceiver or the network callback, so
                // disconnect is attempted only after the AP's SSID has been joined.
                if (WiFiConnectHelper.connected){
                    WiFiConnectHelper.disconnect(context)
                }
                result.success(null)
            }
            "runToSysSetting" -> {
                context.applicationContext.startActivity(
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                result.success(null)
            }
            "startCounting" -> {
                result.success(null)
            }
            // ── 断开连接 ──
            "disconnectBleConnect" -> {
                // isForgetDevice must arrive as a bool. With true, the stored "mac" entry is
                // removed before disconnecting; with false, it is kept and only the link is
                // dropped.
                val isForgetDevice = call.argument<Boolean>("isForgetDevice")
                if (isForgetDevice == null) {
                    result.error("Invalid isForgetDevice", "isForgetDevice cannot be null or empty", null)
                } else {
                    if (isForgetDevice) MMKV.defaultMMKV().remove("mac")
                    SoakBle.getInstance().disConnectBle()
                    result.success(null)
                }
                // ── 解绑设备 ──
            }   "unBindDevice" -> {
                // macAddress is read as Any, so a value that is not a string never equals the
                // stored string and the entry stays. The reply is success whether or not an entry
                // existed or matched.
                val macAddress = call.argument<Any>("macAddress")
                if ( macAddress == null) {
                    result.error("Invalid arguments", "macAddress and length cannot be null", null)
                }else {
                    val mac=MMKV.defaultMMKV().decodeString("mac")
                    if (mac!=null){
                        // Compared with == against the stored "mac" value, so the entry is
                        // touched only when both hold equal values.
                        if (macAddress== mac ){
                            MMKV.defaultMMKV().remove("mac")
                        }
                    }
                    result.success(null)
                }
            }
            "getPlatformVersion" -> {
                Toast.makeText(context.applicationContext, "getPlatformVersion1234", Toast.LENGTH_SHORT).show()
                result.success("Android ${Build.VERSION.RELEASE}")

            }
            "sendSuccess" -> {
                BoYaAiRedFileManager.sendSuccess()
                result.success(null)
            }
            "requestFileList" -> {
                // The two-byte payload and the arguments 128, 0, 0 and false are passed as they
                // stand. The result only confirms the request was handed over. Any file-list data
                // comes back as ParseResultCallback events on the file-list stream.
                val listData = byteArrayOf(0xe7.toByte(), 0x03.toByte())
                BoYaAiRedFileManager.sendValueToDevice(
                    128,
                    listData,
                    0,
                    0,
                    false
                )
                result.success(null)
            }
            // ── 请求文件大小与 MD5 ──
            "requestFileSizeMd5" -> {
                val timestamp = call.argument<Int>("timestamp")
                if ( timestamp == null) {
                    result.error("Invalid arguments", "value cannot be null", null)
                    return
                } else {
                    // The int timestamp is converted to bytes by timestampToBytes. It is then sent
                    // with 129, 6, 60000L and false; size and MD5 data, if any, arrive later as a
                    // fileSizeAndMd5 event.
                    val dataBytes = BoYaAiRedFileManager
                        .timestampToBytes(timestamp)
                    BoYaAiRedFileManager.sendValueToDevice(
                        129,
                        dataBytes,
                        6,
                        60000L,
                        false
                    )
                    result.success(null)
                }
            }

            // ── 当前文件传输成功或失败 ──
            "writeFileSucceeds" -> {
                val fileSerialNumber = call.argument<Int>("fileSerialNumber")
                if ( fileSerialNumber == null ) {
                    result.error("Invalid arguments", "offset and length cannot be null", null)
                } else {
                    // Only the serial number is forwarded. Progress and completion are reported
                    // through the file-list stream events, not through this reply.
                    BoYaAiRedFileManager.writeFileSucceeds(
                        fileSerialNumber

                   )
                   result.success(null)
               }

            }
            "requestRecordingFileName" -> {
                BoYaAiRedFileManager.requestRecordingFileName()
                result.success(null)
            }
            "requestGetFile" -> {
                // requestFile gets the "timestamp" value first and the "offset" value second.
                val offset = call.argument<Int>("offset")
                val timestamp = call.argument<Int>("timestamp")

                if (offset == null || timestamp == null) {
                    result.error("Invalid arguments", "offset and length cannot be null", null)
                } else {
                    val devices = BleManagerHolder.INSTANCE.allConnectedDevice
                    // With an empty allConnectedDevice list no request is sent.
                    if (devices.isNotEmpty()) {
                        BoYaAiRedFileManager.requestFile(
                            timestamp,
                            offset
                        )
                    }
                    // Success is returned even when no device was connected and nothing was sent.
                    result.success(null)
                }
            }
            "requestRealTimeRecordingFile" -> {
                val value = call.argument<Int>("value")
                if ( value == null) {
                    result.error("Invalid arguments", "value and length cannot be null", null)
                } else {
                    // The int value is forwarded unchanged. Data the device then streams arrives
                    // as realTimeFileBytes events with raw bytes.
                    BoYaAiRedFileManager.requestRealTimeRecordingFile(value)
                    result.success(null)
                }
            }
            "sendByteToDevice" -> {
                // byteValue must come from a Dart Uint8List, which the standard codec delivers as
                // a ByteArray. Only byteValue and attrId are checked, and vid, pid and chiId are
                // forced with !!. A call missing byteValue or attrId still gets success with
                // nothing sent.
                val vid = call.argument<Int>("vid")
                val pid = call.argument<Int>("pid")
                val chiId = call.argument<Int>("chiId")
                val attrId = call.argument<Int>("attrId")
                val byteValue = call.argument<ByteArray>("byteValue")
                if (byteValue != null && attrId != null) {

                    CFDLinkNativeJni.setBOYAMicByteArrValueAttr(vid!!, pid!!, chiId!!, attrId, byteValue)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // MethodCall Handler 实现
    // ═════════════════════════════════════════════════════════════════════════

    private fun handleSetDeviceAliasName(call: MethodCall) {
        // The Dart key "chiId" is read into chId. Without a name nothing is sent, yet onMethodCall
        // still replies success. Once a name is present, vid, pid and chiId must also be present.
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
            // The scan rule is limited to this single service UUID. It is set on SoakBle before
            // any cancel or start below.
            val serviceUuid = UUID.fromString("00004149-0000-1000-8000-00805F9B34FB")
            val rule = ScanFilter()
            rule.serviceUuid = serviceUuid
            SoakBle.getInstance().setScanRule(rule)
            scanCancelled = false
            // A scan that is already running is cancelled first, so startScan is never called
            // while SENTINEL reports STATE_SCANNING.
            if (ScanConstants.SENTINEL.state == ScanState.STATE_SCANNING) {
                SoakBle.getInstance().cancelScanning()
            }
            SoakBle.getInstance().startScan()
            result.success(null)
        }
    }

    private fun handleGetAllConnectedDevices(result: MethodChannel.Result) {
        // connectedDevice may be set while DeviceManager has no device with its vid, pid and
        // ch_id. In that case an empty list is returned, even if the BLE manager still lists
        // connections. With connectedDevice null, the BLE list is reported as it is.
        val deviceGone = connectedDevice != null && DeviceManager.getCFDLinkByID(connectedDevice!!.vid, connectedDevice!!.pid, connectedDevice!!.ch_id) == null;
        if (deviceGone){
            val emptyList = mutableListOf<Map<String, Any?>>()
            result.success(emptyList)
        }else{
            // Every entry reports isConnected true. sn is "" when no advertisement bytes are
            // stored under the device's mac or parsing fails.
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
        // Cancels only while scanning; in any other state this is a no-op. The scan ended here is
        // not restarted until the next bleStartScan.
        scanCancelled = true
        if (ScanConstants.SENTINEL.state == ScanState.STATE_SCANNING) {
            SoakBle.getInstance().cancelScanning()
        }
    }

    private fun handleBleConnect(call: MethodCall, result: MethodChannel.Result) {
        val mac = call.argument<String>("mac")
        // An empty or missing mac is rejected before the adapter is asked. getRemoteDevice throws
        // IllegalArgumentException for a string that is not a valid uppercase, colon-separated
        // hardware address.
        if (mac == null || mac.isEmpty()) {
            result.error("Invalid mac", "mac cannot be null or empty", null)
        } else {
            // The stored "mac" entry is cleared before every connect attempt, whichever device is
            // targeted.
            MMKV.defaultMMKV().remove("mac");
            val remoteDevice = BleManagerHolder.INSTANCE.bluetoothAdapter.getRemoteDevice(mac)
            // The BleDevice carries only the adapter's device; its other fields keep their
            // defaults.
            val bleDevice = BleDevice()
            bleDevice.device = remoteDevice
            SoakBle.getInstance().connectBle(bleDevice)
            result.success(null)
        }
    }

    private fun handleSendValueToDevice(call: MethodCall, result: MethodChannel.Result) {
        val vid = call.argument<Int>("vid")
        val pid = call.argument<Int>("pid")
        val chiId = call.argument<Int>("chiId")
        val attrId = call.argument<Int>("attrId")
        val value = call.argument<Int>("value")
        if ( attrId == null || value == null) {
            result.error("Invalid arguments", "attrId and value cannot be null", null)
        } else {
            // The value is mirrored locally only when connectedDevice is a BoYaAiRecDevice and
            // attrId is one of these seven ids. For example, attrId MIC_GAIN with value 3 sets
            // micGain to 3, while an unlisted attrId changes nothing locally.
            if (connectedDevice != null&&connectedDevice is BoYaAiRecDevice){
                when(attrId){
                    BoYaAiRecAttrId.MIC_GAIN->(connectedDevice as BoYaAiRecDevice).micGain = value
                    BoYaAiRecAttrId.CALL_SENSITIVITY->(connectedDevice as BoYaAiRecDevice).callSensitivity = value
                    BoYaAiRecAttrId.RECORD_HIGH_FIDELITY_FILE->(connectedDevice as BoYaAiRecDevice).recordHighFidelityFile = value
                    BoYaAiRecAttrId.ACCESS_VIA_USB->(connectedDevice as BoYaAiRecDevice).accessViaUSB = value
                    BoYaAiRecAttrId.FILE_TRANSFERRED_CLOUD->(connectedDevice as BoYaAiRecDevice).fileTransferredCloud = value
                    BoYaAiRecAttrId.AUTO_DELETE_TRANSFERRED_FILES->(connectedDevice as BoYaAiRecDevice).autoDeleteTransferredFiles = value
                    BoYaAiRecAttrId.TIME_SHUTDOWN->(connectedDevice as BoYaAiRecDevice).timeShutdown = value
                }

            }
            // The native write happens for every call that passed the null check, whether or not
            // anything was mirrored above. vid, pid and chiId must be present or the !! throws.
            CFDLinkNativeJni.setBOYAMicSingleValueAttr(vid!!, pid!!, chiId!!, attrId, value)
            result.success(null)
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
            // Before the update, DeviceManager gets offline timeout 2 and stops processing
            // heartbeats. The native layer then receives the device, a progress listener and the
            // file path. The bootloader packet is built last, once the native layer already holds
            // all three. A new UpdateProgressListener is added on every call.
            DeviceManager.setDeviceOfflineTimeOut(2)
            DeviceManager.setNotProcessHeartbeats(true)
            val device = DeviceManager.getCFDLinkByID(vid!!,pid!!, chiId!!)
            CFDLinkNativeJni.setCurrentUpdateDevice(device)
            CFDLinkNativeJni.addOnProgressCallback(UpdateProgressListener(this))
            CFDLinkNativeJni.setCurrentUpdateFilePath(filePath)
            CFDLinkNativeJni.createDevBootloaderMsgPacket(vid, pid, chiId, 1)
            result.success(null)
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // StreamHandler — 将每个 EventChannel 的 sink 分发到对应属性
    // ═════════════════════════════════════════════════════════════════════════

    private enum class StreamType {
        /**
         * Declaration order fixes each ordinal passed to StreamHandler in onAttachedToEngine:
         * ATTR_CHANGE 0 through FIRMWARE 5.
         */
        ATTR_CHANGE, SINGLE_ATTR, BLE_STATE, SCAN, FILE_LIST, FIRMWARE
    }

    // ═════════════════════════════════════════════════════════════════════════
    // 内部回调类
    // ═════════════════════════════════════════════════════════════════════════

    /** BLE 状态广播接收器 */
    private class BluetoothStateReceiver(
        private val plugin: DeviceBridgePlugin
    ) : BroadcastReceiver() {
        /**
         * For example, switching the adapter off sends STATE_TURNING_OFF and then STATE_OFF, and
         * both are reported as isOpen false. The event travels through notifyEvent on the method
         * channel, not through bleStateSink.
         */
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

    /** 文件解析回调 */
    inner class ParseResultCallback(
        private val plugin: DeviceBridgePlugin
    ) : ParseDataResult {
        // Each result goes to the file-list stream as a map keyed by "event", on the main thread.
        private fun send(map: Map<String, Any?>) { CoroutineScope(Dispatchers.Main).launch { plugin.fileListSink?.success(map) } }
        override fun success(fileName: String) = send(mapOf("event" to "success", "fileName" to fileName))
        override fun errorReport(errorCode: Int) = send(mapOf("event" to "errorReport", "errorCode" to errorCode))
        /**
         * A null allFileSize is sent as 0L, so Flutter always gets a number for it.
         */
        override fun listName(nameList: List<FileName>, allFileSize: Long?) =
            send(mapOf("event" to "listName", "allFileSize" to (allFileSize ?: 0L), "name" to nameList))
        override fun fileSizeAndMd5(fileSize: Int, md5: String, allSerialNumber: Int, packetSize: Int) = send(mapOf(
            "event" to "fileSizeAndMd5", "fileSize" to fileSize, "md5" to md5, "allSerialNumber" to allSerialNumber, "packetSize" to packetSize))
        /**
         * offset is sent as a Long. dataBytes goes as a ByteArray, which the standard codec
         * delivers to Dart as a Uint8List.
         */
        override fun fileBytes(fileSerialNumber: Int, offset: Long, sendDateLength: Int, dataBytes: ByteArray) = send(mapOf(
            "event" to "fileBytes", "fileSerialNumber" to fileSerialNumber, "offset" to offset, "sendDateLength" to sendDateLength, "data" to dataBytes))
        override fun realTimeFileBytes(data: ByteArray) = send(mapOf("event" to "realTimeFileBytes", "data" to data))
        override fun recordingFilename(fileName: String) = send(mapOf("event" to "recordingFilename", "fileName" to fileName))
        override fun receiveComplete(fileName: String) = send(mapOf("event" to "receiveComplete", "fileName" to fileName))
        override fun transFailed(fileName: String) = send(mapOf("event" to "transFailed", "fileName" to fileName))
        override fun requestTagAndTime(recDuration: Int, tagTimeList: List<TagTimeModel>) =
            send(mapOf("event" to "requestTagAndTime", "recDuration" to recDuration, "tagTimeList" to tagTimeList))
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

    // ═════════════════════════════════════════════════════════════════════════
    // 工具方法
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * 在主线程向 Flutter 端通知事件
     * */
    internal fun notifyEvent(event: Map<String, Any?>) {
        // A fresh CoroutineScope on Dispatchers.Main is made for each call. invokeMethod has to
        // run on the platform thread, while broadcast receivers and native callbacks may call this
        // from elsewhere. methodChannel must already be set by onAttachedToEngine.
        CoroutineScope(Dispatchers.Main).launch {
            methodChannel.invokeMethod("onNativeEvent", event)
        }
    }

    internal fun notifyDeviceOnline(vid: Int, pid: Int) {
        // The event goes to the scan stream, not the method channel, and is sent on the caller's
        // thread, unlike notifyEvent.
        scanSink?.success(mapOf("connectState" to "onNewDeviceOnline", "vid" to vid, "pid" to pid))
    }

    internal fun subscriptionSink(map: Map<String, Any?>) {
        // Emits on the caller's thread; it does not switch to the main thread as
        // ParseResultCallback.send does.
        firmwareSink?.success(map)
    }

    /** 从广播包提取 0xFF 标记后的数据，转为十六进制字符串 */
    companion object {
        /**
         * Uses the byte just before the first 0xFF as a length that counts the marker itself. For
         * example, [05, FF, 01, 02, 03, 04] gives index 1 and byteCount 5; the check 1 + 5 <= 6
         * passes, and copyOfRange(2, 6) yields "01020304". Only the first 0xFF in the packet is
         * used, even if it sits inside another field.
         */
        fun parseBroadcastName(bleBroadcastData: ByteArray): String {
            val index = bleBroadcastData.indexOf(0xFF.toByte())
            // A marker at position 0 has no length byte before it, and -1 means no marker was
            // found; both give "".
            if (index < 1) {
                return ""
            }
            val byteCount: Byte = bleBroadcastData[index - 1]
            // A length that would run past the end of the array, or one below 1 (0, or 0x80 and up
            // read as negative), returns "" instead of throwing from copyOfRange.
            if (byteCount < 1 || index + byteCount > bleBroadcastData.size) {
                return ""
            }
            // 正确的范围：从 index+1 开始，到 (index + byteCount)
            val dataByte = bleBroadcastData.copyOfRange(index + 1, index + byteCount)
            // The space-separated string is built only for the log line. The returned value is
            // uppercase hex with no separators.
            val hexString = dataByte.joinToString(" ") { String.format("%02X", it) }
            Log.d("TAG", "字节数组: $hexString") // 调试并输出字节数组
             return dataByte.joinToString("") { String.format("%02X", it) }
        }
    }

    /**
     * Returns null when nothing is stored under the device's mac. handleGetAllConnectedDevices
     * then reports an empty sn.
     */
    internal fun getBroadcastData(bleDevice: BleDevice): ByteArray? {
        return advertisementData[bleDevice.mac]
    }
}
