/*
 * Tests the stream handler that MainActivity registers on the geolocator service-updates channel.
 * Listening registers a ProviderStateReceiver that emits 0 or 1 as GPS turns off or on, and
 * cancelling unregisters it.
 */
package app.location

import android.location.LocationManager
import android.os.Looper
import com.wanmei.boyanotra.MainActivity
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderStateReceiverTest {
    private val events = mutableListOf<Any?>()
    /**
     * The fields are built for each test instance, so each test gets its own activity and an empty
     * event list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val stream = activity.flutterEngine.getHandler("flutter.baseflow.com/geolocator_service_updates_android") as EventChannel.StreamHandler
    private val location = shadowOf(activity.applicationContext.getSystemService(LocationManager::class.java))

    private fun switchGps(on: Boolean) {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        // Idling delivers the provider-change broadcast to any registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun listen() = stream.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    })

    @Test
    fun sendsZeroAndOneAsGpsGoesOffAndOn() {
        // Network is switched off first so that GPS alone decides the state: 0 after it goes off
        // and 1 after it comes back.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        listen()
        switchGps(false)
        switchGps(true)
        assertEquals(listOf<Any?>(0, 1), events)
    }

    @Test
    fun cancelUnregistersTheReceiver() {
        listen()
        stream.onCancel(null)
        switchGps(false)
        assertEquals(listOf<Any?>(), events)
        // The application must hold no ProviderStateReceiver after onCancel.
        assertEquals(listOf<Any>(), shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.filter { it.broadcastReceiver is ProviderStateReceiver })
    }
}
