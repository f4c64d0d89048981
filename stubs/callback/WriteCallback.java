// Stand-in for the BLE library SoakBle is written against (not served): a split write, one call per chunk.
package callback;

import exception.BleException;

public abstract class WriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
