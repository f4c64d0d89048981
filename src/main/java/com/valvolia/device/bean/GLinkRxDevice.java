/*
 * Holds the state of a receiver and up to four numbered transmitters as public fields, and drives
 * step-by-step attribute fetching for it. missingAttribute checks inherited status flags in a
 * fixed priority order. It returns a code from 1 to 8 for the first flag equal to 1, or 0 when
 * none is. getDeviceInfoByMissingAttribute turns that same code into one native request addressed
 * by vid, pid and ch_id. The constructor clears the language-entry and serial-number flags, so
 * those two steps are skipped unless something sets them back to 1.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class GLinkRxDevice extends CFDLinkDevice {

    /**
     * The UI, RF and RK versions below start at -1, but the DSP version starts at Java's default
     * 0, so a test for "not yet set" has to differ between them.
     */
    public int GLink_RX_DSP_VERSION;
    public int GLink_RX_UI_VERSION = -1;
    public int GLink_RX_RF_VERSION = -1;
    public int GLink_RX_RK_VERSION = -1;
    public byte[] GLink_RX_SN;
    public int GLink_RX_CHARGING;
    public int GLink_RX_VOL_MODEL;
    public int GLink_RX_TIME_CODE_STATUS;
    public int GLink_RX_TIME_CODE_MODEL;
    public int GLink_RX_STA;
    public int GLink_RX_RESET;
    public byte[] GLink_RX_CAMERA_PRESETS;
    public int GLink_RX_CAHNNEL_MODE;
    public int GLink_RX_NOISE_REDUCE_STATUS;
    public int GLink_RX_NOISE_REDUCE_LEVEL;
    public int GLink_RX_AUTO_REC;
    public int GLink_RX_32_BIT_REC;
    public int GLink_RX_CHID_MODEL;
    /**
     * From here on, most transmitter fields come in numbered sets of four, TX1 to TX4, with one
     * field per number.
     */
    public int GLink_RX_TX1_COMMUNICATION_STATUS;
    public int GLink_RX_TX2_COMMUNICATION_STATUS;
    public int GLink_RX_TX3_COMMUNICATION_STATUS;
    public int GLink_RX_TX4_COMMUNICATION_STATUS;
    public int GLink_RX_LOW_GAIN;
    public byte[] GLink_RX_TIME_SETTING;
    public byte[] GLink_RX_TIME_CODE_SETTING;
    public int GLink_TX1_CHARGING;
    public int GLink_TX2_CHARGING;
    public int GLink_TX3_CHARGING;
    public int GLink_TX4_CHARGING;
    public byte[] GLink_RX_VOL_NUM;
    public int GLink_RX_GAIN;
    public int GLink_RX_SPEAKER;
    public int GLink_RX_MIC_GAIN;
    public int GLink_RX_FRAME_RATE;
    public int GLink_RX_ANT_INS;
    public int GLink_RX_GAIN_MODEL;
    public int GLink_RX_OPERATING_MODEL;
    public int GLink_RX_BACKGROUND_LIGHT;
    public int GLink_RX_AUTO_GAIN;
    public int GLink_RX_PORT_INS;
    public int GLink_RX_BACKGROUND_TIME;
    public int GLink_RX_STEREO_MONITORING;
    public int GLink_TX1_GAIN;
    public int GLink_TX2_GAIN;
    public int GLink_TX3_GAIN;
    public int GLink_TX4_GAIN;
    public int GLink_TX1_NOISE_REDUCE_STATUS;
    public int GLink_TX2_NOISE_REDUCE_STATUS;
    public int GLink_TX3_NOISE_REDUCE_STATUS;
    public int GLink_TX4_NOISE_REDUCE_STATUS;
    public int GLink_TX1_MUTE;
    public int GLink_TX2_MUTE;
    public int GLink_TX3_MUTE;
    public int GLink_TX4_MUTE;
    public byte[] GLink_TX1_MAX_MEM;
    public byte[] GLink_TX2_MAX_MEM;
    public byte[] GLink_TX3_MAX_MEM;
    public byte[] GLink_TX4_MAX_MEM;
    public byte[] GLink_TX1_REMAIN_MEM;
    public byte[] GLink_TX2_REMAIN_MEM;
    public byte[] GLink_TX3_REMAIN_MEM;
    public byte[] GLink_TX4_REMAIN_MEM;
    public int GLink_TX1_SIGNAL;
    public int GLink_TX2_SIGNAL;
    public int GLink_TX3_SIGNAL;
    public int GLink_TX4_SIGNAL;
    public int GLink_TX1_REC_TIME;
    public int GLink_TX2_REC_TIME;
    public int GLink_TX3_REC_TIME;
    public int GLink_TX4_REC_TIME;
    public byte[] GLink_TX1_SN;
    public byte[] GLink_TX2_SN;
    public byte[] GLink_TX3_SN;
    public byte[] GLink_TX4_SN;
    public byte[] GLink_TX1_VERSION;
    public byte[] GLink_TX2_VERSION;
    public byte[] GLink_TX3_VERSION;
    public byte[] GLink_TX4_VERSION;
    public int GLink_TX1_RECORDING;
    public int GLink_TX2_RECORDING;
    public int GLink_TX3_RECORDING;
    public int GLink_TX4_RECORDING;
    public int GLink_TX1_DSP_VERSION;
    public int GLink_TX2_DSP_VERSION;
    public int GLink_TX3_DSP_VERSION;
    public int GLink_TX4_DSP_VERSION;
    public int GLink_TX1_STA;
    public int GLink_TX2_STA;
    public int GLink_TX3_STA;
    public int GLink_TX4_STA;
    public int GLink_TX1_NOISE_REDUCE_LEVEL;
    public int GLink_TX2_NOISE_REDUCE_LEVEL;
    public int GLink_TX3_NOISE_REDUCE_LEVEL;
    public int GLink_TX4_NOISE_REDUCE_LEVEL;
    public int GLink_TX1_FORMAT_FLAG;
    public int GLink_TX2_FORMAT_FLAG;
    public int GLink_TX3_FORMAT_FLAG;
    public int GLink_TX4_FORMAT_FLAG;
    public int GLink_TX1_SETTING_USE;
    public int GLink_TX2_SETTING_USE;
    public int GLink_TX3_SETTING_USE;
    public int GLink_TX4_SETTING_USE;


    /**
     * Only the flags set here differ from the inherited defaults; with isDeviceSnAttrs at 0,
     * missingAttribute will not return 5 until that flag becomes 1.
     */
    public GLinkRxDevice() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
        isDeviceSnAttrs = 0;
    }

    /**
     * Only a flag exactly equal to 1 counts as pending; 0 or any other value is passed over. The
     * earliest pending step wins: with isDeviceInfoAttrs 0, isDeviceNameAttrs 1 and isNeedGetAttrs
     * 1, the result is 3, and the value fetch waits until the name flag changes.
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
        // Reached only when no flag is 1; the dispatcher below treats 0 as its default case and
        // sends nothing.
        return 0;
    }

    /**
     * Each code from missingAttribute maps to exactly one native call using this device's vid, pid
     * and ch_id; codes outside 1 to 8, including 0, fall to default. No flag is cleared here, so
     * calling missingAttribute again before the flag changes returns the same code.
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
                // isCanAttIDGetAttr picks between two request families for the subscribe step, and
                // the same flag decides step 8, so both steps use the same family for a given flag
                // value.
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
            default:
                break;
        }
    }

    @Override
    public void restoreSubscribeDeviceAttr() {

    }

    /**
     * A fixed 1 is passed alongside groupId to the native call; the group is not stored here, so
     * getGroupSet keeps returning the old bmGroup until that field changes.
     */
    @Override
    public void setGroupSet(int groupId) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, groupId);
    }

    /**
     * Reads the inherited bmGroup, not the argument last given to setGroupSet.
     */
    @Override
    public int getGroupSet() {
        return this.bmGroup;
    }

}
