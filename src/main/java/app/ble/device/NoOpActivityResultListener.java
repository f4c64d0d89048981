package app.ble.device;

import android.content.Intent;

/**
 * Always returns false, reporting every activity result as unhandled.
 */
public final class NoOpActivityResultListener implements z4.u_2 {
    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
