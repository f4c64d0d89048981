// Stand-in for the BLE library SoakBle is written against (not served): a scan's result handler, and a link's
// timeout handler (17 notify, 65 read, 81 RSSI: the message's callback is told of the timeout).
package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ble.BleScanner;
import callback.NotifyCallback;
import callback.ReadCallback;
import callback.RssiCallback;
import data.BleDevice;
import exception.BleTextException;

public class BleHandler extends Handler {
    public static final int MSG_SCAN_RESULT = 0;
    private final BleScanner scanner;

    public BleHandler(Looper looper, BleScanner scanner) {
        super(looper);
        this.scanner = scanner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SCAN_RESULT:
                scanner.handleResult((BleDevice) msg.obj);
                break;
            case 17:
                ((NotifyCallback) msg.obj).onNotifyFailure(new BleTextException("notify timeout"));
                break;
            case 65:
                ((ReadCallback) msg.obj).onReadFailure(new BleTextException("read timeout"));
                break;
            case 81:
                ((RssiCallback) msg.obj).onRssiFailure(new BleTextException("read rssi timeout"));
                break;
            default:
                break;
        }
    }
}
