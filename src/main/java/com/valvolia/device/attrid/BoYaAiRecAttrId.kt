/*
 * Decodes attribute reports for the BoYaAiRecDevice recorder, turning an attribute id and its byte
 * payload into fields on the device model. combineBoYaAiRecDeviceAttribute checks the device's
 * runtime type, then branches on the id. Most attributes take the first payload byte, and
 * text-like attributes keep the raw array. Memory capacity is parsed through MemSpace and derived
 * against a fixed total, and the headset report is split into a status byte and a zero-terminated
 * name. byteArrayToInt is a standalone helper that assembles a little-endian integer from bytes.
 */
package com.valvolia.device.attrid

import android.util.Log

import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.CFDLinkDevice

object BoYaAiRecAttrId {

    //电池电量
    const val BATTERY = 0x01

    //充电状态 0x01正在充电 0x00 未充电
    const val CHARGE_STATE = 0x02

    //录音模式 0x02三麦高保真  0x01单品  0x05商务  0x06双品  0x0A立体声  0x0B降噪
    const val RECORDING_MODE = 0x03

    //收音增益，收音范围 0x0A~0x1A， step 1dB
    const val MIC_GAIN = 0x04

    //通话音量 取值范围 0x0A~0x1E， step 1dB
    const val CALL_SENSITIVITY = 0x05

    //高保真录音文件，0x01开启 0x00 关闭
    const val RECORD_HIGH_FIDELITY_FILE = 0x06

    //通过USB访问设备，0x01允许访问 0x00不允许访问
    const val ACCESS_VIA_USB = 0x07

    //录音转写后自动上传云端，0x01开启 0x00 关闭
    const val FILE_TRANSFERRED_CLOUD = 0x08

    //恢复出厂设置，val 是指令，没有数值，写入即发生
    const val FACTORY_RESET = 0x09

    //格式化，val是指令，没有数值，写入即发生
    const val FORMAT = 0x0A

    //解绑，val是指令，没有数值，写入即发生
    const val UN_BIND = 0x0B

    //转写后自动删除设备上的录音文件，0x01开启 0x00 关闭
    const val AUTO_DELETE_TRANSFERRED_FILES = 0x0C

    //固件版本号
    const val VERSION_NUMBER = 0x0D
    /**
     * These three ids are kept as raw byte arrays by the decoder below, with no charset decoding
     * applied.
     */
    const val WIFI_NAME = 0x0E
    const val WIFI_PASSWORD = 0x0F
    const val HOTSPOT_NAME_AND_PASSWORD = 0x10

    //用户ID
    const val USER_ID = 0x11

    //绑定状态，0x01绑定成功 0x00 未绑定
    const val BINDING_STATUS = 0x12

    //同步设备时间，val是当前时间 时间戳（秒级），int
    const val TIME_SETTING = 0x13

    //自动关机
    const val TIME_SHUTDOWN = 0x14

    //内存容量,unit32 录音文件的容量 ，unit8 其它文件容量，uint32 剩余容量
    const val MEMORY_CAPACITY = 0x15

    //录音状态，0x01录音录像中  2：录音录像暂停
    const val RECORDING_STATUS = 0x16

    //耳机连接状态
    const val HEADSET_CONNECT_STATUS = 0x1A

    //是否可以进行文件传输
    const val IS_POSSIBLE_FILE_TRANSFER = 0x1B

    //usb插着的时候是否访问模式
    const val USB_MODEL = 0x1C

    //获取当前手机的AP名称and密码 格式为：0a 0b <AP name> <AP password>
    const val AP_NAME_PWD = 0x1D

    //设置降噪的选项
    const val NOISE_REDUCTION = 0x28

