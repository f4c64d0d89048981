/*
 * Activity result listener that handles nothing; returning false leaves each result for the other
 * registered listeners.
 */
package app.ble.device;

import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;

public final class NoOpActivityResultListener implements PluginRegistry.ActivityResultListener {
    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
