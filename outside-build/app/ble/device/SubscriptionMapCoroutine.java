/*
 * Coroutine step that sends one map to the plugin's firmware stream. create copies the plugin and
 * map into a fresh instance for a new continuation, and invoke runs that instance's body
 * immediately with Unit.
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

public final class SubscriptionMapCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    /**
     * Declared as Object yet set only from a Map, so create casts it back to Map when copying.
     */
    public final Object payload;

    public SubscriptionMapCoroutine(DeviceBridgePlugin plugin, Map map, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new SubscriptionMapCoroutine(this.plugin, ((Map)this.payload), continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SubscriptionMapCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Only a failed Result makes this throw, and the Unit passed by invoke is not one.
        ResultKt.throwOnFailure(result);
        EventChannel.EventSink sink = this.plugin.firmwareSink;
        // A null sink drops the map; Unit is returned either way.
        if(sink != null) {
            sink.success(this.payload);
        }
        return Unit.INSTANCE;
    }
}
