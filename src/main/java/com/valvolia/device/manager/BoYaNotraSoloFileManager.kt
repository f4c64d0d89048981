/*
 * Runs a framed request/response file-transfer protocol with a device. Outgoing commands are
 * wrapped as a 0xAA sync byte, a 4-byte checksum, a command byte, a 2-byte little-endian length
 * and the payload, then handed to CFDLinkNativeJni. Incoming frames enter through onPayload, which
 * dispatches on the command byte to parsers that report to the ParseDataResult callback. Every
 * tracked send starts a coroutine, stored in pendingCommands, that resends on timeout until a
 * reply for that command cancels and removes it. During a transfer, allSerialNumber and
 * receivedBitSet record which packet serials arrived, and a copy is persisted in MMKV under
 * fileName; transferComplete then either requests the first missing serial with 0x83 or reports
 * completion.
 */
package com.valvolia.device.manager

import android.util.Log
import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.DeviceManager
import com.valvolia.device.bean.BoyaNotraSoloFileTransferBean
import com.valvolia.device.my_interface.ParseDataResult
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.BitSet
import java.util.Date
import java.util.Locale
import java.util.zip.CRC32
import kotlin.coroutines.CoroutineContext

object BoYaNotraSoloFileManager : CoroutineScope {

    /**
     * Delegates to MainScope, so every launch here runs on the main dispatcher; this object never
     * cancels the scope itself.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()

    private const val TAG = "FileManager"

    /**
     * In-memory cache of the serials persisted under the current fileName key; null means the next
     * getBitSet call reloads them from MMKV.
     */
    private var mmkvBitSet: BitSet? = null

    private val mmkv = MMKV.defaultMMKV() // 获取默认 MMKV 实例

    /**
     * Sent in the 0x85 acknowledgement and reported with the transfer info; set to -1 when a 0x80
     * file-list request is sent and to 0 by clear.
     */
    var mCurrentFileIndex = -1

    /**
     * Key for the persisted serial set and the name passed to the success and transFailed
     * callbacks; emptied by clear and after a handled 0x85 reply.
     */
    internal var fileName: String = ""

    internal var parseDataResult: ParseDataResult? = null

    // 超时任务管理器：每条指令对应一个异步任务
    internal val pendingCommands: MutableMap<Int, Job> = mutableMapOf()
    /**
     * Coroutine that issues the 0x83 resend request from transferComplete; replaced each time a
     * new gap is found.
     */
    private var retryJob: Job? = null
    /**
     * Coroutine that sends the 0x85 acknowledgement. The retry job that sendValueToDevice starts
     * for it is launched in this object's scope and stored in pendingCommands, so cancelling
     * successJob does not stop those resends.
     */
    private var successJob: Job? = null

    /**
     * Serials received in the current transfer, limited to the range 0 until allSerialNumber. It
     * is null before startTransfer and after transferComplete finds no gap; while it is null, new
     * serials are dropped.
     */
    private var receivedBitSet: BitSet? = null

    /**
     * Resets transfer state and cancels every pending job. mmkv.clear() wipes every key of the
     * default MMKV instance, not only the current fileName entry, and receivedBitSet is left
     * unchanged.
     */
    fun clear() {
        timestamp = 0
        allSerialNumber = 0
        mCurrentFileIndex = 0
        isTransferSuccessProcessed = false
        retryJob?.cancel()
        retryJob = null
        successJob?.cancel()
        successJob = null
        fileName = ""
        mmkv.clear()
        cancelAllPendingCommands()
        mmkvBitSet = null
        mStartTransFerTimer = 0L
    }

    // ===== 设置回调接口 =====
    fun setParseDataResultCallBack(parseDataResult: ParseDataResult) {
        this.parseDataResult = parseDataResult
    }

    // 接收新数字并记录到 BitSet
    private fun addNumber(number: Int) {
        onPacketReceived(number)
        val bitSet = getBitSet()
        bitSet.set(number)
        // 持久化到 MMKV
        mmkv.encode(fileName, bitSet.toByteArray())
    }

    // 获取或初始化 BitSet
    private fun getBitSet(): BitSet {
        // Loads lazily on first use. A missing key decodes to the empty default, which yields a
        // fresh set.
        if (mmkvBitSet == null) {
            val bytes = mmkv.decodeBytes(fileName, byteArrayOf()) ?: byteArrayOf()
            mmkvBitSet = if (bytes.isEmpty()) {
                BitSet()
            } else {
                BitSet.valueOf(bytes)
            }
        }
        return mmkvBitSet!!
    }

