/*
 * Pushes the phone's current time, as decimal seconds text, to each connected device that exposes
 * a SyncTime attribute, through the native setter at that attribute's path.
 */
package com.valvolia.device

import kotlinx.coroutines.delay
import java.util.Calendar

internal suspend fun syncPhoneTimeToDeviceTask() {
    DeviceManager.currentConnectedCFDLinkDevice.values.forEach {
        val timeAttribute = it.getDeviceAttributeByName("SyncTime")
        if (timeAttribute != null) {
            val calendar: Calendar = Calendar.getInstance()
            val zoneOffset = calendar.get(Calendar.ZONE_OFFSET)
            val dstOffset = calendar[Calendar.DST_OFFSET]
            // Zone plus daylight-saving offset, converted from milliseconds to seconds; for
            // example, UTC+2 with DST active gives (3600000 + 3600000) / 1000 = 7200.
            val offsetSeconds = (zoneOffset + dstOffset) / 1000
            // local wall-clock seconds, shifted back by a fixed 8 hour offset
            val seconds: Long = System.currentTimeMillis() / 1000 + offsetSeconds - 28800
            CFDLinkNativeJni.setCFDLinkDeviceAttr(
                it.vid, it.pid, it.ch_id, timeAttribute.getPath() , seconds.toString()
            )
        }
        // This pause runs for every device, including those without SyncTime.
        delay(200)
    }
}
