package com.valvolia.device.manager

import com.tencent.mmkv.MMKV
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.bean.FileName
import com.valvolia.device.bean.TagTimeModel
import com.valvolia.device.utils.DeviceAttrConstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.BitSet
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import kotlin.coroutines.CoroutineContext

/**
 * File transfer with the recorder over CFDLink payloads; devicePid selects the protocol (36 goes to
 * BoYaNotraSoloFileManager). Frames are those of BoYaNotraSoloFileManager: 0xAA, a 4-byte checksum, the command
 * byte, a 2-byte little-endian length and the data; a reply carries the command byte of its request and ends that
 * command's retry job. Commands: 0x80/0x86 file list (0x86 with the total size), 0x81 size and MD5, 0x82 file
 * packets, 0x83 one packet again, 0x84 all packets sent, 0x85 file received, 0x87 recording file name, 0x88 tags and
 * times, 0x89 real-time recording (0x87 to 0x89 are chosen here). The serials the app has written are kept in MMKV
 * under fileName.
 */
object BoYaAiRedFileManager : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()

    private val mmkv = MMKV.defaultMMKV()

    var devicePid = 0

    /** True while real-time recording bytes are requested (requestRealTimeRecordingFile(1)). */
    var isRecording = false

    /** The file being fetched; sent with 0x85. */
    var timestamp = 0

    internal var fileName: String = ""

    internal var parseDataResult: ParseDataResult? = null

    // 超时任务管理器：每条指令对应一个异步任务
    internal val pendingCommands: MutableMap<Int, Job> = ConcurrentHashMap()

    /** Packet count of the last 0x81 answer. */
    private var allSerialNumber = 0

    private var mmkvBitSet: BitSet? = null

    fun setParseDataResultCallBack(parseDataResult: ParseDataResult) {
        this.parseDataResult = parseDataResult
    }

    fun sendValueToDevice(
        command: Int,
        data: ByteArray,
        maxRetry: Int = 3,
        timeoutMs: Long = 3000L,
        isTransFile: Boolean = true
    ) {
        sendValueToDevice(DeviceAttrConstant.BOYA_AI_RECORD_RX, command, data, maxRetry, timeoutMs, isTransFile)
    }

    fun sendValueToDevice(
        pid: Int,
        command: Int,
        data: ByteArray,
        maxRetry: Int = 3,
        timeoutMs: Long = 3000L,
        isTransFile: Boolean = true
    ) {
        //数据包格式：同步头1字节+校验4字节+指令1字节+负载长度2字节+负载数组
        val byteArray = ByteArray(data.size + 8)
        byteArray[0] = 0xAA.toByte()
        byteArray[5] = command.toByte()
        byteArray[6] = (data.size and 0xFF).toByte()
        byteArray[7] = ((data.size shr 8) and 0xFF).toByte()
        System.arraycopy(data, 0, byteArray, 8, data.size)
        // crc32 of command, length and data, most significant byte first
        val crc32 = CRC32().apply { update(byteArray, 5, data.size + 3) }.value
        ByteBuffer.wrap(byteArray, 1, 4).putInt(crc32.toInt())

        // The wait is in place before the frame goes out, so an early reply still ends it.
        pendingCommands.remove(command)?.cancel()
        pendingCommands[command] = launch {
            sendValueToDeviceJob(maxRetry, command, isTransFile, timeoutMs, byteArray)
        }
        CFDLinkNativeJni.sendPayloadToDevice(2, pid, 1, 32775, byteArray)
    }

    fun cancelAllPendingCommands() {
        pendingCommands.values.forEach { it.cancel() }
        pendingCommands.clear()
    }

    /** Little-endian, as every number in these frames. */
    fun timestampToBytes(timestamp: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp).array()

    fun sendSuccess() {
        com.valvolia.device.manager.sendSuccess()
    }

    /** The app has written packet serialNumber; kept in MMKV so that 0x84 finds the gaps. */
    fun writeFileSucceeds(serialNumber: Int) {
        val bitSet = getBitSet()
        bitSet.set(serialNumber)
        mmkv.encode(fileName, bitSet.toByteArray())
    }

    fun requestRecordingFileName() {
        sendValueToDevice(0x87, byteArrayOf())
    }

    fun requestTagAndTime() {
        sendValueToDevice(0x88, byteArrayOf())
    }

    /** Asks for the packets of file timestamp from byte offset on. */
    fun requestFile(timestamp: Int, offset: Int) {
        this.timestamp = timestamp
        fileName = timestamp.toString()
        mmkvBitSet = null
        sendValueToDevice(0x82, timestampToBytes(timestamp) + timestampToBytes(offset))
    }

    /** 1 starts the real-time recording bytes, 0 stops them. */
    fun requestRealTimeRecordingFile(value: Int) {
        isRecording = value == 1
        sendValueToDevice(0x89, timestampToBytes(value))
    }

    private fun getBitSet(): BitSet {
        if (mmkvBitSet == null) {
            mmkvBitSet = BitSet.valueOf(mmkv.decodeBytes(fileName, byteArrayOf()) ?: byteArrayOf())
        }
        return mmkvBitSet!!
    }

    fun onPayload(payload: ByteArray) {
        if (devicePid == 36) {
            BoYaNotraSoloFileManager.onPayload(payload)
            return
        }
        if (payload.size < 8 || java.lang.Byte.toUnsignedInt(payload[0]) != 0xAA) return
        if (!BoYaNotraSoloFileManager.verifyCrc32(payload)) return
        val command = java.lang.Byte.toUnsignedInt(payload[5])
        // 收到任意响应后取消该指令的超时任务
        pendingCommands.remove(command)?.cancel()
        val dataLength = java.lang.Byte.toUnsignedInt(payload[6]) or (java.lang.Byte.toUnsignedInt(payload[7]) shl 8)
        val data = ByteBuffer.wrap(payload, 8, dataLength).order(ByteOrder.LITTLE_ENDIAN)
        val result = parseDataResult ?: return
        when (command) {
            // entries of a type byte and a timestamp; 0x86 puts the 8-byte total size first
            0x80, 0x86 -> {
                val allFileSize = if (command == 0x86) data.long else null
                val list = mutableListOf<FileName>()
                while (data.remaining() >= 5) list.add(FileName(data.get().toInt(), data.int))
                result.listName(list, allFileSize)
            }
            // size, MD5 (16 bytes), packet count, packet size
            0x81 -> {
                val fileSize = data.int
                val md5 = ByteArray(16).also { data.get(it) }.joinToString("") { "%02x".format(it) }
                allSerialNumber = data.int
                result.fileSizeAndMd5(fileSize, md5, allSerialNumber, data.short.toInt() and 0xFFFF)
            }
            // serial, byte offset, byte count, bytes
            0x82, 0x83 -> {
                val serialNumber = data.int
                val offset = data.int.toLong() and 0xFFFFFFFFL
                val length = data.short.toInt() and 0xFFFF
                val bytes = ByteArray(data.remaining()).also { data.get(it) }
                result.fileBytes(serialNumber, offset, length, bytes)
            }
            0x84 -> {
                // 获取第一个丢包序号, then ask for it again with 0x83
                val firstUnset = getBitSet().nextClearBit(0)
                if (firstUnset < allSerialNumber) {
                    transferComplete(timestampToBytes(firstUnset))
                } else {
                    result.receiveComplete(fileName)
                }
            }
            0x85 -> {
                mmkv.removeValueForKey(fileName)
                mmkvBitSet = null
                result.success(fileName)
                fileName = ""
                timestamp = 0
            }
            0x87 -> {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                result.recordingFilename(sdf.format(Date(data.int * 1000L)))
            }
            // recording length in seconds, then entries of a tag byte and a time
            0x88 -> {
                val recDuration = data.int
                val list = mutableListOf<TagTimeModel>()
                while (data.remaining() >= 5) list.add(TagTimeModel(data.get().toInt(), data.int))
                result.requestTagAndTime(recDuration, list)
            }
            0x89 -> if (data.hasRemaining()) result.realTimeFileBytes(ByteArray(data.remaining()).also { data.get(it) })
        }
    }
}