    /**
     * Only path by which a serial counts as received; the packet parsers hand data to the callback
     * and never mark it themselves.
     */
    fun writeFileSucceeds(serialNumber: Int) {
        addNumber(serialNumber)
    }

    private fun clearNumbers() {
        // Must run while fileName still holds the key being removed. Nulling the cache forces the
        // next getBitSet call to reload.
        mmkv.removeValueForKey(fileName)
        mmkvBitSet = null
    }

    // 将已持久化的序号恢复到接收记录中
    private fun getNumbers() {
        // Replays persisted serials into the session set. Each one goes through onPacketReceived,
        // so only serials below allSerialNumber count, and only after startTransfer has created
        // receivedBitSet.
        val bitSet = getBitSet()
        var i = bitSet.nextSetBit(0)
        while (i >= 0) {
            onPacketReceived(i)
            i = bitSet.nextSetBit(i + 1)
        }
    }

    // 数据包接收处理
    private fun onPacketReceived(packetId: Int) {
        // Example: with allSerialNumber 5, serials -1 and 5 are ignored and serials 0 to 4 are
        // kept.
        if (packetId < 0 || packetId >= allSerialNumber) return

        receivedBitSet?.set(packetId)
    }

    fun sendValueToDevice(
        command: Int,
        data: ByteArray,
        maxRetry: Int = 3,
        timeoutMs: Long = 3000L,
        isTransFile: Boolean = true
    ) {

        // A transfer-info request drops every outstanding wait and re-arms the duplicate-success
        // guard for the new file.
        if (command == 0x81) {
            cancelAllPendingCommands()
            isTransferSuccessProcessed = false
        }

        // A file-list request starts over: all waits are cancelled and no file is marked current.
        if (command == 0x80) {
            cancelAllPendingCommands() // 文件列表查询
            mCurrentFileIndex = -1
            isTransferSuccessProcessed = false
        }

        Log.e(
            TAG,
            "sendValueToDevice command = ${Integer.toHexString(command)} data = ${formatHexString(data, true)}" +
                    " isTransFile = $isTransFile"
        )
        //数据包格式：同步头1字节+校验4字节+指令1字节+负载长度2字节+负载数组

        val byteArray = ByteArray(data.size + 8)
        byteArray[0] = 0xAA.toByte() // 同步头
        byteArray[5] = command.toByte()

        // Length is written little-endian; for example, 300 bytes puts 0x2C at index 6 and 0x01 at
        // index 7. Payloads above 65535 bytes lose their high bits.
        val dataLength = data.size
        byteArray[6] = (dataLength and 0xFF).toByte() // 低字节
        byteArray[7] = ((dataLength shr 8) and 0xFF).toByte() // 高字节

        System.arraycopy(
            data,
            0,
            byteArray,
            8,
            dataLength
        )

        // 校验和数据 计算crc32
        val crc32Bytes = calculateCrc32Bytes(
            byteArray.copyOfRange(
                5,
                8 + dataLength
            )
        )
        // The checksum covers command, length and payload (index 5 onward) and fills indices 1 to
        // 4 most significant byte first, so neither the sync byte nor the checksum itself is
        // included.
        System.arraycopy(
            crc32Bytes, 0, byteArray, 1, 4
        )

        Log.e(
            TAG,
            "sendValueToDevice command = ${Integer.toHexString(command)} byteArray = ${formatHexString(byteArray, true)}"
        )

        // 0x82 sends are fire-and-forget: any earlier 0x82 wait is dropped and no retry job is
        // started.
        if (command == 0x82) {
            pendingCommands[0x82]?.cancel()
            pendingCommands.remove(0x82)
            CFDLinkNativeJni.sendPayloadToDevice(2, 36, 0x01, 32775, byteArray)
            return
        }

        // Only one wait is kept per command, so a newer send of the same command replaces the
        // older job.
        pendingCommands[command]?.cancel() // 取消该指令已有的等待任务

        // 启动异步等待任务
        val job = launch {
            // With the default maxRetry of 3, the frame is sent up to four times: the first send,
            // then one resend after each of three timeouts. The failure report follows one more
            // timeout after the third resend, about 12 s after the first send with the default
            // 3000 ms timeout.
            var attempt = 0
            while (attempt <= maxRetry) {
                // 在 timeoutMs 内检测是否已从 pendingCommands 中移除
                val success = withTimeoutOrNull(timeoutMs) {
                    // A reply normally ends this job by cancelling it from onPayload; the map
                    // check is a second way out. For 0x81 with the default timeout, the 50 s delay
                    // is cut short by the 3000 ms limit, so the map is checked once per attempt.
                    while (isActive) {
                        if (!pendingCommands.containsKey(command)) return@withTimeoutOrNull true
                        if (command == 0x81) {//0x81 检测间隔 50s
                            delay(50000L)
                        } else {
                            delay(300L)
                        }
                    }
                    false
                }

                // 取消也不重试
                if (!isActive) {
                    Log.d(TAG, "↩️ 指令 $command 重试任务已取消")
                    return@launch
                }

                if (success == true) {
                    Log.d(TAG, "✅ 指令 $command 成功收到响应")
                    return@launch
                }
                if (attempt == maxRetry) break

                Log.d(TAG, "⚠️ 指令 $command 超时，重试第 ${attempt + 1} 次")
                CFDLinkNativeJni.sendPayloadToDevice(
                    2,
                    36,
                    0x01,
                    32775,
                    byteArray
                )
                attempt++
            }

            // 彻底失败
            Log.d(TAG, "❌ 指令 $command 重试 $maxRetry 次失败")

            // On giving up, file-transfer commands report transFailed. With isTransFile false,
            // only the 0x80 list request reports, as error code 6; other commands end silently.
            if (isTransFile) parseDataResult?.transFailed(fileName) else if (command == 0x80) {
                parseDataResult?.errorReport(
                    6
                )
            }
            pendingCommands.remove(command)
        }
        pendingCommands[command] = job

        // The frame goes out once here, after its wait is in place, so a reply that comes back at
        // once still ends it; every retry above resends this same array.
        CFDLinkNativeJni.sendPayloadToDevice(
            2,
            36,
            0x01,
            32775,
            byteArray
        )
    }

