package ble;

import m1.ScanCallback;

import b4.ScanController;

import z4.EventSink;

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
        // The runtime type of target depends on kind: BleScanner for 0, ScanController otherwise;
        // a mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                ScanCallback cb = ((BleScanner) ((BleScanner) target).session.scanner).callback;
                // With no callback registered, the notification is dropped.
                if (cb != null) {
                    cb.onScanStarted(flag);
                }
                return;
            default:
                // notify the registered sink
                EventSink sink = ((ScanController) target).eventSink;
                if (sink != null) {
                    sink.onStateChanged(flag);
                }
                return;
        }
    }
}
