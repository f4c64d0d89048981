/*
 * Maps numeric attribute ids to fields of a BoyaNotraSoloAttributesBean. The object holds the id
 * constants, and combineBoyaNeuraDeviceAttribute matches an incoming id against them and stores
 * the decoded payload bytes in the bean. A device of any other type is left untouched, and an id
 * with no branch is ignored.
 */
package com.valvolia.device.attrid

import com.valvolia.device.bean.BoyaNotraSoloAttributesBean
import com.valvolia.device.bean.CFDLinkDevice

/**
 * The constants are vars, so `when` compares against their values at call time. Reassigning one
 * changes which branch an id reaches, and if two become equal, only the earlier branch can match.
 */
object BoyaNotraSoloAttrId {


    var BATTERY_PERCENTAGE: Int = 1

    var CHARGE_STATE: Int = 2

    var RESTORE_FACTORY: Int = 9

    var REMAINING_STORAGE_SPACE: Int = 21

    var AUTO_SHUTDOWN_WHEN_UNCONNECTED: Int = 23


    var FORMAT_MEMORY: Int = 10

    var UNBIND: Int = 11


    var FIRMWARE_VERSION: Int = 13


    var USER_ID: Int = 17

    var CLEAR_USER_DATA: Int = 18


    var DEVICE_STATE: Int = 50

    var MUTE: Int = 51

    var DISCONNECT_DEVICE: Int = 52

    var SWITCH_PLAY_DEVICE: Int = 53

    var IGNORE_DEVICE: Int = 54

    var WEARING_DETECTION: Int = 55

    var AUTO_PLAY_PAUSE_MUSIC: Int = 56

    var AUTOMATIC_ANSWERING: Int = 57

    var AUTOMATIC_CALL_RECORDING: Int = 58

    var AI_MUTE_REMINDER: Int = 59

    var REMINDER_FREQUENCY: Int = 60


    var BUTTON_PRESS_SOUND: Int = 61

    var STATE_PROMPT_SOUND: Int = 62

    var PROMPT_TYPE: Int = 63

    var PROMPT_LANGUAGE: Int = 64


    var RENAME: Int = 65

    var IS_CALLING: Int = 66

    var SN: Int = 67

    var TIMESTAMP: Int = 68


    var IS_RECORDING: Int = 69

    var RECORDING_DURATION: Int = 70

    var AUTO_DELETE_RECORD_FILE: Int = 71

    var START_RECORD_FAIL_REASON: Int = 72



    /**
     * Most branches read only values[0], so the payload must hold at least one byte or indexing
     * throws.
     */
    fun combineBoyaNeuraDeviceAttribute(attrId: Int, cfdLinkDevice: CFDLinkDevice, values: ByteArray) {
        if (cfdLinkDevice is BoyaNotraSoloAttributesBean) {
            when (attrId) {
                // Single-byte fields keep the raw signed Byte, so a device value above 127 reads
                // as negative.
                DEVICE_STATE -> cfdLinkDevice.mDeviceState = values[0].toInt()
                MUTE -> cfdLinkDevice.mMuteState = values[0].toInt()
                BATTERY_PERCENTAGE -> cfdLinkDevice.mBatteryPercentage = values[0].toInt()
                WEARING_DETECTION -> cfdLinkDevice.mWearingDetection = values[0].toInt()
                AUTOMATIC_ANSWERING -> cfdLinkDevice.mAutomaticAnswering = values[0].toInt()
                AUTOMATIC_CALL_RECORDING -> cfdLinkDevice.mAutomaticCallRecording = values[0].toInt()
                AI_MUTE_REMINDER -> cfdLinkDevice.mAiMuteReminder = values[0].toInt()
                REMINDER_FREQUENCY -> cfdLinkDevice.mReminderFrequency = values[0].toInt()
                BUTTON_PRESS_SOUND -> cfdLinkDevice.mButtonPressSound = values[0].toInt()
                STATE_PROMPT_SOUND -> cfdLinkDevice.mStatePromptSound = values[0].toInt()
                PROMPT_TYPE -> cfdLinkDevice.mPromptType = values[0].toInt()
                PROMPT_LANGUAGE -> cfdLinkDevice.mPromptLanguage = values[0].toInt()
                REMAINING_STORAGE_SPACE -> cfdLinkDevice.mRemindingStorageSpace = values[0].toInt()
                AUTO_SHUTDOWN_WHEN_UNCONNECTED -> cfdLinkDevice.mAutoShutDownWhenUnconnected = values[0].toInt()
                // The whole array is decoded as UTF-8 by Kotlin's String(ByteArray), including any
                // trailing bytes; an empty payload gives an empty string.
                RENAME -> cfdLinkDevice.mBleName = String(values)
                USER_ID -> cfdLinkDevice.mUserId = String(values)
                CHARGE_STATE -> cfdLinkDevice.mChargeState = values[0].toInt()
                AUTO_PLAY_PAUSE_MUSIC -> cfdLinkDevice.mAutoPlayPauseMusic = values[0].toInt()
                IS_CALLING -> cfdLinkDevice.mIsCalling = values[0].toInt()
                RECORDING_DURATION ->{
                    // little-endian 16-bit value
                    if (values.size==2){
                        // Masking with 0xFF stops sign extension. For example, bytes 0x2C and 0x01
                        // give 0x2C or 0x100, which is 300.
                        cfdLinkDevice.mRecordingDuration = values[0].toInt() and 0xFF or (values[1].toInt() and 0xFF shl 8)
                    }
                }
                AUTO_DELETE_RECORD_FILE -> cfdLinkDevice.mIsAutoDeleteRecordFile = values[0].toInt()
            }

        }

    }
}
