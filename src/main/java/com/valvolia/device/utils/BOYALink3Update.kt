/*
 * Serves a firmware update in which the device requests ranges of the image and this object
 * answers them. parseData reads each frame; for a 0x81 request it reads the range after the file's
 * 32-byte header, wraps it with updateFirmwareByte and sends it to rxPid through boyaLink3Update.
 * Error and check frames become fail codes or success on the stored callback. setFilePathAndId
 * must run before requests arrive, because with no file no reply is sent. Built frames start with
 * 0xAA 0x55, then a little-endian CRC16 over everything from byte 4 onward, then the command, a
 * little-endian length and the payload.
 */
package com.valvolia.device.utils

import util.ByteArrayUtils

import com.valvolia.device.CFDLinkNativeJni

import java.io.File
import java.io.RandomAccessFile

object BOYALink3Update {

    private val TAG = "BOYALink3Update"
    const val POLY_CRC16 = 0x1021
    /**
     * Stays null until setProgressResultCallBack runs, and every report goes through ?., so
     * earlier frames notify no one.
     */
    private var progressAndResult: ProgressAndResult? = null
    var file: File? = null
    private var isUpdate = false
    var rxPid = 0x14

    /**
     * 进度与结果回调
     */
    fun setProgressResultCallBack(progressAndResult: ProgressAndResult) {
        this.progressAndResult = progressAndResult
    }

    /**
     * crc校验
     */
    fun calCrc(crcCal: Short, buf: ByteArray, len: Int): Short {
        // Only the first len bytes of buf are folded in, starting from the seed passed in; both
        // callers seed with 0xFFFF.
        var crcCal = crcCal
        var i = 0
        while (i < len) {
            crcCal = getCrc1Byte(crcCal, buf[i])
            i++
        }
        return crcCal
    }

    /**
     * Processes the byte MSB first: each pass compares the top bit of crc with the current data
     * bit and XORs in 0x1021 when they differ. The and 0x00ff stops a negative byte from
     * sign-extending.
     */
    fun getCrc1Byte(crc: Short, b: Byte): Short {
        // 转换为无符号整型
        var crc = crc
        var sbDat = b.toInt() and 0x00ff
        for (j in 0..7) {
            crc = if ((((crc.toInt() shr 8) xor sbDat) and 0x0080) != 0) {
                ((crc.toInt() shl 1) xor POLY_CRC16).toShort()
            } else {
                (crc.toInt() shl 1).toShort()
            }
            sbDat = sbDat.shl(1)
        }
        return crc
    }

    fun setFilePathAndId(firmwareFilepath: String, rxPid: Int) {
        file = File(firmwareFilepath)
        this.rxPid = rxPid
    }

    /**
     * 解析数据
     */
    fun parseData(data: ByteArray) {
        // All three handlers read byte 4 as the command and byte 7 as the first payload byte, so
        // shorter frames are dropped.
        if (data.size < 8) {
            LogUtil.d(TAG, "parseData: message too short")
            return
        }

        //错误消息
        if ((data[4].toInt() and 0xFF) == 0x80) {
            when (data[7].toInt()) {
                1 -> {
                    progressAndResult?.fail(801)
                }
                2 -> {
                    progressAndResult?.fail(802)
                }
                else -> {}
            }
        }

        //更新消息
        if ((data[4].toInt() and 0xFF) == 0x81) {
            if (data.size < 14) {
                LogUtil.d(TAG, "parseData: update message too short")
                return
            }

            //进度
            val progress = data[13]
            // Progress is reported before the range check, so it still reaches the callback when
            // the range is rejected.
            progressAndResult?.progress(progress.toInt())

            val offsetBytes = byteArrayOf(data[7], data[8], data[9], data[10])
            val lenBytes = byteArrayOf(data[11], data[12])

            // Both fields are little-endian. Example: bytes 7..10 = 00 02 00 00 and 11..12 = 80 00
            // give offset 512 and len 128, so the file must be at least 672 bytes and file bytes
            // 544 to 671 are sent. A top byte of 0x80 or more makes the offset negative, and that
            // range is rejected.
            val offset =
                ((offsetBytes[0].toInt() and 0xFF) or ((offsetBytes[1].toInt() and 0xFF) shl 8) or ((offsetBytes[2].toInt() and 0xFF) shl 16) or ((offsetBytes[3].toInt() and 0xFF) shl 24))
            val len =
                ((lenBytes[0].toInt() and 0xFF) or ((lenBytes[1].toInt() and 0xFF) shl 8))
            LogUtil.d(TAG, "parseData: offset:$offset length:$len")
            //从固件中读取这些数据
            // 固件头长度为32，请求范围需在固件文件内
            val firmwareData = file
                ?.takeIf { offset >= 0 && offset.toLong() + 32L + len.toLong() <= it.length() }
                ?.let { readFirmwareData(it, offset, len) }
            if (firmwareData == null) {
                LogUtil.d(TAG, "parseData: requested range outside firmware file")
            }
            if (firmwareData != null) {
                val updateFirmwareByte = updateFirmwareByte(firmwareData, offset, len)
                CFDLinkNativeJni.boyaLink3Update(2, rxPid, 1, updateFirmwareByte)
            }
        }


        //检验消息
        if ((data[4].toInt() and 0xFF) == 0x82) {

            // A check value of 0 means success, while 1 and 2 become fail codes 821 and 822.
            when (data[7].toInt()) {
                0 -> {
                    progressAndResult?.success()
                }
                1 -> {
                    progressAndResult?.fail(821)
                }

                2 -> {
                    progressAndResult?.fail(822)
                }
                else -> {}
            }

        }
    }


