/*
 * Maps numeric attribute ids, each received with a byte payload, onto fields of two device models:
 * one handler serves the base (fp) device and one serves the handset (pp) device. A caller passes
 * an id, a CFDLinkDevice and the payload. Each handler first checks the device's runtime type and
 * does nothing if the device is the other kind or the id has no branch. Single-value attributes
 * take the first payload byte, while version, network and mute-list attributes keep the whole
 * array. The pp handler reuses four base-control ids for its own fields.
 */
package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.WiTalkNeoFpDevice
import com.valvolia.device.bean.WiTalkNeoPPDevice

/**
 * Ids are not unique per side: 0x06, 0x07, 0x09 and 0x0F set fp fields when routed through
 * fpTalk9NeoDeviceAttribute and pp fields when routed through ppTalk9NeoDeviceAttribute, so the
 * caller must pick the handler by which device sent the data.
 */
object WiTalkNightNeoAttrId {

    //设备状态
    const val fpSta = 0x01
    //充电状态
    const val fpCharging = 0x02
    //基座支持的最大手持数量
    const val ppMaxNum = 0x03
    //配对的子机数量
    const val ppPairNum = 0x04
    //配对的子机网络状态
    const val ppNetWorkStatus = 0x05

    //======== 基站控制 ========//
    //基座自身麦克风中话控制设置
    const val fpMute = 0x06
    //配对功能
    const val fpCodeMatching = 0x07
    //清除全部配对
    const val fpCodeClearing = 0x08
    //选频功能
    const val DECTFrequencyBand = 0x09
    //基座会议静音控制 单个子机设置
    const val fpConferenceMuteControl = 0x0A
    //广播设置
    const val fpBroadcast = 0x0B
    //FlashROM版本号
    const val fpMCUVersion = 0x0C
    //Avd或Telink版本号
    const val fpAvdOrTeLinkVersion = 0x0D
    //氛围音效版本号
    const val fpVoicePackVersion = 0x0E
    //恢复出厂设置
    const val fpReset = 0x0F
    //AB2026a3音效版本号
    const val fpVoiceAB2026A3Version = 0x10
    //fp主动升级子机的状态通知
    const val fpToSlaveUpgrade = 0x11
    //fp成功通道音效版本号
    const val fpVoiceWS300Version = 0x14
    //升级子机的进度
    const val fpUpgradeProgress = 0x13

    //======== 子机控制 ========//
    //子机麦克静音功能
    const val ppMicMuteControl = 0x12

    //======== 只读的属性 ========//

    //子机工作状态
    const val ppSta = 0x1e

    //子机充电状态
    const val ppCharging = 0x1f

    //子机MCU版本号
    const val ppMCUVersion = 0x20

    //子机Avd或Telink 版本号
    const val ppAvdOrTeLinkVersion = 0x21

    //子机氛围音效版本号
    const val ppVoicePackVersion = 0x22

    //子机查找功能
    const val ppFinder = 0x24
    //子机连接的网络信息
    const val ppSingleNetWorkStatus = 0x25
    //子机ab2026a3 或者 系统语音的版本号
    const val ppAB2026A3Version = 0x26
    //子机ws300语音的版本号
    const val ppWS300Version = 0x27

    //升级子机进度
    const val ppUpgradeProgress = 0x23

