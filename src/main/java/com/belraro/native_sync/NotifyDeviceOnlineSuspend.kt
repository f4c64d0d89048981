/*
 * Reports a newly online device to bleScanningSink as a map of connectState onNewDeviceOnline, vid
 * and pid; a null sink yields null.
 */
package com.belraro.native_sync

internal class NotifyDeviceOnlineSuspend(
    private val plugin: NativeSyncPlugin,
    private val vid: Int,
    private val pid: Int,
) {
    suspend operator fun invoke(): Unit? {
        return plugin.bleScanningSink?.success(
            mapOf(
                "connectState" to "onNewDeviceOnline",
                "vid" to vid,
                "pid" to pid,
            ),
        )
    }
}
