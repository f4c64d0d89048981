/*
 * Decodes one attribute report from an AirM4 receiver and its four transmitters, and stores it on
 * the device object. The caller passes a numeric attribute id, the target device and the raw value
 * bytes. The integer constants below supply the ids, and combineDeviceAttribute uses them to
 * choose which AirM4Device field to overwrite. Most attributes take a single byte. EQ parameters
 * become a float list, EQ names become a UTF-8 string, and online or connection flags become
 * booleans.
 */
package com.valvolia.device.attrid

import com.valvolia.device.bean.AirM4Device
import com.valvolia.device.bean.CFDLinkDevice

object AirM4AttrId {
    /**
     * Transmitter ids come in blocks of 20, with TX1 at 1 to 5. Each later transmitter adds 20 to
     * the same offset, so the TX3 mute id is 4 + 40 = 44.
     */
    var TX1_BATTERY_LAVE = 1
    var TX1_SIGNAL_LAVE = 2
    var TX1_NR_ENABLED_STATE = 3
    var TX1_MUTE_SATE = 4
    var TX1_BATTER_CHARGE = 5

    var TX2_BATTERY_LAVE = 21
    var TX2_SIGNAL_LAVE = 22
    var TX2_NR_ENABLED_STATE = 23
    var TX2_MUTE_SATE = 24
    var TX2_BATTER_CHARGE = 25

    var TX3_BATTERY_LAVE = 41
    var TX3_SIGNAL_LAVE = 42
    var TX3_NR_ENABLED_STATE = 43
    var TX3_MUTE_SATE = 44
    var TX3_BATTER_CHARGE = 45

    var TX4_BATTERY_LAVE = 61
    var TX4_SIGNAL_LAVE = 62
    var TX4_NR_ENABLED_STATE = 63
    var TX4_MUTE_SATE = 64
    var TX4_BATTER_CHARGE = 65

    /**
     * Ids from 81 upward describe the receiver or the whole transmitter group rather than a single
     * transmitter.
     */
    var VOL_MODE = 81
    var EQ_GRP_FLAG = 82
    var CUR_EQ_GRP = 83

    var EQ_PARAM1 = 84
    var EQ_PARAM2 = 85
    var EQ_PARAM3 = 86

    var EQ_NAME1 = 87
    var EQ_NAME2 = 88
    var EQ_NAME3 = 89

    var OUT_GAIN = 90
    var AGC = 91
    var NR_GRP_STA = 92
    var NR_GRP_LVL = 93
    var MUTE_GRP_STA = 94
    var RX_BATTER_LVL = 95
    var RX_BATTER_CHARGE = 96


    /**
     * Online and connection flags do not use the blocks of 20. They take consecutive ids per
     * transmitter, 97 to 100 and 101 to 104.
     */
    var TX1_ONLINE_STA = 97
    var TX2_ONLINE_STA = 98
    var TX3_ONLINE_STA = 99
    var TX4_ONLINE_STA = 100

    var TX1_CONNECTION_STA = 101
    var TX2_CONNECTION_STA = 102
    var TX3_CONNECTION_STA = 103
    var TX4_CONNECTION_STA = 104
    /**
     * RESET_DEF is 114, which sits out of order among the ids around it. No id in this object
     * takes 105 or 111 to 113.
     */
    var RESET_DEF = 114

    var TX1_NOISE_REDUCTION_RATING = 106
    var TX2_NOISE_REDUCTION_RATING = 107
    var TX3_NOISE_REDUCTION_RATING = 108
    var TX4_NOISE_REDUCTION_RATING = 109
    var PLAYING_AUDIO_THROUGH_PHONE = 110

    // Converts at most the first six bytes into float EQ parameters
    private fun byteToFloatList(bs: ByteArray): ArrayList<Float> {
        // Each byte is converted as a signed value, so 0x05 gives 5.0 and 0xF0 gives -16.0. An
        // input shorter than six bytes yields a shorter list.
        return ArrayList(bs.take(6).map { it.toFloat() })
    }

