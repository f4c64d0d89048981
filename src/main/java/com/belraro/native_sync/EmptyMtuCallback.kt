/*
 * MTU callback whose failure and change handlers both do nothing.
 */
package com.belraro.native_sync

import callback.MtuCallback
import exception.BleException

internal class EmptyMtuCallback : MtuCallback() {
    override fun onSetMTUFailure(exception: BleException) = Unit

    override fun onMtuChanged(mtu: Int) = Unit
}
