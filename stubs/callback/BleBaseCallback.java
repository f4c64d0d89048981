// Stand-in for the BLE library SoakBle is written against (not served): what a link callback carries.
package callback;

import android.os.Handler;

public abstract class BleBaseCallback {
    private String key;
    private Handler handler;

    public void setKey(String key) {
        this.key = key;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
