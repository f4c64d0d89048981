/*
 * Holds numeric attribute IDs for a mic receiver and its two transmitters, and copies one incoming
 * attribute value into the matching field of a BoYaMicDevice. A caller passes the ID, the device
 * and the raw payload, and only the first payload byte is read.
 */
package com.valvolia.device

import com.valvolia.device.bean.BoYaMicDevice
import com.valvolia.device.bean.CFDLinkDevice

/*
    属性简称:
    发射器静音    openTXMutes
    接收器增益    rxGain
    背光时间    backlightTime
    工作状态    rxSta
    充电状态    rxCharging
    静音模式    tx1MuteMode
    增益        tx1Gain
    噪音消除    tx1NoiseReduction
    工作状态    tx1Sta
    充电状态    tx1Charging
 */

object BoYaAttrId {
    const val rxGain = 3
    const val backlightTime = 4
    const val rxSta = 5
    const val rxCharging = 6
    const val channelMode = 2

    const val openSpeaker = 1
    const val rxResetDefault = 7

    // 发射器
    const val tx1MuteMode = 13
    const val tx1Gain = 14
    const val tx1NoiseReduction = 15
    const val tx1Sta = 16
    const val tx1Charging = 17
    const val tx2MuteMode = 25
    const val tx2Gain = 26
    const val tx2NoiseReduction = 27
    const val tx2Sta = 28
    const val tx2Charging = 29
    /**
     * openTXMutes sits at 8, between the receiver and transmitter IDs; every ID here must stay
     * distinct, because when takes the first branch that matches.
     */
    const val openTXMutes = 8

    /**
     * Each matched ID casts the device to BoYaMicDevice, which throws ClassCastException for any
     * other subtype, and reads values[0], so an empty array throws. IDs with no branch, such as
     * rxResetDefault (7), fall through and change nothing.
     */
    fun combineBoYaMicDeviceAttribute(
        atrrID: Int,
        cfdLinkDevice: CFDLinkDevice,
        values: ByteArray
    ) {
        when (atrrID) {
            // toInt keeps the byte's sign, so a payload byte 0xFF is stored as -1, not 255.
            BoYaAttrId.openSpeaker -> (cfdLinkDevice as BoYaMicDevice).openSpeaker = values[0].toInt()
            BoYaAttrId.channelMode -> (cfdLinkDevice as BoYaMicDevice).channelMode = values[0].toInt()
            BoYaAttrId.openTXMutes -> (cfdLinkDevice as BoYaMicDevice).openTXMutes = values[0].toInt()
            BoYaAttrId.rxGain -> (cfdLinkDevice as BoYaMicDevice).rxGain = values[0].toInt()
            BoYaAttrId.backlightTime -> (cfdLinkDevice as BoYaMicDevice).backlightTime = values[0].toInt()
            BoYaAttrId.rxSta -> (cfdLinkDevice as BoYaMicDevice).rxSta = values[0].toInt()
            BoYaAttrId.rxCharging -> (cfdLinkDevice as BoYaMicDevice).rxCharging = values[0].toInt()

            BoYaAttrId.tx1Sta -> (cfdLinkDevice as BoYaMicDevice).tx1Sta = values[0].toInt()
            BoYaAttrId.tx1Charging -> (cfdLinkDevice as BoYaMicDevice).tx1Charging = values[0].toInt()
            BoYaAttrId.tx1Gain -> (cfdLinkDevice as BoYaMicDevice).tx1Gain = values[0].toInt()
            BoYaAttrId.tx1MuteMode -> (cfdLinkDevice as BoYaMicDevice).tx1MuteMode = values[0].toInt()
            BoYaAttrId.tx1NoiseReduction -> (cfdLinkDevice as BoYaMicDevice).tx1NoiseReduction =
                values[0].toInt()

            BoYaAttrId.tx2Sta -> (cfdLinkDevice as BoYaMicDevice).tx2Sta = values[0].toInt()
            BoYaAttrId.tx2Charging -> (cfdLinkDevice as BoYaMicDevice).tx2Charging = values[0].toInt()
            BoYaAttrId.tx2Gain -> (cfdLinkDevice as BoYaMicDevice).tx2Gain = values[0].toInt()
            BoYaAttrId.tx2MuteMode -> (cfdLinkDevice as BoYaMicDevice).tx2MuteMode = values[0].toInt()
            BoYaAttrId.tx2NoiseReduction -> (cfdLinkDevice as BoYaMicDevice).tx2NoiseReduction =
                values[0].toInt()
        }
    }
}
