/*
 * Integer attribute IDs grouped into numeric blocks. 1 to 10 hold the M1TX1 values and 17 to 26
 * the M1TX2 values, whose suffixes follow the same order. 33 and above hold the receive-side and
 * update values.
 */
package com.valvolia.device;

class BlinkM1AttrId {

    public static final int    M1TX1GAIN = 1;
    public static final int    M1TX1AUTOGAIN = 2;
    public static final int    M1TX1MUTEMODE = 3;
    public static final int    M1TX1EQADJUST = 4;
    public static final int    M1TX1LIMITER = 5;
    public static final int    M1TX1INPUTMODE = 6;
    public static final int    M1TX1STA = 7;
    public static final int    M1TX1CHARGING = 8;
    public static final int    M1TX1SIGNAL = 9;
    public static final int    M1TX1LOWCUT = 10;

    /**
     * Each ID here is its M1TX1 counterpart plus 16, for example M1TX2LOWCUT 26 = M1TX1LOWCUT 10 +
     * 16.
     */
    public static final int    M1TX2GAIN = 17;
    public static final int    M1TX2AUTOGIAN = 18;
    public static final int    M1TX2MUTEMODE = 19;
    public static final int    M1TX2EQADJUST = 20;
    public static final int    M1TX2LIMITER = 21;
    public static final int    M1TX2INPUTMODE = 22;
    public static final int    M1TX2STA  = 23;
    public static final int    M1TX2CHARGING = 24;
    public static final int    M1TX2SIGNAL = 25;
    public static final int    M1TX2LOWCUT = 26;

    /**
     * The numbering runs on from 33 to 39, skips 40, and resumes with RXLOWCUT at 41.
     */
    public static final int    M1RXGAIN = 33;
    public static final int    M1RXREDUCTIONMODE = 34;
    public static final int    M1CAHNNELMODE = 35;
    public static final int    M1PUTOUTSIDE = 36;//同步状态


    public static final int    RXSTA = 37;
    public static final int    RXCHARGING = 38;
    public static final int    RXSAFETYTRACK = 39;
    public static final int    RXLOWCUT  =  41;
    public static final int    RXTONEMODE = 42;
    /**
     * These three continue the sequence at 43 to 45, directly after RXTONEMODE.
     */
    public static final int    M1UPDATEPROGRESS = 43;
    public static final int    M1UPDATESTATUS = 44;
    public static final int    M1UPDATETAKETIME = 45 ;

    public BlinkM1AttrId() {}
}
