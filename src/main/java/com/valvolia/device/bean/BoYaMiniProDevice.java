/*
 * Models one device whose readings live in public fields, and narrows the base class's fetch
 * sequence. The constructor clears the language entry, name and alias flags. As a result,
 * missingAttribute walks only device info, version, SN, subscription and the all-values read. Each
 * index it returns goes to getDeviceInfoByMissingAttribute, which sends the matching native
 * request for vid, pid and ch_id. Group set is written by a direct native call and read back from
 * bmGroup.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class BoYaMiniProDevice extends CFDLinkDevice {

    /**
     * Clearing these flags means missingAttribute skips indexes 2, 3 and 6: for a fresh instance
     * the first call returns 1, and once that flag is cleared the next is 4 rather than 2.
     */
    public BoYaMiniProDevice() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
        isDeviceAliasAttrs = 0;
        isDeviceNameAttrs = 0;
    }

    /**
     * Public state fields with no accessors; nothing in this class reads or writes them, so each
     * stays 0 or null until assigned.
     */
    public int BMG_TX1_SIGNAL;
    public int BMG_TX2_SIGNAL;
    public int BMG_TX1_STA;
    public int BMG_TX2_STA;
    public int BMG_TX1_CHARGING;//充电状态
    public int BMG_TX2_CHARGING;//充电状态
    public int BMG_TX_VOL_MODEL;
    public int BMG_TX_LED_MODEL;
    public int BMG_TX_MUTE_MODEL;//静音
    public int BMG_TX_AUTO_GAIN_MODEL;//自动增益
    public int BMG_TX_AUTO_CLOSE_MODEL;
    public int BMG_TX_NOISE_REDUCE_LEVEL;//降噪
    public byte[] BMG_TX_SOUND_MODEL_DEF;

    public int BMG_TX1_VOICE;//MIC的音量
    public int BMG_TX2_VOICE;//MIC的音量

    public int BMG_RX_STA;
    public int BMG_RX_SPEAKER;//喇叭音量
    public int BMG_RX_HP_GAIN;//耳机音量
    public int BMG_RX_RESET;
    public int BMG_RX_CHARGING;//充电状态
    public int BMG_RX_AUTO_CLOSE_MODEL;
    public byte[] BMG_RX_CAMERA_PRESETS;//摄像头绑定
    public int BMG_RX_CHANNEL_MODE;//音频通道的属性

    public int BMG_RX_TX1_ONLINE_STATUS;//音频通道在线状态
    public int BMG_RX_TX2_ONLINE_STATUS;//音频通道在线状态

    /**
     * Returns the first index whose flag is still 1, checked from 1 up to 8, or 0 when none is;
     * indexes 2, 3 and 6 come back only if their flag is set to 1 again.
     */
    @Override
    public int missingAttribute() {
        if (isDeviceInfoAttrs == 1) {
            return 1;
        } else if (isLanguageEntryAttrs == 1) {
            return 2;
        } else if (isDeviceNameAttrs == 1) {
            return 3;
        } else if (isDeviceVersionAttrs == 1) {
            return 4;
        } else if (isDeviceSnAttrs == 1) {
            return 5;
        } else if (isDeviceAliasAttrs == 1) {
            return 6;
        } else if (subscribeDeviceAttr == 1) {
            return 7;
        } else if (isNeedGetAttrs == 1) {
            return 8;
        }
        return 0;
    }

    /**
     * An index outside 1 to 8 matches no case and sends nothing.
     */
    @Override
    public void getDeviceInfoByMissingAttribute(int attributeIndex) {
        switch (attributeIndex) {
            case 1:
                CFDLinkNativeJni.requestDeviceDescribe(vid, pid, ch_id);
                break;
            case 2:
                CFDLinkNativeJni.getDeviceAttrLanguageEntry(vid, pid, ch_id);
                break;
            case 3:
                CFDLinkNativeJni.createDeviceNameMsgPacket(vid, pid, ch_id);
                break;
            case 4:
                CFDLinkNativeJni.createDeviceSysVerMsgPacket(vid, pid, ch_id);
                break;
            case 5:
                CFDLinkNativeJni.readDevSnCode(vid, pid, ch_id);
                break;
            case 6:
                CFDLinkNativeJni.getDeviceAliasName(vid, pid, ch_id);
                break;
            case 7:
                // For 7 and 8, isCanAttIDGetAttr picks the attribute-ID requests; otherwise the
                // general subscribe or value requests are sent.
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.BoyaMicDeviceDescribe(vid, pid, ch_id);
                } else {
                    CFDLinkNativeJni.subscribeDeviceAttr(vid, pid, ch_id);
                }
                break;
            case 8:
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.getBOYAMicAllValueAttr(vid, pid, ch_id);
                } else {
                    CFDLinkNativeJni.getAttrsValue(vid, pid, ch_id);
                }
                break;
        }
    }

    /**
     * Empty, so the subscription and language entry flags stay cleared instead of being set back
     * to 1 as the base version does.
     */
    @Override
    public void restoreSubscribeDeviceAttr() {
    }

    /**
     * Skips the base class's simple-attribute check and path write, always using the direct native
     * call with a fixed 1 argument.
     */
    @Override
    public void setGroupSet(int set) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, set);
    }

    /**
     * Returns the cached bmGroup; setGroupSet here does not change it.
     */
    @Override
    public int getGroupSet() {
        return bmGroup;
    }
}
