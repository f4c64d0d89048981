package app.ble.device;

import app.continuation.A_2;
import L4.i;
import P4.d_2;
import Q4.a_2;
import R4.j_2;
import Y4.p_2;
import m1.e_2;
import z4.h_2;

/**
 * Tells the scan listener that a device came online, sending its vid and pid.
 */
public final class DeviceOnlineCoroutine extends j_2 implements p_2 {
    public final DeviceBridgePlugin state;
    public final int vid;
    public final int pid;

    public DeviceOnlineCoroutine(DeviceBridgePlugin plugin, int vid, int pid, d_2 continuation) {
        super(2, continuation);
        this.state = plugin;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public final d_2 create(Object scope, d_2 continuation) {
        return new DeviceOnlineCoroutine(this.state, this.vid, this.pid, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeviceOnlineCoroutine)this.create(((A_2)scope), ((d_2)continuation))).invokeSuspend(i.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2 suspended = a_2.COROUTINE_SUSPENDED;
        e_2.n(result);
        // Read when the body runs; the listener may have gone since launch.
        h_2 sink = this.state.scanSink;
        // With no scan listener nothing is sent and null is returned instead of i.a.
        if(sink == null) {
            return null;
        }
        // Three key/value pairs: vid 1234 and pid 5 give connectState=onNewDeviceOnline, vid=1234,
        // pid=5.
        L4.d_2[] pairs = new L4.d_2[3];
        pairs[0] = new L4.d_2("connectState", "onNewDeviceOnline");
        Integer vidValue = new Integer(this.vid);
        pairs[1] = new L4.d_2("vid", vidValue);
        Integer pidValue = new Integer(this.pid);
        pairs[2] = new L4.d_2("pid", pidValue);
        sink.b(M4.u_2.R(pairs));
        return i.a;
    }
}
