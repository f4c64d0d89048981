package com.valvolia.device.utils

object OpusFrameUtils {

    /**
     * 通过包头 + 长度提取 Opus 数据帧，帧内保留包头
     * @param buffer 缓冲区（会自动维护剩余数据）
     */

    fun extractFrames(
        buffer: MutableList<Byte>,
        data: ByteArray,
        frameSize: Int = 40,
        header: ByteArray = byteArrayOf()
    ): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        buffer.addAll(data.toList())
        while (buffer.size - frameSize >= 0) {
            // An empty header matches at every position, so the data is cut into frameSize frames.
            if (header.indices.all { buffer[it] == header[it] }) {
                val frame = buffer.subList(0, frameSize).toByteArray()
                frames.add(frame)
                repeat(frameSize) { buffer.removeAt(0) }
            } else {
                buffer.removeAt(0)
            }
        }
        return frames
    }


}
