/*
 * Holds one device attribute record: its path bytes, name, label, value and type codes.
 * CFDLinkDevice reads the package-private path and name directly to build its lookup maps. The
 * name, label and String values are passed through CFDLinkNativeJni.formatSpaceStr before being
 * stored, while other values and the path are kept as given.
 */
package com.valvolia.device.bean;

import com.valvolia.device.CFDLinkNativeJni;

public class DeviceAttribute {
    /**
     * Package-private so classes in this package can read path and name without getters; type
     * starts at 1, the rest at 0 or null.
     */
    int readOnly;
    byte[] path;
    String name;
    String lab;
    int attribute;
    Object value;
    int msType;
    int type = 1;//属性转换类型


    public int getAttribute() {
        return attribute;
    }

    public String getLab() {
        return lab;
    }

    public int getMsType() {
        return msType;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, so changes to it also change the key CFDLinkDevice would
     * build on a later add.
     */
    public byte[] getPath() {
        return path;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setAttribute(int attribute) {
        this.attribute = attribute;
    }

    public void setLab(String lab) {
        this.lab = CFDLinkNativeJni.formatSpaceStr(lab);
    }

    public void setMsType(int msType) {
        this.msType = msType;
    }

    public void setName(String name) {
        this.name = CFDLinkNativeJni.formatSpaceStr(name);
    }

    public void setPath(byte[] path) {
        this.path = path;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only String values are passed through formatSpaceStr; other objects, including null, are
     * stored as is.
     */
    public void setValue(Object value) {
        if (value instanceof String) {
         this.value = CFDLinkNativeJni.formatSpaceStr((String) value);
        } else {
            this.value = value;
        }
    }
}
