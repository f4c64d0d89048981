package com.valvolia.device.manager

import com.valvolia.device.CFDLinkNativeJni
import com.valvolia.device.utils.DeviceAttrConstant
import com.valvolia.device.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The frame is resent after each of maxRetry timeouts, and the last resend is awaited too before the
 * failure path runs. With maxRetry below zero, the failure path runs immediately.
 */
suspend fun sendValueToDeviceJob(
    maxRetry: Int,
    command: Int,
    isTransFile: Boolean,
    timeoutMs: Long,
    byteArray: ByteArray
) {

    repeat(maxRetry + 1) { attempt ->
        // Poll until the response handler removes the command from the pending map
        val success = withTimeoutOrNull(timeoutMs) {
            while (isActive) {
                if (!BoYaAiRedFileManager.pendingCommands.containsKey(command)) {
                    return@withTimeoutOrNull true
                }
                delay(10)
            }
            false
        } ?: false

        if (success) {
            LogUtil.d("BoYaAiRedFileManager", "✅ 指令 $command 成功收到响应")
            return
        } else if (attempt < maxRetry) {
            LogUtil.d("BoYaAiRedFileManager", "⚠️ 指令 $command 超时，重试第 ${attempt + 1} 次")
            // Each timeout but the last resends; the last one waits for the final resend's reply.
            CFDLinkNativeJni.sendPayloadToDevice(2, DeviceAttrConstant.BOYA_AI_RECORD_RX, 1, 32775, byteArray)
        }
    }

    // 所有重试失败
    LogUtil.d("BoYaAiRedFileManager", "❌ 指令 $command 重试 $maxRetry 次失败")
    if (isTransFile) {
        BoYaAiRedFileManager.parseDataResult?.transFailed(BoYaAiRedFileManager.fileName)
    }
    // Clearing it stops a later wait on this command seeing a stale entry.
    BoYaAiRedFileManager.pendingCommands.remove(command)
}
