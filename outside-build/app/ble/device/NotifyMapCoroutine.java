package app.ble.device;

import app.continuation.A_2;
import L4.i;
import P4.d_2;
import Q4.a_2;
import R4.j_2;
import Y4.p_2;
import m1.e_2;
import z4.h_2;

import java.util.Map;

/**
 * Sends its map once to the firmware sink; create() reuses the same plugin and map with the new
 * continuation.
 */
public final class NotifyMapCoroutine extends j_2 implements p_2 {
    public final DeviceBridgePlugin state;
    public final Map payload;

    public NotifyMapCoroutine(DeviceBridgePlugin plugin, Map map, d_2 continuation) {
        super(2, continuation);
        this.state = plugin;
        this.payload = map;
    }

    @Override
    public final d_2 create(Object scope, d_2 continuation) {
        return new NotifyMapCoroutine(this.state, this.payload, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((NotifyMapCoroutine)this.create(((A_2)scope), ((d_2)continuation))).invokeSuspend(i.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2 suspended = a_2.COROUTINE_SUSPENDED;
        e_2.n(result);
        // Read when the body runs, so the current listener, if any, receives it.
        h_2 sink = this.state.firmwareSink;
        // Without a listener nothing is sent, and i.a is still returned.
        if(sink != null) {
            sink.b(this.payload);
        }
        return i.a;
    }
}
