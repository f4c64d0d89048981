// Stand-in for the BLE library SoakBle is written against (not served): the platform scan callback. Adverts go
// to the scan's own thread, are matched against namePrefix there, and are reported on the main thread.
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import data.BleDevice;
import handler.BleHandler;
import scan.ScanCallback;

public final class BleScanner implements BluetoothAdapter.LeScanCallback {
    public String namePrefix = "";
    public long scanTimeout;
    public ScanCallback scanCallback;
    public HandlerThread handlerThread;
    public BleHandler handler;
    public volatile boolean handling;
    public final List<BleDevice> deviceList = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null || !handling) return;
        handler.obtainMessage(BleHandler.MSG_SCAN_RESULT, new BleDevice(device, rssi, scanRecord, System.currentTimeMillis()))
                .sendToTarget();
    }

    /** Every matching advert is reported by onLeScan, a device seen for the first time also by onScanning. */
    public void handleResult(BleDevice bleDevice) {
        if (!handling || !matches(bleDevice)) return;
        mainHandler.post(new ScanCallbackTask(this, bleDevice, 0));
        synchronized (deviceList) {
            for (BleDevice known : deviceList) {
                if (known.getKey().equals(bleDevice.getKey())) return;
            }
            deviceList.add(bleDevice);
        }
        mainHandler.post(new ScanCallbackTask(this, bleDevice, 1));
    }

    // An empty prefix takes every device; else the name starts with it or an advertised service UUID does.
    private boolean matches(BleDevice bleDevice) {
        if (TextUtils.isEmpty(namePrefix)) return true;
        String name = bleDevice.getName();
        if (name != null && name.startsWith(namePrefix)) return true;
        ScanRecord record = bleDevice.scanRecord == null ? null : ScanRecord.parseFromBytes(bleDevice.scanRecord);
        if (record == null || record.getServiceUuids() == null) return false;
        for (ParcelUuid uuid : record.getServiceUuids()) {
            if (uuid.toString().toLowerCase().startsWith(namePrefix.toLowerCase())) return true;
        }
        return false;
    }
}
