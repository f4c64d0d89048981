// Stand-in for the BLE library SoakBle is written against (not served): connection events.
package callback;

import android.bluetooth.BluetoothGatt;

import data.BleDevice;
import exception.BleException;

public abstract class ConnectCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
