/*
 * Maps numeric attribute ids reported by a wireless microphone system of two transmitters and a
 * receiver onto the matching fields of a BoYaMic2Device. The object keeps one id per attribute in
 * mutable properties, and combineBoYaMic2DeviceAttribute compares an incoming id against those
 * properties one after another and writes the payload into the field with the same name. A payload
 * is stored in one of two ways: either its first byte is converted to Int, or the whole byte array
 * is assigned. Because the ids are var, reassigning one at runtime changes which incoming id the
 * dispatcher recognises, for every caller.
 */
package com.valvolia.device

import com.valvolia.device.bean.BoYaMic2Device
import com.valvolia.device.bean.CFDLinkDevice

/**
 * A singleton, so the id properties are shared process-wide; nothing here guards concurrent writes
 * to them.
 */
object BoYaMic2AttrId {
    /**
     * The first transmitter's ids run from 0x01 to 0x14, skipping 0x09–0x0E and 0x10, which the
     * dispatcher does not handle.
     */
    var BM2_TX1_STA = 0x01
    var BM2_TX1_CHARGING = 0x02
    var BM2_TX1_MUTE = 0x03
    var BM2_TX1_SIGNAL = 0x04
    /**
     * The serial number and version are kept as whole byte arrays rather than decoded, so their
     * length comes from the device payload.
     */
    var BM2_TX1_SN = 0x05
    var BM2_TX1_VERSION = 0x06
    var BM2_TX1_VOICE = 0x07
    var BM2_TX1_USB = 0x08
    var BM2_TX1_GAIN = 0x0F
    /**
     * Both time attributes are stored as full arrays, unlike the neighbouring single-byte status
     * values.
     */
    var BM2_TX1_MAX_TIME = 0x11
    var BM2_TX1_REC_TIME = 0x12
    var BM2_TX1_FORMAT_FLAG = 0x13//设置是否清除内存卡数据属性
    var BM2_TX1_RECORDING = 0x14//发射器录音属性

    /**
     * Each id of the second transmitter is its first-transmitter counterpart plus 0x14, e.g. STA
     * 0x01 + 0x14 = 0x15, GAIN 0x0F + 0x14 = 0x23, RECORDING 0x14 + 0x14 = 0x28; keep that offset
     * when adding paired attributes.
     */
    var BM2_TX2_STA = 0x15
    var BM2_TX2_CHARGING = 0x16
    var BM2_TX2_MUTE = 0x17
    var BM2_TX2_SIGNAL = 0x18
    var BM2_TX2_SN = 0x19
    var BM2_TX2_VERSION = 0x1A
    var BM2_TX2_VOICE = 0x1B
    var BM2_TX2_USB = 0x1C
    var BM2_TX2_GAIN = 0x23
    var BM2_TX2_MAX_TIME = 0x25
    var BM2_TX2_REC_TIME = 0x26
    var BM2_TX2_FORMAT_FLAG = 0x27//设置是否清除内存卡数据属性
    var BM2_TX2_RECORDING = 0x28//发射器录音属性

    /**
     * Settings shared by both transmitters use 0x29–0x2F and then 0x3A–0x3C; ids 0x30–0x39 fall
     * through the dispatcher unchanged.
     */
    var BM2_TX_VOL_MODEL = 0x29 //调音模式属性
    /**
     * The only shared transmitter setting stored as a byte array rather than as its first byte.
     */
    var BM2_TX_SOUND_MODEL_DEF = 0x2A //音效默认属性
    var BM2_TX_LOW_CUT_MODEL = 0x2B//低切属性
    var BM2_TX_LED_MODEL = 0x2C//LED灯属性
    var BM2_TX_AUTO_CLOSE_MODEL = 0x2D//自动关机属性
    var BM2_TX_AUTO_GAIN_MODEL = 0x2E //自动增益属性
    /**
     * In the dispatcher this id is tested out of numeric order, between the first transmitter's
     * VERSION and VOICE; order only matters if two ids are ever made equal.
     */
    var BM2_TX_NOISE_REDUCE_LEVEL = 0x2F//降噪等级属性
    var BM2_TX_AUTO_REC_MODEL = 0x3A  //自动录音
    var BM2_TX_ANTI_ACCIDENTAL_TOUCH_PROTECTION = 0x3B  //防误触保护
    var BM2_TX_REC_32_BIT_MODEL = 0x3C  //录制32位属性

