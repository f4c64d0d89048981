/*
 * Coroutine step that sends one map to the plugin's file-list stream. create copies its state into
 * a fresh instance for a new continuation, and invoke runs that instance's body with Unit.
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

public final class InstanceMapCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    /**
     * Stored as Object although only a Map is ever assigned, which is why create casts it back
     * before building the copy.
     */
    public final Object payload;

    public InstanceMapCoroutine(DeviceBridgePlugin plugin, Map map, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new InstanceMapCoroutine(this.plugin, ((Map)this.payload), continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((InstanceMapCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // This step uses fileListSink, unlike the sibling map steps that target firmwareSink.
        EventChannel.EventSink sink = this.plugin.fileListSink;
        // No listener means nothing is sent; Unit is still returned.
        if(sink != null) {
            sink.success(this.payload);
        }
        return Unit.INSTANCE;
    }
}
