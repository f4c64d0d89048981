/*
 * Models a device whose fetch sequence covers only describe, name, version, serial number and
 * alias. The constructor zeroes the language-entry, subscribe and get-attributes flags.
 * missingAttribute never returns 2, 7 or 8, and getDeviceInfoByMissingAttribute has no case for
 * them, so those stages are never requested. Unlike the other device types in this package, it
 * keeps its group in its own field.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class BlinkMeRXUC extends CFDLinkDevice {

    public BlinkMeRXUC() {
        isLanguageEntryAttrs = 0;
        subscribeDeviceAttr = 0;
        isNeedGetAttrs = 0;

        isNeedAccessAttrAfterLanguageEntry = false;
    }

    /**
     * Set here only by setGroupSet, and returned by getGroupSet in place of the inherited bmGroup.
     */
    public int groupSet;


    public int lock;
    public int tx1Sta;
    public int tx2Sta;
    public int tx1MuteMode;
    public int tx2MuteMode;
    public String bindIdInfo = "";
    public int tx1RSSI;
    public int tx2RSSI;
    public int gain;
    public int safeTrackSrc;
    public int channelMode;
    public int channelGain;

    public int tx1ResidueRecordTime;
    public int tx2ResidueRecordTime;
    public int tx1RecordStatus;
    public int tx2RecordStatus;

    public int openSpeaker;


    @Override
    public void getDeviceInfoByMissingAttribute(int attribute) {
        switch (attribute) {
            case 1:
                CFDLinkNativeJni.requestDeviceDescribe(vid, pid, ch_id);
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
            default:
                break;
        }
    }

    @Override
    public int missingAttribute() {
        // The first flag equal to 1 wins, in the order 1, 3, 4, 5, 6. For example, name and serial
        // both at 1 gives 3.
        if (isDeviceInfoAttrs == 1) {
            return 1;
        } else if (isDeviceNameAttrs == 1) {
            return 3;
        } else if (isDeviceVersionAttrs == 1) {
            return 4;
        } else if (isDeviceSnAttrs == 1) {
            return 5;
        } else if (isDeviceAliasAttrs == 1) {
            return 6;
        }
        return 0;
    }
    @Override
    public int getGroupSet() {
        return groupSet;
    }

    @Override
    public void setGroupSet(int groupSet) {
        // Stores the value before the native call, so getGroupSet reports the requested group at
        // once, whatever the native call does with it.
        this.groupSet = groupSet;
        CFDLinkNativeJni.setBlinkMeRXUCGroupSet(vid, pid, ch_id, groupSet);
    }

    @Override
    public void restoreSubscribeDeviceAttr() {
        // Puts the three flags back to the 0 the constructor gave them, so missingAttribute keeps
        // skipping stages 2, 7 and 8.
        isLanguageEntryAttrs = 0;
        subscribeDeviceAttr = 0;
        isNeedGetAttrs = 0;

    }
}
