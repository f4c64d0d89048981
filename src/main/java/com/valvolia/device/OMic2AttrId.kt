/*
 * Decodes one attribute report for an OMic2 device into a field on that device object. The ids
 * fall into four blocks: the first transmitter at 0x01–0x07, the second transmitter at 0x15–0x1B,
 * transmitter ids without a transmitter number at 0x29–0x2F, and the receiver at 0x3D–0x4A.
 * combineOMic2DeviceAttribute matches the id against these constants, then writes either the first
 * payload byte as an Int or the whole payload into the field with the same name. Other device
 * types and unmatched ids leave everything unchanged.
 */
package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.OMic2Device

object OMic2AttrId {
    /**
     * Each first-transmitter id has a matching second-transmitter id 0x14 higher. For example,
     * status is 0x01 and 0x15, and voice is 0x07 and 0x1B.
     */
    var OM2_TX1_STA = 0x01
    var OM2_TX1_CHARGING = 0x02
    var OM2_TX1_MUTE = 0X03
    var OM2_TX1_SIGNAL = 0x04
    var OM2_TX1_SN = 0x05
    var OM2_TX1_VERSION = 0x06
    var OM2_TX1_VOICE = 0x07

    var OM2_TX2_STA = 0x15
    var OM2_TX2_CHARGING = 0x16
    var OM2_TX2_MUTE = 0X17
    var OM2_TX2_SIGNAL = 0x18
    var OM2_TX2_SN = 0x19
    var OM2_TX2_VERSION = 0x1A
    var OM2_TX2_VOICE = 0x1B

    /**
     * Ids 0x29 to 0x2F name no transmitter number, so each report here fills a single field rather
     * than one per transmitter.
     */
    var OM2_TX_VOL_MODEL = 0x29

    var OM2_TX_SOUND_MODEL_DEF = 0x2A

    var OM2_TX_LOW_CUT_MODEL = 0x2B
    var OM2_TX_LED_MODEL = 0x2C

    var OM2_TX_AUTO_CLOSE_MODEL = 0x2D
    var OM2_TX_AUTO_GAIN_MODEL = 0x2E

    var OM2_TX_NOISE_REDUCE_LEVEL = 0x2F

    /**
     * The receiver block runs from 0x3D to 0x4A with no gaps.
     */
    var OM2_RX_STA = 0x3D

    var OM2_RX_CHARGING = 0x3E
    var OM2_RX_TX1_ONLINE_STATUS = 0x3F
    var OM2_RX_TX2_ONLINE_STATUS = 0x40
    var OM2_RX_HP_GAIN = 0x41
    var OM2_RX_OUTPUT_TYPE = 0x42
    var OM2_RX_AUTO_CLOSE_MODEL = 0x43
    var OM2_RX_CHANNEL_MODE = 0x44
    var OM2_RX_SPEAKER = 0x45
    var OM2_RX_PAIR_EN = 0x46
    var OM2_RX_RESET = 0x47

    var OM2_RX_SN = 0X48

    var OM2_RX_VERSION = 0X49

