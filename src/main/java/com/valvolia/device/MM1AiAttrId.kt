/*
 * Decodes one attribute report for an MM1Ai device into a field on that device object. The caller
 * passes an attribute id, the target device and the raw payload bytes. combineMM1AiDeviceAttribute
 * matches the id against the constants below, then writes either the first payload byte, widened
 * to Int, or the whole payload into the field with the same name.
 */
package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.MM1AiDevice

/**
 * The ids are var, not const, so the when below compares against whatever values they hold at call
 * time; if two were made equal, only the earlier branch would run.
 */
object MM1AiAttrId {
    var MM1_STA = 0x01
    var MM1_CHARGING = 0x02
    var MM1_HP_GAIN = 0x03
    var MM1_NOISE_REDUCTION = 0x04
    var MM1_OUTPUT_TYPE = 0x06
    var MM1_AUTO_GAIN = 0x07
    var MM1_AUTO_SHUTDOWN = 0x08
    var MM1_RX_SOUND_MODE = 0x09
    var MM1_SOUND_EQ = 0X0A
    var MM1_SPEAKER = 0X0B
    var MM1_MUTE = 0x0C
    var MM1_SYNC_CAMERA_SWITCH = 0x0D
    var MM1_RESET = 0x0E

    var MM1_VERSION = 0x0f

    var MM1_CAMERA_PRESETS = 0x10

    /**
     * 组合属性到设备
     */
    fun combineMM1AiDeviceAttribute(
        attrId: Int,
        cfdLinkDevice: CFDLinkDevice,
        values: ByteArray
    ) {
        // A device of any other type, or an id with no branch such as 0x05, returns with nothing
        // changed.
        if (cfdLinkDevice is MM1AiDevice) {
            when (attrId) {
                MM1_STA -> {
                    // Single-byte branches read index 0 and throw on an empty payload; toInt
                    // sign-extends, so a byte of 0xFF gives -1, not 255.
                    cfdLinkDevice.MM1_STA = values.get(0).toInt()
                }

                MM1_CHARGING -> {
                    cfdLinkDevice.MM1_CHARGING = values.get(0).toInt()
                }

                MM1_HP_GAIN -> {
                    cfdLinkDevice.MM1_HP_GAIN = values.get(0).toInt()
                }

                MM1_NOISE_REDUCTION -> {
                    // Unlike the other single-byte branches, this one stores the raw Byte without
                    // widening it to Int.
                    cfdLinkDevice.MM1_NOISE_REDUCTION = values.get(0)
                }

                MM1_OUTPUT_TYPE -> {
                    cfdLinkDevice.MM1_OUTPUT_TYPE = values.get(0).toInt()
                }

                MM1_AUTO_GAIN -> {
                    cfdLinkDevice.MM1_AUTO_GAIN = values.get(0).toInt()
                }

                MM1_AUTO_SHUTDOWN -> {
                    cfdLinkDevice.MM1_AUTO_SHUTDOWN = values.get(0).toInt()
                }
                MM1_RX_SOUND_MODE -> {
                    cfdLinkDevice.MM1_RX_SOUND_MODE = values.get(0).toInt()
                }
                MM1_SOUND_EQ -> {
                    // Sound EQ, version and camera presets take the whole payload, whatever its
                    // length.
                    cfdLinkDevice.MM1_SOUND_EQ = values
                }
                MM1_SPEAKER -> {
                    cfdLinkDevice.MM1_SPEAKER = values[0].toInt()
                }
                MM1_MUTE -> {
                    cfdLinkDevice.MM1_MUTE = values[0].toInt()
                }
                MM1_SYNC_CAMERA_SWITCH -> {
                    cfdLinkDevice.MM1_SYNC_CAMERA_SWITCH = values[0].toInt()
                }
                MM1_RESET -> {
                    cfdLinkDevice.MM1_RESET = values[0].toInt()
                }
                MM1_VERSION -> {
                    cfdLinkDevice.MM1_VERSION = values;
                }
                MM1_CAMERA_PRESETS -> {
                    cfdLinkDevice.MM1_CAMERA_PRESETS = values;
                }
            }
        }
    }
}
