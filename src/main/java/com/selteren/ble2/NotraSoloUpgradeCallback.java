/*
 * Upgrade callbacks for sent bytes with their size and for received data.
 */
package com.selteren.ble2;

public interface NotraSoloUpgradeCallback {
    void onSendSuccess(byte[] bytes, int size);

    void onReceiveMsData(byte[] byteArray);
}
