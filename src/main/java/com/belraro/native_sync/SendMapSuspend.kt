/*
 * Forwards the held map to the plugin's singleDeviceAttrSink, yielding null when that sink is
 * null.
 */
package com.belraro.native_sync

internal class SendMapSuspend(
    private val plugin: NativeSyncPlugin,
    private val map: Map<*, *>,
) {
    suspend operator fun invoke(): Unit? {
        return plugin.singleDeviceAttrSink?.success(map)
    }
}
