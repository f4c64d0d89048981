/*
 * Models a device whose BMG_ fields hold its settings and states, and steps through fetching its
 * device information over the native link. missingAttribute returns the code of the first
 * inherited flag equal to 1, in the order describe, language entry, name, version, serial, alias,
 * subscribe, get attributes. getDeviceInfoByMissingAttribute then sends the CFDLinkNativeJni
 * request for that code. The constructor zeroes the language-entry, alias and name flags, so codes
 * 2, 3 and 6 come up only if those flags are set to 1 again. Group writes go to the native layer,
 * and reads return the inherited bmGroup.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class BoYaMagicDevice extends CFDLinkDevice {

    public BoYaMagicDevice() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;

        isDeviceAliasAttrs = 0;
        isDeviceNameAttrs = 0;
    }

    public int BMG_RX_CHARGING;
    public int BMG_TX1_CHARGING;
    public int BMG_TX2_CHARGING;

    public int BMG_RX_STA;
    public int BMG_TX1_STA;
    public int BMG_TX2_STA;

    public int BMG_TX_MUTE_MODEL;

    /**
     * The byte[] fields stay null until assigned, so read them with a null check; the int fields
     * start at 0.
     */
    public byte[] BMG_TX_SOUND_MODEL_DEF;

    public byte[] BMG_RX_CAMERA_PRESETS;

    public int BMG_RX_SPEAKER;

    public int BMG_TX1_VOICE;

    public int BMG_TX2_VOICE;

    public int BMG_RX_HP_GAIN;
    public int BMG_TX_VOL_MODEL;

    public int BMG_TX_NOISE_REDUCE_LEVEL;

    public int BMG_TX_AUTO_GAIN_MODEL;

    public int BMG_TX_AUTO_CLOSE_MODEL;

    public int BMG_TX_LED_MODEL;

    public int BMG_RX_AUTO_CLOSE_MODEL;



    public int BMG_RX_CHANNEL_MODE;

    public int BMG_TX1_SIGNAL;

    public int BMG_TX2_SIGNAL;

    public int BMG_RX_TX1_ONLINE_STATUS;

    public int BMG_RX_TX2_ONLINE_STATUS;

    public int BMG_RX_RESET;

    @Override
    public int missingAttribute() {
        // Example: isDeviceInfoAttrs 0, isDeviceVersionAttrs 1 and subscribeDeviceAttr 1 gives 4.
        // Code 7 follows only after the version, serial and alias flags have left 1.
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
                // When isCanAttIDGetAttr is true, BoyaMicDeviceDescribe is used instead of
                // subscribeDeviceAttr. Case 8 makes the same choice between getBOYAMicAllValueAttr
                // and getAttrsValue.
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
        // bmGroup is not touched, so getGroupSet still returns the earlier group until bmGroup is
        // assigned.
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid,pid,ch_id,1,group);
    }

    /**
     * Empty, so no flag is changed.
     */
    @Override
    public void restoreSubscribeDeviceAttr() {

    }
}
