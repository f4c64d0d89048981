// Stand-in for the BLE library SoakBle is written against (not served): a pair of slots. Id 18 is the scan
// sentinel (state, scanner); any other id holds the links (connected ConnectionMap, connecting map).
package holder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ble.BleScanner;
import bluetooth.BleConnection;
import cache.ConnectionMap;
import data.BleDevice;
import data.ScanState;
import manager.BleManagerHolder;

public class CodeHolder {
    public volatile Object first;
    public volatile Object second;

    public CodeHolder(int id) {
        if (id == 18) {
            first = ScanState.STATE_IDLE;
            second = new BleScanner();
        } else {
            first = new ConnectionMap();
            second = new HashMap<String, BleConnection>();
        }
    }

    public synchronized BleConnection getConnection(BleDevice bleDevice) {
        return bleDevice == null ? null : ((ConnectionMap) first).get(bleDevice.getKey());
    }

    public ScanState getState() {
        return (ScanState) first;
    }

    /** Ends a running scan: the platform scan stops and the results found so far are posted. */
    public synchronized void stopScan() {
        if (first != ScanState.STATE_SCANNING) return;
        BleScanner scanner = (BleScanner) second;
        BleManagerHolder.INSTANCE.bluetoothAdapter.stopLeScan(scanner);
        first = ScanState.STATE_IDLE;
        scanner.handling = false;
        scanner.handlerThread.quitSafely();
        final List<BleDevice> found;
        synchronized (scanner.deviceList) {
            found = new ArrayList<>(scanner.deviceList);
        }
        scanner.mainHandler.post(() -> {
            if (scanner.scanCallback != null) scanner.scanCallback.onScanFinished(found);
        });
    }

    /** The scan timeout. */
    public void execute() {
        stopScan();
    }
}
