package com.selteren.ble2

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

/**
 * Puts the test between the phone's GATT writes and the device's results: each written value and its result go to
 * hold, which hands the result on when it likes. Returns the most writes in flight at once.
 */
fun holdWriteResults(gatt: BluetoothGatt, hold: (ByteArray, () -> Unit) -> Unit): AtomicInteger {
    val shadow = shadowOf(gatt)
    val radio = shadow.gattCallback
    val inFlight = AtomicInteger()
    val most = AtomicInteger()
    shadow.setGattCallback(object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
            radio.onConnectionStateChange(g, status, state)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.copyOf()
            most.accumulateAndGet(inFlight.incrementAndGet(), Math::max)
            hold(value) { inFlight.decrementAndGet(); c.value = value; radio.onCharacteristicWrite(g, c, status) }
        }
    })
    return most
}
