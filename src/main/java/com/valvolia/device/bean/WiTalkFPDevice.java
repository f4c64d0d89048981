/*
 * Holds base-station state as public fields, steers attribute fetching by the same eight-step flag
 * order as the other device beans, and supplies a display name. missingAttribute returns the first
 * inherited flag equal to 1 as a code. getDeviceInfoByMissingAttribute issues the matching native
 * request. getDeviceAliasName falls back to the device name when no alias is set.
 */
package com.valvolia.device.bean;

import android.text.TextUtils;

import com.valvolia.device.CFDLinkNativeJni;

public class WiTalkFPDevice extends CFDLinkDevice {
    public byte[] fpAvdOrTeLinkVersion;
    public byte[] ppNetWorkStatus;
    public int ppMaxNum;
    public int ppPairNum;
    public int fpCodeMatching;
    public int fpCodeClearing;
    public byte[] ppMicMuteControl;
    public int fpMute;
    public int fpBroadcast;
    public byte[] fpConferenceMuteControl;
    public int FpToSlaveUpgradeStatus;
    public int fpDECTFrequencyBand;
    public int fpCharging;
    public byte[] fpMCUVersion;
    public int fpUpgradeProgress;
    public byte[] fpVoicePackVersion;
    public int fpSta;
    /**
     * Set to 0 explicitly, which is the same as Java's default for an int field.
     */
    public int fpIsBelongPPConnect = 0;

    /**
     * Clearing isLanguageEntryAttrs drops code 2 from missingAttribute until the flag is 1 again.
     */
    public WiTalkFPDevice() {
        isNeedAccessAttrAfterLanguageEntry = false;
        isLanguageEntryAttrs = 0;
    }

    /**
     * Flags are tested in strict priority: with info 0 and both alias and subscribe at 1, the
     * result is 6, so subscribing waits for the alias step.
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
     * 0 or any code outside 1 to 8 sends nothing; steps 7 and 8 pick their request by
     * isCanAttIDGetAttr.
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
     * groupId goes to the native call with a fixed 1 and is not kept; getGroupSet returns bmGroup.
     */
    @Override
    public void setGroupSet(int groupId) {
        CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, groupId);
    }

    @Override
    public int getGroupSet() {
        return this.bmGroup;
    }

    /**
     * TextUtils.isEmpty is true for both null and an empty string, so either case returns
     * deviceName, which may itself be null or empty. Any non-empty alias, even one of only
     * whitespace, is returned as is.
     */
    @Override
    public String getDeviceAliasName() {
        if (TextUtils.isEmpty(this.deviceAliasName)) {
            return this.deviceName;
        }
        return this.deviceAliasName;
    }
}
