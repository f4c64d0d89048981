/*
 * Maps attribute IDs of the Magic device model onto fields of a BoYaMagicDevice. The IDs are
 * mutable vars, so combineBoyaMagicDeviceAttribute compares against whatever values they hold when
 * it is called. Two attributes keep the whole payload array, and all the others store its first
 * byte as a signed int.
 */
package com.valvolia.device

import com.valvolia.device.bean.BoYaMagicDevice
import com.valvolia.device.bean.CFDLinkDevice

object BoYaMagicAttrId {
    /**
     * These are declared var, so any code can reassign an ID, and the lookup below reads the
     * current values on every call.
     */
    var BMG_TX1_STA = 0x01
    var BMG_TX1_CHARGING = 0x02
    var BMG_TX1_SIGNAL = 0x04
    var BMG_TX1_VOICE = 0x07

    /**
     * Transmitter 2 IDs are the transmitter 1 IDs plus 0x14; for example, STA goes from 0x01 to
     * 0x15 and VOICE from 0x07 to 0x1B.
     */
    var BMG_TX2_STA = 0x15
    var BMG_TX2_CHARGING = 0x16
    var BMG_TX2_SIGNAL = 0x18
    var BMG_TX2_VOICE = 0x1B

    var BMG_TX_VOL_MODEL = 0x29
    var BMG_TX_SOUND_MODEL_DEF = 0x2A

    var BMG_TX_LED_MODEL = 0x2C
    var BMG_TX_AUTO_CLOSE_MODEL = 0x2D
    var BMG_TX_AUTO_GAIN_MODEL = 0x2E
    var BMG_TX_NOISE_REDUCE_LEVEL = 0x2F
    var BMG_TX_MUTE_MODEL = 0x30

    var BMG_RX_STA = 0x3D
    var BMG_RX_CHARGING = 0x3E
    var BMG_RX_TX1_ONLINE_STATUS = 0x3F
    var BMG_RX_TX2_ONLINE_STATUS = 0x40
    var BMG_RX_HP_GAIN = 0x41

    var BMG_RX_AUTO_CLOSE_MODEL = 0x43
    var BMG_RX_CHANNEL_MODE = 0x44
    var BMG_RX_SPEAKER = 0x45
    var BMG_RX_RESET = 0x47
    var BMG_RX_CAMERA_PRESETS = 0x4A

    /**
     * Nothing happens if the device is not a BoYaMagicDevice or if no ID matches. Every matched ID
     * except the two array attributes reads values[0], so an empty payload throws
     * ArrayIndexOutOfBoundsException.
     */
    fun combineBoyaMagicDeviceAttribute(atrrID: Int,cfdLinkDevice: CFDLinkDevice, values: ByteArray) {
        // 将基类强转为子类
        if (cfdLinkDevice is BoYaMagicDevice) {
            // The chain is tested from the top down, so if two IDs were reassigned to the same
            // number, only the earlier field would be set.
            if (atrrID == BMG_TX1_STA) {
                // Bytes convert with their sign, so 0x80 becomes -128.
                cfdLinkDevice.BMG_TX1_STA = values[0].toInt()
            } else if (atrrID == BMG_TX1_CHARGING) {
                cfdLinkDevice.BMG_TX1_CHARGING = values[0].toInt()
            } else if (atrrID == BMG_TX1_SIGNAL) {
                cfdLinkDevice.BMG_TX1_SIGNAL = values[0].toInt()
            } else if (atrrID == BMG_TX1_VOICE) {
                cfdLinkDevice.BMG_TX1_VOICE = values[0].toInt()
            } else if (atrrID == BMG_TX2_STA) {
                cfdLinkDevice.BMG_TX2_STA = values[0].toInt()
            } else if (atrrID == BMG_TX2_CHARGING) {
                cfdLinkDevice.BMG_TX2_CHARGING = values[0].toInt()
            } else if (atrrID == BMG_TX2_SIGNAL) {
                cfdLinkDevice.BMG_TX2_SIGNAL = values[0].toInt()
            } else if (atrrID == BMG_TX2_VOICE) {
                cfdLinkDevice.BMG_TX2_VOICE = values[0].toInt()
            } else if (atrrID == BMG_TX_VOL_MODEL) {
                cfdLinkDevice.BMG_TX_VOL_MODEL = values[0].toInt()
            } else if (atrrID == BMG_TX_SOUND_MODEL_DEF) {
                // The sound model default keeps every payload byte rather than just the first, so
                // its length is whatever the sender supplied.
                cfdLinkDevice.BMG_TX_SOUND_MODEL_DEF = values
            } else if (atrrID == BMG_TX_LED_MODEL) {
                cfdLinkDevice.BMG_TX_LED_MODEL = values[0].toInt()
            } else if (atrrID == BMG_TX_AUTO_CLOSE_MODEL) {
                cfdLinkDevice.BMG_TX_AUTO_CLOSE_MODEL = values[0].toInt()
            } else if (atrrID == BMG_TX_AUTO_GAIN_MODEL) {
                cfdLinkDevice.BMG_TX_AUTO_GAIN_MODEL = values[0].toInt()
            } else if (atrrID == BMG_TX_NOISE_REDUCE_LEVEL) {
                cfdLinkDevice.BMG_TX_NOISE_REDUCE_LEVEL = values[0].toInt()
            } else if (atrrID == BMG_TX_MUTE_MODEL) {
                cfdLinkDevice.BMG_TX_MUTE_MODEL = values[0].toInt()
            } else if (atrrID == BMG_RX_STA) {
                cfdLinkDevice.BMG_RX_STA = values[0].toInt()
            } else if (atrrID == BMG_RX_CHARGING) {
                cfdLinkDevice.BMG_RX_CHARGING = values[0].toInt()
            } else if (atrrID == BMG_RX_TX1_ONLINE_STATUS) {
                cfdLinkDevice.BMG_RX_TX1_ONLINE_STATUS = values[0].toInt()
            } else if (atrrID == BMG_RX_TX2_ONLINE_STATUS) {
                cfdLinkDevice.BMG_RX_TX2_ONLINE_STATUS = values[0].toInt()
            } else if (atrrID == BMG_RX_HP_GAIN) {
                cfdLinkDevice.BMG_RX_HP_GAIN = values[0].toInt()
            } else if (atrrID == BMG_RX_AUTO_CLOSE_MODEL) {
                cfdLinkDevice.BMG_RX_AUTO_CLOSE_MODEL = values[0].toInt()
            } else if (atrrID == BMG_RX_CHANNEL_MODE) {
                cfdLinkDevice.BMG_RX_CHANNEL_MODE = values[0].toInt()
            } else if (atrrID == BMG_RX_SPEAKER) {
                cfdLinkDevice.BMG_RX_SPEAKER = values[0].toInt()
            } else if (atrrID == BMG_RX_RESET) {
                cfdLinkDevice.BMG_RX_RESET = values[0].toInt()
            } else if (atrrID == BMG_RX_CAMERA_PRESETS) {
                // Camera presets are likewise stored as the full array, so an empty payload is
                // accepted here without error.
                cfdLinkDevice.BMG_RX_CAMERA_PRESETS = values
            }
        }
    }
}
