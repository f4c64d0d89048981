/*
 * Decodes a memory-space report of at least 12 bytes into total, free and audio-file sizes. Each
 * size is taken from its own consecutive 4-byte slice and converted by byteArrayToInt.
 */
package com.valvolia.device.attrid

data class MemSpace(
    var totalSize:Int,        //总容量
    var freeSize:Int,         // 剩余（空闲）
    var waveSize:Int,         // 音频文件大小
) {
    companion object {
        fun fromByteArray(byteArray: ByteArray): MemSpace {
            // Any array shorter than 12 bytes is rejected, and bytes after index 11 are ignored.
            if (byteArray.size < 12) {
                throw IllegalArgumentException("Byte array too small")
            }

            // 提取第一个4字节作为整型的totalSize
            val totalSize :Int = byteArrayToInt(byteArray.sliceArray(0..3))

            // 提取第二个4字节作为整型的freeSize
            val freeSize :Int = byteArrayToInt(byteArray.sliceArray(4..7))

            // 提取第三个4字节作为整型的waveSize
            val waveSize :Int = byteArrayToInt(byteArray.sliceArray(8..11))

            return MemSpace(totalSize, freeSize,waveSize)
        }
    }
}
