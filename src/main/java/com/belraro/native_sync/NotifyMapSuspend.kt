/*
 * Forwards the held map to the plugin's firmwareUpdateSink, skipped when that sink is null.
 */
package com.belraro.native_sync

internal class NotifyMapSuspend(
    private val plugin: NativeSyncPlugin,
    private val map: Map<*, *>,
) {
    suspend operator fun invoke() {
        plugin.firmwareUpdateSink?.success(map)
    }
}
