// Stand-in for the BLE library SoakBle is written against (not served): the one manager.
package manager;

public final class BleManagerHolder {
    public static final BleManager INSTANCE = new BleManager();

    private BleManagerHolder() {
    }
}