    fun cancelAllPendingCommands() {
        // After this, later replies find no job to cancel.
        pendingCommands.forEach { (_, job) -> job.cancel() }
        pendingCommands.clear()
    }

    /**
     * 计算CRC-32校验码并转换为4字节字节数组（大端序）
     *
     * @param data 待计算的输入数据
     * @return 长度为4的字节数组，大端序排列
     */
    private fun calculateCrc32Bytes(data: ByteArray): ByteArray {
        Log.e(TAG, "calculateCrc32Bytes data = ${formatHexString(data, true)}")
        // 1. 计算CRC-32校验码（返回值为Long类型，仅低32位有效）
        val crc32 = CRC32().apply {
            update(data)
        }.value

        // 2. 转换为大端序的4字节数组
        val crcBytes = ByteBuffer.allocate(4)
            .order(ByteOrder.BIG_ENDIAN) // 按大端序排列：最高位在前
            .putInt(crc32.toInt())       // 将Long转为Int（取低32位）
            .array()

        // Example: a CRC value of 0x12345678 yields bytes 12 34 56 78.
        return crcBytes
    }

    // ===== 开始传输接收到的数据写入本地 =====
    private var isSendSuccess = false

    private var allSerialNumber = 0

    private var mStartTransFerTimer = 0L

    /**
     * Begins counting a transfer. It replaces the session set with an empty one, so earlier marks
     * are lost, and records the start time that transferComplete later uses.
     */
    private fun startTransfer(transferCount: Int) {
        allSerialNumber = transferCount
        receivedBitSet = BitSet()// 初始化
        mStartTransFerTimer = System.currentTimeMillis()
    }

    fun onPayload(payload: ByteArray) {
        // This check also guards the payload[0] read at the end.
        if (payload.isEmpty()) return
        //数据包格式：同步头1字节+校验4字节+指令1字节+负载长度2字节+负载数组
        if (payload.size >= 8 && java.lang.Byte.toUnsignedInt(payload[0]) == 0xAA) {

            // 获取指令字
            val commIdentify = java.lang.Byte.toUnsignedInt(payload[5])

            if (commIdentify == 0x82 || commIdentify == 0x83 || commIdentify == 0x84) {
                Log.d(
                    TAG,
                    "onPayload cmd=0x${commIdentify.toString(16)} len=${payload.size}"
                )
            }

            // 收到任意响应后取消该指令的超时任务
            pendingCommands[commIdentify]?.cancel()
            // Replies carry the request's command byte, so any reply ends that command's retry
            // loop before it is parsed.
            pendingCommands.remove(commIdentify)

            // Both packet data (0x82) and resent packets (0x83) clear a pending 0x82 wait.
            if (commIdentify == 0x82 || commIdentify == 0x83) {
                pendingCommands[0x82]?.cancel()
                pendingCommands.remove(0x82)
            }

            // Unknown command bytes are ignored after their pending wait has been cleared.
            when (commIdentify) {
                0x80 -> parseFilesInfo(payload)
                0x81 -> parseFileTransferInfo(payload)
                0x82 -> parseFileByte(payload)
                0x83 -> parsePacketLossFileByte(payload)
                0x84 -> transferComplete()
                0x85 -> parseTransferSuccess()
                0x86 -> parseFilesInfoAndSize(payload)
                0x90 -> errorReport(payload)
            }

        }
        // Separate from the framed path: only a payload whose first byte is 0x80 reaches this, so
        // frames starting with 0xAA never do.
        if (java.lang.Byte.toUnsignedInt(payload[0]) == 0x80) {
            recordingFilename(payload)
        }
    }

