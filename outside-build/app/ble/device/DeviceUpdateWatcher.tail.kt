// Moved out of src/main/java/app/ble/device/DeviceUpdateWatcher.kt (inside deviceUpdateWatcher's
// withContext(Dispatchers.Main) block): a map of 43 fields of a device model found nowhere (modeNumber, nickName,
// otaCfmFlag, ...). The block now does what DeviceInfoCoroutine did: records the device and sends its Gson JSON
// to the attribute stream.

            // Values are read once, after the wait; later device changes are not sent.
            val deviceInfo = mapOf(
                "modelName" to dev.modeNumber, // 设备型号
                "nickName" to dev.nickName, // 自定义昵称
                "deviceVersion" to dev.deviceVersionCode,
                "maximumVersion" to dev.firmwareLatestVersionCode,
                "bindingMark" to dev.bindingMark1,
                "recordHighFidelity" to dev.recordHighFidelityFile,  // 高保真录音
                "formatRemoveSD" to dev.formatSDCard, // 格式化移除存储
                "recordStopTime" to dev.recordStopTime,  // 录音停止时间
                "uploadStorage" to dev.fileTransferredCloud, // 自动上传至云盘
                "microphoneGain" to dev.microphoneGain, // 麦克风增益
                "microphoneTone" to dev.microphoneTone, // 麦克风音
                "triggerRecording" to dev.triggerRecording, // 收到新的麦克风输入时触发录音
                "recordingSwitch" to dev.accessViaUSB,
                "automaticLock" to dev.automaticIdle, // 自动锁定
                "normalRecord" to dev.recordMode, // 录音模式
                "CallSensitivity" to dev.callSensitivity, // 电话灵敏度
                "mqttNoiseReduction" to dev.noiseReduction, // 降噪
                "leadingSilence" to dev.leadingSilence, // 首部消音
                "centerSilence" to dev.centerSilence, // 中部消音
                "myStatus" to dev.otaUpdateStatus, // OTA状态
                "firmwareType" to dev.firmwareType, // 固件类型
                "upgradeStatusFW" to dev.otaFileUrl, // OTA下载母片
                "volumeCurrent" to dev.currentVolume, // 音量
                "tailingSilence" to dev.trailingSilence, // 尾部消音
                "requestUpdate" to dev.requestOTAFlag, // 请求更新OTA
                "dayEquipment" to dev.dateInstalled, // 设备安装日期
                "batteryCapacity" to dev.battery, // 电池电量
                "volumeMin" to dev.minimumVolume, // 最小音量
                "handsetVolume" to dev.callingVolume, // 通话音量
                "lockingTime" to dev.automaticIdleWorkday, // 锁定时间
                "lockingTimeNonWorkday" to dev.automaticIdleRestDay, // 锁定时间，非工作日
                "currentFirmwareVersion" to dev.firmwareVersion.toString(), // 固件版本名
                "volumeMax" to dev.maximumVolume, // 最大音量
                "firmwareUpdateProgress" to dev.upgradeProgress, // 升级进度
                "countdownModeWorkdays" to dev.shortTime, // 关机时间
                "fetchUpdate" to dev.otaCfmFlag, // OTA升级信息
                "shutdownTimeNonWorkdays" to dev.minimumVolume,
                "recordNoiseReduction" to dev.noiseReduction, // 降噪
                "isRecording" to dev.isRecordingStatus, // 是否正在录音
                "recordBreakdown" to dev.dateInstalled,
                "powerAcousticRing" to dev.shortTime,
                "accessViaUSB" to dev.accessViaUSB, // 通过USB访问内存卡
                "selfDisconnect" to dev.automaticCall, // 自动拨打(开关)
           )
            owner.notifyEvent(deviceInfo)
