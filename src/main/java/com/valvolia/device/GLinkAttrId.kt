package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice

/**
 * Attribute parser for GLinkRxDevice. No GLink attribute ids are known, so no field is written.
 */
object GLinkAttrId {
    fun combineGLinkDeviceAttribute(attrId: Int, device: CFDLinkDevice, value: ByteArray) {
    }
}