    private var timestamp = 0

    /**
     * Reads four bytes little-endian from offset; for example, 01 02 00 00 gives 513. Bytes offset
     * to offset + 3 must exist.
     */
    fun bytesToInt(bytes: ByteArray, offset: Int): Int {
        return (bytes[offset].toInt() and 0xFF) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }

    private fun recordingFilename(payload: ByteArray) {
        val dataLenStartIndex = 1
        if (payload.size < dataLenStartIndex + 2) return
        val dataLen =
            java.lang.Byte.toUnsignedInt(payload[dataLenStartIndex]) or (java.lang.Byte.toUnsignedInt(
                payload[dataLenStartIndex + 1]
            ) shl 8)
        val timestampStartIndex = dataLenStartIndex + 2
        // Layout is a little-endian length at indices 1 and 2, then at least 4 bytes. The first
        // four form a signed little-endian Unix time in seconds; for example, 10 0E 00 00 gives
        // 3600 s, or 3,600,000 ms, formatted in the default time zone and locale.
        if (dataLen < 4 || payload.size < timestampStartIndex + dataLen) return
        val timestampBytes = payload.copyOfRange(timestampStartIndex, timestampStartIndex + dataLen)
        // 使用 ByteBuffer 转换
        val timestampSeconds = ByteBuffer.wrap(timestampBytes, 0, timestampBytes.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
        val timestampInMillis = timestampSeconds.toLong() * 1000
        val date = Date(timestampInMillis)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val formattedDate = sdf.format(date)
        parseDataResult?.recordingFilename(formattedDate)
    }


    // ===== 文件信息 =====
    private val buffer = mutableListOf<Byte>()

    /**
     * Returns null for null or empty input; otherwise two lowercase hex digits per byte. For
     * example, 0x0A, 0xFF gives "0a ff" with spaces or "0aff" without, because the trim drops the
     * trailing space.
     */
    fun formatHexString(array: ByteArray?, hasSpace: Boolean): String? {
        var sb: StringBuilder? = null
        if (array != null && array.size >= 1) {
            sb = StringBuilder()
            for (b in array) {
                val hex = Integer.toHexString(b.toInt() and 0xFF)
                if (hex.length == 1) {
                    sb.append("0").append(hex)
                } else {
                    sb.append(hex)
                }
                if (hasSpace) {
                    sb.append(" ")
                }
            }
            return sb.toString().trim { it <= ' ' }
        }
        return null
    }

    /**
     * Bitwise CRC fed most significant bit first, with polynomial 0x04C11DB7 and initial value
     * 0xFFFFFFFF; null or empty input returns 0 without running the loop.
     */
    fun crc32CalcMethod(data: ByteArray?): UInt {
        // 检查输入数据是否为空或长度为0
        if (data == null || data.isEmpty()) {
            return 0u
        }
        var crc = 0xFFFFFFFFu
        for (b in data) {
            crc = crc xor ((b.toUInt() and 0xFFu) shl 24)
            for (j in 0..7) {
                crc = if ((crc and 0x80000000u) != 0u) {
                    (crc shl 1) xor 0x04C11DB7u //0x04C11DB7 为CRC-32-MPEG2算法中使用的标准多项式值。
                } else {
                    crc shl 1
                }
            }
        }
        // The four result bytes are reversed and then all bits are inverted. Read little-endian in
        // verifyCrc32, this matches a frame whose checksum bytes hold the inverted CRC most
        // significant byte first.
        var ret = crc
        crc = 0u
        crc = crc or ((ret and 0xFFu) shl 24)
        crc = crc or ((ret and 0xFF00u) shl 8)
        crc = crc or ((ret and 0xFF0000u) shr 8)
        crc = crc or ((ret and 0xFF000000u) shr 24)
        ret = crc.inv()
        return ret
    }

    /**
     * 校验CRC32
     * @param byteArray byte[] 用于校验的byte数组。从命令头到负载数组距离
     * @return 返回校验结果  true-校验通过
     */
    fun verifyCrc32(byteArray: ByteArray): Boolean {
        // Fails for frames under 8 bytes or whose declared length exceeds the bytes present. Bytes
        // past the declared length are ignored; for example, a 20-byte frame declaring length 10
        // is checked over indices 5 to 17, leaving its last two bytes unused.
        if (byteArray.size < 8) return false

        //解析数据 验证完整性
        val checksumBytes = byteArray.copyOfRange(1, 5) // 取 bytes[1] ~ bytes[4] (4字节)
        val checksum =
            ((checksumBytes[0].toLong() and 0xFF) or
                    ((checksumBytes[1].toLong() and 0xFF) shl 8) or
                    ((checksumBytes[2].toLong() and 0xFF) shl 16) or
                    ((checksumBytes[3].toLong() and 0xFF) shl 24))

        val dataLengthLow = byteArray[6].toInt() and 0xFF // 取 byteArray[6], 转成无符号
        val dataLengthHigh = byteArray[7].toInt() and 0xFF // 取 byteArray[7], 转成无符号
        val dataLength = dataLengthLow or (dataLengthHigh shl 8) // 组合成 16 位长度
        if (byteArray.size - 8 < dataLength) return false

        //验证数据完整性
        val data = byteArray.copyOfRange(5, 8 + dataLength) // 计算整个数据包的calcValue

        // Masking keeps the unsigned 32-bit value so it can equal the Long built from the checksum
        // bytes.
        val calcValue = crc32CalcMethod(data).toLong() and 0xFFFFFFFFL
        return checksum == calcValue
    }

    /**
     * Little-endian; for example, 513 gives 01 02 00 00.
     */
    fun intToBytes(value: Int): ByteArray {
        return byteArrayOf(
            (value and 0xFF).toByte(),
            (value shr 8 and 0xFF).toByte(),
            (value shr 16 and 0xFF).toByte(),
            (value shr 24 and 0xFF).toByte()
        )
    }

    /**
     * For example, 1 gives 01 00 00 00 little-endian or 00 00 00 01 big-endian.
     */
    fun timestampToBytes(timestamp: Int, isLittleEndian: Boolean = true): ByteArray {
        val buffer = ByteBuffer.allocate(4)
        if (isLittleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
        } else {
            buffer.order(ByteOrder.BIG_ENDIAN)
        }
        buffer.putInt(timestamp)
        return buffer.array()
    }

    /**
     * Acknowledges the file with 0x85, carrying mCurrentFileIndex little-endian. Because
     * isTransFile is false, an unanswered acknowledgement reports nothing after its retries.
     */
    fun sendSuccess() {
        successJob?.cancel()
        successJob = launch {
            val byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            val data = byteBuffer.putInt(mCurrentFileIndex).array()
            sendValueToDevice(0x85, data, isTransFile = false)
        }
    }

    /**
     * Needs at least 9 bytes. The code is the first payload byte read as a signed byte, so values
     * of 0x80 and above arrive negative. Code 1 stops the file-list wait and code 3 the packet
     * wait before every code is forwarded.
     */
    private fun errorReport(byteArray: ByteArray) {
        if (byteArray.size < 9) return

        // 取 payloadData（提取固定索引）
        val errorCode = byteArray[8].toInt() // 数据部分第 1 个字节

        if (errorCode == 1) {
            // 获取 pending 任务并取消
            val job = pendingCommands[0x80]
            if (job != null) {
                job.cancel()
                pendingCommands.remove(0x80)
            }
        }

        if (errorCode == 3) {
            // 取消 0x82 的等待任务
            val job = pendingCommands[0x82]
            if (job != null) {
                job.cancel()
                pendingCommands.remove(0x82)
            }
        }

        parseDataResult?.errorReport(errorCode)
    }

    // 解析文件列表
    private fun parseFilesInfo(payload: ByteArray) {
        // No checksum is verified. Entries are 5 bytes: a type byte and a little-endian 4-byte
        // index. The end is capped at size minus 4, so i + 4 stays inside the array; for example,
        // length 10 in a 22-byte frame gives end 18 and entries at 8 and 13.
        DeviceManager.setDeviceOfflineTimeOut(2)

        val dataLenStartIndex = 6
        val dataLen =
            java.lang.Byte.toUnsignedInt(payload[dataLenStartIndex]) or (java.lang.Byte.toUnsignedInt(
                payload[dataLenStartIndex + 1]
            ) shl 8)

        val dataStart = 8
        val dataEnd = minOf(8 + dataLen, payload.size - 4)

        val fileBeanList = arrayListOf<BoyaNotraSoloFileTransferBean>()

        Log.e(
            TAG,
            "parseFilesInfo bytearray = ${formatHexString(payload, true)}" +
                    " dataStart = $dataStart dataEnd = $dataEnd"
        )

        for (i in dataStart until dataEnd step 5) {
            val fileBean = BoyaNotraSoloFileTransferBean()

            val mType = payload[i]
            fileBean.setMType(mType)

            val mIndex = byteArrayOf(payload[i + 1], payload[i + 2], payload[i + 3], payload[i + 4])
            fileBean.setMIndex(
                ByteBuffer.wrap(
                    mIndex,
                    0,
                    mIndex.size
                ).order(ByteOrder.LITTLE_ENDIAN).int
            )
            fileBeanList.add(fileBean)
            Log.e(
                TAG,
                "parseFilesInfo fileBean.mType = ${fileBean.getMType()} fileBean.mIndex = ${fileBean.getMIndex()}"
            )
        }

        parseDataResult?.onGetFileInfoList(fileBeanList)
    }

    private fun parseFilesInfoAndSize(payload: ByteArray) {
        DeviceManager.setDeviceOfflineTimeOut(2)

        val dataLenStartIndex = 6
        val dataLen =
            java.lang.Byte.toUnsignedInt(payload[dataLenStartIndex]) or (java.lang.Byte.toUnsignedInt(
                payload[dataLenStartIndex + 1]
            ) shl 8)

        val dataStart = 16
        val dataEnd = minOf(8 + dataLen, payload.size - 4)
        // An 8-byte little-endian total size sits at indices 8 to 15, and entries start after it
        // in the same 5-byte form; frames shorter than 16 bytes are dropped before that read.
        if (payload.size < dataStart) return

        // 8字节小端序的文件总大小
        val allFileSize = ByteBuffer.wrap(payload, 8, 8)
            .order(ByteOrder.LITTLE_ENDIAN).long

        val fileBeanList = arrayListOf<BoyaNotraSoloFileTransferBean>()

        Log.e(
            TAG,
            "parseFilesInfo bytearray = ${
                formatHexString(
                    payload,
                    true
                )
            } dataStart = $dataStart dataEnd = $dataEnd, allFileSize = $allFileSize"
        )

        for (i in dataStart until dataEnd step 5) {
            val fileBean = BoyaNotraSoloFileTransferBean()

            val mType = payload[i]
            fileBean.setMType(mType)

            val mIndex = byteArrayOf(payload[i + 1], payload[i + 2], payload[i + 3], payload[i + 4])
            fileBean.setMIndex(
                ByteBuffer.wrap(
                    mIndex,
                    0,
                    mIndex.size
                ).order(ByteOrder.LITTLE_ENDIAN).int
            )
            fileBeanList.add(fileBean)
            Log.e(
                TAG,
                "parseFilesInfo fileBean.mType = ${fileBean.getMType()} fileBean.mIndex = ${fileBean.getMIndex()}"
            )
        }

        parseDataResult?.onGetFileInfoList(fileBeanList, allFileSize)
    }