    private fun packageAndSendFirmware(firmware: ByteArray) {

        val maxChunkSize = 47
        var currentIndex = 0
        val totalLength = firmware.size

        while (currentIndex < totalLength) {
            var length = totalLength - currentIndex
            if (length >= maxChunkSize) length = maxChunkSize
            val dataToSend = ByteArray(length)
            System.arraycopy(firmware, currentIndex, dataToSend, 0, length)
            CFDLinkNativeJni.boyaLink3Update(
                2,
                rxPid,
                1,
                dataToSend
            )
            currentIndex += length
        }

    }


    /**
     * Builds an 8-byte frame with a length of 1 and value at byte 7; only the low 8 bits of
     * command and value are kept. The CRC covers bytes 4 to 7.
     */
    fun sendCommandByteArray(command: Int, value: Int): ByteArray {
        val bytes = ByteArray(8)
        bytes[0] = 0xaa.toByte()
        bytes[1] = 0x55.toByte()
        bytes[4] = command.toByte()
        bytes[5] = 0x01.toByte()
        bytes[6] = 0x00.toByte()
        bytes[7] = value.toByte()

        val calCrc = calCrc(0xFFFF.toShort(), ByteArrayUtils.sliceBytes(4, 8, bytes), 4)

        bytes[2] = calCrc.toByte()
        bytes[3] = calCrc.toInt().shr(8).toByte()

        return bytes
    }

    /**
     * 读取固件数据，读取失败或长度不符时重新读取，最多尝试 tryCount 次，仍失败返回 null
     */
    fun readFirmwareData(file: File, offset: Int, len: Int, tryCount: Int = 3): ByteArray? {
        val data = readDataFromFirmware(file, offset, len)
        // Only a buffer of exactly len bytes is returned. A failed or short read is attempted
        // again while tries remain.
        return if (data != null && data.size == len) data
        else if (tryCount > 1) readFirmwareData(file, offset, len, tryCount - 1) else null
    }

    private fun readDataFromFirmware(file: File, offset: Int, len: Int): ByteArray? {
        try {
            // use closes the file on every path, including the early return. A read past the end
            // makes readFully throw, and the catch then returns null.
            RandomAccessFile(file, "r").use { randomAccessFile ->
                val headerLength = 32 // 固件头长度
                if (offset < 0 || len < 0 || offset.toLong() + headerLength + len.toLong() > randomAccessFile.length()) {
                    LogUtil.d(TAG, "readDataFromFirmware: Requested data exceeds file size")
                    return null
                }

                // 跳转到偏移量
                randomAccessFile.seek((offset + headerLength).toLong())

                // 读取数据
                val data = ByteArray(len)
                randomAccessFile.readFully(data)
                return data
            }
        } catch (e: Exception) {
            LogUtil.d(TAG, "readDataFromFirmware: " + e.message)
            e.printStackTrace()
        }
        return null
    }

    fun updateFirmwareByte(firmware: ByteArray, addOffset: Int, updateLength: Int): ByteArray {
        // The frame is 13 header bytes plus the data, and the length field counts the 4 address
        // bytes, the 2 length bytes and the data. Example: updateLength 128 gives a 141-byte frame
        // with length 134. firmware must hold at least updateLength bytes.
        val sendCommandBuffer = ByteArray(13 + updateLength)
        var i = 0

        sendCommandBuffer[i++] = (0xAA).toByte() //帧头

        sendCommandBuffer[i++] = (0x55).toByte()
        i += 2
        sendCommandBuffer[i++] = 0x81.toByte()

        val length = 6 + updateLength
        sendCommandBuffer[i++] = length.toByte()
        sendCommandBuffer[i++] = length.shr(8).toByte()

        //address
        sendCommandBuffer[i++] = addOffset.toByte()
        sendCommandBuffer[i++] = addOffset.shr(8).toByte()
        sendCommandBuffer[i++] = addOffset.shr(16).toByte()
        sendCommandBuffer[i++] = addOffset.shr(24).toByte()

        //len
        sendCommandBuffer[i++] = updateLength.toByte()
        sendCommandBuffer[i++] = updateLength.shr(8).toByte()

        System.arraycopy(firmware, 0, sendCommandBuffer, i, updateLength)

        // updateLength + 9 covers everything from the command byte to the last data byte.
        val calCrc = calCrc(0xFFFF.toShort(), ByteArrayUtils.sliceBytes(4, 13 + updateLength, sendCommandBuffer), updateLength + 9)

        sendCommandBuffer[2] = calCrc.toByte()
        sendCommandBuffer[3] = calCrc.toInt().shr(8).toByte()
        return sendCommandBuffer
    }


}
