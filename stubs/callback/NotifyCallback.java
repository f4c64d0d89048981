// Stand-in for the BLE library SoakBle is written against (not served): notify set-up and incoming data.
package callback;

import exception.BleException;

public abstract class NotifyCallback extends BleBaseCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
