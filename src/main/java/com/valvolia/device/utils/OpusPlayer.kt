/*
 * Turns a stream of Opus bytes into audible 16-bit PCM. initPlayer must run first to create and
 * start the AudioTrack. Each call to feedOpusData adds the incoming bytes to a shared buffer and
 * cuts off fixed 40-byte frames with no header check. Each frame is decoded through OpusUtils, and
 * its samples are converted to little-endian bytes and written to the track. Bytes short of a full
 * frame wait in the buffer for the next call. release stops the track and drops the leftover
 * bytes; after that, frames are still decoded but nothing is written until initPlayer runs again.
 */
package com.valvolia.device.utils

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * Opus 数据播放器工具类
 * 输入：Opus 编码字节数组
 * 输出：通过 AudioTrack 播放 PCM 音频
 */
object OpusPlayer {
    private val buffer = mutableListOf<Byte>()
    private var audioTrack: AudioTrack? = null
    fun ShortArrayToByteArray(shortArray: ShortArray): ByteArray {
        val byteArray = ByteArray(shortArray.size * 2)

        // 将每个short拆分成两个byte
        var index = 0
        for (value in shortArray) {
            // 获取低字节 (0x00FF)
            val lowByte = (value.toInt() and 0xFF).toByte()
            // 获取高字节 (0xFF00)
            val highByte = (value.toInt() shr 8 and 0xFF).toByte()

            // 在Android系统中，通常使用小端序（高位字节在后）
            // 如果需要大端序（高位字节在前），交换这两行
            byteArray[index++] = lowByte
            // Example: the short 0x1234 becomes 0x34, 0x12, and -1 becomes FF FF.
            byteArray[index++] = highByte
        }

        return byteArray
    }


    /**
     * 输入 Opus 数据，解码并播放
     * @param opusData Opus 编码数据
     */
    fun feedOpusData(opusData: ByteArray) {
        // Example: 100 bytes fed in yields 2 frames, and 20 bytes stay in the buffer.
        val extractFrames =
            OpusFrameUtils.extractFrames(buffer, opusData, 40, byteArrayOf())
        extractFrames.forEach { frame ->
            OpusUtils.INSTANCE.decodeOpus(frame)?.let {
                val byteArray = ShortArrayToByteArray(it)
                audioTrack?.write(byteArray, 0, byteArray.size)
            }
        }
    }

    /**
     * 初始化播放器（调用一次）
     * @param sampleRate 采样率（需与 Opus 编码数据匹配，默认 16000）
     * @param channels 声道数（1=单声道，2=立体声）
     */
    fun initPlayer(sampleRate: Int = 16000, channels: Int = 1) {
        val channelConfig =
            if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT
        )

        audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize,
            AudioTrack.MODE_STREAM
        ).apply {
            // Playback starts at once, so written samples play as they arrive.
            play()
        }
    }

    /**
     * 释放播放器资源（不再使用时调用）
     */
    fun release() {
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
        // Clearing the buffer keeps stale partial frames from joining data fed after a later
        // initPlayer.
        buffer.clear()
    }
}
