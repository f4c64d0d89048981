/*
 * MTU callback whose failure and change handlers both do nothing.
 */
package com.belraro.native_sync

import c6.c_2
import e6.a_2

internal class EmptyMtuCallback : c_2() {
    override fun onSetMTUFailure(exception: a_2) = Unit

    override fun onMtuChanged(mtu: Int) = Unit
}
