/*
 * Models a device that holds its channel, charge, gain, mute and other values in public int fields
 * that start at 0. missingAttribute and getDeviceInfoByMissingAttribute share one numbering. The
 * first returns the code of the first inherited flag equal to 1, and the second turns that code
 * into a CFDLinkNativeJni request for this device. The constructor clears the language-entry flag,
 * so code 2 is skipped unless the flag is set to 1 again. Group writes go to the native layer,
 * while reads return the inherited bmGroup.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class BoYaMicDevice extends CFDLinkDevice {

    public BoYaMicDevice() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
    }
    public int channelMode;
    public int rxSta;
    public int rxCharging;
    public int tx1Sta;
    public int tx2Sta;
    public int tx1Charging;
    public int tx2Charging;
    public int openSpeaker;
    public int tx1NoiseReduction;
    public int tx2NoiseReduction;
    public int tx1MuteMode;
    public int tx2MuteMode;
    public int openTXMutes;
    public int backlightTime;
    public int rxGain;
    public int tx1Gain;
    public int tx2Gain;



    @Override
    public int missingAttribute() {
        // Order matters. With describe at 0 and subscribe and get-attributes both at 1, the answer
        // is 7, and 8 follows only once subscribeDeviceAttr leaves 1.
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
                // When isCanAttIDGetAttr is true, BoyaMicDeviceDescribe is used; when false,
                // subscribeDeviceAttr is used. Case 8 makes the same kind of choice between
                // getBOYAMicAllValueAttr and getAttrsValue.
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
        // Uses the same native call as BoYaMagicDevice and BoYaMic2Device. bmGroup is not updated
        // here, so getGroupSet returns the earlier value until it is assigned.
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid,pid,ch_id,1,group);
    }

    /**
     * Empty override, so the flags stay as they are.
     */
    @Override
    public void restoreSubscribeDeviceAttr() {

    }

}