    /**
     * Unsigned little-endian read of exactly four bytes; FF FF FF FF gives 4294967295 rather than
     * -1, and any other size throws.
     */
    fun littleEndianBytesToLong(bytes: ByteArray): Long {
        require(bytes.size == 4) { "需要4个字节" }

        return ((bytes[0].toInt() and 0xFF).toLong()) or
                (((bytes[1].toInt() and 0xFF).toLong()) shl 8) or
                (((bytes[2].toInt() and 0xFF).toLong()) shl 16) or
                (((bytes[3].toInt() and 0xFF).toLong()) shl 24)
    }

    // 解析文件传输信息
    private fun parseFileTransferInfo(payload: ByteArray) {

        Log.e(
            TAG,
            "parseFileTransferInfo bytearray = ${formatHexString(payload, true)}"
        )

        // Needs 20 bytes: size at 8, transfer count at 12 and packet count at 16, all
        // little-endian. Size is read unsigned and both counts signed, and a negative packet count
        // aborts. No checksum is verified.
        if (payload.size < 20) return

        val transferSizeStartIndex = 8
        val transferSizeBytes =
            payload.copyOfRange(transferSizeStartIndex, transferSizeStartIndex + 4)
        val transferSize = littleEndianBytesToLong(transferSizeBytes)

        val transCountStartIndex = 12
        val transCountBytes =
            payload.copyOfRange(transCountStartIndex, transCountStartIndex + 4)
        val transCount = ByteBuffer.wrap(
            transCountBytes,
            0,
            transCountBytes.size
        )
            .order(ByteOrder.LITTLE_ENDIAN).int

        // 解析总数据包数量
        val packetCountStartIndex = 16
        val packetCountBytes = payload.copyOfRange(packetCountStartIndex, packetCountStartIndex + 4)
        val packetCount =
            ByteBuffer.wrap(packetCountBytes, 0, packetCountBytes.size)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int

        if (packetCount < 0) return

        allSerialNumber = packetCount

        // The callback runs before startTransfer, so while it runs, receivedBitSet still holds the
        // previous transfer's set or null.
        parseDataResult?.onGetFileTransferInfo(
            mCurrentFileIndex,
            transferSize,
            transCount,
            packetCount
        )

        this.startTransfer(allSerialNumber)
    }

