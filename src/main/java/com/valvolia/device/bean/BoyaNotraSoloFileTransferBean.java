package com.valvolia.device.bean;

/**
 * One entry of the Solo's file list: a type byte and a file index.
 */
public class BoyaNotraSoloFileTransferBean {
    private byte mType;
    private int mIndex;

    public byte getMType() {
        return mType;
    }

    public void setMType(byte mType) {
        this.mType = mType;
    }

    public int getMIndex() {
        return mIndex;
    }

    public void setMIndex(int mIndex) {
        this.mIndex = mIndex;
    }
}
