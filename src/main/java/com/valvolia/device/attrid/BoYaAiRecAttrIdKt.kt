@file:JvmName("BoYaAiRecAttrIdKt")

package com.valvolia.device.attrid

/**
 * Little-endian: bytes 01 02 give 0x0201 = 513.
 */
fun byteArrayToInt(byteArray: ByteArray): Int {
    var result = 0
    for ((index, byte) in byteArray.withIndex()) {
        result =
            result or (byte.toInt() and 0xFF shl (index * 8))  // Shift left by 8 bits for each subsequent byte

    }
    return result
}
