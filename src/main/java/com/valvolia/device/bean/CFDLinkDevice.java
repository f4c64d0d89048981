/*
 * Holds one linked device: its identity (vid, pid, ch_id), version, name and encoding data, a set
 * of fetch flags, and its attribute list. The flags drive the fetch loop. missingAttribute picks
 * the first flag still 1 in a fixed order. getDeviceInfoByMissingAttribute sends the matching
 * native request, markErrorFlag clears that flag, and restoreSubscribeDeviceAttr re-arms two of
 * them. Attributes added through addDeviceAttribute are looked up by name for version strings and
 * the group set. Group set works either through bmGroup and a direct native call, or through a
 * stored attribute path, depending on isBelongToSimpleAttributes.
 */
package com.valvolia.device.bean;

import android.text.TextUtils;
import android.util.Log;

import com.valvolia.device.CFDLinkNativeJni;
import com.valvolia.device.utils.DeviceAttrConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CFDLinkDevice {
    private static final String TAG = "CFDLinkDevice";

    public int vid;
    public int pid;
    public int ch_id;
    public int hbTime = 0;
    public int qps;
    public int deep;
    public int ability;
    /**
     * Version parts start at -1, so the version getters show values such as "V-1.-1" before any
     * version has been read.
     */
    public int mVersion = -1;
    public int sVersion = -1;
    public int hMVersion = -1;
    public int hSVersion = -1;
    public int isBootLoader;
    public int notPower;
    public int connectType = -1;
    public int deviceType = -1;
    public int deviceSeriesType = -1;
    public int requestSliceSize;
    public int requestSliceAlignSize;
    public String deviceAliasName;
    public String deviceName;
    public String deviceSn;
    public long lastOnlineTime;
    public boolean isNeedUpdate;
    public boolean isNeedForceUpdate;
    public boolean isFirmwareCanUpgrade = false;
    /**
     * Holds the charset name chosen by setCharacterEncoding; it starts as GB2312 while
     * characterEncodingType stays -1.
     */
    public String characterEncoding = "GB2312";
    public int characterEncodingType = -1;
    public String languageEntry;
    public int deviceUpdateRestartTimes = -1;
    public int cfd_linkMVersion;
    public int cfd_linkSVersion;
    public int audioIn;
    public int audioOut;
    public int bmGroup;//设置可编组
    /**
     * Path of the group set attribute, used by setGroupSet; while null, the path-based write is
     * skipped.
     */
    private byte[] groupSetPath;

    public int deviceAttributeType = -1; //自定义设备属性类型

    public int txType = -1; //TxType

    public boolean isCanOldGetAttr = false;

    public boolean isNoAtrr = false;

    public boolean isCanAttIDGetAttr = false;
    public boolean isCanRXGetTXAttr = false;

    /**
     * 属性获取标签：
     * 1 ---> 需要获取
     * 0 ---> 不需要获取（已获取或获取错误时）
     * 初始化 默认为1
     */
    public int isNeedGetAttrs = 1;//需要获取多个值的属性
    /**
     * Like isNeedGetAttrs, these flags use 1 for still to fetch and 0 for done or given up;
     * missingAttribute reads them in a fixed order.
     */
    public int subscribeDeviceAttr = 1;//是否需要订阅设备下属的所有信息
    public int isDeviceAliasAttrs = 1;
    public int isDeviceNameAttrs = 1;
    public int isLanguageEntryAttrs = 1;
    public boolean isNeedAccessAttrAfterLanguageEntry = true;//语言入口成功后，是否需要访问其他属性
    public int isDeviceVersionAttrs = 1;
    public int isDeviceInfoAttrs = 1;
    public int isDeviceSnAttrs = 1;
    public int snStateTag = 0;
    public int groupSetAttrs = 1;
    public int aliasStateTag = 0;

    /**
     * Two parallel lists that addDeviceAttribute appends to together, one single-entry map per
     * attribute, so both lists always have the same size.
     */
    List<HashMap<String, DeviceAttribute>> deviceAttributesByPath = new ArrayList<>();

    List<HashMap<String, DeviceAttribute>> listAttributesByName = new ArrayList<>();

    public boolean isInfoGainComplete = false;

    /**
     * The path key is Arrays.toString of the bytes, such as "[1, 2]", so equal contents give equal
     * keys; a byte[] key would compare by identity. Adding the same attribute twice appends two
     * more entries rather than replacing one, and a null attribute is ignored.
     */
    public void addDeviceAttribute(DeviceAttribute attribute) {
        if (attribute == null) {
            return;
        }
        HashMap<String, DeviceAttribute> hashMapByPath = new HashMap<>();
        hashMapByPath.put(Arrays.toString(attribute.path), attribute);
        HashMap<String, DeviceAttribute> hashMapByName = new HashMap<>();
        hashMapByName.put(attribute.name, attribute);
        deviceAttributesByPath.add(hashMapByPath);
        listAttributesByName.add(hashMapByName);
    }

    public int attributeSizeByPathSize() {
        return deviceAttributesByPath.size();
    }

    public int attributeSizeByNameSize() {
        return listAttributesByName.size();
    }

    public List<HashMap<String, DeviceAttribute>> getDeviceAttributesByPath() {
        return deviceAttributesByPath;
    }

    /**
     * Returns the live list rather than a copy, and logs its size at error level on each call.
     */
    public List<HashMap<String, DeviceAttribute>> getDeviceAttributesByName() {
        Log.e(TAG, "getDeviceAttributesByName  keySize=" + listAttributesByName.size());
        return listAttributesByName;
    }

    /**
     * Scans the list in insertion order and returns the first attribute with that name, so an
     * earlier duplicate hides later ones; returns null when none matches. Each call costs one pass
     * over the list.
     */
    public DeviceAttribute getDeviceAttributeByName(String name) {
        for (HashMap<String, DeviceAttribute> attributeByName : listAttributesByName) {
            if (attributeByName.get(name) != null) {
                return attributeByName.get(name);
            }
        }
        return null;
    }

    /**
     * Copies identity, link, encoding and some fetch flags into the target. Names, SN, firmware
     * version parts, groupSetPath and the attribute lists are not copied, and neither are the
     * name, alias, version and SN flags, which the target keeps.
     */
    public <T extends CFDLinkDevice> void copyOf(final T cfdLinkDevice) {
        cfdLinkDevice.vid = this.vid;
        cfdLinkDevice.pid = this.pid;
        cfdLinkDevice.ch_id = this.ch_id;
        cfdLinkDevice.ability = this.ability;
        cfdLinkDevice.deviceType = this.deviceType;
        cfdLinkDevice.isBootLoader = this.isBootLoader;
        cfdLinkDevice.qps = this.qps;
        cfdLinkDevice.deep = this.deep;
        cfdLinkDevice.connectType = this.connectType;
        cfdLinkDevice.hbTime = this.hbTime;
        cfdLinkDevice.lastOnlineTime = this.lastOnlineTime;
        cfdLinkDevice.characterEncoding = this.characterEncoding;
        cfdLinkDevice.characterEncodingType = this.characterEncodingType;
        cfdLinkDevice.deviceUpdateRestartTimes = this.deviceUpdateRestartTimes;
        cfdLinkDevice.audioIn = this.audioIn;
        cfdLinkDevice.audioOut = this.audioOut;
        cfdLinkDevice.notPower = this.notPower;
        cfdLinkDevice.deviceSeriesType = this.deviceSeriesType;
        cfdLinkDevice.isDeviceInfoAttrs = this.isDeviceInfoAttrs;
        cfdLinkDevice.bmGroup = this.bmGroup;
        cfdLinkDevice.groupSetAttrs = this.groupSetAttrs;
        cfdLinkDevice.deviceAttributeType = this.deviceAttributeType;
        cfdLinkDevice.txType = this.txType;
        cfdLinkDevice.isCanOldGetAttr = this.isCanOldGetAttr;
        cfdLinkDevice.isNoAtrr = this.isNoAtrr;
        cfdLinkDevice.isCanAttIDGetAttr = this.isCanAttIDGetAttr;
        cfdLinkDevice.isCanRXGetTXAttr = this.isCanRXGetTXAttr;
        cfdLinkDevice.isNeedGetAttrs = this.isNeedGetAttrs;
        cfdLinkDevice.subscribeDeviceAttr = this.subscribeDeviceAttr;
        cfdLinkDevice.isLanguageEntryAttrs = this.isLanguageEntryAttrs;
    }

    //恢复订阅属性及语言入口的获取标签
    public void restoreSubscribeDeviceAttr() {
        // Sets only flags 7 and 2 back to 1, so the next missingAttribute pass requests the
        // subscription and language entry again once the earlier flags are clear.
        if (subscribeDeviceAttr == 0) {
            subscribeDeviceAttr = 1;
        }

        if (isLanguageEntryAttrs == 0) {
            isLanguageEntryAttrs = 1;
        }
    }


    /**
     * Uses only vid, pid and ch_id, a subset of the fields equals compares, so equal devices still
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(vid, pid, ch_id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Subclasses never equal the base class or each other, even with the same ids, because the
        // runtime classes must match.
        if (obj == null || getClass() != obj.getClass()) return false;
        CFDLinkDevice device = (CFDLinkDevice) obj;
        return vid == device.vid && pid == device.pid && ch_id == device.ch_id &&
                deviceSeriesType == device.deviceSeriesType;
    }

    /**
     * mVersion is joined into the format string and sVersion fills %d, so 1 and 5 give "V1.5".
     */
    public String getVersion() {

        return String.format("V" + mVersion + ".%d", sVersion);
    }

    /**
     * Example: mVersion 2 and sVersion 3 give 2 * 255 + 3 = 513.
     */
    public int getVersionCode() {

        return mVersion * 255 + sVersion;
    }

    public String getHardwareVersion() {
        return String.format("V" + hMVersion + ".%d", hSVersion);
    }

    /**
     * Builds JlVersion value + "." + mVersion + two-digit sVersion + "." + Pver value. For
     * example, JlVersion "A", versions 1 and 5, and Pver "B" give "A.105.B". A missing JlVersion
     * returns "xxx", and a missing Pver puts "xxx" in the last part.
     */
    public String getBlinkMeVersion() {
        DeviceAttribute deviceAttribute = getDeviceAttributeByName("JlVersion");
        if (deviceAttribute == null) {

            return  "xxx" ;
        }

        // The cast expects a String value; any other type throws ClassCastException, and a null
        // value becomes the text "null".
        String jlVersion = "" + (String) deviceAttribute.getValue();
        jlVersion = jlVersion+".";
        jlVersion = jlVersion+ String.format(mVersion + "%02d", sVersion);
        jlVersion = jlVersion+ ".";
        deviceAttribute = getDeviceAttributeByName("Pver");
        if (deviceAttribute == null) {
            jlVersion = jlVersion+ "xxx";
            return jlVersion;
        }

        jlVersion = jlVersion + (String) deviceAttribute.getValue();

        return jlVersion;
    }

    /**
     * Same as getVersion but pads sVersion to two digits, so 1 and 5 give "V1.05".
     */
    public String getByLink3Version() {

        return String.format("V" + mVersion + ".%02d", sVersion);
    }

    /**
     * Falls back to deviceName when the alias is null or empty; both go through the same
     * shortening.
     */
    public String getDeviceAliasName() {
        if (TextUtils.isEmpty(deviceAliasName)) {
            return formatDeviceName(deviceName);
        }

        return formatDeviceName(deviceAliasName);
    }

    private String formatDeviceName(final String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String formatDeviceName = name;
        int len = formatDeviceName.length();
        // Names over 16 characters keep the first 6 and last 7 with "***" between, always 16
        // characters; a 20-character name loses its middle 7. Names of 16 or fewer characters are
        // returned unchanged.
        if (len > 16) {
            formatDeviceName = formatDeviceName.substring(0, 6) + "***" +
                    formatDeviceName.substring(formatDeviceName.length() - 7);
        }
        return formatDeviceName;
    }

    //按缺失的属性向设备请求对应信息
    public void getDeviceInfoByMissingAttribute(int attributeIndex) {
        // Index numbers match those returned by missingAttribute and taken by markErrorFlag; an
        // index outside 1 to 8 sends nothing.
        switch (attributeIndex) {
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
                // For 7 and 8, isCanAttIDGetAttr selects the attribute-ID requests over the
                // general subscribe and value requests.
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
        }
    }

    //返回第一个需要获取的属性，0 表示没有
    public int missingAttribute() {

        // The order is fixed: info, language entry, name, version, SN, alias, subscription, then
        // values; a later item is only requested once every earlier flag is 0.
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

    //将对应属性的获取标签置为不再获取
    public void markErrorFlag(int attributeIndex) {
        // Clearing the flag makes missingAttribute move on to the next index; an unknown index
        // changes nothing.
        switch (attributeIndex) {
            case 1:
                isDeviceInfoAttrs = 0;
                break;
            case 2:
                isLanguageEntryAttrs = 0;
                break;
            case 3:
                isDeviceNameAttrs = 0;
                break;
            case 4:
                isDeviceVersionAttrs = 0;
                break;
            case 5:
                isDeviceSnAttrs = 0;
                break;
            case 6:
                isDeviceAliasAttrs = 0;
                break;
            case 7:
                subscribeDeviceAttr = 0;
                break;
            case 8:
                isNeedGetAttrs = 0;
                break;
        }
    }

    public void setCharacterEncoding(int characterEncoding) {
        // The type is stored even when it is not 0, 1 or 2; in that case the charset name keeps
        // its previous value.
        characterEncodingType = characterEncoding;
        switch (characterEncoding) {
            case 0:
                this.characterEncoding = "GB2312";
                break;
            case 1:
                this.characterEncoding = "UTF-8";
                break;
            case 2:
                this.characterEncoding = "Unicode";
                break;
        }
    }

    /**
     * Simple-attribute devices write the group with one direct native call. Others write it only
     * when deviceAttributeType is 0 and groupSetPath is set, sending the value as decimal text,
     * such as 3 as "3". The method then waits 100 ms before asking for the path again, and the
     * wait can throw InterruptedException.
     */
    public void setGroupSet(int set) throws InterruptedException {
        if (isBelongToSimpleAttributes()) {
            //简单属性设备直接设置组别
            CFDLinkNativeJni.getAndSetBoyaMicGroupSet(vid, pid, ch_id, 1, set);
        } else {
            //通过属性路径设置组别后重新读取
            if (deviceAttributeType == 0) {
                if (groupSetPath != null) {
                    CFDLinkNativeJni.setCFDLinkDeviceAttr(vid, pid, ch_id, groupSetPath, "" + set);
                    Thread.sleep(100);
                    CFDLinkNativeJni.getGroupSetPath(vid, pid, ch_id);
                }
            }
        }
    }

    public int getGroupSet() {
        //是否属于简单属性设备
        if (isBelongToSimpleAttributes()) {
            // Simple-attribute devices use the cached bmGroup, while others read the "Group Set"
            // entry from the attribute list.
            return bmGroup;
        } else {
            //从属性列表中查找 Group Set 属性
            if (listAttributesByName.size() != 0) {
                for (HashMap<String, DeviceAttribute> map : listAttributesByName) {
                    DeviceAttribute groupSet = map.get("Group Set");
                    if (groupSet != null) {
                        // The value is cast to Integer, so a value of another type throws
                        // ClassCastException and a null value throws NullPointerException on
                        // unboxing.
                        int groupSetValue = (Integer) groupSet.getValue();
                        Log.i(TAG, "getGroupSet: ----> Group Set Value= " + groupSetValue);
                        return groupSetValue;
                    }
                }
            }
        }
        // Also returned when no attribute named "Group Set" exists or the list is empty.
        return 0;
    }

    /**
     * @return 是否属于简单属性的设备
     */
    public boolean isBelongToSimpleAttributes() {

        // True only when the pair matches one of these vid and pid combinations; vid is always 1
        // or 2 in a match, and any other pair selects the attribute-path handling.
        return (vid == 2 && pid == DeviceAttrConstant.BOYAMIC_RX_PID)
                || (vid == 2 && pid == DeviceAttrConstant.BOYAMIC_TX_PID)
                || (vid == 1 && pid == DeviceAttrConstant.WITALK9_1_9_MONEY_PID)
                || (vid == 1 && pid == DeviceAttrConstant.WITALK9_1_9_PP_PID)
                || (vid == 1 && pid == DeviceAttrConstant.WITALK9_1_9_FP_PID)
                || (vid == 1 && pid == DeviceAttrConstant.WITALK9_2_4_PID)
                || (vid == 1 && pid == DeviceAttrConstant.BLINK_M1_RX_PID)
                || (vid == 1 && pid == DeviceAttrConstant.GLINK_RX_PID)
                || (vid == 2 && pid == DeviceAttrConstant.BOYAMIC2_RX_PID)
                || (vid == 2 && pid == DeviceAttrConstant.OMIC2_RX_PID)
                || (vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID)
                || (vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID_DU)
                || (vid == 2 && pid == DeviceAttrConstant.MM1AI_RX_PID)
                || (vid == 1 && pid == DeviceAttrConstant.WITALK9_NEO_FP_PID)
                || (vid == 1 && pid == DeviceAttrConstant.WITALK9_NEO_PP_PID)
                || (vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_PRO_RX_PID)
                || (vid == 2 && pid == DeviceAttrConstant.BOYA_AI_RECORD_RX)
                || (vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_X_RX_PID)
                || (vid == 1 && pid == DeviceAttrConstant.SARAMONIC_AIR_SE_RX_PID);
    }

    /**
     * Returns the JlVersion value as text, or an empty string when that attribute is missing; the
     * String cast throws for other value types.
     */
    public String getJLVersion(){
        DeviceAttribute deviceAttribute = getDeviceAttributeByName("JlVersion");
        if (deviceAttribute == null) {
            return  "" ;
        }
        return "" + (String) deviceAttribute.getValue();
    }

    public void setGroupSetPath(byte[] groupSetPath) {
        this.groupSetPath = groupSetPath;
    }
}
