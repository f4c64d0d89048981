/*
 * Attribute IDs for fp, pp and DECT values, declared out of numeric order. fp IDs span 0x01 to
 * 0x14, and pp IDs take 0x03 to 0x05, 0x12 and 0x1e to 0x25.
 */
package com.valvolia.device;

class WiTalkNightAttrId {
    public static final int fpSta = 0x01;
    public static final int fpCharging = 0x02;
    /**
     * ppNetWorkStatus, ppPairNum and ppMaxNum take 0x05, 0x04 and 0x03, which is the reverse of
     * their declaration order.
     */
    public static final int ppNetWorkStatus = 0x05;
    public static final int ppPairNum = 0x04;
    public static final int ppMaxNum = 0x03;
    public static final int fpMute = 0x06;
    // 配对码
    public static final int fpCodeMatching = 0x07;
    // 清除配对
    public static final int fpCodeClearing = 0x08;
    // DECT频段
    public static final  int DECTFrequencyBand = 0x09;
    // 设置喊话
    public static final int fpConferenceMuteControl = 0x0a;
    /**
     * This follows fpConferenceMuteControl at 0x0a, and the fp run continues through 0x0f.
     */
    public static final int fpBroadcast = 0x0b;
    // 分机mcu版本
    public static final  int fpMCUVersion = 0x0c;
    // 分机语音包和协议
    public static final int fpAvdOrTeLinkVersion = 0x0d;
    // 分机语音包版本
    public static final int fpVoicePackVersion = 0x0e;
    // 复位
    public static final int fpReset = 0x0f;
    // 无线升级
    public static final int fpToSlaveUpgrade = 0x11;
    // 分机升级状态
    public static final int fpUpgradeProgress = 0x13;
    /**
     * No ID is assigned to 0x10 or to 0x15 through 0x1d.
     */
    public static final int fpIsBelongPPConnect = 0x14;

    // 主机离线、在线、连接中状态
    public static final  int ppSta = 0x1e;
    public static final int ppCharging = 0x1f;
    public static final int ppMCUVersion = 0x20;
    public static final int ppAvdOrTeLinkVersion = 0x21;
    public static final  int ppVoicePackVersion = 0x22;
    public static final  int ppUpgradeProgress = 0x23;
    /**
     * ppMicMuteControl sits at 0x12, between fp IDs 0x11 and 0x13, outside the pp block that
     * starts at 0x1e.
     */
    public static final int ppMicMuteControl = 0x12;
    public static final int ppFinder = 0x24;
    public static final  int ppSingleNetWorkStatus = 0x25;

    public WiTalkNightAttrId() {}
}