    /**
     * Receiver ids form one contiguous run from 0x3D to 0x52 with no gaps, continuing directly
     * from the last shared transmitter id 0x3C.
     */
    var BM2_RX_STA = 0x3D//电池状态属性
    var BM2_RX_CHARGING = 0x3E//充电状态属性
    var BM2_RX_TX1_ONLINE_STATUS = 0x3F//MIC1在线状态属性
    var BM2_RX_TX2_ONLINE_STATUS = 0x40//MIC2在线状态属性
    var BM2_RX_HP_GAIN = 0x41//耳机音量属性
    var BM2_RX_OUTPUT_TYPE = 0x42//接收器输出属性
    var BM2_RX_AUTO_CLOSE_MODEL = 0x43//自动关机属性
    var BM2_RX_CHANNEL_MODE = 0x44//通道模式属性
    var BM2_RX_SPEAKER = 0x45//喇叭属性
    var BM2_RX_PAIR_EN = 0x46//发射器对码属性


    /**
     * Handled like a status byte: only values[0] is kept, so the device field records the last
     * reported reset value rather than performing a reset.
     */
    var BM2_RX_RESET = 0x47//恢复出厂设置属性
    /**
     * SN, VERSION and CAMERA_PRESETS are the receiver attributes stored as whole arrays.
     */
    var BM2_RX_SN = 0x48//接收器的SN信息属性
    var BM2_RX_VERSION = 0x49//软件版本信息属性
    var BM2_RX_CAMERA_PRESETS = 0x4A//相机预设属性
    var BM2_RX_SINGLE_REC = 0x4B//单录属性
    var BM2_RX_BACKGROUND_TIME = 0x4C//待机时间属性
    var BM2_RX_SCREEN_LIGHT = 0x4D//屏幕亮度属性
    /**
     * Despite sitting among single-byte settings, this attribute is stored as the full payload
     * array.
     */
    var BM2_RX_TIME_SETTING = 0x4E//时间格式设置设置属性
    var BM2_RX_HP_INPUT = 0x4F //耳机输入属性
    var BM2_RX_SINGLE_LOCK = 0x50 //单发射锁属性
    var BM2_RX_LANGUAGE = 0x51 //语音播报属性
    /**
     * Checked last in the dispatcher; it has no transmitter counterpart.
     */
    var BM2_RX_UPDATE_STATE = 0x52

