// Moved out of src/main/java/app/ble/device/DeviceBridgePlugin.kt (members of class DeviceBridgePlugin): the six
// nested older copies (StreamHandler, BleCallbackHandler, DeviceStateListener, CFDLinkStatusListener,
// NoOpActivityResultListener, UpdateProgressListener) that implemented types found nowhere and shadowed the top-level
// files of the same names, and ParseResultCallback's four older methods (uncalled). The plugin now uses the
// top-level files; ParseResultCallback implements manager.ParseDataResult.

    private class StreamHandler(
        private val plugin: DeviceBridgePlugin,
        private val type: StreamType
    ) : EventChannel.StreamHandler {

        /**
         * One handler instance exists per EventChannel, and type picks the sink it fills. onCancel
         * nulls the same field.
         */
        override fun onListen(args: Any?, sink: EventChannel.EventSink) {
            // Each of the six StreamType constants writes one plugin field. A second onListen for
            // the same type overwrites the earlier sink, so events then go only to the newest
            // listener.
            when (type) {
                StreamType.ATTR_CHANGE  -> plugin.attrSink = sink
                StreamType.SINGLE_ATTR  -> plugin.singleAttrSink = sink
                StreamType.BLE_STATE    -> plugin.bleStateSink = sink
                StreamType.SCAN         -> plugin.scanSink = sink
                StreamType.FILE_LIST    -> plugin.fileListSink = sink
                StreamType.FIRMWARE     -> plugin.firmwareSink = sink
            }
        }

        /**
         * Clearing the field is how the plugin stops feeding this stream. It clears whatever sink
         * the field holds at that moment, without checking that it is the one this handler stored.
         */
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

    /** BLE 连接状态回调 */
    private class BleCallbackHandler(
        private val plugin: DeviceBridgePlugin
    ) : BleCallBack {
        /**
         * Only logs the name. No event is sent for this change.
         */
        override fun onConnectionChanged(bleDevice: BleDevice?) {
            Log.d("TAG", "onConnectionChanged: ${bleDevice?.name}")
        }

        /**
         * A failed connection is reported as a bare "scan" event with no device or exception
         * details. This is the same payload that onDisConnected sends, so a listener cannot tell
         * the two apart.
         */
        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            Log.d("TAG", "onConnectFail: ${bleDevice?.name}")
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
            Log.d("TAG", "onConnectSuccess: ${bleDevice?.name}")
            // bleDevice is nullable, and Kotlin's toString on a null reference returns the text
            // "null". So a null device still produces an event, with "device" set to "null".
            plugin.notifyEvent(mapOf("type" to "connectSuccess", "device" to bleDevice.toString()))
        }

        override fun onDisConnected(
            isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int
        ) {
            // isActiveDisConnected, gatt and status are ignored. Both an active and a passive
            // disconnect send the same "scan" event.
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
            // The event carries only the type and the refreshed path. The device object itself is
            // not sent and stays reachable only through connectedDevice.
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

        /**
         * The device argument is not used. Any insertion rebuilds the list with initDeviceList(2)
         * and then sends "scan", the same steps as onAllDeviceRemoved.
         */
        override fun onDeviceInserted(device: CFDLinkDevice?) {
            DeviceManager.initDeviceList(2)
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        /**
         * Unlike the inserted and all-removed cases, a single removal sends "scan" without calling
         * initDeviceList.
         */
        override fun onDeviceRemoved(device: CFDLinkDevice) {
            plugin.notifyEvent(mapOf("type" to "scan"))
        }

        /**
         * All four status flags are discarded, and this callback sends no event.
         */
        override fun onSyncStateResponse(message: String?, enabled: Boolean, synced: Boolean, online: Boolean) = Unit
        /**
         * Only logs. The plugin sends no event when another user tries to connect.
         */
        override fun onOtherUserTryingConnect() {
            Log.d("TAG", "onOtherUserTryingConnect: ")
        }    }

    /** 设备状态变化回调：属性变化 / 文件 / BLE 状态 / 扫描结果 */
    private class CFDLinkStatusListener(
        private val plugin: DeviceBridgePlugin
    ) : DeviceManager.CFDLinkStatusListener {

        /**
         * Progress is sent under the "scan" type. Listeners can only tell it apart from other
         * "scan" events by the extra "progress" key, and the device and message are dropped.
         */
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

        /**
         * Every argument, including the raw data bytes, is discarded. Nothing is logged or sent.
         */
        override fun cfdlinkUpdateDevStatusNotifySingleDevOnline(
            devType: String, data: ByteArray?,
            dataLength: Int, serialNumber: String?, vid: Int, pid: Int, chId: Int
        ) = Unit

        /**
         * Only a fixed log line is written, and none of vid, pid, chId, type or value appear in
         * it.
         */
        override fun cfdlinkUpdateDevStatusNotifyBootloaderUpdate(
            vid: Int, pid: Int, chId: Int, type: Int, value: Int
        ) {
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyBootloaderUpdate: ")
        }

        /**
         * The info text, index and count are not logged or forwarded.
         */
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

        /**
         * The attrId and attributesMap passed here are not forwarded. In this listener, attribute
         * events reach the plugin only through cfdlinkUpdateDev.
         */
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

        /**
         * The detected info and both paths are dropped. Only a fixed log line is written.
         */
        override fun cfdlinkUpdateSIZEDetectedInfo(
            info: String?,
            filePath: String,
            path: String
        ) {
            Log.d("TAG", "cfdlinkUpdateSIZEDetectedInfo: ")
        }

        /**
         * The analysis data, its type, path and bytes are neither logged nor sent.
         */
        override fun cfdlinkUpdateDevStatusNotifyAIAnalysisDataInfo(
            dataType: String?,
            data: String?,
            path: String?,
            bytes: ByteArray
        ) {
            Log.d("TAG", "cfdlinkUpdateDevStatusNotifyAIAnalysisDataInfo: ")

        }

        /**
         * Battery level and charging state are not forwarded, so no event carries them from this
         * callback.
         */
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
                // For example, state 0x05, type 0x02 and progress 40 sends isFinish false. The
                // same state and type with progress 100 sends isFinish true. With type 0x01, even
                // progress 100 is only logged.
                plugin.notifyEvent(mapOf("type" to "updateBootloaderProgress",
                "progress" to progress,     // 升级进度百分比（0-100）
                "isFinish" to (progress == 100), // true 表示全部完成，false 表示正在传输
                ))
            }
        }
    }

    // ParseResultCallback (inner class of DeviceBridgePlugin), its older methods:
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
            // Only logs. None of the counts, the serial number, the times or the paths are
            // forwarded.
            Log.d("TAG", "dataInfoGetFileNameList: ")
        }

        /**
         * Only the file size, index, name and path are logged. The chunk bytes themselves are not.
         */
        override fun  dataInfoGetFileChunkCallback(
            fileSize: Int,
            chunkIndex: Int,
            chunk: ByteArray,
            name: String,
            path: String
        ) {
            Log.d("TAG", "dataInfoGetFileChunkCallback: $fileSize $chunkIndex $name $path")
            // The event carries only its type, with no index, size, name or bytes. A receiver can
            // count chunk arrivals but cannot tell which chunk or file each one belongs to.
            plugin.notifyEvent(mapOf("type" to "dataInfoGetFileChunkCallback"
            ))

        }

        /**
         * Only logs, including recvMd5. No event is sent for this variant, unlike
         * dataInfoGetFileChunkCallback.
         */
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
            // The three strings are passed through unchanged under the type "BoardFWVersionInfo".
            // The receiver must match this exact type string.
            plugin.notifyEvent(mapOf("type" to "BoardFWVersionInfo",
                "versionHardware" to versionHardware,
                "dataStr" to dataStr,
                "version" to version
            ))        }

    /** 不处理任何结果的 ActivityResultListener */
    private class NoOpActivityResultListener :
        PluginRegistry.ActivityResultListener {
        /**
         * Returning false means this listener never claims an activity result, so any other
         * registered listener still gets the chance to handle it.
         */
        override fun onActivityResult(
            requestCode: Int, resultCode: Int, data: Intent?
        ): Boolean = false
    }

    /** 固件升级进度监听 */
    private class UpdateProgressListener(
        private val plugin: DeviceBridgePlugin
    ) : CFDLinkNativeJni.OnUpdateProgressCallback {
        override fun onUpdateProgressCallback(progress: Int, message: String) {
            // The type string "fimwareUpdateProgress" must be matched exactly as spelled here by
            // whatever listens on the event stream. "state" is always "progress" in this event.
            plugin.notifyEvent(
                mapOf("type" to "fimwareUpdateProgress",
                    "state" to "progress",
                    "progress" to progress,
                    "message" to message)
            )
        }

        /**
         * Success and failure share one event type, "fimwareUpdateComplete", with state
         * "complete". Only the boolean "success" tells them apart.
         */
        override fun onUpdateCompleteCallback(success: Boolean) {
            // No progress value is attached here. A receiver that wants a final percentage has to
            // keep the last value from onUpdateProgressCallback.
            plugin.notifyEvent(
                mapOf("type" to "fimwareUpdateComplete",
                    "state" to "complete",
                    "success" to success)
            )
        }
    }
