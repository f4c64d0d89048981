package com.valvolia.device.bean;

/**
 * Names the custom attributes that CFDLinkNativeJni reports for BlinkMe RX UC (RXUC*) and GLink RX
 * (time code) devices.
 */
public enum CustomMsgId {
    RXUCGAIN,
    RXUCCHANNELMODE,
    RXUCMUTEMODE,
    RXUCPHONESPEAKER,
    RXUCTX1RECORDINFO,
    RXUCTX2RECORDINFO,
    RXUCTX1SBINFO,
    RXUCTX2SBINFO,
    RXUCGROUPSET,
    RXUCBINDINFO,
    GLINKRXTIMECODESETTING
}
