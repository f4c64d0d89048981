package app.ble.device;

import android.util.Log;

import com.valvolia.device.bean.BoYaAiRecDevice;
import com.valvolia.device.bean.CFDLinkDevice;

import app.continuation.A_2;
import L4.i;
import P4.d_2;
import Q4.a_2;
import R4.j_2;
import Y4.p_2;
import m1.e_2;
import z4.h_2;

/**
 * Records the device on the plugin, then logs the string I3.g_2 makes from it and sends that
 * string to the attribute listener.
 */
public final class DeviceInfoCoroutine extends j_2 implements p_2 {
    public final CFDLinkDevice device;
    public final DeviceBridgePlugin state;

    public DeviceInfoCoroutine(CFDLinkDevice device, DeviceBridgePlugin plugin, d_2 continuation) {
        super(2, continuation);
        this.device = device;
        this.state = plugin;
    }

    @Override
    public final d_2 create(Object scope, d_2 continuation) {
        return new DeviceInfoCoroutine(this.device, this.state, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeviceInfoCoroutine)this.create(((A_2)scope), ((d_2)continuation))).invokeSuspend(i.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2 suspended = a_2.COROUTINE_SUSPENDED;
        e_2.n(result);
        CFDLinkDevice device = this.device;
        // Only a BoYaAiRecDevice becomes connectedDevice; other device types leave the previous
        // value in place.
        if(device instanceof BoYaAiRecDevice) {
            this.state.connectedDevice = device;
        }
        // Set for every device, even when connectedDevice is unchanged or no listener is attached.
        this.state.attributesLoaded = true;
        String s = new I3.g_2().e(device);
        StringBuilder message = new StringBuilder("onNewDeviceOnline: ");
        // Length comes before text: the string "{}" logs as "onNewDeviceOnline: 2-- {}".
        message.append(s.length());
        message.append("-- ");
        message.append(s);
        Log.d("TAG", message.toString());
        h_2 sink = this.state.attrSink;
        // Without a listener the string is only logged.
        if(sink != null) {
            sink.b(s);
        }
        return i.a;
    }
}
