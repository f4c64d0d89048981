/*
 * Holds receiver and two-transmitter state as public fields and drives the step-by-step attribute
 * fetch. missingAttribute reports the first inherited flag equal to 1 as a code from 1 to 8,
 * checked in a fixed priority order, and returns 0 when none is. getDeviceInfoByMissingAttribute
 * sends the one native request that matches the code. The constructor clears only the
 * language-entry flag, so the name, version, serial and alias steps still follow the inherited
 * flags.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class OMic2Device extends CFDLinkDevice {
    public int OM2_RX_STA;
    public int OM2_RX_TX1_ONLINE_STATUS;
    public int OM2_RX_TX2_ONLINE_STATUS;
    public int OM2_RX_CHARGING;
    public byte[] OM2_RX_SN;
    public byte[] OM2_RX_VERSION;
    public int OM2_RX_CHANNEL_MODE;
    public int OM2_RX_OUTPUT_TYPE;
    public int OM2_RX_HP_GAIN;
    public byte[] OM2_RX_CAMERA_PRESETS;
    public int OM2_RX_PAIR_EN;
    public int OM2_RX_SPEAKER;
    public int OM2_RX_RESET;
    public int OM2_RX_AUTO_CLOSE_MODEL;
    public int OM2_TX1_STA;
    public int OM2_TX2_STA;
    public int OM2_TX1_MUTE;
    public int OM2_TX2_MUTE;
    /**
     * Noise-reduce level, low cut, volume, auto gain, auto close, LED and sound model each have
     * one field rather than a TX1/TX2 pair, unlike mute, charging and signal.
     */
    public int OM2_TX_NOISE_REDUCE_LEVEL;
    public int OM2_TX1_CHARGING;
    public int OM2_TX2_CHARGING;
    public int OM2_TX1_SIGNAL;
    public int OM2_TX2_SIGNAL;
    public int OM2_TX_LOW_CUT_MODEL;
    public int OM2_TX_VOL_MODEL;
    public int OM2_TX1_VOICE;
    public int OM2_TX2_VOICE;
    public byte[] OM2_TX1_VERSION;
    public byte[] OM2_TX2_VERSION;
    public byte[] OM2_TX1_SN;
    public byte[] OM2_TX2_SN;
    public int OM2_TX_AUTO_GAIN_MODEL;
    public int OM2_TX_AUTO_CLOSE_MODEL;
    public int OM2_TX_LED_MODEL;
    public byte[] OM2_TX_SOUND_MODEL_DEF;

    /**
     * Setting isLanguageEntryAttrs to 0 removes code 2 from missingAttribute's results until the
     * flag is set to 1.
     */
    public OMic2Device() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
    }

    /**
     * Example: info 0, language 0, name 0, version 1 and serial 1 returns 4, because the earlier
     * check wins; the serial step waits for the version flag to leave 1.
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
     * Code 0 from missingAttribute lands in default and sends nothing, as does any value below 1
     * or above 8.
     */
    @Override
    public void getDeviceInfoByMissingAttribute(int type) {
        switch (type) {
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
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.BoyaMicDeviceDescribe(vid, pid, ch_id);
                } else {
                    CFDLinkNativeJni.subscribeDeviceAttr(vid, pid, ch_id);
                }
                break;
            // For the value fetch, isCanAttIDGetAttr chooses the attribute-ID request over the
            // generic one, and the same choice is made for step 7.
            case 8:
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.getBOYAMicAllValueAttr(vid, pid, ch_id);
                } else {
                    CFDLinkNativeJni.getAttrsValue(vid, pid, ch_id);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void restoreSubscribeDeviceAttr() {

    }

    /**
     * The native call receives 1 and groupId; since the group is not stored here, getGroupSet
     * reflects bmGroup, not this argument.
     */
    @Override
    public void setGroupSet(int groupId) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, groupId);
    }

    @Override
    public int getGroupSet() {
        return this.bmGroup;
    }

}