    // 解析带丢包补传数据包
    fun parsePacketLossFileByte(byteArray: ByteArray) {
        // Unlike parseFileByte, a bad checksum or short length calls transferComplete, which asks
        // again for the first missing serial.
        Log.e(
            TAG,
            "parsePacketLossFileByte byteArray = ${formatHexString(byteArray, true)}"
        )
        //数据包格式：同步头1字节+校验4字节+指令1字节+负载长度2字节+负载数组
        //丢包补传
        //本协议校验crc32算法，生成的校验和长度为4个字节。

        if (!verifyCrc32(byteArray)) {
            Log.d(TAG, "parsePacketLossFileByte: 校验不通过:")
            transferComplete()
            return
        }

        // 获取数据长度
        val dataLength =
            (byteArray[6].toInt() and 0xFF) or // 取第 6 个字节的低 8 位
                    ((byteArray[7].toInt() and 0xFF) shl 8)     // 取第 7 个字节的低 8 位并左移 8 位

        if (dataLength < 10) {
            Log.d(TAG, "parsePacketLossFileByte: 数据长度不足:")
            transferComplete()
            return
        }

        // Payload layout, all little-endian: a 4-byte serial, a 4-byte unsigned total size, a
        // 2-byte byte count, then data. For example, a declared length of 522 gives 512 data bytes
        // at payload indices 10 to 521.
        val sequenceStartIndex = 8
        val payloadData = byteArray.copyOfRange(sequenceStartIndex, byteArray.size)

        //提取前4字节的数据包序列号（小端序）
        val sequence = java.lang.Byte.toUnsignedInt(payloadData[0]) or
                (java.lang.Byte.toUnsignedInt(payloadData[1]) shl 8) or
                (java.lang.Byte.toUnsignedInt(payloadData[2]) shl 16) or
                (java.lang.Byte.toUnsignedInt(payloadData[3]) shl 24)

        // 然后提取后续4字节代表的文件总大小。
        val allFileSizeCs = payloadData[4].toLong() and 0xFF or
                ((payloadData[5].toLong() and 0xFF) shl 8) or
                ((payloadData[6].toLong() and 0xFF) shl 16) or
                ((payloadData[7].toLong() and 0xFF) shl 24)

        val fileBytesSize = java.lang.Byte.toUnsignedInt(payloadData[8]) or
                (java.lang.Byte.toUnsignedInt(payloadData[9]) shl 8)

        // Ending at dataLength stays within payloadData, because verifyCrc32 confirmed at least
        // that many bytes after index 8.
        val fileBytes =
            payloadData.copyOfRange(10, dataLength)

        // fileBytesSize is passed on as read and is not compared with fileBytes.size.
        parseDataResult?.fileBytes(
            sequence,
            allFileSizeCs,
            fileBytesSize,
            fileBytes,
            true
        )
    }

