// Stand-in for the BLE library SoakBle is written against (not served): a remote RSSI read.
package callback;

import exception.BleException;

public abstract class RssiCallback extends BleBaseCallback {
    public abstract void onRssiSuccess(int rssi);

    public abstract void onRssiFailure(BleException exception);
}
