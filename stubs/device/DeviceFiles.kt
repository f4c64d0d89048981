// Stand-in for the files a device holds (part of the device stand-in, SimulatedDevice): a few recordings, the
// recording under way with its tags, and the file protocol the host's BoYaAiRedFileManager (recorder, pid 28) and
// BoYaNotraSoloFileManager (pid 36) speak in CFDLink payloads of type 32775. Frames: AA | checksum(4) | cmd |
// len(2, LE) | data; the host's checksum is CRC-32 (big-endian), the device's is the bit-inverted CRC-32/MPEG-2
// (big-endian). Numbers are little-endian. A file is named by its timestamp (the Solo's file index).
package device

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.CRC32
import kotlin.random.Random

class DeviceFiles(private val device: SimulatedDevice) {
    class DeviceFile(val type: Int, val timestamp: Int, val bytes: ByteArray)

    val files = listOf(file(1, 1_700_000_000, 1000), file(1, 1_700_003_600, 310), file(2, 1_700_007_200, 2500))

    /** The recording under way, its length in seconds and its tags (tag, second). */
    val recording = file(1, 1_700_010_800, 450)
    val recDuration = 95
    val tags = listOf(1 to 12, 2 to 40, 1 to 77)

    val packetSize = 100

    /** Timestamps (file indexes) the host acknowledged with 0x85. */
    val acknowledged = mutableListOf<Int>()

    private fun file(type: Int, timestamp: Int, size: Int) = DeviceFile(type, timestamp, Random(timestamp).nextBytes(size))

    /** Called on the device thread for each PAYLOAD the host sends. */
    fun onPayload(type: Int, frame: ByteArray) {
        if (type != 32775 || frame.size < 8 || frame[0] != 0xAA.toByte()) return
        val length = (frame[6].toInt() and 0xFF) or ((frame[7].toInt() and 0xFF) shl 8)
        if (frame.size < 8 + length) return
        val crc = CRC32().apply { update(frame, 5, length + 3) }.value.toInt()
        if (ByteBuffer.wrap(frame, 1, 4).int != crc) return
        val command = frame[5].toInt() and 0xFF
        val data = ByteBuffer.wrap(frame, 8, length).order(ByteOrder.LITTLE_ENDIAN)
        val solo = device.pid == 36
        when (command) {
            0x80, 0x86 -> reply(command, le(if (command == 0x86) 8 + files.size * 5 else files.size * 5).apply {
                if (command == 0x86) putLong(files.sumOf { it.bytes.size.toLong() })
                files.forEach { put(it.type.toByte()).putInt(it.timestamp) }
            })
            0x81 -> {
                val f = find(data.int) ?: return
                val count = (f.bytes.size + packetSize - 1) / packetSize
                if (solo) {
                    val crc32 = CRC32().apply { update(f.bytes) }.value.toInt()
                    reply(0x81, le(12).putInt(f.bytes.size).putInt(crc32).putInt(count))
                } else {
                    val md5 = MessageDigest.getInstance("MD5").digest(f.bytes)
                    reply(0x81, le(26).putInt(f.bytes.size).put(md5).putInt(count).putShort(packetSize.toShort()))
                }
            }
            0x82 -> {
                val f = find(data.int) ?: return
                for (serial in data.int / packetSize until (f.bytes.size + packetSize - 1) / packetSize) {
                    packet(0x82, f, serial, solo)
                }
                reply(0x84, le(0))
            }
            0x83 -> {
                val serial = data.int
                packet(0x83, current ?: return, serial, solo)
                // a resent packet takes the link a while; only then the device says it has sent all again
                Thread.sleep(300)
                reply(0x84, le(0))
            }
            0x85 -> {
                acknowledged.add(data.int)
                reply(0x85, le(0))
            }
            0x87 -> reply(0x87, le(4).putInt(recording.timestamp))
            0x88 -> reply(0x88, le(4 + tags.size * 5).putInt(recDuration).apply {
                tags.forEach { put(it.first.toByte()).putInt(it.second) }
            })
            0x89 -> {
                if (data.int == 0) return reply(0x89, le(0))
                for (offset in recording.bytes.indices step packetSize) {
                    val end = minOf(offset + packetSize, recording.bytes.size)
                    reply(0x89, le(end - offset).put(recording.bytes, offset, end - offset))
                }
            }
        }
    }

    /** The file the last 0x81/0x82 named; 0x83 resends from it. */
    private var current: DeviceFile? = null

    private fun find(timestamp: Int) = files.firstOrNull { it.timestamp == timestamp }?.also { current = it }

    /** serial | offset in the file (the Solo: the file's size) | byte count | bytes */
    private fun packet(command: Int, f: DeviceFile, serial: Int, solo: Boolean) {
        val offset = serial * packetSize
        if (offset < 0 || offset >= f.bytes.size) return
        val n = minOf(packetSize, f.bytes.size - offset)
        reply(command, le(10 + n).putInt(serial).putInt(if (solo) f.bytes.size else offset).putShort(n.toShort())
            .put(f.bytes, offset, n))
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun reply(command: Int, data: ByteBuffer) {
        val body = data.array()
        val frame = ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
        frame.put(0xAA.toByte()).putInt(0).put(command.toByte()).putShort(body.size.toShort()).put(body)
        val bytes = frame.array()
        // CRC-32/MPEG-2 over cmd, len and data, inverted
        var crc = -1
        for (i in 5 until bytes.size) {
            crc = crc xor ((bytes[i].toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        ByteBuffer.wrap(bytes, 1, 4).putInt(crc.inv())
        device.sendPayload(bytes)
    }
}
