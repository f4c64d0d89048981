/*
 * Sends command 0x85 to the device, with the manager's stored timestamp converted to bytes as its
 * payload.
 */
package com.valvolia.device.manager

fun sendSuccess() {
    BoYaAiRedFileManager.sendValueToDevice(
        0x85,
        BoYaAiRedFileManager.timestampToBytes(BoYaAiRedFileManager.timestamp)
    )
}
