/*
 * Waits a rate-based interval, then requests the group-set path from the native layer if the
 * language entry contains "Group Set".
 */
package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice
import kotlinx.coroutines.delay

internal suspend fun updateDeviceLanguageEntryTask(device:CFDLinkDevice, vid: Int, pid: Int, ch_id: Int) {
    // Spaces calls by device rate: qps 5 gives 200 ms.
    delay((1000 / device.qps).toLong())
    val languageEntry = device.languageEntry
    if (languageEntry.contains("Group Set")) {
        CFDLinkNativeJni.getGroupSetPath(
            vid, pid, ch_id
        )
    }
    delay(200)
}
