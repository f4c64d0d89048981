/*
 * Holds one OTA packet's bytes and a type tag that OtaSender logs.
 */
package com.selteren.ble2;

public class OtaSenderBean {
    public byte[] mData = null;
    public int dataType = 0;
}
