package com.valvolia.device

import kotlinx.coroutines.delay
import java.util.Calendar

internal suspend fun syncPhoneTimeToDeviceTask() {
    DeviceManager.currentConnectedCFDLinkDevice.values.forEach {
        val timeAttribute = it.getDeviceAttributeByName("SyncTime")
        if (timeAttribute != null) {
            val calendar: Calendar = Calendar.getInstance()
            val tzo = calendar.get(Calendar.ZONE_OFFSET)
            val dstoff = calendar[Calendar.DST_OFFSET]
            // Local offset in seconds. For example, a 3,600,000 ms zone offset plus a 3,600,000 ms
            // DST offset gives 7200.
            val iSecAdjust = (tzo + dstoff) / 1000
            // local wall-clock seconds, shifted back by a fixed 8 hour offset
            val query: Long = System.currentTimeMillis() / 1000 + iSecAdjust - 28800
            CFDLinkNativeJni.setCFDLinkDeviceAttr(
                it.vid, it.pid, it.ch_id, timeAttribute.getPath() , query.toString()
            )
        }
        // Pauses 200 ms after every device, including those without a SyncTime attribute.
        delay(200)
    }
}