    /**
     * Applies one attribute report to the device if it is a BoYaAiRecDevice, otherwise returns
     * without effect. Ids with no branch, including USER_ID, BINDING_STATUS, TIME_SETTING and
     * AP_NAME_PWD, are ignored. Branches reading values[0] throw on an empty payload, and the byte
     * is sign-extended, so 0xFF becomes -1.
     */
    fun combineBoYaAiRecDeviceAttribute(
        attrId: Int,
        boYaAiRecDevice: CFDLinkDevice,
        values: ByteArray
    ) {
        if (boYaAiRecDevice is BoYaAiRecDevice) {
            when (attrId) {
                BATTERY -> {
                    //电池
                    boYaAiRecDevice.battery = values[0].toInt()
                }

                CHARGE_STATE -> {
                    //充电状态
                    boYaAiRecDevice.chargeState = values[0].toInt()
                }

                RECORDING_MODE -> {
                    //录音模式 0x02三麦高保真  0x01单品  0x05商务  0x06双品  0x0A立体声  0x0B降噪
                    boYaAiRecDevice.recordingMode = values[0].toInt()
                }

                MIC_GAIN -> {
                    //收音增益，收音范围 0x0A~0x1A， step 1dB
                    boYaAiRecDevice.micGain = values[0].toInt()
                }

                CALL_SENSITIVITY -> {
                    //通话音量 取值范围 0x0A~0x1E， step 1dB
                    boYaAiRecDevice.callSensitivity = values[0].toInt()
                }

                RECORD_HIGH_FIDELITY_FILE -> {
                    //高保真录音文件，0x01开启 0x00 关闭
                    boYaAiRecDevice.recordHighFidelityFile = values[0].toInt()
                }

                ACCESS_VIA_USB -> {
                    //通过USB访问设备，0x01允许访问 0x00不允许访问
                    boYaAiRecDevice.accessViaUSB = values[0].toInt()
                }

                FILE_TRANSFERRED_CLOUD -> {
                    //录音转写后自动上传云端，0x01开启 0x00 关闭
                    boYaAiRecDevice.fileTransferredCloud = values[0].toInt()
                }

                // The stored value is whatever first byte the report carries, and an empty payload
                // throws here just as in the value-carrying branches.
                FACTORY_RESET -> {
                    //恢复出厂设置，val 是指令，没有数值，写入即发生
                    boYaAiRecDevice.factoryReset = values[0].toInt()
                }

                FORMAT -> {
                    //格式化，val是指令，没有数值，写入即发生
                    boYaAiRecDevice.format = values[0].toInt()
                }

                UN_BIND -> {
                    //解绑，val是指令，没有数值，写入即发生
                    boYaAiRecDevice.unBind = values[0].toInt()
                }

                AUTO_DELETE_TRANSFERRED_FILES -> {

                    //转写后自动删除设备上的录音文件，0x01开启 0x00 关闭
                    boYaAiRecDevice.autoDeleteTransferredFiles = values[0].toInt()
                }

                VERSION_NUMBER -> {
                    //固件版本号


                    boYaAiRecDevice.versionNumber = values
                }

                WIFI_NAME -> {
                    boYaAiRecDevice.wifiName = values
                }

                WIFI_PASSWORD -> {
                    boYaAiRecDevice.wifiPassword = values
                }

                HOTSPOT_NAME_AND_PASSWORD -> {
                    //热点的名字和密码，格式为：ssid<00><password> <00>
                    boYaAiRecDevice.hotspotNameAndPassword = values
                }

                TIME_SHUTDOWN -> {
                    //自动关机
                    boYaAiRecDevice.timeShutdown = values[0].toInt()
                }

                // Other-file capacity is derived as the remainder: waveSize 10000000 and freeSize
                // 50000000 give 67108864 - 10000000 - 50000000 = 7108864.
                MEMORY_CAPACITY -> {
                    val memSpace= MemSpace.fromByteArray(values)
                    //总容量按固定值 67108864 计算
                    boYaAiRecDevice.totalMemoryCapacity = 67108864
                    boYaAiRecDevice.recordingFileCapacity =memSpace.waveSize
                    boYaAiRecDevice.otherFileCapacity = 67108864 - memSpace.waveSize - memSpace.freeSize

                }

                RECORDING_STATUS -> {
                    //录音状态，0x01录音录像中  2：录音录像暂停
                    boYaAiRecDevice.recordingStatus = values[0].toInt()

                }

                HEADSET_CONNECT_STATUS -> {
                    //耳机连接状态
                    boYaAiRecDevice.headsetStatus = values[0].toInt()

                    for ((index, value) in values.withIndex()) {
                        if (value == 0x00.toByte() && values.indexOf(value) >= 1) {
                            break
                        }
                    }


                    //耳机名字从第1个字节开始，到第一个 0x00 结束
                    val headsetNameStartIndex =1;
                    // The search starts at index 1 so the status byte at index 0 is never taken as
                    // the terminator. A result of -1 means no zero byte follows, and the name then
                    // runs to the end of the payload.
                    val  headsetNameEndIndex = (1 until values.size).find { i -> values[i] == 0x00.toByte() } ?: -1
                    // Example: payload 01 'A' 'B' 00 'X' gives headsetStatus 1, end index 3 and
                    // name "AB". A one-byte payload yields the empty range 1..1 and an empty name.
                    val headsetNameByteArray = if (headsetNameEndIndex != -1) {
                        values.copyOfRange(headsetNameStartIndex, headsetNameEndIndex)

                    } else {
                        values.copyOfRange(headsetNameStartIndex, values.size)

                    }
                    // String decodes the bytes as UTF-8 and replaces malformed sequences with
                    // replacement characters instead of throwing.
                    val headsetName = String(headsetNameByteArray, Charsets.UTF_8)
                    Log.d(
                        "TAG",
                        "combineBoYaAiRecDeviceAttribute: 耳机名字是：$headsetName"
                    )
                    boYaAiRecDevice.headsetName = headsetName


                }

                IS_POSSIBLE_FILE_TRANSFER -> {
                    //查询是否可以进行文件传输 0x01 可以传输  0x00 不能传输
                    boYaAiRecDevice.isPossibleFileTransfer = values[0].toInt()
                }

                USB_MODEL -> {
                    //usb插着的时候是否访问模式 0x01 充电模式/  0x02 访问模式
                    boYaAiRecDevice.usbModel = values[0].toInt()
                }

                NOISE_REDUCTION -> {
                    //设置降噪的选项
                    boYaAiRecDevice.noiseReduction = values[0].toInt()

                }

            }

        }


    }

}

/**
 * Builds an Int little-endian. Each byte is masked to 0..255 and then shifted left by 8 times its
 * index, because the infix calls and and shl are evaluated left to right. Example: [0x34, 0x12]
 * gives 0x34 or 0x1200 = 0x1234 = 4660. An empty array returns 0. Since shl uses only the low five
 * bits of its count, a fifth byte is shifted by 0 and ORed over the first.
 */
fun byteArrayToInt(byteArray: ByteArray): Int {
    var result = 0
    for ((index, byte) in byteArray.withIndex()) {
        result =
            result or (byte.toInt() and 0xFF shl (index * 8))  // Shift left by 8 bits for each subsequent byte

    }
    return result
}
