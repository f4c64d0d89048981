/*
 * Coroutine step that sends one map to the plugin's single-attribute stream. create copies the
 * plugin and map into a new instance for a fresh continuation, and invoke runs it immediately with
 * Unit.
 */
package app.ble.device;

import io.flutter.plugin.common.EventChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import java.util.Map;

public final class MapSetCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    /**
     * Typed Object but filled only from the constructor's Map argument; create casts it back to
     * Map.
     */
    public final Object payload;

    public MapSetCoroutine(DeviceBridgePlugin plugin, Map map, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new MapSetCoroutine(this.plugin, ((Map)this.payload), continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((MapSetCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        EventChannel.EventSink sink = this.plugin.singleAttrSink;
        // With no listener attached, the map is dropped and null is returned instead of Unit.
        if(sink == null) {
            return null;
        }
        // This return differs from the null branch above, so a caller can tell whether the map was
        // sent by checking for Unit rather than null.
        sink.success(this.payload);
        return Unit.INSTANCE;
    }
}
