/*
 * Collects string values for a DeviceAttribute in insertion order, allowing duplicates.
 */
package com.valvolia.device.bean;

import java.util.ArrayList;

public class ListAttribute extends DeviceAttribute {
    private ArrayList<String> attrs = new ArrayList<>();

    public void addAttr(String attr) {
        this.attrs.add(attr);
    }

    public ArrayList<String> getAttrs() {
        return attrs;
    }

    /**
     * Appends instead of replacing; a null list throws.
     */
    public void setAttrs(ArrayList<String> attrs) {
        this.attrs.addAll(attrs);
    }
}