    /**
     * Stops a repeated 0x85 for the same file from being handled twice; reset by clear or by
     * sending 0x80 or 0x81.
     */
    private var isTransferSuccessProcessed = false

    private fun parseTransferSuccess() {
        if (isTransferSuccessProcessed) {
            Log.d(TAG, "parseTransferSuccess: duplicate ignored")
            return
        }
        isTransferSuccessProcessed = true

        Log.e(TAG, "parseTransferSuccess ")
        isSendSuccess = true
        // The callback gets fileName before it is emptied below.
        parseDataResult?.success(fileName)

        // 清理所有指令的 pending 任务
        cancelAllPendingCommands()
        // clearNumbers uses fileName as its MMKV key, so it must run before fileName is reset.
        clearNumbers()
        timestamp = 0
        successJob?.cancel()
        successJob = null
        isSendSuccess = false
        fileName = ""
    }

    /**
     * Frames that fail the checksum or carry fewer than 10 payload bytes are dropped without a
     * resend request; transferComplete finds the gaps they leave.
     */
    private fun parseFileByte(byteArray: ByteArray) {
        if (!verifyCrc32(byteArray)) {
            Log.d(TAG, "parseFileByte: 校验不通过:")
            return
        }

        // 获取数据长度
        val dataLength =
            (byteArray[6].toInt() and 0xFF) or // 取第 6 个字节的低 8 位
                    ((byteArray[7].toInt() and 0xFF) shl 8)     // 取第 7 个字节的低 8 位并左移 8 位

        if (dataLength < 10) {
            Log.d(TAG, "parseFileByte: 数据长度不足:")
            return
        }



        val sequenceStartIndex = 8
        val payloadData = byteArray.copyOfRange(sequenceStartIndex, byteArray.size)

// 先提取前4字节作为序列号（小端序）
        val sequence = (payloadData[0].toInt() and 0xFF) or
                ((payloadData[1].toInt() and 0xFF) shl 8) or
                ((payloadData[2].toInt() and 0xFF) shl 16) or
                ((payloadData[3].toInt() and 0xFF) shl 24)

// 然后提取后续4字节代表的文件总大小
        val allFileSizeCs = (payloadData[4].toLong() and 0xFF) or
                ((payloadData[5].toLong() and 0xFF) shl 8) or
                ((payloadData[6].toLong() and 0xFF) shl 16) or
                ((payloadData[7].toLong() and 0xFF) shl 24)

// 再提取接下来2字节代表的文件字节数量
        val fileBytesSize = (payloadData[8].toInt() and 0xFF) or
                ((payloadData[9].toInt() and 0xFF) shl 8)

        val fileBytes =
            payloadData.copyOfRange(10, dataLength)

        parseDataResult?.fileBytes(
            sequence,
            allFileSizeCs,
            fileBytesSize,
            fileBytes,
            false
        )
    }

