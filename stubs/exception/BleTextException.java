// Stand-in for the BLE library SoakBle is written against (not served): the one failure it raises.
package exception;

public class BleTextException extends BleException {
    public BleTextException(String description) {
        super(description);
    }
}
