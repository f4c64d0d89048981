/*
 * Activity result listener that ignores every result and always returns false.
 */
package com.belraro.native_sync

import android.content.Intent
import l8.l_2

internal class NoOpActivityResultListener : l_2 {
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean = false
}
