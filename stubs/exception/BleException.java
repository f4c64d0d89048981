// Stand-in for the BLE library SoakBle is written against (not served): a failure handed to a callback.
package exception;

public abstract class BleException {
    private final String description;

    protected BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{description='" + description + "'}";
    }
}
