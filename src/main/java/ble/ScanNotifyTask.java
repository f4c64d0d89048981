/*
 * Runnable that tells the BleScanner's callback whether a scan started. Kind 0 casts target to
 * BleScanner and passes success to onScanStarted when a callback is set. Any other kind does
 * nothing.
 */
package ble;

import scan.ScanCallback;

public final class ScanNotifyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean success;

    public ScanNotifyTask(Object target, boolean success, int kind) {
        this.kind = kind;
        this.target = target;
        this.success = success;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ScanCallback cb = ((BleScanner) target).scanCallback;
                if (cb != null) {
                    cb.onScanStarted(success);
                }
                return;
        }
    }
}
