// Stand-in for the BLE library SoakBle is written against (not served): one scanned or remembered device.
package data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;
    public long timestamp;

    public BleDevice() {
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return getMac();
    }

    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    public String getName() {
        return device != null ? device.getName() : null;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
