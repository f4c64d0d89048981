/*
 * Activity result listener that ignores every result and always returns false.
 */
package com.belraro.native_sync

import android.content.Intent
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

internal class NoOpActivityResultListener : ActivityResultListener {
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean = false
}
