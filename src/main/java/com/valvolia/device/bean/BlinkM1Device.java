/*
 * Models a device whose settings and states are kept in public int fields, and steps through
 * fetching its missing device information over the native link. missingAttribute checks the
 * inherited flags in a fixed order and returns the code of the first flag equal to 1, or 0 when
 * there is none. getDeviceInfoByMissingAttribute takes that code and issues the matching
 * CFDLinkNativeJni request with this device's vid, pid and ch_id. The constructor clears the
 * language-entry flag, so code 2 is skipped unless that flag is set to 1 again. Group changes go
 * out through the native layer, while reads come from the inherited bmGroup.
 */
package com.valvolia.device.bean;

import android.util.Log;

import com.valvolia.device.CFDLinkNativeJni;

public class BlinkM1Device extends CFDLinkDevice {

    public BlinkM1Device() {
        isNeedAccessAttrAfterLanguageEntry = false;
        isLanguageEntryAttrs = 0;
    }

    public int openSpeaker; //打开扬声器
    public int reductionNoise; //降噪
    public int channelMode; //通道模式
    public int tx1Sta;
    public int tx1Mute; //闭麦 打开，关闭
    public int tx1LowCut;//LowCut
    public int tx1EqAdjust; //调整模式
    public int tx1Charging;
    public int tx1Gain;
    public int tx1InputMode;
    public int tx2Sta;
    public int tx2Mute;
    public int tx2EqAdjust;
    public int tx2LowCut;
    public int tx2Charging;
    public int tx2Gain;
    public int tx2InputMode;
    public int rxSta;
    public int rxCharging;
    public int rxGain;
    public int rxLowCut;
    public int rxToneMode;
    public int rxSafetyStrack;
    public int tx1Signal;
    public int tx2Signal;
    public int tx1AutoGain;
    public int tx1Limiter;
    public int tx2AutoGain;
    public int tx2Limiter;

    /**
     * These three values start at 0, and nothing in this class assigns them.
     */
    public int m1UpdateTakeTime;
    public int m1UpdateStatus;
    public int m1UpdateProgress;

    @Override
    public void getDeviceInfoByMissingAttribute(int attribute) {

        // Codes 7 and 8 each choose between two native requests by isCanAttIDGetAttr, and the log
        // line records which flag value was seen. Any other code, including the 0 that
        // missingAttribute returns when nothing is missing, sends nothing.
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
                Log.d("BlinkM1Device", "isCanAttIDGetAttr 7:" + isCanAttIDGetAttr);
                if(isCanAttIDGetAttr){ CFDLinkNativeJni.BoyaMicDeviceDescribe(vid, pid, ch_id);
                }else CFDLinkNativeJni.subscribeDeviceAttr(vid, pid, ch_id);
                break;
            case 8:
                Log.d("BlinkM1Device", "isCanAttIDGetAttr 8:" + isCanAttIDGetAttr);
                if(isCanAttIDGetAttr){ CFDLinkNativeJni.getBOYAMicAllValueAttr(vid, pid, ch_id);
                }else CFDLinkNativeJni.getAttrsValue(vid, pid, ch_id);
                break;
            default:
                break;
        }
    }

    @Override
    public int missingAttribute() {
        // The order sets priority. With isDeviceInfoAttrs 0, isLanguageEntryAttrs 1 and
        // isDeviceSnAttrs 1, the result is 2, and 5 comes up only once the language flag is no
        // longer 1. A flag holding any value other than 1 counts as done.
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
    public int getGroupSet(){
        return bmGroup;
    }
    @Override
    public void setGroupSet(int group){
        // Passes 1 and the requested group to the native call without changing bmGroup.
        // getGroupSet keeps returning the old value until bmGroup is assigned.
        CFDLinkNativeJni.getAndSetBlinkM1GroupSet(vid,pid,ch_id,1,group);
    }

    /**
     * Does nothing here: every flag keeps its current value.
     */
    @Override
    public void restoreSubscribeDeviceAttr() {

    }

}
