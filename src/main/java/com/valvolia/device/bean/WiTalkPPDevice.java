/*
 * Models one device of this kind as a CFDLinkDevice subclass, with public fields for its reported
 * status ints and raw version and network bytes. missingAttribute finds the first inherited flag
 * set to 1, in a fixed priority order, and returns its code; getDeviceInfoByMissingAttribute
 * issues the matching CFDLinkNativeJni request for the inherited vid, pid and ch_id. Repeating the
 * pair fetches one missing item each time. The group is sent to the device, but getGroupSet reads
 * only the stored bmGroup.
 */
package com.valvolia.device.bean;

import android.text.TextUtils;

import com.valvolia.device.CFDLinkNativeJni;

public class WiTalkPPDevice extends CFDLinkDevice {
    public int ppSta;
    public int ppMute;
    public int ppFinder;
    public int ppCharging;
    public int ppUpgradeProgress;
    public int ppCodeMatching;
    public int ppDECTFrequencyBand;
    /**
     * These arrays hold raw bytes and are null until assigned.
     */
    public byte[] ppVoicePackVersion;
    public byte[] ppAvdOrTeLinkVersion;
    public byte[] ppMCUVersion;
    public byte[] ppNetWorkStatus;

    public WiTalkPPDevice() {
        // isLanguageEntryAttrs starts at 0, so code 2 is not reported unless the flag is later set
        // to 1.
        isNeedAccessAttrAfterLanguageEntry = false;//默认为 false
        isLanguageEntryAttrs = 0;
    }

    @Override
    public void restoreSubscribeDeviceAttr() {

    }

    @Override
    public int getGroupSet() {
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
        // Falls back to deviceName when the alias is null or has length 0.
        if (TextUtils.isEmpty(deviceAliasName)) {
            return deviceName;
        }
        return deviceAliasName;
    }

    @Override
    public int missingAttribute() {
        // A flag must equal exactly 1 to count: with only subscribeDeviceAttr and isNeedGetAttrs
        // at 1, the result is 7.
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
        // Unmatched codes, 0 among them, fall through without sending anything.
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
