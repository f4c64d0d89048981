/*
 * Callback interface through which SoakBle listeners hear about scanning, connection setup and
 * loss, notifications, reads, writes, RSSI and teardown. Every method is abstract, so an
 * implementer must supply all of them.
 */
package com.selteren.ble2;

import android.bluetooth.BluetoothGatt;

import data.BleDevice;
import exception.BleException;

import java.util.List;

/**
 * What SoakBle tells its listeners about the scan, the link and the data on it.
 */
public interface SoakBleCallBack {
    void onScanStarted(boolean success);

    void onScanFinished(List<BleDevice> scanResultList);

    void scanningBle(BleDevice bleDevice);

    void onLeScan();

    void onStartConnect(BleDevice bleDevice);

    void onConnectFail(BleDevice bleDevice, BleException exception);

    void connectSuccessful(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onReadWriteCharacteristicsEmpty();

    void onNotifySuccess();

    void onNotifyFailure();

    void onCharacteristicChanged(byte[] data);

    void onCFHidConnected();

    void onCFDisConnected();

    void onCFConnectedError(int errorCode);

    void onWriteSuccess(int current, int total, byte[] justWrite);

    /**
     * Unlike onReadFailure and onRssiFailure, a write failure carries no BleException, and a write
     * success reports progress as current and total along with the bytes just written.
     */
    void onWriteFailure();

    void onReadSuccess(byte[] data);

    void onReadFailure(BleException exception);

    void onRssiSuccess(int rssi);

    void onRssiFailure(BleException exception);

    void onDestroy();
}
