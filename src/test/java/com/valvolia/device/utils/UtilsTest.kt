/*
 * Checks two utilities without a device: extractFrames cutting 40-byte frames with an empty
 * header, and getMd5 on a temporary file.
 */
package com.valvolia.device.utils

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The device utilities that need no device: OpusPlayer's frame cutting, FileUtils' MD5. */
class UtilsTest {
    @Test
    fun opusPlayerCutsFortyByteFramesWithItsEmptyHeader() {
        val buffer = mutableListOf<Byte>()
        val data = ByteArray(45) { it.toByte() }
        // OpusPlayer.feedOpusData's call
        val frames = OpusFrameUtils.extractFrames(buffer, data, 40, byteArrayOf())
        // 45 bytes give one full 40-byte frame, bytes 0 to 39; the other 5 stay in buffer for a
        // later call.
        assertEquals(1, frames.size)
        assertArrayEquals(data.copyOf(40), frames[0])
        assertEquals(5, buffer.size)
    }

    @Test
    fun md5KeepsItsLeadingZero() {
        val file = File.createTempFile("md5_", ".txt").apply { writeText("27") }
        // The expected digest begins with 0, so it must keep two hex digits per byte.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", FileUtils().getMd5(file.path))
    }
}
