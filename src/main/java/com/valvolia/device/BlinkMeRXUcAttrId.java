/*
 * Consecutive attribute IDs 0x01 to 0x0a with no gaps. Each TX1/TX2 pair takes adjacent values:
 * 0x05/0x06 and 0x07/0x08.
 */
package com.valvolia.device;

class BlinkMeRXUcAttrId {

    public static final int RXUCGAIN = 0x01;
    public static final int RXUCCHANNELMODE = 0x02;
    public static final int RXUCMUTEMODE = 0x03;
    public static final int RXUCPHONESPEAKER = 0x04;
    public static final int RXUCTX1RECORDINFO = 0x05;
    public static final int RXUCTX2RECORDINFO = 0x06;
    public static final int RXUCTX1SBINFO = 0x07;
    public static final int RXUCTX2SBINFO = 0x08;
    public static final int RXUCGROUPSET = 0x09;
    public static final  int RXUCBINDINFO = 0x0a;

    public BlinkMeRXUcAttrId() {}
}
