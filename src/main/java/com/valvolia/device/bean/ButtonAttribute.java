/*
 * Extends the device attribute record with five int flags, one for each kind of button press the
 * attribute may support; each is a plain field with a getter and setter.
 */
package com.valvolia.device.bean;

public class ButtonAttribute extends DeviceAttribute {
    /**
     * Each flag defaults to 0 until its setter is called; the code puts no range on the values.
     */
    private int isSupportedSingleClick;//单击
    private int isSupportedDoubleClick;//双击
    private int isSupportedLongClick;//长按
    private int isSupportedPressClick;//按下
    private int isSupportedPressUpClick;//松开


    /**
     * Getters and setters only store or return the field, with no checks or conversion.
     */
    public int getIsSupportedDoubleClick() {
        return isSupportedDoubleClick;
    }

    public int getIsSupportedLongClick() {
        return isSupportedLongClick;
    }

    public int getIsSupportedPressClick() {
        return isSupportedPressClick;
    }

    public int getIsSupportedPressUpClick() {
        return isSupportedPressUpClick;
    }

    public int getIsSupportedSingleClick() {
        return isSupportedSingleClick;
    }

    public void setIsSupportedDoubleClick(int isSupportedDoubleClick) {
        this.isSupportedDoubleClick = isSupportedDoubleClick;
    }

    public void setIsSupportedLongClick(int isSupportedLongClick) {
        this.isSupportedLongClick = isSupportedLongClick;
    }

    public void setIsSupportedPressClick(int isSupportedPressClick) {
        this.isSupportedPressClick = isSupportedPressClick;
    }

    public void setIsSupportedPressUpClick(int isSupportedPressUpClick) {
        this.isSupportedPressUpClick = isSupportedPressUpClick;
    }

    public void setIsSupportedSingleClick(int isSupportedSingleClick) {
        this.isSupportedSingleClick = isSupportedSingleClick;
    }
}
