/*
 * Sends the held map to the same firmwareUpdateSink that NotifyMapSuspend uses; skipped when it is
 * null.
 */
package com.belraro.native_sync

internal class NotifyEventSuspend(
    private val plugin: NativeSyncPlugin,
    private val map: Map<*, *>,
) {
    suspend operator fun invoke() {
        plugin.firmwareUpdateSink?.success(map)
    }
}
