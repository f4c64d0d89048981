/*
 * Coroutine step that forwards a map to the plugin's firmware stream when run. create copies the
 * plugin and map into a new instance for the supplied continuation, and invoke runs it straight
 * away with Unit.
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

public final class ReportMapCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    /**
     * Kept with Map type, so create passes it on without a cast.
     */
    public final Map payload;

    public ReportMapCoroutine(DeviceBridgePlugin plugin, Map map, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new ReportMapCoroutine(this.plugin, this.payload, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ReportMapCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The stream handler's listen and cancel calls set and clear firmwareSink, so its value
        // here depends on whether Flutter is currently listening.
        EventChannel.EventSink sink = this.plugin.firmwareSink;
        // A null sink drops the map silently; the result is Unit regardless.
        if(sink != null) {
            sink.success(this.payload);
        }
        return Unit.INSTANCE;
    }
}
