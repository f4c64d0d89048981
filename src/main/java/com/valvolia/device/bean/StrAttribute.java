package com.valvolia.device.bean;

/**
 * Text attribute (type 3); strValue keeps the text as the device sent it.
 */
public class StrAttribute extends DeviceAttribute {
    private String strValue;

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }
}
