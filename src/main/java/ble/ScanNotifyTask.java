package ble;

import scan.ScanCallback;

public final class ScanNotifyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public ScanNotifyTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ScanCallback cb = ((BleScanner) target).scanCallback;
                // With no callback registered, the notification is dropped.
                if (cb != null) {
                    cb.onScanStarted(flag);
                }
                return;
        }
    }
}
