// Stand-in for the BLE library SoakBle is written against (not served): scan results.
package scan;

import data.BleDevice;

import java.util.List;

public abstract class ScanCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onLeScan(BleDevice bleDevice);
}
