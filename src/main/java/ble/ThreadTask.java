/*
 * Runnable whose kind 0 calls execute on the shared ScanConstants.SENTINEL; any other kind does
 * nothing.
 */
package ble;

public final class ThreadTask implements Runnable {
    public final int kind;

    public ThreadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ScanConstants.SENTINEL.execute();
                return;
        }
    }
}
