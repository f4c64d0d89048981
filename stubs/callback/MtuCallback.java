// Stand-in for the BLE library SoakBle is written against (not served): an MTU request.
package callback;

import exception.BleException;

public abstract class MtuCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
