/*
 * Maps numeric attribute ids reported for a BoYaMiniPro device onto that device's matching
 * properties. The object holds one id per attribute, grouped by part: transmitter 1 uses 1 to 7,
 * transmitter 2 uses 21 to 27, shared transmitter settings use 41 to 48 and the receiver uses 61
 * to 74. combineBoyaMiniProDeviceAttribute compares an incoming id against these holders and
 * writes the payload into the device field of the same name. Each id and its field must therefore
 * stay paired.
 */
package com.valvolia.device

import com.valvolia.device.bean.BoYaMiniProDevice
import com.valvolia.device.bean.CFDLinkDevice

/**
 * The ids are declared var, so any code that reassigns one also changes which incoming id the
 * dispatch below routes to that field.
 */
object BoYaMiniProAttrId {

    /**TX1状态*/
    var BMG_TX1_STA = 1

    /**发射器1充电状态*/
    var BMG_TX1_CHARGING = 2

    /**发射器1接收信号强度*/
    var BMG_TX1_SIGNAL = 4

    /**话筒1音量*/
    var BMG_TX1_VOICE = 7


    /**TX2状态*/
    var BMG_TX2_STA = 21

    /**发射器2充电状态*/
    var BMG_TX2_CHARGING = 22

    /**发射器2接收信号强度*/
    var BMG_TX2_SIGNAL = 24

    /**话筒2音量*/
    var BMG_TX2_VOICE = 27


    /**发射机音量模式设置*/
    var BMG_TX_VOL_MODEL = 41

    /**发射机声音设置默认数据（整个字节数组）*/
    var BMG_TX_SOUND_MODEL_DEF = 42

    /**灯光开启和关闭*/
    var BMG_TX_LED_MODEL = 44

    /**自动关机设置*/
    var BMG_TX_AUTO_CLOSE_MODEL = 45

    /**自动增益模式*/
    var BMG_TX_AUTO_GAIN_MODEL = 46

    /**降噪级别*/
    var BMG_TX_NOISE_REDUCE_LEVEL = 47

    /**静音模式*/
    var BMG_TX_MUTE_MODEL = 48


    /**接收机状态*/
    var BMG_RX_STA = 61

    /**接收机充电状态*/
    var BMG_RX_CHARGING = 62

    /**接收机发射器1在线状态*/
    var BMG_RX_TX1_ONLINE_STATUS = 63

    /**接收机发射器2在线状态*/
    var BMG_RX_TX2_ONLINE_STATUS = 64

    /**耳机增益设置*/
    var BMG_RX_HP_GAIN = 65

    /**自动关机时间设置*/
    var BMG_RX_AUTO_CLOSE_MODEL = 67

    /**通道选择*/
    var BMG_RX_CHANNEL_MODE = 68

    /**接收机喇叭音量*/
    var BMG_RX_SPEAKER = 69

    /**接收机恢复出厂设置*/
    var BMG_RX_RESET = 71

    /**接收机相机镜头位置预设集合（整个字节数组）*/
    var BMG_RX_CAMERA_PRESETS = 74


    /**
     * Stores one attribute payload in the device and returns nothing. The chain compares attrId
     * against the current values of the holders above, in order. Because all shown ids are
     * distinct, at most one branch runs. An id that matches none leaves the device unchanged.
     */
    fun combineBoyaMiniProDeviceAttribute(
        attrId: Int,
        cfdLinkDevice: CFDLinkDevice,
        values: ByteArray
    ) {
        // Any other CFDLinkDevice subtype is skipped without error, whatever the id.
        if (cfdLinkDevice is BoYaMiniProDevice) {
            if (attrId == BMG_TX1_STA) {
                // Single-value attributes read only the first byte, so an empty array throws
                // ArrayIndexOutOfBoundsException and any extra bytes are ignored. Byte.toInt keeps
                // the sign, so the byte 0x80 becomes -128, not 128.
                cfdLinkDevice.BMG_TX1_STA = values[0].toInt()
            } else if (attrId == BMG_TX1_CHARGING) {
                cfdLinkDevice.BMG_TX1_CHARGING = values[0].toInt()
            } else if (attrId == BMG_TX1_SIGNAL) {
                cfdLinkDevice.BMG_TX1_SIGNAL = values[0].toInt()
            } else if (attrId == BMG_TX1_VOICE) {
                cfdLinkDevice.BMG_TX1_VOICE = values[0].toInt()
            } else if (attrId == BMG_TX2_STA) {
                cfdLinkDevice.BMG_TX2_STA = values[0].toInt()
            } else if (attrId == BMG_TX2_CHARGING) {
                cfdLinkDevice.BMG_TX2_CHARGING = values[0].toInt()
            } else if (attrId == BMG_TX2_SIGNAL) {
                cfdLinkDevice.BMG_TX2_SIGNAL = values[0].toInt()
            } else if (attrId == BMG_TX2_VOICE) {
                cfdLinkDevice.BMG_TX2_VOICE = values[0].toInt()
            } else if (attrId == BMG_TX_VOL_MODEL) {
                cfdLinkDevice.BMG_TX_VOL_MODEL = values[0].toInt()
            } else if (attrId == BMG_TX_SOUND_MODEL_DEF) {
                // This attribute keeps the whole byte array instead of its first byte, so an empty
                // payload does not throw here.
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
                // As with the sound defaults, the full array is stored rather than a single byte,
                // so an empty payload does not throw here either.
                cfdLinkDevice.BMG_RX_CAMERA_PRESETS = values
            }
        }
    }
}
