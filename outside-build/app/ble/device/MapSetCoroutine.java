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
 * Sends its map once to the plugin's single-attribute sink; create() rebuilds it with the same
 * plugin and map for each new continuation.
 */
public final class MapSetCoroutine extends j_2 implements p_2 {
    public final DeviceBridgePlugin state;
    public final Object payload;

    public MapSetCoroutine(DeviceBridgePlugin plugin, Map map, d_2 continuation) {
        super(2, continuation);
        this.state = plugin;
        this.payload = map;
    }

    @Override
    public final d_2 create(Object scope, d_2 continuation) {
        return new MapSetCoroutine(this.state, ((Map)this.payload), continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((MapSetCoroutine)this.create(((A_2)scope), ((d_2)continuation))).invokeSuspend(i.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a_2 suspended = a_2.COROUTINE_SUSPENDED;
        e_2.n(result);
        // Read when the body runs, so the listener attached at that moment is used.
        h_2 sink = this.state.singleAttrSink;
        // With no listener attached, the map is dropped and null is returned instead of i.a.
        if(sink == null) {
            return null;
        }
        sink.b(this.payload);
        return i.a;
    }
}
