/*
 * Models one device with the same narrowed fetch sequence and group handling as the mini pro
 * model, plus separate mute fields for each transmitter. Its constructor clears the language
 * entry, name and alias flags, so missingAttribute walks only info, version, SN, subscription and
 * the all-values read. getDeviceInfoByMissingAttribute turns each returned index into one native
 * request for vid, pid and ch_id.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class BoYaMiniXDevice extends CFDLinkDevice {

    /**
     * With these flags at 0, a fresh instance asks for index 1 first and then 4, 5, 7 and 8 as
     * each flag is cleared.
     */
    public BoYaMiniXDevice() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
        isDeviceAliasAttrs = 0;
        isDeviceNameAttrs = 0;
    }

    /**
     * Public state fields with no accessors; this class neither reads nor writes them, so each
     * holds 0 or null until assigned.
     */
    public int BMG_TX1_SIGNAL;
    public int BMG_TX2_SIGNAL;
    public int BMG_TX1_STA;
    public int BMG_TX2_STA;
    public int BMG_TX1_CHARGING;
    public int BMG_TX2_CHARGING;
    public int BMG_TX_VOL_MODEL;
    public int BMG_TX_LED_MODEL;
    public int BMG_TX_MUTE_MODEL;
    public int BMG_TX_AUTO_GAIN_MODEL;
    public int BMG_TX_AUTO_CLOSE_MODEL;
    public int BMG_TX_NOISE_REDUCE_LEVEL;
    public int BMG_TX1_MUTE;
    public int BMG_TX2_MUTE;

    public int BMG_TX1_VOICE;
    public int BMG_TX2_VOICE;

    public int BMG_RX_STA;
    public int BMG_RX_SPEAKER;
    public int BMG_RX_HP_GAIN;
    public int BMG_RX_RESET;
    public int BMG_RX_CHARGING;
    public int BMG_RX_AUTO_CLOSE_MODEL;
    public byte[] BMG_RX_CAMERA_PRESETS;
    public int BMG_RX_CHANNEL_MODE;

    public int BMG_RX_TX1_ONLINE_STATUS;
    public int BMG_RX_TX2_ONLINE_STATUS;
    public byte[] BMG_TX_SOUND_MODEL_DEF;

    /**
     * Checks the flags in the fixed order 1 to 8 and returns the first index still at 1, or 0 once
     * all are cleared.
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
     * Indexes outside 1 to 8 fall through the switch and send nothing.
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
                // isCanAttIDGetAttr chooses between the attribute-ID describe or value requests
                // and the general subscribe or value requests.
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
     * Empty, so flags 2 and 7 are not re-armed and stay 0 once cleared.
     */
    @Override
    public void restoreSubscribeDeviceAttr() {
    }

    /**
     * Always writes the group through the native call with a fixed 1 argument, with no path-based
     * branch.
     */
    @Override
    public void setGroupSet(int set) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, set);
    }

    /**
     * Returns the cached bmGroup, which this setter does not touch.
     */
    @Override
    public int getGroupSet() {
        return bmGroup;
    }
}
