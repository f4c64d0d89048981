/*
 * Holds the settings of a single unit as public fields and steers its attribute fetch.
 * missingAttribute returns the code of the first inherited flag equal to 1, in a fixed order.
 * getDeviceInfoByMissingAttribute sends the native request for that code using vid, pid and ch_id.
 * The constructor zeroes the language-entry, alias and name flags, so codes 2, 3 and 6 are
 * returned only if those flags are later set to 1.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class MM1AiDevice extends CFDLinkDevice {
    public int MM1_MUTE;
    public int MM1_STA;
    public int MM1_RESET;
    public int MM1_RX_SOUND_MODE;
    /**
     * Declared as a byte rather than an int like the settings around it, so any value above 127
     * reads back as negative.
     */
    public byte MM1_NOISE_REDUCTION;
    public byte[] MM1_SOUND_EQ;
    public byte[] MM1_CAMERA_PRESETS;
    public int MM1_CHARGING;
    public int MM1_AUTO_SHUTDOWN;
    public int MM1_OUTPUT_TYPE;
    public int MM1_HP_GAIN;
    public int MM1_SYNC_CAMERA_SWITCH;
    public int MM1_SPEAKER;
    public int MM1_AUTO_GAIN;
    public byte[] MM1_VERSION;

    public MM1AiDevice() {
        isLanguageEntryAttrs = 0;
        isNeedAccessAttrAfterLanguageEntry = false;
        isDeviceAliasAttrs = 0;
        isDeviceNameAttrs = 0;
    }

    /**
     * With flags 2, 3 and 6 cleared by the constructor, the remaining order is device info,
     * version, serial, subscribe, then values; for example, info 0 and version 1 gives 4.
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
     * isCanAttIDGetAttr switches steps 7 and 8 together between two native request sets; 0 and
     * unknown codes send nothing.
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
     * groupId is passed with a fixed 1 and is not kept; getGroupSet reads bmGroup instead.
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