    /**
     * Overwrites exactly one field per call and returns nothing. Callers learn of the change only
     * by reading the device afterwards.
     */
    fun combineDeviceAttribute(attrId: Int, cfdLinkDevice: CFDLinkDevice, values: ByteArray) {

        // A device of any other CFDLinkDevice type is ignored without error.
        if (cfdLinkDevice is AirM4Device) {
            // The ids are var, so each branch compares attrId against the constant's value at call
            // time. If two constants ever held the same value, the earlier branch would win.
            when (attrId) {
                // Every single-byte branch reads values[0], so an empty array throws. The raw byte
                // is stored unchanged, with no range check.
                TX1_BATTERY_LAVE -> cfdLinkDevice.tx1Battery = values[0]
                TX1_SIGNAL_LAVE -> cfdLinkDevice.tx1Signal = values[0]
                TX1_NR_ENABLED_STATE -> cfdLinkDevice.tx1NRIsEnabled = values[0]
                TX1_MUTE_SATE -> cfdLinkDevice.tx1IsMute = values[0]
                TX1_BATTER_CHARGE -> cfdLinkDevice.tx1BatteryChargeState = values[0]

                TX2_BATTERY_LAVE -> cfdLinkDevice.tx2Battery = values[0]
                TX2_SIGNAL_LAVE -> cfdLinkDevice.tx2Signal = values[0]
                TX2_NR_ENABLED_STATE -> cfdLinkDevice.tx2NRIsEnabled = values[0]
                TX2_MUTE_SATE -> cfdLinkDevice.tx2IsMute = values[0]
                TX2_BATTER_CHARGE -> cfdLinkDevice.tx2BatteryChargeState = values[0]

                TX3_BATTERY_LAVE -> cfdLinkDevice.tx3Battery = values[0]
                TX3_SIGNAL_LAVE -> cfdLinkDevice.tx3Signal = values[0]
                TX3_NR_ENABLED_STATE -> cfdLinkDevice.tx3NRIsEnabled = values[0]
                TX3_MUTE_SATE -> cfdLinkDevice.tx3IsMute = values[0]
                TX3_BATTER_CHARGE -> cfdLinkDevice.tx3BatteryChargeState = values[0]

                TX4_BATTERY_LAVE -> cfdLinkDevice.tx4Battery = values[0]
                TX4_SIGNAL_LAVE -> cfdLinkDevice.tx4Signal = values[0]
                TX4_NR_ENABLED_STATE -> cfdLinkDevice.tx4NRIsEnabled = values[0]
                TX4_MUTE_SATE -> cfdLinkDevice.tx4IsMute = values[0]
                TX4_BATTER_CHARGE -> cfdLinkDevice.tx4BatteryChargeState = values[0]

                VOL_MODE -> cfdLinkDevice.soundMode = values[0]
                EQ_GRP_FLAG -> cfdLinkDevice.soundEqGroup = values[0]
                CUR_EQ_GRP -> cfdLinkDevice.curSoundEq = values[0]

                // The same conversion fills each custom EQ slot, so a six-byte payload becomes six
                // floats.
                EQ_PARAM1 -> cfdLinkDevice.customSoundEqParam1 = byteToFloatList(values)
                EQ_PARAM2 -> cfdLinkDevice.customSoundEqParam2 = byteToFloatList(values)
                EQ_PARAM3 -> cfdLinkDevice.customSoundEqParam3 = byteToFloatList(values)

                // The whole array is decoded as UTF-8, so any padding bytes the device sends end
                // up in the stored name.
                EQ_NAME1 -> cfdLinkDevice.customSoundEqName1 = values.toString(Charsets.UTF_8)
                EQ_NAME2 -> cfdLinkDevice.customSoundEqName2 = values.toString(Charsets.UTF_8)
                EQ_NAME3 -> cfdLinkDevice.customSoundEqName3 = values.toString(Charsets.UTF_8)

                OUT_GAIN -> cfdLinkDevice.rxOutputGain = values[0]
                AGC -> cfdLinkDevice.autoGain = values[0]
                NR_GRP_STA -> cfdLinkDevice.txGroupNRState = values[0]
                NR_GRP_LVL -> cfdLinkDevice.txGroupNRLave = values[0]
                MUTE_GRP_STA -> cfdLinkDevice.txGroupMuteState = values[0]
                RX_BATTER_LVL -> cfdLinkDevice.rxBattery = values[0]
                RX_BATTER_CHARGE -> cfdLinkDevice.rxBatteryChargeState = values[0]

                // Only the exact byte 0x01 counts as true. Values such as 0x00, 0x02 or 0xFF all
                // become false.
                TX1_ONLINE_STA -> cfdLinkDevice.tx1IsOnline = values[0].toInt() == 0x01
                TX2_ONLINE_STA -> cfdLinkDevice.tx2IsOnline = values[0].toInt() == 0x01
                TX3_ONLINE_STA -> cfdLinkDevice.tx3IsOnline = values[0].toInt() == 0x01
                TX4_ONLINE_STA -> cfdLinkDevice.tx4IsOnline = values[0].toInt() == 0x01

                TX1_CONNECTION_STA -> cfdLinkDevice.tx1IsConnected = values[0].toInt() == 0x01
                TX2_CONNECTION_STA -> cfdLinkDevice.tx2IsConnected = values[0].toInt() == 0x01
                TX3_CONNECTION_STA -> cfdLinkDevice.tx3IsConnected = values[0].toInt() == 0x01
                TX4_CONNECTION_STA -> cfdLinkDevice.tx4IsConnected = values[0].toInt() == 0x01

                RESET_DEF -> cfdLinkDevice.restoreFactory = values[0]
                TX1_NOISE_REDUCTION_RATING -> cfdLinkDevice.tx1NoiseReductionRating = values[0]
                TX2_NOISE_REDUCTION_RATING -> cfdLinkDevice.tx2NoiseReductionRating = values[0]
                TX3_NOISE_REDUCTION_RATING -> cfdLinkDevice.tx3NoiseReductionRating = values[0]
                TX4_NOISE_REDUCTION_RATING -> cfdLinkDevice.tx4NoiseReductionRating = values[0]

                else -> {}
            }
        }

    }

}