    var OM2_RX_CAMERA_PRESETS = 0x4a
    /**
     * 组合属性到设备
     */
    fun combineOMic2DeviceAttribute(
        attrId: Int,
        cfdLinkDevice: CFDLinkDevice,
        values: ByteArray
    ) {
        // The ids are var, not const, so the when compares against whatever values they hold at
        // call time; if two were made equal, only the earlier branch would run.
        if (cfdLinkDevice is OMic2Device) {
            when (attrId) {
                OM2_TX1_STA -> {
                    // Single-byte branches read index 0 and throw on an empty payload; toInt
                    // sign-extends, so a byte of 0x80 becomes -128 and 0xFF becomes -1.
                    cfdLinkDevice.OM2_TX1_STA = values.get(0).toInt()
                }

                OM2_TX1_CHARGING -> {
                    cfdLinkDevice.OM2_TX1_CHARGING = values.get(0).toInt()
                }

                OM2_TX1_MUTE -> {
                    cfdLinkDevice.OM2_TX1_MUTE = values.get(0).toInt()
                }

                OM2_TX1_SIGNAL -> {
                    cfdLinkDevice.OM2_TX1_SIGNAL = values.get(0).toInt()
                }

                OM2_TX1_SN -> {
                    // Serial numbers and versions keep the full payload, whatever its length, for
                    // both transmitters and the receiver.
                    cfdLinkDevice.OM2_TX1_SN = values
                }

                OM2_TX1_VERSION -> {
                    cfdLinkDevice.OM2_TX1_VERSION = values
                }
                OM2_TX1_VOICE -> {
                    cfdLinkDevice.OM2_TX1_VOICE = values.get(0).toInt()
                }

                OM2_TX2_STA -> {
                    cfdLinkDevice.OM2_TX2_STA = values.get(0).toInt()
                }

                OM2_TX2_CHARGING -> {
                    cfdLinkDevice.OM2_TX2_CHARGING = values.get(0).toInt()
                }

                OM2_TX2_MUTE -> {
                    cfdLinkDevice.OM2_TX2_MUTE = values.get(0).toInt()
                }

                OM2_TX2_SIGNAL -> {
                    cfdLinkDevice.OM2_TX2_SIGNAL = values.get(0).toInt()
                }

                OM2_TX2_SN -> {
                    cfdLinkDevice.OM2_TX2_SN = values
                }

                OM2_TX2_VERSION -> {
                    cfdLinkDevice.OM2_TX2_VERSION = values
                }

                OM2_TX2_VOICE -> {
                    cfdLinkDevice.OM2_TX2_VOICE = values.get(0).toInt()
                }

                OM2_TX_VOL_MODEL -> {
                    cfdLinkDevice.OM2_TX_VOL_MODEL = values.get(0).toInt()
                }

                OM2_TX_SOUND_MODEL_DEF -> {
                    // The default sound model is the only id in the 0x29–0x2F block that stores
                    // the whole payload rather than its first byte.
                    cfdLinkDevice.OM2_TX_SOUND_MODEL_DEF = values
                }

                OM2_TX_LOW_CUT_MODEL -> {
                    cfdLinkDevice.OM2_TX_LOW_CUT_MODEL = values.get(0).toInt()
                }
                OM2_TX_LED_MODEL -> {
                    cfdLinkDevice.OM2_TX_LED_MODEL = values.get(0).toInt()
                }
                OM2_TX_AUTO_CLOSE_MODEL -> {
                    cfdLinkDevice.OM2_TX_AUTO_CLOSE_MODEL = values.get(0).toInt()
                }

                OM2_TX_AUTO_GAIN_MODEL -> {
                    cfdLinkDevice.OM2_TX_AUTO_GAIN_MODEL = values.get(0).toInt()
                }
                OM2_TX_NOISE_REDUCE_LEVEL -> {
                    cfdLinkDevice.OM2_TX_NOISE_REDUCE_LEVEL = values.get(0).toInt()
                }

                OM2_RX_STA -> {
                    cfdLinkDevice.OM2_RX_STA = values.get(0).toInt()
                }

                OM2_RX_CHARGING -> {
                    cfdLinkDevice.OM2_RX_CHARGING = values.get(0).toInt()
                }

                OM2_RX_TX1_ONLINE_STATUS -> {
                    // Each transmitter's online status arrives on receiver ids 0x3F and 0x40, so
                    // it lands in the OM2_RX_ fields, not in the OM2_TX1_ or OM2_TX2_ ones.
                    cfdLinkDevice.OM2_RX_TX1_ONLINE_STATUS = values.get(0).toInt()
                }

                OM2_RX_TX2_ONLINE_STATUS -> {
                    cfdLinkDevice.OM2_RX_TX2_ONLINE_STATUS = values.get(0).toInt()
                }

                OM2_RX_HP_GAIN -> {
                    cfdLinkDevice.OM2_RX_HP_GAIN = values.get(0).toInt()
                }

                OM2_RX_OUTPUT_TYPE -> {
                    cfdLinkDevice.OM2_RX_OUTPUT_TYPE = values.get(0).toInt()
                }

                OM2_RX_AUTO_CLOSE_MODEL -> {
                    cfdLinkDevice.OM2_RX_AUTO_CLOSE_MODEL = values.get(0).toInt()
                }

                OM2_RX_CHANNEL_MODE -> {
                    cfdLinkDevice.OM2_RX_CHANNEL_MODE = values.get(0).toInt()
                }

                OM2_RX_SPEAKER -> {
                    cfdLinkDevice.OM2_RX_SPEAKER = values.get(0).toInt()
                }

                OM2_RX_PAIR_EN -> {
                    cfdLinkDevice.OM2_RX_PAIR_EN = values.get(0).toInt()
                }
                OM2_RX_RESET -> {
                    cfdLinkDevice.OM2_RX_RESET = values.get(0).toInt()
                }
                OM2_RX_SN -> {
                    cfdLinkDevice.OM2_RX_SN = values;
                }
                OM2_RX_VERSION -> {
                    cfdLinkDevice.OM2_RX_VERSION = values;
                }
                OM2_RX_CAMERA_PRESETS -> {
                    // Camera presets, the last id at 0x4A, also keep the whole payload.
                    cfdLinkDevice.OM2_RX_CAMERA_PRESETS = values;
                }
            }
        }
    }
}