    /**
     * 接收完成
     */
    fun transferComplete() {
        Log.e(TAG, "transferComplete ")

        // Reached on a 0x84 reply or a rejected resent packet. A null set means no transfer is
        // being counted.
        val received = receivedBitSet ?: return // 未初始化则忽略

        // 获取第一个丢包序号，若没有丢包则为null
        val firstUnset = received.nextClearBit(0).takeIf { it < allSerialNumber }
        // Example: with allSerialNumber 5 and serials 0, 1 and 3 received, nextClearBit gives 2
        // and the loss count is 2. With all five received, it gives 5, which is not below 5, so
        // the transfer is done; with allSerialNumber 0, it completes at once.
        val lostCount = allSerialNumber - received.cardinality()

        if (firstUnset != null) {
            // 存在丢包，继续请求补包
            Log.d(TAG, "transferComplete: 丢包数量=$lostCount, 第一个丢包序号=$firstUnset")

            // 转换为字节数组（小端序）

            val byteArray = byteArrayOf(
                (firstUnset and 0xFF).toByte(),
                ((firstUnset shr 8) and 0xFF).toByte(),
                ((firstUnset shr 16) and 0xFF).toByte(),
                ((firstUnset shr 24) and 0xFF).toByte()
            )

            // The callback is told a resend is coming before the request goes out.
            parseDataResult?.supplementaryData()

            retryJob?.cancel()

            // 发送补包请求
            retryJob = launch {
                sendValueToDevice(0x83, byteArray)
            }
        } else {
            // 所有包已接收完成
            Log.d(TAG, "transferComplete: 发送完成")
            retryJob?.cancel()
            retryJob = null
            // Clearing the counting state makes later 0x84 replies and serials no-ops until the
            // next startTransfer.
            allSerialNumber = 0
            receivedBitSet = null
            // Elapsed seconds are truncated, and 0 is reported as 1: 1500 ms gives 1, and 800 ms
            // gives 0, which is reported as 1.
            val spendTimer =
                ((System.currentTimeMillis() - mStartTransFerTimer) / 1000f).toInt()//秒
            parseDataResult?.receiveComplete(if (spendTimer == 0) 1 else spendTimer)
        }
    }
}
