/*
 * Holds the last-known state of a receiver and up to four transmitter slots as mutable fields, and
 * drives this device's attribute fetch through native calls keyed by vid, pid and ch_id. Callers
 * take a code from missingAttribute and pass it to getDeviceInfoByMissingAttribute, which sends
 * the matching request. The code depends only on which pending flags still equal 1, so the order
 * in which those flags are checked sets the fetch order.
 */
package com.valvolia.device.bean

import com.valvolia.device.CFDLinkNativeJni

/**
 * Air M4 设备属性
 */
class AirM4Device: CFDLinkDevice() {

    // 接收端输出增益
    var rxOutputGain = 1

    // 接收端电量
    var rxBattery = 0

    // 接收端充电状态
    var rxBatteryChargeState = 0

    // ======== tx1

    var tx1Battery = 0

    /**
     * Slots tx1 to tx4 share this field layout. Online and connected are separate flags, read
     * across all slots by hasTxDevice and hasTxConnected.
     */
    var tx1IsOnline = false

    var tx1IsConnected = false

    var tx1IsMute: Int = 0

    var tx1Signal: Int = 0

    var tx1BatteryChargeState: Int = 0

    var tx1NRIsEnabled: Int = 0

    var tx1NoiseReductionRating: Int = 0

    // ----- ====== tx2

    var tx2Battery = 0

    var tx2IsOnline = false

    var tx2IsConnected = false

    var tx2IsMute: Int = 0

    var tx2Signal: Int = 0

    var tx2BatteryChargeState: Int = 0

    var tx2NRIsEnabled: Int = 0

    var tx2NoiseReductionRating: Int = 0

    // ======== tx3

    var tx3Battery = 0

    var tx3IsOnline = false

    var tx3IsConnected = false

    var tx3IsMute: Int = 0

    var tx3Signal: Int = 0

    var tx3BatteryChargeState: Int = 0

    var tx3NRIsEnabled: Int = 0

    var tx3NoiseReductionRating: Int = 0

    // =========== tx4

    var tx4Battery = 0

    var tx4IsOnline = false

    var tx4IsConnected = false

    var tx4IsMute: Int = 0

    var tx4Signal: Int = 0

    var tx4BatteryChargeState: Int = 0

    var tx4NRIsEnabled: Int = 0

    var tx4NoiseReductionRating: Int = 0

    // 发射端组静音状态
    var txGroupMuteState = 0

    // 发射端组降噪状态
    var txGroupNRState = 0

    // 发射端组降噪等级
    var txGroupNRLave = 0

    // AI自动增益
    var autoGain: Int = 0

    // 声音模式
    var soundMode = 0

    // 当前声音处理组
    var soundEqGroup = 0

    // CurSoundEQ 默认为1
    var curSoundEq = 1

    // 自定义1参数
    var customSoundEqParam1: List<Float> = ArrayList()
    // 自定义2参数
    var customSoundEqParam2: List<Float> = ArrayList()
    // 自定义3参数
    var customSoundEqParam3: List<Float> = ArrayList()
    var customSoundEqName1 = ""
    var customSoundEqName2 = ""
    var customSoundEqName3 = ""

    var restoreFactory = 0

    override fun getGroupSet(): Int {
        return bmGroup
    }

    /**
     * Sends the value through a native call with a fixed argument of 1. It does not assign
     * bmGroup, so getGroupSet keeps returning whatever bmGroup already holds.
     */
    override fun setGroupSet(groupSet: Int) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, groupSet)
    }

    /**
     * While these flags stay 0, missingAttribute never returns 2, 3 or 6, so the language entry,
     * name and alias requests are skipped.
     */
    init {
        isLanguageEntryAttrs = 0
        isNeedAccessAttrAfterLanguageEntry = false
        isDeviceAliasAttrs = 0
        isDeviceNameAttrs = 0
    }

    /**
     * True only for two specific pid values; vid is not checked.
     */
    fun isRx35(): Boolean {
        return pid == 0x68 || pid == 0x2c
    }

	/**
	 * Only a vid of 1 gives the first name; every other vid, including 0, gives the second.
	 */
	override fun getDeviceAliasName(): String {
        return if (vid == 1) "Saramonic Air M4 RX" else "BOYA V4 RX"
    }

    /**
     * Returns the code of the first flag equal to 1 in this fixed order, or 0 when none is. For
     * example, with only isDeviceNameAttrs and isDeviceSnAttrs at 1 it returns 3, and 5 follows
     * only once the name flag is no longer 1.
     */
    override fun missingAttribute(): Int {
        if (isDeviceInfoAttrs == 1) { // DeviceDescribe 设备相关信息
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
        if (isDeviceAliasAttrs == 1) { // 获取设备别名
            return 6
        }
        if (subscribeDeviceAttr == 1) { // 订阅指定属性
            return 7
        }
        if (isNeedGetAttrs == 1) {
            return 8
        }
        return 0
    }

    /**
     * Code 0 and unknown codes do nothing. For 7 and 8, isCanAttIDGetAttr picks between two
     * request forms.
     */
    override fun getDeviceInfoByMissingAttribute(attributeIndex: Int) {
        when (attributeIndex) {
            1 -> {
                CFDLinkNativeJni.requestDeviceDescribe(vid, pid, ch_id)
            }
            2 -> {
                CFDLinkNativeJni.getDeviceAttrLanguageEntry(vid, pid, ch_id)
            }
            3 -> {
                CFDLinkNativeJni.createDeviceNameMsgPacket(vid, pid, ch_id)
            }
            4 -> {
                CFDLinkNativeJni.createDeviceSysVerMsgPacket(vid, pid, ch_id)
            }
            5 -> {
                CFDLinkNativeJni.readDevSnCode(vid, pid, ch_id)
            }
            6 -> {
                CFDLinkNativeJni.getDeviceAliasName(vid, pid, ch_id)
            }
            7 -> {
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.BoyaMicDeviceDescribe(vid, pid, ch_id) // 订阅
                } else {
                    CFDLinkNativeJni.subscribeDeviceAttr(vid, pid, ch_id)
                }
            }
            8 -> {
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.getBOYAMicAllValueAttr(vid, pid, ch_id)
                } else {
                    CFDLinkNativeJni.getAttrsValue(vid, pid, ch_id)
                }
            }
            else -> {
            }
        }
    }

    override fun restoreSubscribeDeviceAttr() {
    }

    fun hasTxDevice(): Boolean {
        return tx1IsOnline || tx2IsOnline || tx3IsOnline || tx4IsOnline
    }
	
	fun hasTxConnected(): Boolean {
        return tx1IsConnected || tx2IsConnected || tx3IsConnected || tx4IsConnected
    }
}
