/*
 * Connects a Flutter app to Bluetooth LE recorder devices. One MethodChannel named native_sync
 * takes commands, and six EventChannels push results back to Flutter. Commands drive SoakBle
 * scanning and connecting, CFDLinkNativeJni attribute writes and firmware upgrades, and
 * file-transfer requests. File requests go to BoYaAiRedFileManager, or to SoloFileTransfer when
 * devicePid equals soloPid. Answers come back asynchronously through bleCallback,
 * deviceManagerListener, devStatusListener and parseDataCallback, which turn them into maps posted
 * to the matching EventSink. These paths share the "mac" entry in MMKV, boundSerialNumbers,
 * scanRecordMap, devicePid, connectedDevice and otaInProgress, and onAttachedToActivity must run
 * before any command that touches context or MMKV.
 */
package com.belraro.native_sync

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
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
import com.valvolia.device.CFDLinkHidManager
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.DeviceManagerListener
import com.valvolia.device.attrid.BoYaAiRecAttrId
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.BoyaNotraSoloAttributesBean
import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.CustomMsgId
import com.valvolia.device.bean.FileName
import com.valvolia.device.bean.ProjectType
import com.valvolia.device.bean.TagTimeModel
import com.valvolia.device.manager.BoYaAiRedFileManager
import com.valvolia.device.manager.BoYaNotraSoloFileManager
import com.valvolia.device.manager.ParseDataResult
import com.valvolia.device.quick_transmission.TcpClient
import com.selteren.ble2.SoakBle
import com.selteren.ble2.SoakBleCallBack
import com.tencent.mmkv.MMKV
import ble.ScanFilter
import data.BleDevice
import data.ScanState
import exception.BleException
import manager.BleManagerHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ota.SoloOtaManager
import transfer.SoloFileTransfer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Flutter → Android 独立原生库 (native_sync)
 *
 * 通过注册的 [MethodChannel] 处理来自 Flutter 的方法调用，
 * 包括 BLE 扫描/连接、设备属性读写、OTA 升级、文件传输、Wi-Fi 断开等。
 *
 * 通过注册的 [EventChannel] 将 Android 原生端的设备事件、BLE 扫描结果、
 * 设备属性变更、文件列表、OTA 进度等异步推送到 Flutter 端。
 */
class NativeSyncPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /** 与 Flutter 端通信的 MethodChannel，用于 Flutter → Native 方法调用 */
    private lateinit var methodChannel: MethodChannel
    private lateinit var binaryMessenger: BinaryMessenger
    /**
     * Holds the application context rather than the Activity, and is assigned only in
     * onAttachedToActivity, so a method call that reaches context before an Activity has attached
     * throws because the lateinit property is still unset.
     */
    private lateinit var context: android.content.Context
    /**
     * Only used to reach the Application when registering ActivityLifecycleLogger in
     * onAttachedToActivity and removing it in onDetachedFromActivity.
     */
    private var activity: Activity? = null
    private val lifecycleLogger = ActivityLifecycleLogger()

    // -------------------------------------------------------------------------
    // 推入 Flutter 的事件通道
    // -------------------------------------------------------------------------

    /** 设备属性变更事件的 EventChannel（通道名：com.example.deviceAttrChange） */
    private var deviceAttrChannel: EventChannel? = null
    /**
     * Set in onListen and cleared in onCancel; every send uses a safe call, so events raised while
     * Flutter is not listening are dropped, not queued or replayed on the next onListen.
     */
    internal var deviceAttrSink: EventSink? = null

    /** 单设备属性变更事件的 EventChannel（通道名：com.example.singleDeviceAttrChangeCallback） */
    private var singleDeviceAttrChannel: EventChannel? = null
    internal var singleDeviceAttrSink: EventSink? = null

    /** BLE 开关状态事件的 EventChannel（通道名：com.example.bleOnOff） */
    private var bleOnOffChannel: EventChannel? = null
    /**
     * Fed only by bluetoothStateReceiver, which posts true or false as the adapter turns on or
     * off.
     */
    private var bleOnOffSink: EventSink? = null

    /** BLE 扫描与连接状态事件的 EventChannel（通道名：com.example.bleScanning） */
    private var bleScanningChannel: EventChannel? = null
    /**
     * Carries maps keyed by connectState with the values scanningBle, onScanFinished,
     * onStartConnect, connectSuccessful, onConnectFail and onDisConnected, all from bleCallback.
     */
    internal var bleScanningSink: EventSink? = null

    /** 设备文件列表与 AP 连接事件的 EventChannel（通道名：com.example.deviceFileList） */
    private var deviceFileListChannel: EventChannel? = null
    /**
     * sendEvent is the only writer, so this one stream carries every parseDataCallback
     * file-transfer event plus the apConnectState events from parseAndConnectWifi; Flutter tells
     * them apart by the event key.
     */
    private var deviceFileListSink: EventSink? = null

    /** OTA 固件升级进度事件的 EventChannel（通道名：com.example.firmwareUpdate） */
    private var firmwareUpdateChannel: EventChannel? = null
    /**
     * Receives updating events from sendProgress and updateComplete or updateFailed from
     * notifyUpgradeComplete and notifyUpgradeFailed.
     */
    internal var firmwareUpdateSink: EventSink? = null

    // -------------------------------------------------------------------------
    // 设备状态标志
    // -------------------------------------------------------------------------

    /** 标记设备属性是否已加载完成 */
    internal var attributesLoaded = false

    /** 当前的 CFD Link 设备 */
    internal var connectedDevice: CFDLinkDevice? = null

    // -------------------------------------------------------------------------
    // 协程任务
    // -------------------------------------------------------------------------

    /** 读取设备属性的异步任务 */
    private var attributesJob: Job? = null

    // -------------------------------------------------------------------------
    // BLE 相关状态
    // -------------------------------------------------------------------------

    /** 当前设备类型（PID），用于选择对应的 BLE 扫描 UUID */
    private var deviceType = 0

    /** 缓存已扫描到的设备对应的广播数据，key 为设备 MAC */
    private val scanRecordMap = mutableMapOf<String, ByteArray>()

    /**
     * 已绑定设备（不含当前保存的 MAC）的序列号列表。
     * 由 Flutter 侧通过 sendBindDeviceList 同步。
     */
    private var boundSerialNumbers = CopyOnWriteArrayList<String>()

    /** 扫描被主动取消（bleCancelScan 或连接成功）后为 true，直到下一次 bleStartScan */
    @Volatile
    private var scanCancelled = false

    // -------------------------------------------------------------------------
    // Wi-Fi 相关状态
    // -------------------------------------------------------------------------

    /** 当前待连接或已连接的 Wi-Fi SSID */
    private var wifiSsid = ""

    /** 当前待连接或已连接的 Wi-Fi 密码 */
    private var wifiPassword = ""

    /**
     * OTA 升级进度的临时缓存，避免重复推送相同进度。
     * 初始值 -1 表示未开始。
     */
    private var updateProgress = -1

    // -------------------------------------------------------------------------
    // BLE 扫描 UUID（按设备类型选择）
    // -------------------------------------------------------------------------

    /** PID 28 的扫描 UUID */
    private val scanUuid28: UUID = UUID.fromString("00004149-0000-1000-8000-00805F9B34FB")

    /** PID 37 的扫描 UUID */
    private val scanUuid37: UUID = UUID.fromString("00004249-0000-1000-8000-00805F9B34FB")

    /** PID 38 的扫描 UUID */
    private val scanUuid38: UUID = UUID.fromString("00004349-0000-1000-8000-00805F9B34FB")

    /** PID 36 的扫描 UUID */
    private val scanUuid36: UUID = UUID.fromString("0000534E-0000-1000-8000-00805F9B34FB")

    /** PID 39 的扫描 UUID */
    private val scanUuid39: UUID = UUID.fromString("00004449-0000-1000-8000-00805F9B34FB")

    /** PID 40 的扫描 UUID */
    private val scanUuid40: UUID = UUID.fromString("00004549-0000-1000-8000-00805F9B34FB")

    /** PID 41 的扫描 UUID */
    private val scanUuid41: UUID = UUID.fromString("00004649-0000-1000-8000-00805F9B34FB")

    // -------------------------------------------------------------------------
    // 设备 ID 常量
    // -------------------------------------------------------------------------

    /** 当前设备 VID（默认 2） */
    private var deviceVid = 2

    /** 当前设备 PID，用于区分不同型号设备 */
    private var devicePid = 0

    /** Solo 设备 PID */
    private val soloPid = 36

    /** PID 41 */
    private val altSoloPid = 41

    /** Solo 设备专用文件传输管理器 */
    private val notraSoloTransfer = SoloFileTransfer.getInstance()

    /** OTA 升级进行中标记，为 true 时忽略 Solo 设备的离线回调 */
    private var otaInProgress = false

    // =========================================================================
    // BroadcastReceiver：蓝牙开关状态变化
    // =========================================================================

    /**
     * 监听系统蓝牙适配器状态变化广播。
     * 当蓝牙关闭（STATE_OFF）时，通过 [bleOnOffSink] 推送 false；
     * 当蓝牙打开（STATE_ON）时推送 true。
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        // Registered in onAttachedToActivity on the application context, so it keeps reporting
        // while the plugin holds that registration.
        override fun onReceive(context: android.content.Context, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields 0, which matches neither branch below; intermediate
                    // states such as STATE_TURNING_ON and STATE_TURNING_OFF also fall through and
                    // send nothing.
                    val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    Log.e("TAG", "onReceive: blueState: $blueState")
                    when (blueState) {
                        BluetoothAdapter.STATE_OFF -> bleOnOffSink?.success(false)
                        BluetoothAdapter.STATE_ON  -> bleOnOffSink?.success(true)
                    }

                }
            }
        }
    }

    // =========================================================================
    // BLE 连接回调（bleCallback）
    // 实现 SoakBleCallBack，处理 BLE 扫描、连接、断开、特征读写等回调。
    // =========================================================================

    /**
     * BLE 操作异步回调接口，由 [SoakBle] 在各 BLE 事件发生时调用。
     * 主要职责：
     * - 连接开始/成功/失败/断开时通过 [bleScanningSink] 推送连接状态
     * - 设备被扫描到时缓存广播数据并根据绑定列表决定是否主动连接
     */
    private val bleCallback = object : SoakBleCallBack {
        private val tag = "SoakBleCallBack"
        override fun onReadSuccess(bytes: ByteArray?) {

        }

        override fun onReadFailure(failure: BleException?) {

        }

        override fun onWriteSuccess(splitWriteNum: Int, totalWriteCount: Int, value: ByteArray?) {

        }

        override fun onWriteFailure() {

        }

        override fun onRssiSuccess(rssi: Int) {

        }

        override fun onRssiFailure(failure: BleException?) {

        }

        override fun onNotifySuccess() {
            Log.d(tag, "onNotifySuccess: ")
        }

        override fun onNotifyFailure() {
        }

        override fun onLeScan() {
        }

        override fun onScanStarted(success: Boolean) {
        }

        override fun onCharacteristicChanged(value: ByteArray?) {
        }

        override fun onReadWriteCharacteristicsEmpty() {
        }

        override fun onCFHidConnected() {

        }

        /**
         * 扫描到 BLE 设备的回调，每发现一个设备触发一次。
         *
         * - 缓存设备广播数据到 [scanRecordMap]
         * - 当 MMKV 中存储的 MAC 为空且设备 SN 在绑定列表中时，若未连接则发起连接
         * - 当设备 MAC 与 MMKV 中存储的 MAC 相同时，若未连接则发起连接
         * - 将设备信息（名称、MAC、RSSI、SN）推送到 [bleScanningSink]
         */
        override fun scanningBle(device: BleDevice?) {
            // A null device still runs the rest of this method: sn becomes an empty string and an
            // event with null name and mac is still posted.
            if (device != null) {
                // Caches the bytes from device.scanRecord under device.mac on every scan hit, overwriting
                // older data; onStartConnect, connectSuccessful, onConnectFail, onDisConnected and
                // getAllBleConnectDevice can only get a serial number from this cache.
                storeScanRecord(device, device.scanRecord)
            }

            // Read on every scan result; a null or empty value means no device is remembered,
            // which enables the bound-list rule below.
            val mmkvMac = MMKV.defaultMMKV().decodeString("mac")
            // extractSn returns null when it finds no manufacturer element; the elvis turns that
            // into an empty string, which only matches boundSerialNumbers if Flutter sent an empty
            // sn in sendBindDeviceList.
            val sn = device?.scanRecord?.let { extractSn(it) } ?: ""
            // MMKV 中无已保存 MAC，且设备 SN 属于已绑定设备时尝试连接
            if (mmkvMac.isNullOrEmpty() && boundSerialNumbers.contains(sn) && device != null) {
                // The device is rebuilt from device.mac through the same chain as the saved-MAC
                // case below so its status from getConnectState can be tested.
                val remoteDevice = BleManagerHolder.INSTANCE.bluetoothAdapter.getRemoteDevice(device.mac)
                val bleDevice = BleManagerHolder.INSTANCE.convertBleDevice(remoteDevice)
                val bleConnStatus = BleManagerHolder.INSTANCE.getConnectState(bleDevice)
                // Status values 1 and 2 skip connectBle and any other value starts it, so repeated
                // scan hits for the same device do not each start a new connection while the
                // status is 1 or 2.
                if (bleConnStatus != 1 && bleConnStatus != 2) {
                    SoakBle.getInstance().connectBle(device)
                }
            }

            // Independent of the bound-list rule: whenever the saved value equals this device's
            // mac, the remembered device is reconnected without needing its serial number or
            // membership in boundSerialNumbers.
            if (mmkvMac == device?.mac) {
                val remoteDevice = BleManagerHolder.INSTANCE.bluetoothAdapter.getRemoteDevice(mmkvMac)

                val bleDevice = BleManagerHolder.INSTANCE.convertBleDevice(remoteDevice)
                val bleConnStatus = BleManagerHolder.INSTANCE.getConnectState(bleDevice)
                if (bleConnStatus != 1 && bleConnStatus != 2) {
                    SoakBle.getInstance().connectBle(device)
                }
            }
            // Posted for every scan hit, bound or not, so Flutter sees the whole scan list; sn
            // here comes from this hit's fresh bytes rather than from the cache.
            bleScanningSink?.success(
                mapOf(
                    "connectState" to "scanningBle",
                    "name" to device?.name,
                    "mac" to device?.mac,
                    "rssi" to device?.rssi,
                    "sn" to sn
                )
            )
        }

        /**
         * BLE 扫描结束回调。
         * 通知 Flutter 扫描结束，并在 IO 协程中等待 500ms 后重启扫描。
         */
        override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
            // The list size is only logged; the devices themselves were already reported one by
            // one through scanningBle.
            Log.d(tag, "onScanFinished: Scanned devices: ${scanResultList?.size ?:0 }")
            bleScanningSink?.success(
                mapOf(
                    "connectState" to "onScanFinished"
                )
            )
            // Each finished scan schedules another 500 ms later on a new IO scope, so scanning
            // keeps cycling until the plugin cancels it (bleCancelScan or a connection).
            CoroutineScope(Dispatchers.IO).launch {
                delay(500L)
                // startScan is skipped when the check against STATE_SCANNING matches, for example
                // when bleStartScan started a scan during the 500 ms delay.
                if (!scanCancelled && BleManagerHolder.INSTANCE.scanState != ScanState.STATE_SCANNING) {
                    SoakBle.getInstance().startScan()
                }
            }
        }

        override fun onStartConnect(device: BleDevice?) {
            Log.d(tag, "onStartConnect: ")
            // sn is read from scanRecordMap, so it is null, not empty, for a device never seen in
            // a scan, such as one connected through bleConnect by MAC alone; the inner elvis only
            // covers a failed parse.
            val sn = device?.let { getScanRecord(it) }?.let { extractSn(it) ?: "" }
            bleScanningSink?.success(
                mapOf(
                    "connectState" to "onStartConnect",
                    "name" to device?.name,
                    "mac" to device?.mac,
                    "sn" to sn
                )
            )
        }

        override fun connectSuccessful(
            device: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            val isSolo = deviceType == soloPid
            Log.d(
                tag,
                "connectSuccessful: Device: ${device?.name}, Gatt: $gatt, Status: $status isSolo: $isSolo"
            )
            // 连接成功后停止扫描
            scanCancelled = true
            if (BleManagerHolder.INSTANCE.scanState == ScanState.STATE_SCANNING) {
                // Scanning stops once any device connects; onScanFinished then skips its restart
                // until the next bleStartScan.
                SoakBle.getInstance().cancelScanning()
            }
            // 非 Solo 设备设置 MTU 为 200
            if (!isSolo) {
                // Devices reported with isSolo true keep their default MTU; others ask for 200
                // through EmptyMtuCallback, which ignores the outcome, so a refused MTU change is
                // not surfaced anywhere.
                BleManagerHolder.INSTANCE.requestMtu(device, 200, EmptyMtuCallback())
            }
            // Storing the mac under "mac" is what lets scanningBle and reconnectBondedDevice bring
            // this device back later; bleConnect removes the key before connecting, so the value
            // tracks the last successful connection unless something has removed it since.
            MMKV.defaultMMKV().encode("mac", device?.mac)
            val sn = device?.let { getScanRecord(it) }?.let { extractSn(it) ?: "" }
            bleScanningSink?.success(
                mapOf(
                    "connectState" to "connectSuccessful",
                    "name" to device?.name,
                    "mac" to device?.mac,
                    "sn" to sn
                )
            )
        }

        override fun onCFConnectedError(code: Int) {

        }

        override fun onCFDisConnected() {

        }

        // Uses the same payload shape as the other connection events, with sn taken from the scan
        // cache.
        override fun onConnectFail(device: BleDevice?, failure: BleException?) {
            val sn = device?.let { getScanRecord(it) }?.let { extractSn(it) ?: "" }
            bleScanningSink?.success(
                mapOf(
                    "connectState" to "onConnectFail",
                    "name" to device?.name,
                    "mac" to device?.mac,
                    "sn" to sn
                )
            )
            // A scan is only restarted from STATE_IDLE; in any other state no new scan starts
            // here.
            if (BleManagerHolder.INSTANCE.scanState == ScanState.STATE_IDLE) {
                SoakBle.getInstance().startScan()
            }

        }

        /**
         * BLE 断开连接回调。
         *
         * - 解除所有已配对 GATT 设备的绑定
         * - 重置 [attributesLoaded] 和 [connectedDevice]
         * - 通过 [bleScanningSink] 推送断开状态
         * - 调用 [DeviceManager.cleanDevice] 清理设备管理器状态
         * - 取消 [BoYaAiRedFileManager] 中所有待处理命令
         */
        override fun onDisConnected(
            isActiveDisConnect: Boolean,
            device: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            // isActiveDisConnect only appears in the log; an app-started disconnect and a
            // device-side drop take the same path below.
            Log.d(
                tag,
                "onDisConnected: isActive: $isActiveDisConnect, Device: ${device?.name}, Gatt: $gatt, Status: $status"
            )
            // Runs first and removes the bond of every bonded GATT device the system lists as
            // connected, not only the one that dropped.
            disconnectBonds()
            // Same reset as onDeviceOffline; isGetAttribute reports attributesLoaded to Flutter,
            // so it reads false from here until the flag is set again.
            attributesLoaded = false
            connectedDevice = null
            val sn = device?.let { getScanRecord(it) }?.let { extractSn(it) ?: "" }
            bleScanningSink?.success(
                mapOf(
                    "connectState" to "onDisConnected",
                    "name" to device?.name,
                    "mac" to device?.mac,
                    "sn" to sn
                )
            )
            // Clears the DeviceManager state for the dropped link after Flutter has been told, so
            // Flutter receives onDisConnected before the device layer is reset.
            DeviceManager.cleanDevice()

            // IO 协程中延迟 500ms
            CoroutineScope(Dispatchers.IO).launch {
                delay(500)
            }

            // Pending file commands are cancelled last, so any transfer in progress ends on every
            // disconnect.
            BoYaAiRedFileManager.cancelAllPendingCommands()
        }

        override fun onDestroy() {

        }

    }

    // =========================================================================
    // DeviceManagerListener
    // 实现 com.valvolia.device.DeviceManagerListener，监听设备通用事件。
    // =========================================================================

    /**
     * 设备统一管理器回调：
     * - 设备上线：记录 VID/PID，通知 [BoYaAiRedFileManager]；PID 为 40 的设备主动发起配对
     * - 设备离线：断开 BLE，重置属性就绪标志，取消所有待处理命令
     */
    private val deviceManagerListener: DeviceManagerListener = object : DeviceManagerListener {
        override fun onAllDeviceAttributeReadyCallBack(isAllAttrReady: Boolean) {
        }

        override fun onDeviceRefreshCallBack(devices: ArrayList<CFDLinkDevice>?) {
        }

        override fun onDeviceUpdateTime(
            vid: Int,
            pid: Int,
            chId: Int,
            time: Long
        ) {

        }

        // Apart from the Solo case during OTA, every offline report disconnects the BLE link and
        // resets local state.
        override fun onDeviceOffline(vid: Int, pid: Int, chId: Int) {
            // 固件升级期间 Solo 设备会离线，忽略此时的离线事件
            if (pid == soloPid && otaInProgress) {
                return
            }
            Log.d("TAG", "onDeviceOffline: 设备离线")
            // The BLE link is only torn down when allConnectedDevice is a non-empty list; the flag
            // reset and command cancel below run either way.
            val connectedBleDevices = BleManagerHolder.INSTANCE.allConnectedDevice
            if (connectedBleDevices.isNotEmpty()) {
                SoakBle.getInstance().disConnectBle()
            }
            attributesLoaded = false
            connectedDevice = null
            BoYaAiRedFileManager.cancelAllPendingCommands()

        }

        // Runs whenever the device layer reports a device online; the vid and pid stored here pick
        // the transfer path in onMethodCall, so until a device comes online devicePid stays 0 and
        // every file request goes to BoYaAiRedFileManager.
        override fun onNewDeviceOnline(vid: Int, pid: Int, chId: Int) {
            this@NativeSyncPlugin.deviceVid = vid
            this@NativeSyncPlugin.devicePid = pid
            // 将 PID 同步到文件管理器，使其根据设备型号选择正确的传输协议
            BoYaAiRedFileManager.devicePid = devicePid
            runBlocking(Dispatchers.Main) {
                NotifyDeviceOnlineSuspend(this@NativeSyncPlugin, vid, pid)()
            }
            // Passes 0, the same value updateFirmwareStatus restores after an upgrade, replacing
            // the 2 that enterBootLoad sets before entering the boot loader.
            DeviceManager.setDeviceOfflineTimeOut(0)

            // PID 为 40 的设备发起配对
            if (pid == 40) {
                SoakBle.getInstance().pair()
            }
        }
    }

    // =========================================================================
    // CFDLinkDevStatusInfo
    // 实现 com.valvolia.device.CFDLinkNativeJni.CFDLinkDevStatusInfo，
    // 接收 native 层透传的属性写入回调和 OTA 状态等事件。
    // =========================================================================

    /**
     * CFD Link 设备底层状态回调：
     * - 自定义属性写入回调（[customWriteBoyaCommandCallBack]）
     * - OTA 升级状态变化（[updateFirmwareStatus]）：处理成功、失败、升级超时、校验和错误
     */
    private val devStatusListener: CFDLinkNativeJni.CFDLinkDevStatusInfo = object :
        CFDLinkNativeJni.CFDLinkDevStatusInfo {
        override fun updateDeviceAliasCb(
            vid: Int,
            pid: Int,
            chId: Int,
            status: Int,
            alias: String?
        ) {

        }

        override fun onSetAttrsCb(
            vid: Int,
            pid: Int,
            chId: Int,
            value: ByteArray?,
            status: Int
        ) {

        }

        override fun onSubAttrsCb1(
            vid: Int,
            pid: Int,
            chId: Int,
            value: ByteArray?,
            index: Int,
            status: Int,
            name: String?,
            extra: Any?
        ) {

        }

        /**
         * 自定义属性写入回调。
         *
         * 处理逻辑：
         * - [BoyaNotraSoloAttributesBean] 设备，attrId=11 且 ack=0：清除保存的 MAC，断开 BLE
         * - [BoYaAiRecDevice] 设备：
         *   - attrId=11 且值=2：清除保存的 MAC，断开 BLE
         *   - attrId=27 且值=0：取消所有待处理的文件命令
         *   - attrId=9 且值=2：重置别名与各项属性为默认值
         *   - attrId=23 且值=0：重置文件传云状态
         *   - attrId=29：解析 Wi-Fi 配置，由 [parseAndConnectWifi] 连接
         * 最后在主线程将回调数据推送到 Flutter。
         */
        override fun customWriteBoyaCommandCallBack(
            vid: Int,
            pid: Int,
            chId: Int,
            attId: Int,
            dataSize: Int,
            ack: Int,
            reserved1: Int,
            reserved2: Int,
            value: ByteArray
        ) {
            // The value is rendered through toHexString, which formats each byte as two uppercase
            // hex digits separated by spaces; attribute 29 carries the Wi-Fi password and is not
            // logged.
            Log.d(
                "TAG",
                "customWriteBoyaCommandCallBack: attid=$attId value=${if (attId == BoYaAiRecAttrId.AP_NAME_PWD) "-" else value.toHexString()} ack=$ack"
            )
            // Each device-specific branch needs connectedDevice to be set; the attribute is
            // forwarded to Flutter below in every case.
            connectedDevice?.let {
                // For BoyaNotraSoloAttributesBean attId 11 is decided by ack, while for
                // BoYaAiRecDevice the same id is decided by the first value byte; both remove the
                // saved "mac", so the saved-MAC rule in scanningBle stops reconnecting the device,
                // and then disconnect.
                if (it is BoyaNotraSoloAttributesBean && attId == 11 && ack == 0) {
                    MMKV.defaultMMKV().remove("mac")
                    SoakBle.getInstance().disConnectBle()
                }
                if (it is BoYaAiRecDevice) {

                    if (attId == BoYaAiRecAttrId.UN_BIND && value[0].toInt() == 2) {
                        MMKV.defaultMMKV().remove("mac")
                        SoakBle.getInstance().disConnectBle()
                    }

                    // Mirrors the Solo-independent cancel used on disconnect and offline: any
                    // pending file commands in BoYaAiRedFileManager are dropped.
                    if (attId == BoYaAiRecAttrId.IS_POSSIBLE_FILE_TRANSFER && value[0].toInt() == 0) {
                        BoYaAiRedFileManager.cancelAllPendingCommands()
                    }
                    if (attId == BoYaAiRecAttrId.FACTORY_RESET && value[0].toInt() == 2) {
                        // 恢复默认别名与属性
                        it.deviceAliasName = "Demo Recorder"
                        // Mirrors the device's reset locally: mic gain goes to 24, call
                        // sensitivity to 1 and every other listed setting to 0; auto-delete of
                        // transferred files, which sendValueToDevice sets through attr 12, is not
                        // touched.
                        it.apply {
                            this.format = 0
                            this.timeShutdown = 0
                            this.fileTransferredCloud = 0
                            this.micGain = 24
                            this.callSensitivity = 1
                            this.accessViaUSB = 0
                            this.recordHighFidelityFile = 0
                            this.noiseReduction = 0
                        }
                    }
                    // Only the cloud-transfer flag is cleared; the rest of the local device state
                    // stays as it was.
                    if (attId == 23 && value[0].toInt() == 0) {
                        it.fileTransferredCloud = 0
                    }
                    // attId=29：设备返回 WiFi AP 连接信息（SSID + 密码）
                    if (attId == BoYaAiRecAttrId.AP_NAME_PWD) {
                        // The Wi-Fi join and TCP setup run asynchronously inside
                        // parseAndConnectWifi; the raw bytes, SSID and password included, are
                        // still forwarded to Flutter below.
                        parseAndConnectWifi(value)
                    }
                }
            }
            // Every callback is forwarded whatever the device type or attId, with the raw value
            // bytes unchanged.
            val map = mapOf(
                "attrId" to attId,
                "value" to value,
                "ack" to ack
            )
            // runBlocking makes the calling thread wait until the sink call has run on the main
            // thread, unlike the other senders in this class, which launch and return at once;
            // attribute events therefore reach the sink before this callback returns.
            runBlocking(Dispatchers.Main) {
                deviceAttrSink?.success(map)
            }

        }

        override fun customWriteCommandCallBack(
            vid: Int,
            pid: Int,
            chId: Int,
            attrId: Int,
            msgId: CustomMsgId?,
            vararg value: Byte
        ) {

        }

        override fun customWriteCommandSubAttrs(
            vid: Int,
            pid: Int,
            chId: Int,
            msgId: CustomMsgId?,
            vararg value: Byte
        ) {

        }

        override fun onDeviceUpdateFirmwareError(
            vid: Int,
            pid: Int,
            chId: Int,
            code: Int,
            message: String?
        ) {

        }

        override fun onBeatHeartStart(status: Int) {

        }

        override fun bootloaderCbStatus(
            vid: Int,
            pid: Int,
            chId: Int,
            status: Int,
            success: Boolean
        ) {

        }

        override fun onSNCodeWriteCallBack(
            vid: Int,
            pid: Int,
            chId: Int,
            status: Int,
            sn: String?
        ) {

        }

        override fun customAttrsNotExistCallBack(
            vid: Int,
            pid: Int,
            chId: Int,
            attrId: Int,
            msgId: CustomMsgId?
        ) {

        }

        // Any status first restores heartbeat processing and an offline timeout of 0; statuses
        // other than 0, 1, 2 and 4 send nothing to Flutter after that.
        override fun updateFirmwareStatus(status: Int) {
            DeviceManager.setDeviceOfflineTimeOut(0)
            DeviceManager.setNotProcessHeartbeats(false)
            when (status) {
                // Statuses 0 and 1 go to firmwareUpdateSink through the same helpers that the
                // notraSoloOTA listener uses.
                0 -> notifyUpgradeComplete()
                1 -> notifyUpgradeFailed()
                2 -> {
                    // 固件升级超时
                    Log.d("TAG", "updateFirmwareStatus: 升级超时")
                    val map = mapOf(
                        "event" to "updateFailed"
                    )
                    CoroutineScope(Dispatchers.Main).launch {
                        firmwareUpdateSink?.success(map)
                    }
                }
                4 -> {
                    Log.d("TAG", "updateFirmwareStatus: 校验和错误")
                    val map = mapOf(
                        "event" to "updateFailed"
                    )
                    CoroutineScope(Dispatchers.Main).launch {
                        firmwareUpdateSink?.success(map)
                    }
                }
            }
        }

        override fun onDeviceBackAttrSuccessful(vid: Int, pid: Int, chId: Int, message: String?) {

        }

        override fun onDeviceBackAttrError(vid: Int, pid: Int, chId: Int, code: Int, message: String?) {

        }

        override fun updateAttrCbStatus(
            vid: Int,
            pid: Int,
            chId: Int,
            value: ByteArray?,
            name: String?,
            extra: Any?
        ) {

        }

        override fun getSinglePathByAttrNameCB(
            vid: Int,
            pid: Int,
            chId: Int,
            attrId: Int,
            value: ByteArray?,
            path: String?,
            extra: Any?
        ) {

        }

        override fun onSubAttrsCb2(vid: Int, pid: Int, chId: Int, status: Int) {
        }

        override fun onSendKeyDownEventCb(vid: Int, pid: Int, chId: Int, key: Int) {
        }


    }

    /**
     * [ParseDataResult] 数据回调接口，由 [BoYaAiRedFileManager] 在文件传输过程中调用。
     * 所有回调方法将参数封装为 Map 并通过 [sendEvent] 推送到 Flutter，
     * Flutter 侧根据 "event" key 区分具体事件类型。
     *
     * 也传给 [notraSoloTransfer]，二者事件格式保持一致。
     */
    private val parseDataCallback: ParseDataResult = object : ParseDataResult {
        // Each callback wraps its arguments in a map with an event key and passes it to sendEvent,
        // so all of them reach Flutter on deviceFileListSink on the main thread.
        override fun realTimeFileBytes(data: ByteArray) {
            Log.d("NativeSyncPlugin", "realTimeFileBytes")
            val map = mapOf(
                "event" to "realTimeFileBytes",
                "data" to data
            )
            sendEvent(map)
        }

        // fileSerialNumber identifies the chunk; writeFileSucceeds in onMethodCall takes an
        // argument of the same name, and offset is sent as a Long.
        override fun fileBytes(
            fileSerialNumber: Int,
            offset: Long,
            sendDateLength: Int,
            dataBytes: ByteArray
        ) {
            Log.d("NativeSyncPlugin", "fileBytes")
            val map = mapOf(
                "event" to "fileBytes",
                "fileSerialNumber" to fileSerialNumber,
                "offset" to offset,
                "sendDateLength" to sendDateLength,
                "data" to dataBytes
            )
            sendEvent(map)
        }

        // The file name is logged twice, once generically and once with its value.
        override fun recordingFilename(fileName: String) {
            Log.d("NativeSyncPlugin", "recordingFilename")
            val map = mapOf(
                "event" to "recordingFilename",
                "fileName" to fileName
            )
            Log.d("TAG", "recordingFilename: $fileName")
            sendEvent(map)
        }

        // The same callback serves both transfer managers, so the key set depends on the connected
        // model.
        override fun fileSizeAndMd5(
            fileSize: Int,
            md5: String,
            allSerialNumber: Int,
            packetSize: Int
        ) {
            Log.d("NativeSyncPlugin", "fileSizeAndMd5 packetSize=$packetSize")

            // Solo 设备的校验值为 CRC32，字段名不同，单独处理
            if (devicePid == soloPid) {
                // For soloPid the md5 parameter is sent under crc32 and packetSize is left out, so
                // Flutter must read a different key depending on devicePid at the time of the
                // callback.
                val map = mapOf(
                    "event" to "fileSizeAndMd5",
                    "fileSize" to fileSize,
                    "crc32" to md5,
                    "allSerialNumber" to allSerialNumber
                )
                sendEvent(map)
                return
            }
            // Non-Solo models get md5 and packetSize as well as the size and serial-number count.
            val map = mapOf(
                "event" to "fileSizeAndMd5",
                "fileSize" to fileSize,
                "md5" to md5,
                "allSerialNumber" to allSerialNumber,
                "packetSize" to packetSize
            )
            sendEvent(map)
        }

        // errorCode is passed through unchanged; its meaning is defined by the reporting manager.
        override fun errorReport(errorCode: Int) {
            Log.d("NativeSyncPlugin", "errorReport")
            val map = mapOf(
                "event" to "errorReport",
                "errorCode" to errorCode
            )
            sendEvent(map)
        }

        // tagTimeList goes into the map as the list it arrives as, with no conversion here.
        override fun requestTagAndTime(recDuration: Int, tagTimeList: List<TagTimeModel>) {
            Log.d("NativeSyncPlugin", "requestTagAndTime")
            val map = mapOf(
                "event" to "requestTagAndTime",
                "recDuration" to recDuration,
                "tagTimeList" to tagTimeList,
            )

            sendEvent(map)
        }

        // transFailed, success and receiveComplete all send only the file name and differ in the
        // event value.
        override fun transFailed(fileName: String) {
            Log.d("NativeSyncPlugin", "transFailed")
            val map = mapOf(
                "event" to "transFailed",
                "fileName" to fileName
            )
            sendEvent(map)

        }

        // Reported under event success; Flutter must tell it apart from receiveComplete by that
        // key alone.
        override fun success(fileName: String) {
            Log.d("NativeSyncPlugin", "success")

            val map = mapOf(
                "event" to "success",
                "fileName" to fileName
            )

            sendEvent(map)

        }

        override fun receiveComplete(fileName: String) {
            Log.d("NativeSyncPlugin", "receiveComplete")
            val map = mapOf(
                "event" to "receiveComplete",
                "fileName" to fileName
            )
            sendEvent(map)
        }

        // A null allFileSize is sent as 0, so Flutter cannot tell an unknown total from an empty
        // device.
        override fun listName(nameList: List<FileName>, allFileSize: Long?) {
            Log.d("NativeSyncPlugin", "listName")

            val map = mapOf(
                "event" to "listName",
                "allFileSize" to (allFileSize ?: 0L),
                "name" to nameList,
            )
            sendEvent(map)
        }
    }


    // =========================================================================
    // FlutterPlugin 生命周期方法
    // =========================================================================

    /**
     * 插件引擎附加时调用：
     * 1. 创建 [MethodChannel] 监听 Flutter 方法调用
     * 2. 注册所有 [EventChannel] 和对应的 [StreamHandler]，
     *    当 Flutter 端开始监听时保存 [EventSink]；取消监听时释放 Sink（属性通道同时取消 [attributesJob]）
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Channel names must match the Dart side exactly; because the handler is set here, calls
        // can arrive before onAttachedToActivity has assigned context.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "native_sync")
        methodChannel.setMethodCallHandler(this)
        binaryMessenger = flutterPluginBinding.binaryMessenger
        deviceAttrChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.deviceAttrChange")
        deviceAttrChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                deviceAttrSink = events
            }

            override fun onCancel(arguments: Any?) {
                // Cancelling either attribute stream also cancels attributesJob, so a property
                // request still running stops as soon as Flutter stops listening to either one.
                attributesJob?.cancel()
                deviceAttrSink = null
            }
        })
        singleDeviceAttrChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "com.example.singleDeviceAttrChangeCallback")
        singleDeviceAttrChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                singleDeviceAttrSink = events

            }

            override fun onCancel(arguments: Any?) {
                // Same cancel rule as the deviceAttrChange stream: attributesJob is shared by both
                // attribute streams.
                attributesJob?.cancel()
                singleDeviceAttrSink = null
            }

        })
        // The remaining streams only store and clear their sink; nothing is replayed on onListen,
        // so a state change that happened before Flutter subscribed, such as Bluetooth turning
        // off, is never delivered.
        bleOnOffChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.bleOnOff")
        bleOnOffChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                bleOnOffSink = events
            }

            override fun onCancel(arguments: Any?) {
                bleOnOffSink = null
            }
        })
        bleScanningChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.bleScanning")
        bleScanningChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                bleScanningSink = events
            }

            override fun onCancel(arguments: Any?) {
                bleScanningSink = null
            }

        })
        deviceFileListChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.deviceFileList")
        deviceFileListChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                deviceFileListSink = events
            }

            override fun onCancel(arguments: Any?) {
                deviceFileListSink = null
            }

        })
        firmwareUpdateChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.firmwareUpdate")
        firmwareUpdateChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                firmwareUpdateSink = events
            }

            override fun onCancel(arguments: Any?) {
                firmwareUpdateSink = null
            }

        })

    }

    /**
     * 插件引擎分离时调用，移除 MethodChannel 回调。
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed; the stream handlers set in onAttachedToEngine stay
        // registered on their channels.
        methodChannel.setMethodCallHandler(null)
    }

    // =========================================================================
    // MethodCallHandler —— 处理来自 Flutter 的方法调用
    // =========================================================================

    /**
     * 所有 Flutter → Native 方法调用的统一入口，按 call.method 分发。
     *
     * 支持的方法按功能分组如下：
     *
     * ### 系统开关
     * - bleTurnOn / bleIsOpen / gpsIsOpen / gpsTurnOn / isWifiEnabled / runToSysSetting
     *
     * ### BLE 扫描与连接
     * - bleStartScan / bleCancelScan / bleConnect / disconnectBleConnect
     * - getAllBleConnectDevice / sendBindDeviceList / sendDeviceType / unBindDevice
     * - clearBleScanRule / isGetAttribute
     *
     * ### 设备信息与属性
     * - getDeviceProperties / setDeviceAliasName / getPlatformVersion
     * - sendValueToDevice / sendByteToDevice
     *
     * ### 文件传输
     * - requestFileList / requestFileSizeMd5 / requestRecordingFileName
     * - requestTagAndTime / requestGetFile / sendSuccess / writeFileSucceeds
     * - startCounting / requestRealTimeRecordingFile
     *
     * ### 固件升级（OTA）
     * - enterBootLoad / notraSoloOTA
     *
     * ### Wi-Fi
     * - connectWifi / disconnectWifi
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every branch runs on the thread that delivered the call; branches that start BLE,
        // transfer or upgrade work return at once and deliver their outcome later through the
        // event channels.
        when (call.method) {
            "bleTurnOn" -> {
                // 请求系统开启蓝牙
                val intentSettings = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the
                // application context, not from an Activity; gpsTurnOn and runToSysSetting need it
                // for the same reason.
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.applicationContext.startActivity(intentSettings)
                // Replies null right after showing the prompt; Flutter learns whether the user
                // turned Bluetooth on from the bleOnOff stream or a later bleIsOpen call.
                result.success(null)
            }

            "bleIsOpen" -> {
                // 查询蓝牙是否已开启
                Log.d("TAG", "onMethodCall1234: ${BleManagerHolder.INSTANCE.isBluetoothEnabled}")
                result.success(BleManagerHolder.INSTANCE.isBluetoothEnabled)

            }

            "gpsIsOpen" -> {
                // GPS 定位状态
                val locationManager = context.applicationContext
                    .getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
                // Only the GPS provider is checked, so location that is on through other providers
                // alone still reports false.
                result.success(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            }

            "gpsTurnOn" -> {
                // 跳转系统定位设置页
                val intentSettings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.applicationContext.startActivity(intentSettings)
                result.success(null)
            }

            "isWifiEnabled" -> {
                val wifiManager =
                    context.applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as WifiManager
                result.success(wifiManager.isWifiEnabled)
            }

            "runToSysSetting" -> {
                // 跳转系统 Wi-Fi 设置页
                val intentSettings = Intent(Settings.ACTION_WIFI_SETTINGS)
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.applicationContext.startActivity(intentSettings)
                result.success(null)
            }

            "getPlatformVersion" -> {
                // Shows a toast on every call as well as replying with the Android release string.
                Toast.makeText(context.applicationContext, "getPlatformVersion1234", Toast.LENGTH_SHORT).show()
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }

            "bleStartScan" -> {
                // Scanning is refused with an error reply when isBluetoothEnabled is false;
                // bleIsOpen reports the same value to Flutter.
                if (!BleManagerHolder.INSTANCE.isBluetoothEnabled) {
                    result.error("Bluetooth is not enabled", "Please enable Bluetooth", null)
                    return
                }
                // A running scan is cancelled before startScan, so a second bleStartScan begins a
                // new scan instead of being ignored.
                scanCancelled = false
                if (BleManagerHolder.INSTANCE.scanState == ScanState.STATE_SCANNING) {
                    SoakBle.getInstance().cancelScanning()
                }
                SoakBle.getInstance().startScan()
                // reconnectLastBonded=true 时，扫描同时尝试重连上次保存的设备
                val reconnectLastBonded = call.argument<Boolean>("reconnectLastBonded") ?: false
                if (reconnectLastBonded) {
                    // reconnectBondedDevice only looks at devices the system already lists as
                    // connected over GATT, adding to the scan-based reconnect in scanningBle.
                    reconnectBondedDevice()
                }
                result.success(null)
            }

            "sendDeviceType" -> {
                // 根据设备型号设置对应的 BLE 扫描 UUID
                val vid = call.argument<Int>("vid")
                val pid = call.argument<Int>("pid")
                // deviceType and the scan rule change only when both vid and pid are present; vid
                // is otherwise unused here.
                if (vid != null && pid != null) {
                    deviceType = pid
                    Log.d("TAG", "onMethodCall: 设备类型 $deviceType")
                    // A pid with no entry, such as 29, leaves the previous scan rule in place
                    // rather than clearing it; clearBleScanRule is the way to remove filtering.
                    val uuid = when (deviceType) {
                        28 -> scanUuid28
                        37 -> scanUuid37
                        38 -> scanUuid38
                        soloPid -> scanUuid36
                        39 -> scanUuid39
                        40 -> scanUuid40
                        altSoloPid -> scanUuid41
                        else -> null
                    }
                    if (uuid != null) {
                        val scanRule = ScanFilter().apply { serviceUuid = uuid }
                        SoakBle.getInstance().setScanRule(scanRule)
                    }
                }
                result.success(null)
            }

            "clearBleScanRule" -> {
                // A default-constructed ScanFilter replaces any UUID rule that sendDeviceType set.
                val scanRule = ScanFilter()
                SoakBle.getInstance().setScanRule(scanRule)
                result.success(null)
            }

            "isGetAttribute" -> {
                // Reflects the flag that onDisConnected and onDeviceOffline reset to false.
                result.success(attributesLoaded)
            }

            "getDeviceProperties" -> {
                val vid = call.argument<Int>("vid")
                val pid = call.argument<Int>("pid")
                // The argument key read is chiId; a call missing any of the three arguments does
                // nothing.
                val chId = call.argument<Int>("chiId")
                if (vid != null && pid != null && chId != null) {
                    requestDeviceProperties(vid, pid, chId)
                }
                result.success(null)
            }

            "bleConnect" -> {
                val macAddress = call.argument<String?>("mac")
                if (macAddress.isNullOrEmpty()) {
                    result.error(
                        "Invalid mac",
                        "mac cannot be null or empty",
                        null
                    )
                    return
                }
                // The saved device is forgotten before connecting, so until connectSuccessful
                // stores the new mac, scanningBle will not reconnect the previous device by MAC.
                MMKV.defaultMMKV().remove("mac")
                // The device object is built straight from the MAC string, so the target need not
                // have been scanned; if it was not, scanRecordMap has no entry and its connection
                // events carry a null sn.
                val remoteDevice = BleManagerHolder.INSTANCE.bluetoothAdapter.getRemoteDevice(macAddress)
                val bleDevice = BleManagerHolder.INSTANCE.convertBleDevice(remoteDevice)
                SoakBle.getInstance().connectBle(bleDevice)
                result.success(null)
            }

            "disconnectBleConnect" -> {
                val isForgetDevice = call.argument<Boolean>("isForgetDevice")
                if (isForgetDevice == null) {
                    result.error(
                        "Invalid isForgetDevice",
                        "isForgetDevice cannot be null or empty",
                        null
                    )
                    return
                }
                // 遗忘设备时清除 MMKV 中保存的 MAC 地址
                isForgetDevice.let {
                    if (it) {
                        MMKV.defaultMMKV().remove("mac")
                    }
                }
                // The disconnect happens either way; without forgetting, the saved MAC stays and
                // the next scan hit that matches it reconnects the device.
                SoakBle.getInstance().disConnectBle()
                result.success(null)
            }

            "getAllBleConnectDevice" -> {
                // 向 Flutter 返回当前 BLE 已连接设备的基本信息列表
                val deviceParam = connectedDevice
                // When a device object is held but DeviceManager no longer knows its vid, pid and
                // ch_id, an empty list is returned even if allConnectedDevice still lists a link.
                if (deviceParam != null) {
                    if (DeviceManager.getCFDLinkByID(deviceParam.vid, deviceParam.pid, deviceParam.ch_id) == null) {
                        result.success(arrayListOf<Map<String, Any>>())
                        return
                    }
                }

                // Each entry's sn comes from the scan cache, so a device connected without being
                // scanned reports an empty sn; isConnected is the literal true for every entry.
                val dataArray = BleManagerHolder.INSTANCE.allConnectedDevice.map { device ->
                    val scanRecord = getScanRecord(device)
                    // 从原始广播数据中解析设备序列号
                    val sn = scanRecord?.let { extractSn(it) ?: "" }
                    Log.d("TAG", "onMethodCall: 广播数据： $sn")
                    mapOf(
                        "name" to device.name,
                        "mac" to device.mac,
                        "rssi" to device.rssi,
                        "isConnected" to true,
                        "sn" to (scanRecord?.let { extractSn(it) } ?: "")
                    )
                }
                result.success(dataArray)
            }

            "bleCancelScan" -> {
                scanCancelled = true
                if (BleManagerHolder.INSTANCE.scanState == ScanState.STATE_SCANNING) {
                    SoakBle.getInstance().cancelScanning()
                }
                result.success(null)
            }

            "sendBindDeviceList" -> {
                // Flutter 侧将已绑定设备列表同步到 native，扫描时据此自动连接
                val savedMac = MMKV.defaultMMKV().decodeString("mac")
                // Entries whose mac equals the saved value are dropped, so boundSerialNumbers
                // holds only other bound devices; the saved device is reconnected by its MAC
                // instead.
                val data = call.argument<List<Map<String, Any>>>("deviceList") ?: emptyList()
                val filteredData = data.filter { device ->
                    device["mac"] != savedMac
                }
                // Entries whose sn is missing or not a String are skipped without error.
                val sns = filteredData.mapNotNull { device ->
                    val snString = device["sn"]
                    snString as? String
                }
                // The list is replaced, not merged; CopyOnWriteArrayList lets scanningBle read it
                // from BLE callback threads during the swap, though a scan hit between clear and
                // addAll sees an empty list.
                boundSerialNumbers.clear()
                boundSerialNumbers.addAll(sns)
                Log.i("TAG", "M_SEND_BIND_DEVICE_LIST ${boundSerialNumbers.toString()}")
                result.success(null)
            }

            "requestFileList" -> {
                Log.d("NativeSyncPlugin", "requestFileList")
                val isReqAllFilesByte = call.argument<Boolean?>("isReqAllFilesByte")
                // Solo devices go through SoloFileTransfer, attached on every call with the
                // current context and parseDataCallback so both paths report through the same
                // events; other models get a raw attribute write.
                if (devicePid == soloPid) {
                    notraSoloTransfer.attach(context, parseDataCallback)
                    notraSoloTransfer.requestFileList(isReqAllFilesByte ?: false)
                } else {
                    val customData = byteArrayOf(
                        231.toByte(), 3
                    )
                    // true selects attribute 134 and anything else, including a missing argument,
                    // selects 128; both send the same two payload bytes.
                    if (isReqAllFilesByte == true) {
                        BoYaAiRedFileManager.sendValueToDevice(devicePid, 134, customData)
                    } else {
                        BoYaAiRedFileManager.sendValueToDevice(devicePid, 128, customData)
                    }
                }
                result.success(null)
            }

            "sendByteToDevice" -> {
                // 透传字节数组属性给设备
                val vid = call.argument<Int?>("vid")
                val pid = call.argument<Int?>("pid")
                val chiId = call.argument<Int?>("chiId")
                val attrId = call.argument<Int?>("attrId")
                val byteValue = call.argument<ByteArray?>("byteValue")
                // The write happens only when both attrId and byteValue are present; otherwise the
                // call does nothing.
                if (byteValue != null && attrId != null) {
                    CFDLinkNativeJni.setBOYAMicByteArrValueAttr(vid!!, pid!!, chiId!!, attrId, byteValue)
                }
                result.success(null)
            }

            "requestFileSizeMd5" -> {
                val timestamp = call.argument<Int?>("timestamp")
                if (timestamp == null) {
                    result.error(
                        "Invalid arguments",
                        "value cannot be null",
                        null
                    )
                    return
                }
                // The Solo path takes the Int timestamp directly; other models need it converted
                // by timestampToBytes before the attribute 129 write.
                if (devicePid == soloPid) {
                    notraSoloTransfer.requestFileSizeMd5(timestamp)
                    result.success(null)
                    return
                }
                // The extra arguments 6, 60000L and false are passed to sendValueToDevice
                // unchanged.
                val timestampBytes = BoYaAiRedFileManager.timestampToBytes(timestamp)
                BoYaAiRedFileManager.sendValueToDevice(devicePid, 129, timestampBytes, 6, 60000L, false)
                result.success(null)
            }

            "unBindDevice" -> {
                // 解绑设备时，若与 MMKV 中保存的 MAC 相同则清除
                val macAddress = call.argument<Any?>("macAddress")
                // The argument is read as Any? and compared with equals below, so only a String
                // equal to the saved value clears it; any other MAC leaves the saved device
                // untouched.
                if (macAddress == null) {
                    result.error(
                        "Invalid arguments",
                        "macAddress and length cannot be null",
                        null
                    )
                    return
                }
                val savedMac = MMKV.defaultMMKV().decodeString("mac")
                savedMac?.let {
                    if (macAddress == it) {
                        MMKV.defaultMMKV().remove("mac")
                    }
                }
                result.success(null)
            }

            "connectWifi" -> {
                result.success(null)
            }

            "sendSuccess" -> {
                if (devicePid == soloPid) {
                    CoroutineScope(Dispatchers.Main).launch {
                        SendFileSuccessSuspend()
                    }
                    result.success(null)
                    return
                }
                BoYaAiRedFileManager.sendSuccess()
                result.success(null)
            }

            "startCounting" -> {
                result.success(null)
            }

            "requestRecordingFileName" -> {
                // Solo models have no handler for these two requests here, so the call replies
                // without action.
                if (devicePid != soloPid) BoYaAiRedFileManager.requestRecordingFileName()
                result.success(null)
            }

            "requestTagAndTime" -> {
                if (devicePid != soloPid) BoYaAiRedFileManager.requestTagAndTime()
                result.success(null)
            }

            "requestGetFile" -> {
                val offset = call.argument<Int?>("offset")
                val timestamp = call.argument<Int?>("timestamp")
                if (offset == null || timestamp == null) {
                    result.error(
                        "Invalid arguments",
                        "offset and length cannot be null",
                        null
                    )
                    return
                }
                // The request is dropped when allConnectedDevice is an empty list; with a link,
                // devicePid decides which manager receives timestamp and offset.
                val connected = BleManagerHolder.INSTANCE.allConnectedDevice
                if (connected.isNotEmpty()) {
                    if (devicePid == soloPid) {
                        notraSoloTransfer.requestFile(timestamp, offset)
                    } else {
                        BoYaAiRedFileManager.requestFile(timestamp, offset)
                    }
                }
                result.success(null)
            }

            "writeFileSucceeds" -> {
                val fileSerialNumber = call.argument<Int?>("fileSerialNumber")
                if (fileSerialNumber == null) {
                    result.error(
                        "Invalid arguments",
                        "offset and length cannot be null",
                        null
                    )
                    return
                }
                // Solo confirmations go to BoYaNotraSoloFileManager directly, not through
                // notraSoloTransfer, which handles the other Solo file requests.
                if (devicePid == soloPid) {
                    BoYaNotraSoloFileManager.writeFileSucceeds(fileSerialNumber)
                    result.success(null)
                    return
                }
                BoYaAiRedFileManager.writeFileSucceeds(fileSerialNumber)
                result.success(null)
            }

            "requestRealTimeRecordingFile" -> {
                val value = call.argument<Int?>("value")
                if (value == null) {
                    result.error(
                        "Invalid arguments",
                        "value and length cannot be null",
                        null
                    )
                    return
                }
                // Sent to BoYaAiRedFileManager for every model; this request has no Solo branch.
                BoYaAiRedFileManager.requestRealTimeRecordingFile(value)
                result.success(null)
            }

            "disconnectWifi" -> {
                val isConnectedAp = WiFiConnectHelper.connected
                Log.d("TAG", "onMethodCall: 断开连接 ${isConnectedAp}")
                // The stored SSID and password are cleared only when WiFiConnectHelper reports an
                // AP connection; otherwise they stay as parseAndConnectWifi left them.
                if (isConnectedAp) {
                    WiFiConnectHelper.disconnect(context)
                    wifiSsid = ""
                    wifiPassword = ""
                }
                result.success(null)
            }

            "sendValueToDevice" -> {
                val vid = call.argument<Int?>("vid")
                val pid = call.argument<Int?>("pid")
                val chiId = call.argument<Int?>("chiId")
                val attrId = call.argument<Int?>("attrId")
                val value = call.argument<Int?>("value")
                if (attrId == null || value == null) {
                    result.error(
                        "Invalid arguments",
                        "attrId and value cannot be null",
                        null
                    )
                    return
                }
                // Before the write goes out, the local BoYaAiRecDevice copy is updated for the
                // attribute ids it mirrors; other ids, such as 9 or 23, reach only the device.
                connectedDevice?.let {
                    if (it is BoYaAiRecDevice) {
                        when (attrId) {
                            BoYaAiRecAttrId.MIC_GAIN -> it.micGain = value
                            BoYaAiRecAttrId.CALL_SENSITIVITY -> it.callSensitivity = value
                            BoYaAiRecAttrId.RECORD_HIGH_FIDELITY_FILE -> it.recordHighFidelityFile = value
                            BoYaAiRecAttrId.ACCESS_VIA_USB -> it.accessViaUSB = value
                            BoYaAiRecAttrId.FILE_TRANSFERRED_CLOUD -> it.fileTransferredCloud = value
                            BoYaAiRecAttrId.TIME_SHUTDOWN -> it.timeShutdown = value
                            BoYaAiRecAttrId.AUTO_DELETE_TRANSFERRED_FILES -> it.autoDeleteTransferredFiles = value
                        }
                    }
                }
                // The write is sent for every model once attrId and value are present, whether or
                // not a local copy was updated above.
                CFDLinkNativeJni.setBOYAMicSingleValueAttr(vid!!, pid!!, chiId!!, attrId, value)
                result.success(null)
            }

            "setDeviceAliasName" -> {
                // 修改设备别名
                val vid = call.argument<Int?>("vid")
                val pid = call.argument<Int?>("pid")
                val chiId = call.argument<Int?>("chiId")
                val name = call.argument<String?>("name")
                Log.d("TAG", "onMethodCall: $name")
                // A missing name makes the call a no-op.
                if (name != null) {
                    CFDLinkNativeJni.setDeviceAliasName(vid!!, pid!!, chiId!!, name)
                }
                result.success(null)
            }

            "enterBootLoad" -> {
                val vid = call.argument<Int?>("vid")
                val pid = call.argument<Int?>("pid")
                val chiId = call.argument<Int?>("chiId")
                val filePath = call.argument<String?>("filePath")
                if (filePath == null) {
                    result.error(
                        "Invalid arguments",
                        "filePath and length cannot be null",
                        null
                    )
                    return
                }
                // An offline timeout of 2 is set before entering the boot loader;
                // updateFirmwareStatus and onNewDeviceOnline set it back to 0.
                DeviceManager.setDeviceOfflineTimeOut(2)
                val cfdLinkDevice = DeviceManager.getCFDLinkByID(vid!!, pid!!, chiId!!)
                CFDLinkNativeJni.setCurrentUpdateDevice(cfdLinkDevice)
                CFDLinkNativeJni.addOnProgressCallback(object : CFDLinkNativeJni.DeviceUpdateProgress {
                    override fun onStart() {
                        Log.d("TAG", "onStart: 开始升级")
                        // Resetting to -1 lets the first progress value, even 0 or the last value
                        // of an earlier upgrade, be posted.
                        updateProgress = -1
                    }

                    override fun onDeviceUpdateProgress(
                        sliceIndex: Int,
                        totalSliceSize: Int,
                        progress: String
                    ) {
                        // progress 是 0.0~1.0 的浮点字符串，将其转换为 0~100 的整数百分比
                        val floatProgress = progress.toFloat() * 100
                        // Worked example: the string "0.457" becomes 45.7 and then 45, since toInt
                        // truncates; a non-numeric string makes toFloat throw
                        // NumberFormatException.
                        val index = floatProgress.toInt()
                        sendProgress(index)

                    }


                })
                // The target device and the file path are set before the final
                // createDevBootloaderMsgPacket call, in that order.
                CFDLinkNativeJni.setCurrentUpdateFilePath(filePath)
                CFDLinkNativeJni.createDevBootloaderMsgPacket(vid, pid, chiId, 1)
                result.success(null)
            }
            "notraSoloOTA" -> {
                val path = call.argument<String>("filePath")
                val otaManager = SoloOtaManager.getInstance()
                // reset runs even when path is null, so a call without filePath clears the
                // previous upgrade state and starts nothing.
                otaManager.reset()
                if (path != null) {
                    otaManager.startUpgrade(path, object : SoloOtaManager.UpgradeListener {
                        override fun onComplete(success: Boolean) {
                            // Cleared before any report so onDeviceOffline handles Solo offline
                            // events normally again.
                            otaInProgress = false
                            if (!success) {
                                notifyUpgradeFailed()
                            } else {
                                notifyUpgradeComplete()
                            }
                        }

                        override fun onProgress(progress: Int) {
                            // Unlike enterBootLoad, nothing here resets updateProgress to -1, so
                            // if a new upgrade's first value equals the last one sent, that value
                            // is not posted.
                            sendProgress(progress)
                        }

                        override fun onStart() {
                            otaInProgress = true
                        }
                    })
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // =========================================================================
    // ActivityAware
    // =========================================================================

    /**
     * 保存 Context 与 Activity，初始化 MMKV，注册蓝牙状态广播，
     * 初始化 BLE 与 CFD Link 组件并注册各类回调。
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        context = activityPluginBinding.activity.applicationContext
        this@NativeSyncPlugin.activity = activityPluginBinding.activity
        // MMKV must be initialized before any defaultMMKV call; the scan and connect callbacks
        // read it, so this comes before SoakBle is set up and bleCallback is registered.
        MMKV.initialize(context.applicationContext)

        // Only ACTION_STATE_CHANGED is handled by bluetoothStateReceiver; the other two action
        // strings are added to the filter but onReceive ignores them.
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
            addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
        }

        // From API level UPSIDE_DOWN_CAKE a context-registered receiver must declare whether it is
        // exported; RECEIVER_NOT_EXPORTED still receives system broadcasts such as the Bluetooth
        // state change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.applicationContext.registerReceiver(
                bluetoothStateReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.applicationContext.registerReceiver(bluetoothStateReceiver, filter)
        }
        // The listener returns false for every result, so it never consumes results meant for
        // other listeners.
        activityPluginBinding.addActivityResultListener(NoOpActivityResultListener())

        val app = this@NativeSyncPlugin.activity?.application
        app?.registerActivityLifecycleCallbacks(lifecycleLogger)
        BleManagerHolder.INSTANCE.initManager(activityPluginBinding.activity.application)
        BleManagerHolder.INSTANCE.maxConnectCount = 1
        SoakBle.getInstance().registerBleCallBack(bleCallback)
        SoakBle.getInstance().init(activityPluginBinding.activity.application)
        BleManagerHolder.INSTANCE.splitWriteNum = 180
        // CFDLinkNativeJni is initialised before the DeviceManager listener and devStatusListener
        // are added.
        CFDLinkNativeJni.init(context.applicationContext, 0)
        CFDLinkHidManager.getInstance().init(context, ProjectType.BOYA_CENTRAL)
        DeviceManager.registerDeviceManagerListener(deviceManagerListener)
        DeviceManager.initDeviceList(2)
        CFDLinkNativeJni.addCFDLinkDevStatusListener(devStatusListener)
        // BoYaAiRedFileManager gets parseDataCallback here, while the Solo transfer only receives
        // it when requestFileList attaches it.
        BoYaAiRedFileManager.setParseDataResultCallBack(parseDataCallback)
    }

    /**
     * Nothing is torn down or re-registered on configuration changes, so the callbacks from
     * onAttachedToActivity stay active across them.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.d("TAG", "111onDetachedFromActivityForConfigChanges: ")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d("TAG", "111onReattachedToActivityForConfigChanges: ")
    }

    /**
     * Activity 分离时断开 BLE 连接并注销 BLE 与设备管理器回调。
     */
    override fun onDetachedFromActivity() {
        Log.d("TAG", "onDetachedFromActivity: ")
        // The BLE link is dropped before bleCallback is unregistered, so the listener is still
        // registered when disConnectBle is called.
        SoakBle.getInstance().disConnectBle()
        SoakBle.getInstance().unRegisterBleCallBack(bleCallback)
        DeviceManager.unRegisterDeviceManagerListeners(deviceManagerListener)
        // onAttachedToActivity registers these again on the next attach.
        CFDLinkNativeJni.unRegisterDeviceInfo(devStatusListener)
        context.applicationContext.unregisterReceiver(bluetoothStateReceiver)
        activity?.application?.unregisterActivityLifecycleCallbacks(lifecycleLogger)
    }

    // =========================================================================
    // 辅助方法
    // =========================================================================

    /** 将 [ByteArray] 格式化为空格分隔的大写十六进制字符串，用于日志输出 */
    fun ByteArray.toHexString(): String = joinToString(" ") { "%02X".format(it) }

    /**
     * 从 BLE 广播数据中提取设备序列号（SN）。
     *
     * BLE 广播结构为 Length-Type-Value 格式：
     * - 每个元素以长度字节开头，其后为类型字节
     * - 厂商自定义数据的 type 标识为 0xFF（255）
     * - 找到 Type=0xFF 后，取类型字节之后的数据交给 [parseSerialNumber]
     *
     * 遇到长度为 0 或越界的元素时停止查找，返回 null。
     */
    fun extractSn(scanRecord: ByteArray): String? {
        try {
            var index = 0
            // The loop needs at least a length byte and a type byte left; each element takes len +
            // 1 bytes, because len counts the type byte and the data but not itself.
            while (index + 1 < scanRecord.size) {
                val len = scanRecord[index].toInt() and 0xFF
                // Worked example: for bytes 02 01 06 05 FF 01 02 41 42, the first element has len
                // 2 and type 01, so index moves to 3; there len is 5 and type is 0xFF, and the
                // vendor data is indices 5 to 8, which is 01 02 41 42.
                if (len == 0 || index + 1 + len > scanRecord.size) break

                val type = scanRecord[index + 1].toInt() and 0xFF
                // Type 0xFF = Manufacturer Specific Data
                if (type == 0xFF) {
                    // 跳过长度字节和 Type 字节，取实际数据部分
                    val vendorData = scanRecord.copyOfRange(index + 2, index + 1 + len)
                    Log.d("TAG", "厂商数据: ${vendorData.toHexString()}")
                    val sn = parseSerialNumber(vendorData)
                    Log.d("TAG", "提取SN: $sn")
                    // Only the first manufacturer-specific element is used; later ones are never
                    // examined.
                    return sn
                }

                // Skips the length byte plus len bytes to land on the next element's length byte.
                index += len + 1
            }
            Log.w("TAG", "没有找到 Manufacturer Specific Data，不提取 SN")
            return null
        } catch (e: Exception) {
            Log.w("TAG", "extractSn error: $e")
            return null
        }
    }

    /**
     * 从厂商数据中获取 13 位 SN。
     * 数据长于 2 字节时先跳过前 2 字节提取，不足 13 位则改从整个厂商数据中提取。
     */
    private fun parseSerialNumber(vendorData: ByteArray): String {
        // The first two bytes are skipped only when the array is longer than 2; a 2-byte or
        // shorter array is scanned as it is.
        val sn = extractPrintableString(
            if (vendorData.size > 2) vendorData.copyOfRange(2, vendorData.size) else vendorData,
            13
        )
        // Worked example: vendor data 00 01 followed by 13 printable bytes yields those 13
        // characters here without a second pass.
        if (sn.length == 13) return sn

        // The fallback result is returned even when it is shorter than 13 characters or empty, so
        // callers may receive a partial SN.
        return extractPrintableString(vendorData, 13)
    }

    /**
     * 返回第一段达到 [minLen] 个连续可打印 ASCII 字符（32~126）的子串；
     * 若不存在，则返回数据末尾的可打印字符串，没有时返回空串。
     */
    private fun extractPrintableString(data: ByteArray, minLen: Int): String {
        var startIndex = -1
        var currentLen = 0
        // A byte outside 32 to 126 resets the run, so an early return needs minLen consecutive
        // printable bytes.
        for (i in data.indices) {
            val byte = data[i].toInt() and 0xFF
            if (byte in 32..126) {
                if (startIndex < 0) startIndex = i
                currentLen++
                if (currentLen == minLen) {
                    // US_ASCII decoding is exact here because every byte in the run lies in 32 to
                    // 126.
                    return String(data, startIndex, minLen, Charsets.US_ASCII)
                }
            } else {
                startIndex = -1
                currentLen = 0
            }
        }
        // Only the trailing run survives the loop, since earlier runs were reset; e.g. with minLen
        // 13, a printable run of 2, a zero byte and then a run of 3 returns the 3-character run.
        if (startIndex >= 0 && currentLen > 0) {
            return String(data, startIndex, currentLen, Charsets.US_ASCII)
        }
        return ""
    }

    /**
     * 取消上一次任务后，在 GlobalScope 的 IO 协程中请求设备属性。
     */
    private fun requestDeviceProperties(vid: Int, pid: Int, chiId: Int) {
        // Cancelling first leaves at most one job from overlapping getDeviceProperties calls; the
        // attribute streams' onCancel also cancels attributesJob.
        attributesJob?.cancel()
        // GlobalScope ties the job to no lifecycle, so only the explicit cancel calls stop it.
        attributesJob = GlobalScope.launch(Dispatchers.IO) {
            WaitForAttributesSuspend(vid, pid, chiId, this@NativeSyncPlugin)()
        }
    }

    /**
     * 在系统已连接且已配对的 GATT 设备中查找 MMKV 保存的 MAC，找到则主动发起连接。
     */
    private fun reconnectBondedDevice() {
        val bluetoothManager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Only devices that BluetoothManager lists as connected on the GATT profile are checked; a
        // bonded device that is not connected is left to the scan path.
        val connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
        val savedMac = MMKV.defaultMMKV().decodeString("mac")
        for (device in connectedDevices) {
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                Log.d(
                    "TAG",
                    "onMethodCall: 蓝牙名称是 :${device.name} 别名是= ${device.alias}"
                )
                // A null saved value matches no address, so nothing is reconnected after the
                // device has been forgotten.
                if (device.address == savedMac) {
                    val remoteDevice = BleManagerHolder.INSTANCE.bluetoothAdapter.getRemoteDevice(savedMac)
                    val bleDevice = BleManagerHolder.INSTANCE.convertBleDevice(remoteDevice)
                    SoakBle.getInstance().connectBle(bleDevice)
                }
            }
        }
    }

    /** 遍历所有已配对的已连接 GATT 设备，通过反射调用 removeBond 解除配对 */
    private fun disconnectBonds() {
        val bluetoothManager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager
        val connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)

        // Called from onDisConnected, so the bonds of all connected, bonded GATT devices are
        // removed each time a link drops.
        for (device in connectedDevices) {
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                try {
                    // BluetoothDevice.removeBond 是系统隐藏 API，通过反射调用
                    val method = BluetoothDevice::class.java.getMethod("removeBond")
                    // A failure is logged for that device and the loop goes on to the next one.
                    method.invoke(device)
                } catch (e: Exception) {
                    Log.e("disconnectBondedGattDevice", "unPair failed: $e")
                }
            }
        }
    }

    /**
     * 解析设备发来的 Wi-Fi AP 配置（SSID + 密码），未连接 AP 时发起 Wi-Fi 连接，
     * 连接成功后再建立 TCP 连接，并通过 [sendEvent] 推送 AP 连接状态。
     *
     * 数据格式：[SSID 字节...][0][密码字节...][0]
     */
    private fun parseAndConnectWifi(value: ByteArray) {
        // Worked example: the bytes for "ab", 00, "xyz", 00 give ssidEnd 2, pwStart 3 and pwEnd 6,
        // so ssid is ab and password is xyz; bytes after the second zero are ignored.
        val ssidEnd = value.indexOf(0.toByte())
        if (ssidEnd < 0) {
            Log.w("TAG", "parseAndConnectWifi: SSID 缺少终止符")
            return
        }
        // String(bytes) decodes with the platform default charset, which on Android is UTF-8.
        val ssid = String(value.copyOfRange(0, ssidEnd))
        // SSID 之后为密码，0x00 作为字符串终止符
        val pwStart = ssidEnd + 1
        var pwEnd = -1
        // A zero right after the SSID terminator makes pwEnd equal pwStart and gives an empty
        // password.
        for (i in pwStart until value.size) {
            if (value[i].toInt() == 0x00) {
                pwEnd = i
                break
            }
        }
        // A missing terminator aborts before wifiSsid and wifiPassword change, so the previous
        // credentials stay.
        if (pwEnd < 0) {
            Log.w("TAG", "parseAndConnectWifi: 密码缺少终止符")
            return
        }
        val password = String(value.copyOfRange(pwStart, pwEnd))

        // Stored before any join attempt, so disconnectWifi later clears these values only if the
        // AP connection was made.
        wifiSsid = ssid
        wifiPassword = password
        Log.d("TAG", "customWriteBoyaCommandCallBack: ssid=$ssid")

        // When WiFiConnectHelper already reports an AP connection, no join happens and no
        // apConnectState event is posted, though the stored credentials above were updated.
        if (!WiFiConnectHelper.connected) {
            // TcpClient.connect is only reached from onSuccess and receives that network; its
            // three callbacks map to the onSuccess, onFailure and onDisConnect states posted to
            // Flutter.
            WiFiConnectHelper.connect(context, ssid, password,
                onSuccess = { network ->
                    TcpClient.connect(network,
                        {
                            Log.d("TcpClient", "连接成功了！")
                            sendEvent(
                                mapOf(
                                    "event" to "apConnectState",
                                    "state" to "onSuccess"
                                )
                            )
                        },
                        { e ->
                            Log.e("TcpClient", "连接失败: " + e.message)
                            sendEvent(
                                mapOf(
                                    "event" to "apConnectState",
                                    "state" to "onFailure"
                                )
                            )
                        },
                        {
                            // On TCP disconnect the AP link is dropped before Flutter is told.
                            WiFiConnectHelper.disconnect(context)
                            sendEvent(
                                mapOf(
                                    "event" to "apConnectState",
                                    "state" to "onDisConnect"
                                )
                            )
                        }
                    )
                },
                onFailure = {
                    Log.d("TAG", "customWriteBoyaCommandCallBack: 连接失败")
                    sendEvent(
                        mapOf(
                            "event" to "apConnectState",
                            "state" to "onFailure"
                        )
                    )
                }
            )
        }
    }


    /** 取缓存的设备广播数据（扫描阶段记录的广播包），key 为设备 MAC */
    private fun getScanRecord(device: BleDevice): ByteArray? {
        // Returns null for devices never seen in a scan, which callers turn into a null sn in
        // their events.
        return scanRecordMap[device.mac]
    }

    /** 通知 Flutter 侧：固件升级失败 */
    private fun notifyUpgradeFailed() {
        Log.d("TAG", "updateFirmwareStatus: 升级失败")
        val map = mapOf(
            "event" to "updateFailed"
        )
        // launch returns at once and the sink call runs later on the main thread, so this event
        // can reach Flutter after code that runs right after the call.
        CoroutineScope(Dispatchers.Main).launch {
            firmwareUpdateSink?.success(map)
        }
    }

    /** 通知 Flutter 侧：固件升级完成 */
    private fun notifyUpgradeComplete() {
        Log.d("TAG", "updateFirmwareStatus: 升级成功")
        val map = mapOf(
            "event" to "updateComplete"
        )
        CoroutineScope(Dispatchers.Main).launch {
            firmwareUpdateSink?.success(map)
        }
    }

    /** 缓存扫描到的设备原始广播数据，key 为设备 MAC */
    private fun storeScanRecord(device: BleDevice, data:ByteArray){
        // Overwrites earlier bytes for the same key; the map is a plain mutableMapOf written from
        // scan callbacks and read from method calls and other BLE callbacks.
        scanRecordMap[device.mac] = data
    }

    /** 在主线程协程中将事件 map 推送到 Flutter（使用 deviceFileListSink） */
    private fun sendEvent(map: Map<String, Any?>) {
        // A new Main scope per event keeps callers on worker threads away from the sink; launches
        // on Dispatchers.Main run in the order they were posted.
        CoroutineScope(Dispatchers.Main).launch {
            deviceFileListSink?.success(map)
        }
    }

    /** 将升级进度推送到 Flutter 侧的固件升级事件流 */
    private fun sendProgress(index: Int) {
        // 相同进度值不重复推送
        if (updateProgress !=index){
            // Worked example: the values 0, 0, 1, 1, 2 post 0, 1 and 2; after enterBootLoad's
            // onStart resets the cache to -1, a repeat of the last value is posted again.
            updateProgress = index

            Log.d("TAG", "onDeviceUpdateProgress: $index")
            val map = mapOf("event" to "updating",
                "index" to index)
            CoroutineScope(Dispatchers.Main).launch {
                firmwareUpdateSink?.success(map)
            }
        }
    }
}
