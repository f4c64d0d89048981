/*
 * Coroutine step that reports a newly online device to the plugin's scan stream as a small map
 * holding its vid and pid numbers. create copies the plugin and both ints into a new instance, and
 * invoke runs that copy with Unit.
 */
package app.ble.device;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class DeviceOnlineCoroutine extends SuspendLambda implements Function2 {
    public final DeviceBridgePlugin plugin;
    public final int vid;
    public final int pid;

    public DeviceOnlineCoroutine(DeviceBridgePlugin plugin, int vid, int pid, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new DeviceOnlineCoroutine(this.plugin, this.vid, this.pid, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeviceOnlineCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        EventChannel.EventSink sink = this.plugin.scanSink;
        // With no scan listener nothing is sent and null is returned instead of Unit.
        if(sink == null) {
            return null;
        }
        // Three pairs become the event; for vid 1 and pid 2 the map sent is
        // {connectState=onNewDeviceOnline, vid=1, pid=2}, and mapOf keeps that key order.
        Pair[] pairs = new Pair[3];
        pairs[0] = new Pair("connectState", "onNewDeviceOnline");
        // The ints are boxed as Integer so the map can hold them as values.
        pairs[1] = new Pair("vid", new Integer(this.vid));
        pairs[2] = new Pair("pid", new Integer(this.pid));
        sink.success(MapsKt.mapOf(pairs));
        return Unit.INSTANCE;
    }
}
