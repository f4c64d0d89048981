/*
 * Models one device of this kind as a CFDLinkDevice subclass: public fields hold its status values
 * and raw byte-array version and network data, and the methods send requests through
 * CFDLinkNativeJni using the inherited vid, pid and ch_id. missingAttribute checks the inherited
 * flags in a fixed priority order and returns a code for the first gap.
 * getDeviceInfoByMissingAttribute turns that code into the matching native request, so calling the
 * two in sequence fetches one missing item per pass. The group is written to the device, while the
 * group read back comes from the stored bmGroup.
 */
package com.valvolia.device.bean;

import android.text.TextUtils;

import com.valvolia.device.CFDLinkNativeJni;

public class WiTalkNeoFpDevice extends CFDLinkDevice {
    public int fpSta;
    public int fpMute;
    public int fpCharging;
    public int fpReset;
    public int fpUpgradeProgress;
    public int FpToSlaveUpgradeStatus;
    public int fpCodeMatching;
    public int fpCodeClearing;
    public int fpDECTFrequencyBand;
    public int fpBroadcast;
    /**
     * Byte-array fields stay null until assigned, while the int fields start at 0.
     */
    public byte[] fpVoicePackVersion;
    public byte[] fpAvdOrTeLinkVersion;
    public byte[] fpVoiceAB2026A3Version;
    public byte[] fpVoiceWS300Version;
    public byte[] fpMCUVersion;
    public int ppMaxNum;
    public int ppPairNum;
    public byte[] ppNetWorkStatus;
    public byte[] fpConferenceMuteControl;
    public byte[] ppMicMuteControl;

    public WiTalkNeoFpDevice() {
        // Starting isLanguageEntryAttrs at 0 keeps missingAttribute from returning code 2 until
        // the flag is set to 1.
        isNeedAccessAttrAfterLanguageEntry = false;//默认为 false
        isLanguageEntryAttrs = 0;
    }

    @Override
    public void restoreSubscribeDeviceAttr() {

    }

    @Override
    public int getGroupSet() {
        // Returns the cached bmGroup; setGroupSet leaves it unchanged, so a new group shows here
        // only once bmGroup is reassigned.
        return bmGroup;
    }

    @Override
    public void setGroupSet(int grp) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(
                vid,
                pid,
                ch_id,
                1,
                grp);
    }

    @Override
    public String getDeviceAliasName() {
        // TextUtils.isEmpty is true for both null and an empty string, so either case falls back
        // to deviceName.
        if (TextUtils.isEmpty(deviceAliasName)) {
            return deviceName;
        }
        return deviceAliasName;
    }

    @Override
    public int missingAttribute() {
        // Only the value 1 counts as missing, and the first match wins: with the name and SN flags
        // both at 1, the result is 3.
        if (isDeviceInfoAttrs == 1) {//设备信息标记属性
            return 1;
        }
        if (isLanguageEntryAttrs == 1) {
            return 2;
        }
        if (isDeviceNameAttrs == 1) {//设备名称
            return 3;
        }
        if (isDeviceVersionAttrs == 1) {//设备版本号
            return 4;
        }
        if (isDeviceSnAttrs == 1) {
            return 5;
        }
        if (isDeviceAliasAttrs == 1) {
            return 6;
        }
        if (subscribeDeviceAttr == 1) {
            return 7;
        }
        if (isNeedGetAttrs == 1) {
            return 8;
        }
        return 0;
    }

    @Override
    public void getDeviceInfoByMissingAttribute(int missingAttrValue) {
        // Codes outside 1 to 8, including the 0 that means nothing is missing, match no case and
        // send nothing.
        switch (missingAttrValue) {
            case 1:
                //重新获取descrip
                CFDLinkNativeJni.requestDeviceDescribe(vid, pid, ch_id);
                break;
            case 2:
                //重新获取默认接入属性
                CFDLinkNativeJni.getDeviceAttrLanguageEntry(vid, pid, ch_id);
                break;
            case 3:
                //重新获取设备的名称
                CFDLinkNativeJni.createDeviceNameMsgPacket(vid, pid, ch_id);
                break;
            case 4:
                //重新获取设备版本
                CFDLinkNativeJni.createDeviceSysVerMsgPacket(vid, pid, ch_id);
                break;
            case 5:
                //重新获取设备sn
                CFDLinkNativeJni.readDevSnCode(vid, pid, ch_id);
                break;
            case 6:
                //重新获取设备别名
                CFDLinkNativeJni.getDeviceAliasName(vid, pid, ch_id);
                break;
            case 7:
                //订阅
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.BoyaMicDeviceDescribe(vid, pid, ch_id);
                } else {
                    CFDLinkNativeJni.subscribeDeviceAttr(vid, pid, ch_id);
                }
                break;
            case 8:
                //获取属性值
                if (isCanAttIDGetAttr) {
                    CFDLinkNativeJni.getBOYAMicAllValueAttr(vid, pid, ch_id);
                } else {
                    CFDLinkNativeJni.getAttrsValue(vid, pid, ch_id);
                }
                break;
        }
    }
}
