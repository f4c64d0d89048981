/*
 * Models a device whose BM2_ fields hold its settings, states, serial numbers and versions as ints
 * or raw bytes. Fetching device information runs through two methods. missingAttribute returns the
 * code of the first inherited flag equal to 1, or 0. getDeviceInfoByMissingAttribute sends the
 * CFDLinkNativeJni request for that code using vid, pid and ch_id. The constructor clears only the
 * language-entry flag, so code 2 is skipped unless that flag becomes 1 again. Group changes go to
 * the native layer, while getGroupSet reads the inherited bmGroup.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class BoYaMic2Device extends CFDLinkDevice {

    public BoYaMic2Device() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
    }



    public int BM2_TX_LOW_CUT_MODEL;
    public int BM2_TX2_USB;
    public int BM2_TX1_USB;


    public int BM2_RX_SINGLE_LOCK;
    public int BM2_RX_RESET;
    public int BM2_RX_LANGUAGE;
    public int BM2_RX_HP_GAIN;

    public int BM2_RX_BACKGROUND_TIME;
    public int BM2_RX_HP_INPUT;
    public int BM2_RX_OUTPUT_TYPE;
    public int BM2_RX_PAIR_EN;
    public int BM2_RX_CHARGING;
    public int BM2_RX_SCREEN_LIGHT;
    public int BM2_RX_STA;
    public int BM2_RX_AUTO_CLOSE_MODEL;
    public int BM2_RX_CHANNEL_MODE;
    public int BM2_RX_TX1_ONLINE_STATUS;
    public int BM2_RX_TX2_ONLINE_STATUS;
    public int BM2_RX_SINGLE_REC;
    public int BM2_RX_SPEAKER;
    public int BM2_RX_UPDATE_STATE;
    public int BM2_TX2_STA;
    public int BM2_TX1_RECORDING;

    public int BM2_TX_ANTI_ACCIDENTAL_TOUCH_PROTECTION;
    public int BM2_TX_REC_32_BIT_MODEL;
    /**
     * Byte-array fields such as this one are null until assigned, and their length and layout are
     * not checked in this class.
     */
    public byte[] BM2_TX_SOUND_MODEL_DEF;
    public int BM2_TX_VOL_MODEL;
    public int BM2_TX_NOISE_REDUCE_LEVEL;
    public int BM2_TX_AUTO_REC_MODEL;
    public int BM2_TX2_VOICE;
    public byte[] BM2_TX2_REC_TIME;
    public byte[] BM2_TX2_MAX_TIME;
    public int BM2_TX2_GAIN;
    public int BM2_TX2_FORMAT_FLAG;
    public int BM2_TX2_CHARGING;
    public int BM2_TX_LED_MODEL;
    public int BM2_TX_AUTO_CLOSE_MODEL;
    public int BM2_TX2_MUTE;
    public int BM2_TX2_SIGNAL;
    public int BM2_TX2_RECORDING;
    public int BM2_TX_AUTO_GAIN_MODEL;
    public byte[] BM2_RX_CAMERA_PRESETS;
    public int BM2_TX1_VOICE;
    public byte[] BM2_TX1_MAX_TIME;
    public byte[] BM2_TX1_REC_TIME;
    public int BM2_TX1_FORMAT_FLAG;
    public int BM2_TX1_GAIN;
    public int BM2_TX1_MUTE;
    public int BM2_TX1_STA;
    public int BM2_TX1_SIGNAL;
    public int BM2_TX1_CHARGING;

    public byte[] BM2_RX_TIME_SETTING;


    /**
     * Serial number and version bytes are kept in separate fields for each of the three units, so
     * each unit's values can differ.
     */
    public byte[] BM2_TX1_SN;
    public byte[] BM2_TX1_VERSION;

    public byte[] BM2_TX2_SN;
    public byte[] BM2_TX2_VERSION;

    public byte[] BM2_RX_SN;
    public byte[] BM2_RX_VERSION;


    @Override
    public int missingAttribute() {
        // Checks run from 1 to 8 and stop at the first flag equal to 1. With the describe flag at
        // 0 and both the alias and get-attributes flags at 1, the answer is 6. A value other than
        // 1 counts as not missing.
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
        }

        else if (isNeedGetAttrs == 1) {
            return 8;
        } else {
            return 0;
        }
    }

    @Override
    public void getDeviceInfoByMissingAttribute(int attribute) {

        // Each case maps one code from missingAttribute to one native request, and codes 7 and 8
        // use isCanAttIDGetAttr to choose between two requests. A 0 or any unlisted code sends
        // nothing.
        switch (attribute) {
            case 1:
                CFDLinkNativeJni.requestDeviceDescribe(vid, pid, ch_id);
                break;
            case 2:
                CFDLinkNativeJni.getDeviceAttrLanguageEntry(this.vid, this.pid, this.ch_id);
                break;
            case 3:
                CFDLinkNativeJni.createDeviceNameMsgPacket(this.vid, this.pid, this.ch_id);
                break;
            case 4:
                CFDLinkNativeJni.createDeviceSysVerMsgPacket(this.vid, this.pid, this.ch_id);
                break;
            case 5:
                CFDLinkNativeJni.readDevSnCode(this.vid, this.pid, this.ch_id);
                break;
            case 6:
                CFDLinkNativeJni.getDeviceAliasName(this.vid, this.pid, this.ch_id);
                break;
            case 7:
                if(isCanAttIDGetAttr){ CFDLinkNativeJni.BoyaMicDeviceDescribe(vid, pid, ch_id);
                }else CFDLinkNativeJni.subscribeDeviceAttr(vid, pid, ch_id);
                break;
            case 8:
                if(isCanAttIDGetAttr){ CFDLinkNativeJni.getBOYAMicAllValueAttr(vid, pid, ch_id);
                }else CFDLinkNativeJni.getAttrsValue(vid, pid, ch_id);
                break;
            default:
                break;
        }

    }
    @Override
    public int getGroupSet(){
        return bmGroup;
    }
    @Override
    public void setGroupSet(int group){
        // The constant 1 and the group are handed to the native call, and bmGroup stays unchanged
        // here, so getGroupSet keeps returning the earlier value until bmGroup is assigned.
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid,pid,ch_id,1,group);
    }

    /**
     * Leaves every flag as it is.
     */
    @Override
    public void restoreSubscribeDeviceAttr() {

    }

}
