/*
 * Keeps the numeric id for each BoYaMiniX attribute and copies an incoming attribute payload into
 * the matching field of a BoYaMiniXDevice. The ids come in four groups: transmitter 1, transmitter
 * 2, settings shared by the transmitters, and receiver. combineBoyaMiniXDeviceAttribute compares
 * the incoming id against these values and writes the payload to the field that matches. Most
 * attributes store only the first payload byte, while two keep the whole array. The ids are var,
 * so reassigning one changes which field later calls write.
 */
package com.valvolia.device.attrid

import com.valvolia.device.bean.BoYaMiniXDevice
import com.valvolia.device.bean.CFDLinkDevice

object BoYaMiniXAttrId {
    // ----------------------发射端1相关属性
    var BMG_TX1_STA:Int = 1
    var BMG_TX1_CHARGING:Int = 2
    var BMG_TX1_SIGNAL:Int = 4
    var BMG_TX1_VOICE:Int = 7
    var BMG_TX1_MUTE:Int = 8

    // ----------------------发射端2相关属性
    var BMG_TX2_STA:Int = 21
    /**
     * Each transmitter 2 id is its transmitter 1 counterpart plus 20, so STA goes from 1 to 21 and
     * MUTE goes from 8 to 28.
     */
    var BMG_TX2_CHARGING:Int = 22
    var BMG_TX2_SIGNAL:Int = 24
    var BMG_TX2_VOICE:Int = 27
    var BMG_TX2_MUTE:Int = 28

    // ----------------------发射端共有属性
    var BMG_TX_VOL_MODEL:Int = 41 // 音量模式
    var BMG_TX_SOUND_MODEL_DEF:Int = 42  // 音效配置（整个字节数组）
    var BMG_TX_LED_MODEL:Int = 44
    var BMG_TX_AUTO_CLOSE_MODEL:Int = 45  // 自动关机模式
    var BMG_TX_AUTO_GAIN_MODEL:Int = 46  // 自动增益模式
    var BMG_TX_NOISE_REDUCE_LEVEL:Int = 47  // 降噪等级,降噪级别
    var BMG_TX_MUTE_MODEL:Int = 48   // 静音模式

    // ----------------------接收端相关属性
    var BMG_RX_STA:Int = 61
    var BMG_RX_CHARGING :Int= 62
    var BMG_RX_TX1_ONLINE_STATUS:Int = 63
    var BMG_RX_TX2_ONLINE_STATUS:Int= 64
    var BMG_RX_HP_GAIN:Int = 65   // 直采耳机音量
    var BMG_RX_AUTO_CLOSE_MODEL:Int = 67  // 自动关机模式
    var BMG_RX_CHANNEL_MODE:Int = 68   // 音频通道模式
    var BMG_RX_SPEAKER:Int = 69   // 直采通道
    var BMG_RX_RESET:Int = 71  // 恢复出厂设置
    var BMG_RX_CAMERA_PRESETS:Int = 74  // 摄像头预设功能

