/*
 * Holds the last known state of one recorder device and drives its attribute fetching through
 * CFDLinkNativeJni. missingAttribute turns the inherited pending flags into a code from 1 to 8, or
 * 0 when nothing is pending. getDeviceInfoByMissingAttribute takes that code and sends the
 * matching native request for this vid, pid and ch_id. Apart from the init block, this class only
 * reads those flags, so the next code changes only once other code clears the current flag.
 */
package com.valvolia.device.bean

import com.valvolia.device.CFDLinkNativeJni

/**
 * The fields below are plain mutable values that no method in this class writes. headsetStatus
 * starts at -1 and the byte arrays start empty.
 */
class BoYaAiRecDevice : CFDLinkDevice() {

    /**
     * 录音状态
     */
    var recordingStatus = 0

    /**
     * 充电状态
     */
    var chargeState = 0

    /**
     * 是否支持文件传输
     */
    var isPossibleFileTransfer = 0

    /**
     * 版本号
     */
    var versionNumber = byteArrayOf()

    /**
     * WiFi名称
     */
    var wifiName = byteArrayOf()

    /**
     * WiFi密码
     */
    var wifiPassword = byteArrayOf()

    /**
     * 热点名称和密码
     */
    var hotspotNameAndPassword = byteArrayOf()

    /**
     * 高品质录音
     */
    var recordHighFidelityFile = 0

    /**
     * 电池电量
     */
    var battery = 0

    /**
     * 麦克风增益等级
     */
    var micGain = 0

    /**
     * 定时关机
     */
    var timeShutdown = 0

    /**
     * 恢复出厂设置
     */
    var factoryReset = 0

    /**
     * 格式化
     */
    var format = 0

    /**
     * 是否开启自动删除已传输的文件
     */
    var autoDeleteTransferredFiles = 0

    /**
     * 总内存容量
     */
    var totalMemoryCapacity = 67108864

    /**
     * 录音文件占用内存大小
     */
    var recordingFileCapacity = 0

    /**
     * 其他文件占用内存大小
     */
    var otherFileCapacity = 0

    /**
     * 已录制文件上传到云端
     */
    var fileTransferredCloud = 0

    /**
     * 耳机名称
     */
    var headsetName = ""

    /**
     * 降噪强度
     */
    var noiseReduction = 0

    /**
     * 通话灵敏度
     */
    var callSensitivity = 0

    /**
     * 耳机状态
     */
    var headsetStatus = -1

    /**
     * USB模式
     */
    var usbModel = 0

    /**
     * 是否需要解绑
     */
    var unBind = 0

    /**
     * 通过电脑USB
     */
    var accessViaUSB = 0

    /**
     * 录音模式
     */
    var recordingMode = 0

    init {
        // With this flag at 0 from construction, missingAttribute never returns 2, so the
        // language-entry request is skipped unless the flag is later set to 1.
        isLanguageEntryAttrs = 0//是否需要获取数据
        isNeedAccessAttrAfterLanguageEntry = false//进入声道后是否需要 后去默认的全部数据
    }

    /**
     * A code outside 1 to 8, including the 0 that missingAttribute returns when nothing is
     * pending, sends nothing.
     */
    override fun getDeviceInfoByMissingAttribute(missingAttribute: Int) {
        when (missingAttribute) {
            1 -> {
                CFDLinkNativeJni.requestDeviceDescribe(
                    vid,
                    pid,
                    ch_id
                )
            }

            2 -> {
                CFDLinkNativeJni.getDeviceAttrLanguageEntry(
                    vid,
                    pid,
                    ch_id
                )
            }

            3 -> {
                CFDLinkNativeJni.createDeviceNameMsgPacket(
                    vid,
                    pid,
                    ch_id
                )
            }

            4 -> {
                CFDLinkNativeJni.createDeviceSysVerMsgPacket(
                    vid,
                    pid,
                    ch_id
                )
            }

            5 -> {
                CFDLinkNativeJni.readDevSnCode(
                    vid,
                    pid,
                    ch_id
                )
            }

            6 -> {
                CFDLinkNativeJni.getDeviceAliasName(
                    vid,
                    pid,
                    ch_id
                )
            }

            // For codes 7 and 8, isCanAttIDGetAttr decides whether the device-specific describe
            // and value calls replace the generic subscribe and value calls.
            7 -> {
                //是否支持canATTID消息
                if (isCanAttIDGetAttr){
                    CFDLinkNativeJni.BoyaMicDeviceDescribe(vid,
                        pid,
                        ch_id)
                }else{
                    CFDLinkNativeJni.subscribeDeviceAttr(
                        vid,
                        pid,
                        ch_id
                    )
                }
            }

            8 -> {
                //是否支持canATTID消息
                if (isCanAttIDGetAttr){
                    CFDLinkNativeJni.getBOYAMicAllValueAttr(vid,pid,ch_id)
                }else{
                    CFDLinkNativeJni.getAttrsValue(vid,pid,ch_id)
                }
            }
        }
    }

    override fun getGroupSet(): Int {
        return bmGroup
    }

    /**
     * Flags are checked in fixed priority and count as pending only when exactly 1. Example: with
     * isDeviceNameAttrs and isNeedGetAttrs both 1 and every earlier flag 0, the result is 3.
     */
    override fun missingAttribute(): Int {
        if (isDeviceInfoAttrs == 1) {
            return 1
        }
        if (isLanguageEntryAttrs == 1) {
            return 2
        }
        if (isDeviceNameAttrs == 1) {
            return 3
        }
        if (isDeviceVersionAttrs == 1) {
            return 4
        }
        if (isDeviceSnAttrs == 1) {
            return 5
        }
        if (isDeviceAliasAttrs == 1) {
            return 6
        }
        if (subscribeDeviceAttr == 1) {
            return 7
        }
        if (isNeedGetAttrs == 1) {
            return 8
        }
        return 0
    }

    override fun restoreSubscribeDeviceAttr() {

    }

    /**
     * This writes through the native layer and leaves bmGroup as it is, so getGroupSet shows the
     * new value only after bmGroup is updated.
     */
    override fun setGroupSet(groupSet: Int) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(
            vid,
            pid,
            ch_id, 1,
            groupSet
        )
    }

}
