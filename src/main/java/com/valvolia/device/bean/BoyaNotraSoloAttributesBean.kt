/*
 * Stores one device's settings and status as mutable fields with fixed defaults, plus a companion
 * helper that prints bytes as uppercase hex text.
 */
package com.valvolia.device.bean

/**
 * BOYA Notra Solo 特有属性扩展
 */
class BoyaNotraSoloAttributesBean: CFDLinkDevice() {
    // 设备状态
    var mDeviceState = 0

    // 通话状态
    var mIsCalling = 0

    // 用户静音开关
    var mMuteState = 0

    // 未连接时自动关机
    var mAutoShutDownWhenUnconnected = 0

    // AI静音提醒
    var mAiMuteReminder = 0

    // 自动接听
    var mAutomaticAnswering = 0

    // 自动通话录音
    var mAutomaticCallRecording = 0

    // 录音保存时长
    var mRecordingDuration = 0

    // 播放暂停音乐
    var mAutoPlayPauseMusic = 0

    // 录音剩余空间提醒频率
    var mReminderFrequency = 0

    // 提示语言
    var mPromptLanguage = 0

    // 状态提示声
    var mStatePromptSound = 0

    // 按键提示音
    var mButtonPressSound = 0

    // 设备提示类型
    var mPromptType = 0

    // 剩余空间提醒
    var mRemindingStorageSpace = 0

    // 自动清除录音文件
    var mIsAutoDeleteRecordFile = 1

    // 蓝牙名称
    var mBleName = ""

    // 电量
    var mBatteryPercentage = 0

    // 充电状态
    var mChargeState = 0

    // 是否佩戴
    var mWearingDetection = 0

    // 用户ID
    var mUserId = ""

    companion object
    {
        private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

        fun bytesToHex(bytes: ByteArray?, isHex: Boolean): String
        {
            return if (bytes == null) { "" } else bytesToHex(bytes, 0, bytes.size, isHex)
        }

        private fun bytesToHex(bytes: ByteArray?, start: Int, len: Int, isHex: Boolean): String
        {
            // Returns an empty string for null input, a start at or past the end, or a
            // non-positive len.
            if (bytes == null || bytes.size <= start || len <= 0)
            {
                return ""
            }
            else
            {
                val length = bytes.size - start
                // Caps the count at the bytes left after start, so an oversized len never reads
                // past the array.
                val min = minOf(len, length)
                val hexChars = CharArray(min * 2)

                for (j in 0 until min)
                {
                    // Masking with 255 maps signed bytes to 0..255, so -1 prints as FF; the high
                    // four bits give the first digit.
                    val v = bytes[start + j].toInt() and 255
                    hexChars[j * 2] = HEX_ARRAY[v ushr 4]
                    hexChars[j * 2 + 1] = HEX_ARRAY[v and 15]
                }

                // One 0x prefix precedes all digits: bytes 0x1A, 0x02 give 0x1A02.
                return if (isHex) "0x" + String(hexChars) else String(hexChars)
            }
        }
    }
}