    /**
     * Does nothing when the device is not a BoYaMiniXDevice or when attrId matches no constant.
     * Single-byte attributes read values[0], which is sign-extended by Byte.toInt(). For example,
     * a payload byte of 0xFF is stored as -1, not 255. An empty values array throws on those
     * branches.
     */
    fun combineBoyaMiniXDeviceAttribute(attrId:Int, cfdLinkDevice: CFDLinkDevice, values: ByteArray) {
        // The smart cast is what allows the BoYaMiniXDevice-specific fields to be assigned below.
        if (cfdLinkDevice is BoYaMiniXDevice) {
            // Branches are tested in order, so if two mutable ids were ever set to the same value,
            // only the first matching field would be written.
            if (attrId == BMG_TX1_STA) {
                cfdLinkDevice.BMG_TX1_STA = values[0].toInt()
            } else if (attrId == BMG_TX1_CHARGING) {
                cfdLinkDevice.BMG_TX1_CHARGING = values[0].toInt()
            } else if (attrId == BMG_TX1_MUTE) {
                cfdLinkDevice.BMG_TX1_MUTE = values[0].toInt()
            } else if (attrId == BMG_TX1_SIGNAL) {
                cfdLinkDevice.BMG_TX1_SIGNAL = values[0].toInt()
            } else if (attrId == BMG_TX1_VOICE) {
                cfdLinkDevice.BMG_TX1_VOICE = values[0].toInt()
            } else if (attrId == BMG_TX2_STA) {
                cfdLinkDevice.BMG_TX2_STA = values[0].toInt()
            } else if (attrId == BMG_TX2_CHARGING) {
                cfdLinkDevice.BMG_TX2_CHARGING = values[0].toInt()
            } else if (attrId == BMG_TX2_MUTE) {
                cfdLinkDevice.BMG_TX2_MUTE = values[0].toInt()
            } else if (attrId == BMG_TX2_SIGNAL) {
                cfdLinkDevice.BMG_TX2_SIGNAL = values[0].toInt()
            } else if (attrId == BMG_TX2_VOICE) {
                cfdLinkDevice.BMG_TX2_VOICE = values[0].toInt()
            } else if (attrId == BMG_TX_VOL_MODEL) {
                cfdLinkDevice.BMG_TX_VOL_MODEL = values[0].toInt()
            } else if (attrId == BMG_TX_SOUND_MODEL_DEF) {
                // The whole array is stored with no length check, so an empty payload is accepted
                // here.
                cfdLinkDevice.BMG_TX_SOUND_MODEL_DEF = values
            } else if (attrId == BMG_TX_LED_MODEL) {
                cfdLinkDevice.BMG_TX_LED_MODEL = values[0].toInt()
            } else if (attrId == BMG_TX_AUTO_CLOSE_MODEL) {
                cfdLinkDevice.BMG_TX_AUTO_CLOSE_MODEL = values[0].toInt()
            } else if (attrId == BMG_TX_AUTO_GAIN_MODEL) {
                cfdLinkDevice.BMG_TX_AUTO_GAIN_MODEL = values[0].toInt()
            } else if (attrId == BMG_TX_NOISE_REDUCE_LEVEL) {
                cfdLinkDevice.BMG_TX_NOISE_REDUCE_LEVEL = values[0].toInt()
            } else if (attrId == BMG_TX_MUTE_MODEL) {
                cfdLinkDevice.BMG_TX_MUTE_MODEL = values[0].toInt()
            } else if (attrId == BMG_RX_STA) {
                cfdLinkDevice.BMG_RX_STA = values[0].toInt()
            } else if (attrId == BMG_RX_CHARGING) {
                cfdLinkDevice.BMG_RX_CHARGING = values[0].toInt()
            } else if (attrId == BMG_RX_TX1_ONLINE_STATUS) {
                cfdLinkDevice.BMG_RX_TX1_ONLINE_STATUS = values[0].toInt()
            } else if (attrId == BMG_RX_TX2_ONLINE_STATUS) {
                cfdLinkDevice.BMG_RX_TX2_ONLINE_STATUS = values[0].toInt()
            } else if (attrId == BMG_RX_HP_GAIN) {
                cfdLinkDevice.BMG_RX_HP_GAIN = values[0].toInt()
            } else if (attrId == BMG_RX_AUTO_CLOSE_MODEL) {
                cfdLinkDevice.BMG_RX_AUTO_CLOSE_MODEL = values[0].toInt()
            } else if (attrId == BMG_RX_CHANNEL_MODE) {
                cfdLinkDevice.BMG_RX_CHANNEL_MODE = values[0].toInt()
            } else if (attrId == BMG_RX_SPEAKER) {
                cfdLinkDevice.BMG_RX_SPEAKER = values[0].toInt()
            } else if (attrId == BMG_RX_RESET) {
                cfdLinkDevice.BMG_RX_RESET = values[0].toInt()
            } else if (attrId == BMG_RX_CAMERA_PRESETS) {
                // Camera presets also keep the full array rather than a single byte.
                cfdLinkDevice.BMG_RX_CAMERA_PRESETS = values
            }
        }
    }
}
