package com.valvolia.device.bean;

/**
 * Numeric attribute (type 1) with its range and step from the device description.
 */
public class NumAttribute extends DeviceAttribute {
    private int max;
    private int min;
    private int step;

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getStep() {
        return step;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
