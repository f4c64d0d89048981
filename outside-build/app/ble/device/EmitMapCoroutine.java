/*
 * Coroutine step that passes a caller-built map to the plugin's firmware stream unchanged. create
 * rebuilds the step with the same plugin and map for a new continuation, and invoke runs it with
 * Unit as the resume value, so nothing is suspended along the way.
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

public final class EmitMapCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    public final Map payload;

    public EmitMapCoroutine(DeviceBridgePlugin plugin, Map map, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new EmitMapCoroutine(this.plugin, this.payload, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((EmitMapCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The sink is read at run time, so if the stream is cancelled before this step runs, the
        // field is null and the map is skipped.
        EventChannel.EventSink sink = this.plugin.firmwareSink;
        // No listener means the map is dropped; Unit is returned either way.
        if(sink != null) {
            sink.success(this.payload);
        }
        return Unit.INSTANCE;
    }
}
