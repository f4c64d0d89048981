/*
 * Sends command 0x83 to the device, passing the caller's bytes straight through as the payload.
 */
package com.valvolia.device.manager

fun transferComplete(byteArray: ByteArray) {
    BoYaAiRedFileManager.sendValueToDevice(0x83, byteArray)
}
