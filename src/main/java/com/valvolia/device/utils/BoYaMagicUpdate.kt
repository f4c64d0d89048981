/*
 * Serves a firmware file to a device over USB HID, slice by slice, as the device asks for it.
 * setFile picks the file and setProgressResultCallBack registers the listener, so both should come
 * before device packets reach parseData. A packet whose second byte is 0x92 names a little-endian
 * offset and length; that slice is read from the file with retries, cut into chunks of at most 61
 * bytes with a three-byte header, and sent back, and progress is reported as a percentage. A
 * packet whose second byte is 0x94 ends the session with success or fail and clears the file, so
 * later requests send nothing until setFile is called again.
 */
package com.valvolia.device.utils

import android.util.Log
import com.valvolia.device.CFDLinkHidManager
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object BoYaMagicUpdate : CoroutineScope by MainScope() {
    private const val TAG = "BoYaMagicUpdate"
    /**
     * Holds the coroutine of the latest parseData call so that the next call can cancel it.
     */
    private var job: Job? = null
    /**
     * While null, request packets read nothing and no progress is reported.
     */
    var file: File? = null
    private var progressAndResult: ProgressAndResult? = null


    fun setFile(filePath: String) {
        file = File(filePath)
    }

    private fun calculateFileHash(): Int {
        val file = file ?: return 0

        val digest = MessageDigest.getInstance("")
        val buffer = ByteArray(1024)

        file.inputStream().use { fis ->
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }

        val hashBytes = digest.digest()
        // The first four digest bytes are joined big-endian, e.g. 01 02 03 04 gives 0x01020304.
        return (hashBytes[0].toInt() and 0xFF shl 24) or
                (hashBytes[1].toInt() and 0xFF shl 16) or
                (hashBytes[2].toInt() and 0xFF shl 8) or
                (hashBytes[3].toInt() and 0xFF)
    }

    private fun calculateFileSize(): Int {
        val file = file ?: return 0
        // The Long length is narrowed to Int, so lengths above Int.MAX_VALUE wrap.
        return file.length().toInt()
    }

    private fun readDataFromFirmware(file: File?, offset: Int, dataLength: Int): ByteArray? {
        try {
            RandomAccessFile(file, "r").use { randomAccessFile ->
                // 检查是否请求的数据超出了文件范围
                if (offset + dataLength > randomAccessFile.length()) {
                    LogUtil.d(TAG, "readDataFromFirmware: Requested data exceeds file size")
                    // Returning from inside use still closes the file.
                    return null
                }
                // 移动到指定的偏移量
                randomAccessFile.seek(offset.toLong())
                // 读取数据到字节数组
                val buffer = ByteArray(dataLength)
                randomAccessFile.readFully(buffer)
                // 返回读取的字节数据
                return buffer
            }
        } catch (e: Exception) {
            // Any exception, such as a null or missing file or an I/O error, is logged, and the
            // method returns null.
            LogUtil.d(TAG, "readDataFromFirmware: ${e.message}")
            e.printStackTrace()
        }
        return null // 在发生异常时返回null
    }

    private fun readFirmwareData(
        file: File?,
        offset: Int,
        dataLength: Int,
        // 尝试次数
        tryCount: Int = 3
    ): ByteArray? {
        // 重试机制
        for (i in 0 until tryCount) {
            // Each attempt reopens the file; a null result moves on to the next attempt, and after
            // tryCount attempts the method returns null.
            val readDataFromFile = readDataFromFirmware(file, offset, dataLength)
            if (readDataFromFile == null) {
                // 继续重试
                continue
            }
            // 检查读取的数据长度是否正确
            if (readDataFromFile.size == dataLength) {
                return readDataFromFile
            }
        }
        // 如果多次尝试后仍然无法读取数据，返回null
        return null
    }

    /**
     * 将数据拆分成最大61字节的块，并添加头部信息后发送到USB。
     *
     * @param data 要发送的数据字节数组。
     */
    internal fun sendToUsb(data: ByteArray) {
        // 计算需要拆分成的块的数量，每块最大61字节
        val numberOfChunks = (data.size + 60) / 61
        // 循环发送每个数据块
        for (i in 0 until numberOfChunks) {
            // 计算每块的起始索引
            val startIndex = i * 61
            // 计算每块的长度，确保不超过最大长度61字节
            val lineLength = minOf(61, data.size - startIndex)
            // 创建一个新的ByteArray，大小为lineLength加上前三个字节的空间
            val dataToSend = ByteArray(lineLength + 3)
            // 设置数据包的前两个字节，这通常表示数据的类型或者命令
            dataToSend[0] = 0x03.toByte()
            // Worked case: 150 bytes gives (150+60)/61 = 3 chunks of 61, 61 and 28 bytes, sent as
            // packets of 64, 64 and 31 bytes.
            dataToSend[1] = 0x93.toByte()
            // 设置数据包的第三个字节，表示这个数据块的实际长度
            dataToSend[2] = lineLength.toByte()
            // 将实际的数据内容复制到新数组中
            data.copyOfRange(startIndex, startIndex + lineLength)
                .copyInto(dataToSend, destinationOffset = 3)
            // 发送这个数据包到USB
            CFDLinkHidManager.getInstance().sendDataToUsb(dataToSend)
        }
    }


    /**
     * 更新请求
     *
     * @param startAddress 起始地址
     * @return 更新请求
     */
    fun updateRequest(startAddress: Int): ByteArray {
        val firmwareLength: Int = calculateFileSize()
        val fileHash: Int = calculateFileHash()
        return byteArrayOf()
    }

    /**
     * Request packets must hold at least 11 bytes and end packets at least 5, or the indexing
     * throws inside the coroutine.
     */
    fun parseData(data: ByteArray) {
        // The body below has no suspension points, so cancel only stops a previous coroutine that
        // has not yet started running.
        job?.cancel()
        // Dispatchers.Default keeps file reads and USB sends off the main thread, so callbacks
        // arrive on a background thread.
        job = launch(Dispatchers.Default) {
            if ((data[1].toInt() and 0xFF) == 0x92) {
                val start_address = byteArrayOf(
                    data[3], data[4], data[5], data[6]
                )
                val length = byteArrayOf(
                    data[7], data[8], data[9], data[10]
                )
                // Little-endian: bytes 00 10 00 00 give 4096.
                val wordaddr =
                    ((start_address[0].toInt() and 0xFF) shl 0) or ((start_address[1].toInt() and 0xFF) shl 8) or ((start_address[2].toInt() and 0xFF) shl 16) or ((start_address[3].toInt() and 0xFF) shl 24)
                val wordlen =
                    ((length[0].toInt() and 0xFF) shl 0) or ((length[1].toInt() and 0xFF) shl 8) or ((length[2].toInt() and 0xFF) shl 16) or ((length[3].toInt() and 0xFF) shl 24)
                val bytes = file?.let {
                    readFirmwareData(
                        it, wordaddr, wordlen
                    )
                }
                bytes?.let {
                    sendToUsb(it)
                    file?.let { file ->
                        (wordaddr.toDouble() / file.length() * 100).also {
                            progressAndResult?.progress(it.toInt())
                            Log.d(TAG, "parseData: 进度 $it")
                        }
                    }
                }
            }
            if ((data[1].toInt() and 0xFF) == 0x94) {
                // A zero in byte 4 means success; any other value is treated as failure.
                if (data[4].toInt() == 0) {
                    Log.d(TAG, "parseData: 成功")
                    file = null
                    progressAndResult?.success()
                } else {
                    file = null
                    progressAndResult?.fail()
                    Log.d(TAG, "parseData: 失败")
                }
            }
        }
    }

    /**
     * 重启固件
     *
     * @return 重启固件
     */
    fun reset(): ByteArray {
        return byteArrayOf()
    }

    fun setProgressResultCallBack(block: ProgressAndResult) {
        // Only one listener is kept; a new call replaces the old one.
        progressAndResult = block
    }

    /**
     * 进度和结果回调接口
     */
    interface ProgressAndResult {
        fun progress(progress: Int)
        fun success()
        fun fail()
    }
}