    /**
     * Walks an if/else-if chain comparing attrId with the current id properties; the first match
     * wins and any unmatched id returns without touching the device. Single-byte branches read
     * values[0] and widen it with sign extension, so a payload byte 0xFF becomes -1 and 0x7F stays
     * 127; an empty array throws ArrayIndexOutOfBoundsException there, while the array branches
     * accept it. The cast to BoYaMic2Device happens only inside a matching branch, so an id that
     * matches nothing never checks the device type, but a match on any other CFDLinkDevice throws
     * ClassCastException.
     */
    fun combineBoYaMic2DeviceAttribute(
        attrId: Int,
        cfdLinkDevice: CFDLinkDevice,
        values: ByteArray
    ) {
        // An if-chain is used against var properties rather than constants, so each comparison
        // reads the property's value at call time; every branch repeats its own cast, which keeps
        // each assignment independent of the others.
        if (attrId == BM2_TX1_STA) { //MIC1电池状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_STA = values[0].toInt()
        } else if (attrId == BM2_TX1_CHARGING) { //MIC1充电状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_CHARGING = values[0].toInt()
        } else if (attrId == BM2_TX1_MUTE) { //MIC1静音状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_MUTE = values[0].toInt()
        } else if (attrId == BM2_TX1_SIGNAL) { //MIC1信号强度属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_SIGNAL = values[0].toInt()
        } else if (attrId == BM2_TX1_SN) { //MIC1的SN信息属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_SN = values
        } else if (attrId == BM2_TX1_VERSION) { //MIC1的软件版本信息属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_VERSION = values
        }  else if (attrId == BM2_TX_NOISE_REDUCE_LEVEL) {  //咪头降噪等级属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_NOISE_REDUCE_LEVEL = values[0].toInt()
        }  else if (attrId == BM2_TX1_VOICE) { //MIC1对讲音量属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_VOICE = values[0].toInt()
        } else if (attrId == BM2_TX1_USB) { //MIC1转换USB属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_USB = values[0].toInt()
        } else if (attrId == BM2_TX1_GAIN) { //MIC1录音增益属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_GAIN = values[0].toInt()
        } else if (attrId == BM2_TX1_MAX_TIME) { //MIC1录音总时间属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_MAX_TIME = values
        } else if (attrId == BM2_TX1_REC_TIME) { //MIC1录音剩余时间属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_REC_TIME = values
        } else if (attrId == BM2_TX1_FORMAT_FLAG) { //设置是否清除内存卡数据属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_FORMAT_FLAG = values[0].toInt()
        } else if (attrId == BM2_TX1_RECORDING) { //发射器录音属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX1_RECORDING = values[0].toInt()
        } else if (attrId == BM2_TX2_STA) { //MIC2电池状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_STA = values[0].toInt()
        } else if (attrId == BM2_TX2_CHARGING) { //MIC2充电状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_CHARGING = values[0].toInt()
        } else if (attrId == BM2_TX2_MUTE) { //MIC2静音状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_MUTE = values[0].toInt()
        } else if (attrId == BM2_TX2_SIGNAL) { //MIC2信号强度属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_SIGNAL = values[0].toInt()
        } else if (attrId == BM2_TX2_SN) { //MIC2的SN信息属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_SN = values
        } else if (attrId == BM2_TX2_VERSION) { //MIC2版本信息属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_VERSION = values
        } else if (attrId == BM2_TX2_VOICE) { //MIC2对讲音量属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_VOICE = values[0].toInt()
        } else if (attrId == BM2_TX2_USB) { //MIC2转换USB属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_USB = values[0].toInt()
        } else if (attrId == BM2_TX2_GAIN) { //MIC2录音增益属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_GAIN = values[0].toInt()
        } else if (attrId == BM2_TX2_MAX_TIME) { //MIC2录音总时间属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_MAX_TIME = values
        } else if (attrId == BM2_TX2_REC_TIME) { //MIC2录音剩余时间属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_REC_TIME = values
        } else if (attrId == BM2_TX2_FORMAT_FLAG) { //设置是否清除内存卡数据属性  发射器2
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_FORMAT_FLAG = values[0].toInt()
        } else if (attrId == BM2_TX2_RECORDING) { //发射器2录音属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX2_RECORDING = values[0].toInt()
        } else if (attrId == BM2_TX_VOL_MODEL) { //调音模式属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_VOL_MODEL = values[0].toInt()
        } else if (attrId == BM2_TX_SOUND_MODEL_DEF) { //音效默认属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_SOUND_MODEL_DEF = values
        } else if (attrId == BM2_TX_LOW_CUT_MODEL) { //低切属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_LOW_CUT_MODEL = values[0].toInt()
        } else if (attrId == BM2_TX_LED_MODEL) { //LED灯属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_LED_MODEL = values[0].toInt()
        } else if (attrId == BM2_TX_AUTO_CLOSE_MODEL) { //自动关机属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_AUTO_CLOSE_MODEL = values[0].toInt()
        } else if (attrId == BM2_TX_AUTO_GAIN_MODEL) { //自动增益属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_AUTO_GAIN_MODEL = values[0].toInt()
        } else if (attrId == BM2_TX_REC_32_BIT_MODEL) { //录制32位属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_REC_32_BIT_MODEL = values[0].toInt()
        } else if (attrId == BM2_TX_AUTO_REC_MODEL) { //自动录音
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_AUTO_REC_MODEL = values[0].toInt()
        } else if (attrId == BM2_RX_STA) { //接收器电池状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_STA = values[0].toInt()
        } else if (attrId == BM2_RX_CHARGING) { //接收器充电状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_CHARGING = values[0].toInt()
        } else if (attrId == BM2_RX_TX1_ONLINE_STATUS) { //发射器1在线状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_TX1_ONLINE_STATUS = values[0].toInt()
        } else if (attrId == BM2_RX_TX2_ONLINE_STATUS) { //发射器2在线状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_TX2_ONLINE_STATUS = values[0].toInt()
        } else if (attrId == BM2_RX_HP_GAIN) { //耳机音量属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_HP_GAIN = values[0].toInt()
        }  else if (attrId == BM2_RX_AUTO_CLOSE_MODEL) {  //自动关机属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_AUTO_CLOSE_MODEL = values[0].toInt()
        }  else if (attrId == BM2_RX_CHANNEL_MODE) {  //通道模式属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_CHANNEL_MODE = values[0].toInt()
        }  else if (attrId == BM2_RX_SPEAKER) {  //喇叭属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_SPEAKER = values[0].toInt()
        }  else if (attrId == BM2_RX_PAIR_EN) {  //发射器对码属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_PAIR_EN = values[0].toInt()
        }  else if (attrId == BM2_RX_RESET) {  //恢复出厂设置属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_RESET = values[0].toInt()
        }  else if (attrId == BM2_RX_SN) {  //接收器的SN信息属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_SN = values
        }  else if (attrId == BM2_RX_VERSION) {  //软件版本信息属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_VERSION = values
        }  else if (attrId == BM2_RX_CAMERA_PRESETS) {  //相机预设属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_CAMERA_PRESETS = values
        }  else if (attrId == BM2_RX_SINGLE_REC) {  //单录属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_SINGLE_REC = values[0].toInt()
        }  else if (attrId == BM2_RX_BACKGROUND_TIME) {  //待机时间属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_BACKGROUND_TIME = values[0].toInt()
        }  else if (attrId == BM2_RX_SCREEN_LIGHT) {  //屏幕亮度属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_SCREEN_LIGHT = values[0].toInt()
        }  else if (attrId == BM2_RX_TIME_SETTING) {  //时间格式设置属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_TIME_SETTING = values
        }  else if (attrId == BM2_RX_HP_INPUT) {  //耳机输入属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_HP_INPUT = values[0].toInt()
        }  else if (attrId == BM2_RX_SINGLE_LOCK) {  //单发射锁属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_SINGLE_LOCK = values[0].toInt()
        }  else if (attrId == BM2_RX_LANGUAGE) {  //语音播报属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_LANGUAGE = values[0].toInt()
        } else if (attrId == BM2_TX_ANTI_ACCIDENTAL_TOUCH_PROTECTION) { //防误触保护属性
            (cfdLinkDevice as BoYaMic2Device).BM2_TX_ANTI_ACCIDENTAL_TOUCH_PROTECTION = values[0].toInt()
        }  else if (attrId == BM2_RX_OUTPUT_TYPE) {  //接收器输出属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_OUTPUT_TYPE = values[0].toInt()
        }  else if (attrId == BM2_RX_UPDATE_STATE) {  //接收器OTA状态属性
            (cfdLinkDevice as BoYaMic2Device).BM2_RX_UPDATE_STATE = values[0].toInt()
        }
    }
}
