/*
 * Coroutine step holding the plugin and a map; its body pushes that map to the firmware stream.
 * create yields a copy bound to a new continuation, and invoke runs the copy's body at once with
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

public final class NotifyMapCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    public final Map payload;

    public NotifyMapCoroutine(DeviceBridgePlugin plugin, Map map, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new NotifyMapCoroutine(this.plugin, this.payload, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((NotifyMapCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows only if the resume value is a failed Result; invoke passes Unit, so this does
        // not throw on that path.
        ResultKt.throwOnFailure(result);
        // The sink is taken as a local, so a concurrent onCancel cannot null it between the check
        // and the send.
        EventChannel.EventSink sink = this.plugin.firmwareSink;
        // Without a listener nothing is sent, and Unit is still returned.
        if(sink != null) {
            sink.success(this.payload);
        }
        return Unit.INSTANCE;
    }
}
