/*
 * Callbacks for Bluetooth readiness and for each byte array received or sent.
 */
package com.selteren.ble2;

public interface BluetoothEventListener {

    void onBluetoothReady();

    void onReceive(byte[] data);

    void onSend(byte[] data);
}
