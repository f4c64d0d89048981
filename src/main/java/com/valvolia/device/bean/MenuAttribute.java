/*
 * Keeps an ordered list of label entries for a menu-type DeviceAttribute.
 */
package com.valvolia.device.bean;

import java.util.ArrayList;
import java.util.List;

public class MenuAttribute extends DeviceAttribute {
    List<Bean.JsonDTO> labelAttributeList = new ArrayList<>();

    public void addLabelAttribute(Bean.JsonDTO labelAttribute) {
        this.labelAttributeList.add(labelAttribute);
    }

    public List<Bean.JsonDTO> getLabelAttributeList() {
        return labelAttributeList;
    }

    /**
     * Adds to the current entries rather than replacing them; a null list throws
     * NullPointerException.
     */
    public void setLabelAttributeList(List<Bean.JsonDTO> labelAttributeList) {
        this.labelAttributeList.addAll(labelAttributeList);
    }
}