    /**
     * Writes one base-station attribute into a WiTalkNeoFpDevice. Any branch that reads values[0]
     * throws ArrayIndexOutOfBoundsException on an empty payload. The byte is sign-extended by
     * toInt, so a payload byte 0xFF is stored as -1 rather than 255.
     */
    fun fpTalk9NeoDeviceAttribute(attrId: Int, cfdLinkDevice: CFDLinkDevice, values: ByteArray) {
        if (cfdLinkDevice is WiTalkNeoFpDevice) {
            when (attrId) {
                fpSta -> {
                    cfdLinkDevice.fpSta = values[0].toInt()
                }

                fpCharging -> {
                    cfdLinkDevice.fpCharging = values[0].toInt()
                }

                ppMaxNum -> {
                    cfdLinkDevice.ppMaxNum = values[0].toInt()
                }

                ppPairNum -> {
                    cfdLinkDevice.ppPairNum = values[0].toInt()
                }

                ppNetWorkStatus -> {
                    // Array branches like this one store the caller's array reference itself, so
                    // the caller must not reuse or overwrite that buffer afterwards.
                    cfdLinkDevice.ppNetWorkStatus = values
                }

                fpMute -> {
                    cfdLinkDevice.fpMute = values[0].toInt()
                }

                fpCodeMatching -> {
                    cfdLinkDevice.fpCodeMatching = values[0].toInt()
                }

                fpCodeClearing -> {
                    cfdLinkDevice.fpCodeClearing = values[0].toInt()
                }

                DECTFrequencyBand -> {
                    cfdLinkDevice.fpDECTFrequencyBand = values[0].toInt()
                }

                fpConferenceMuteControl -> {
                    cfdLinkDevice.fpConferenceMuteControl = values
                }

                fpBroadcast -> {
                    cfdLinkDevice.fpBroadcast = values[0].toInt()
                }

                fpMCUVersion -> {
                    cfdLinkDevice.fpMCUVersion = values
                }

                fpAvdOrTeLinkVersion -> {
                    cfdLinkDevice.fpAvdOrTeLinkVersion = values
                }

                fpVoicePackVersion -> {
                    cfdLinkDevice.fpVoicePackVersion = values
                }

                fpReset -> {
                    cfdLinkDevice.fpReset = values[0].toInt()
                }

                fpVoiceAB2026A3Version -> {
                    cfdLinkDevice.fpVoiceAB2026A3Version = values
                }

                fpToSlaveUpgrade -> {
                    cfdLinkDevice.FpToSlaveUpgradeStatus = values[0].toInt()
                }

                // Id 0x12 sits in the handset-control group yet is stored on the base device, and
                // only by this handler; ppTalk9NeoDeviceAttribute has no branch for it.
                ppMicMuteControl -> {
                    cfdLinkDevice.ppMicMuteControl = values
                }

                fpUpgradeProgress -> {
                    cfdLinkDevice.fpUpgradeProgress = values[0].toInt()
                }

                fpVoiceWS300Version -> {
                    cfdLinkDevice.fpVoiceWS300Version = values
                }

            }
        }
    }

    /**
     * Writes one handset attribute into a WiTalkNeoPPDevice, with the same empty-payload and
     * sign-extension behaviour as the base handler. Ids it does not list, such as 0x12 or 0x0A,
     * are ignored.
     */
    fun ppTalk9NeoDeviceAttribute(attrId: Int, cfdLinkDevice: CFDLinkDevice, values: ByteArray) {
        if (cfdLinkDevice is WiTalkNeoPPDevice) {
            when (attrId) {
                ppSta -> {
                    cfdLinkDevice.ppSta = values[0].toInt()
                }

                ppCharging -> {
                    cfdLinkDevice.ppCharging = values[0].toInt()
                }

                ppMCUVersion -> {
                    cfdLinkDevice.ppMCUVersion = values
                }

                ppAvdOrTeLinkVersion -> {
                    cfdLinkDevice.ppAvdOrTeLinkVersion = values
                }

                ppVoicePackVersion -> {
                    cfdLinkDevice.ppVoicePackVersion = values
                }

                ppUpgradeProgress -> {
                    cfdLinkDevice.ppUpgradeProgress = values[0].toInt()
                }

                ppAB2026A3Version -> {
                    cfdLinkDevice.ppAB2026A3Version = values
                }

                ppFinder -> {
                    cfdLinkDevice.ppFinder = values[0].toInt()
                }

                // Id 0x25 fills the handset's ppNetWorkStatus property, the same property name the
                // base handler fills for id 0x05, not one named after ppSingleNetWorkStatus.
                ppSingleNetWorkStatus -> {
                    cfdLinkDevice.ppNetWorkStatus = values
                }

                ppWS300Version -> {
                    cfdLinkDevice.ppWS300Version = values
                }

                // From here on the base-control ids are reused: attrId 0x06 arriving here sets
                // ppMute, whereas the same 0x06 in the base handler sets fpMute.
                fpMute -> {
                    cfdLinkDevice.ppMute = values[0].toInt()
                }

                fpCodeMatching -> {
                    cfdLinkDevice.ppCodeMatching = values[0].toInt()
                }

                DECTFrequencyBand -> {
                    cfdLinkDevice.ppDECTFrequencyBand = values[0].toInt()
                }

                fpReset -> {
                    cfdLinkDevice.ppReset = values[0].toInt()
                }

            }

        }

    }


}
