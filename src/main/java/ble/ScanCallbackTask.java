/*
 * Runnable that delivers one scanned BleDevice to the scanner's callback. It reads
 * scanner.scanCallback when it runs, so a callback set or cleared after the task was created is
 * honored. Kind 0 calls onLeScan and any other kind calls onScanning; a null callback drops the
 * result.
 */
package ble;

import scan.ScanCallback;

import data.BleDevice;

public final class ScanCallbackTask implements Runnable {
    public final int kind;
    public final BleScanner scanner;
    public final BleDevice result;

    public ScanCallbackTask(BleScanner scanner, BleDevice result, int kind) {
        this.kind = kind;
        this.scanner = scanner;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ScanCallback cb = scanner.scanCallback;
                if (cb != null) {
                    cb.onLeScan(result);
                }
                return;
            default:
                ScanCallback cb2 = scanner.scanCallback;
                if (cb2 != null) {
                    cb2.onScanning(result);
                }
                return;
        }
    }
}
