/*
 * Checks BlinkMeUpdateUtils' firmware sender and its ack reader against the simulated recorder.
 * connect sets up the BLE manager, registers a proxy callback with SoakBle, sets up the native
 * link, and connects the recorder. It then waits up to 5 s for SoakBle to hold a GATT. Every value
 * reported through onWriteSuccess goes into written, and the first test counts only the packets
 * whose first byte is 0x41. The second test only feeds short acks and passes if neither call
 * throws.
 */
package com.selteren.ble2

import com.valvolia.device.CFDLinkNativeJni
import device.SimulatedDevice
import host.BleDeviceLink
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import manager.BleManagerHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The BlinkMe firmware update: slices of 63 bytes, two to a 128-byte packet, over SoakBle's write characteristic. */
@RunWith(RobolectricTestRunner::class)
class P2831UpdateUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val soakBle = SoakBle.getInstance()
    private val recorder = SimulatedDevice.recorder()
    /**
     * Callbacks may come from other threads while the test reads, so a copy-on-write list holds
     * the values.
     */
    private val written = CopyOnWriteArrayList<ByteArray>()
    /**
     * equals and hashCode work by identity, so unRegisterBleCallBack finds the same object that
     * was registered; onWriteSuccess's third argument is the written bytes.
     */
    private val callBack = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SoakBleCallBack::class.java)) { proxy, m, args ->
        when (m.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "onWriteSuccess" -> written.add(args[2] as ByteArray).let { null }
            else -> null
        }
    } as SoakBleCallBack

    private fun connect() {
        shadowOf(BleDeviceLink.adapter()).setEnabled(true)
        BleManagerHolder.INSTANCE.initManager(app)
        soakBle.registerBleCallBack(callBack)
        soakBle.init(app)
        CFDLinkNativeJni.init(app, 0)
        val link = BleDeviceLink.of(recorder, "C0:FF:EE:00:00:28")
        soakBle.connectBle(BleManagerHolder.INSTANCE.convertBleDevice(link.device))
        val end = System.currentTimeMillis() + 5000
        // The loop ends on whichever comes first, a GATT or the 5 s limit.
        while (soakBle.connectBleGatt == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @After
    fun tearDown() {
        soakBle.disConnectBle()
        soakBle.unRegisterBleCallBack(callBack)
    }

    @Test
    fun anEvenNumberOfSlicesSendsEachSliceOnce() {
        connect()
        // 4 slices: two packets of two
        val file = File.createTempFile("blinkme", ".bin").apply { writeBytes(ByteArray(4 * 63) { it.toByte() }) }
        BlinkMeUpdateUtils.getInstance().startUpdateBlinkMe(file.path, 0)
        // A fixed wait with no looper idling; the sender is expected to finish its writes inside
        // it.
        Thread.sleep(1500)
        // Only packets starting with 0x41 are counted, and each must be 128 bytes, so no slice is
        // sent twice.
        assertEquals(listOf(128, 128), written.filter { it[0] == 0x41.toByte() }.map { it.size })
    }

    @Test
    fun aShortAckIsReadNoFurtherThanItsEnd() {
        // A one-byte and a two-byte ack are passed straight in, with no connection set up.
        BlinkMeUpdateUtils.getInstance().recBlinkMeAck(byteArrayOf(0x55))
        BlinkMeUpdateUtils.getInstance().recBlinkMeAck(byteArrayOf(0x55, 0x01))
    }
}
