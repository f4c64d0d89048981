package com.valvolia.device.manager

/**
 * File transfer with the recorder over CFDLink payloads; devicePid selects the protocol.
 */
object BoYaAiRedFileManager {
    var devicePid = 0

    fun onPayload(payload: ByteArray) {
    }
}
