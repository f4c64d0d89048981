// Stand-in for the BLE library SoakBle is written against (not served): a characteristic read.
package callback;

import exception.BleException;

public abstract class ReadCallback extends BleBaseCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
