/*
 * Coroutine step that takes one device object and the plugin, and acts on them once per
 * invocation. create copies both into a fresh instance for a new continuation, and invoke runs
 * that copy's body with Unit straight away.
 */
package app.ble.device;

import android.util.Log;

import com.google.gson.Gson;
import com.valvolia.device.bean.BoYaAiRecDevice;
import com.valvolia.device.bean.CFDLinkDevice;

import io.flutter.plugin.common.EventChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Records the device on the plugin, then logs its Gson JSON and sends that string to the
 * attribute listener.
 */
public final class DeviceInfoCoroutine extends SuspendLambda implements Function2 {
    public final CFDLinkDevice device;
    public final DeviceBridgePlugin plugin;

    public DeviceInfoCoroutine(CFDLinkDevice device, DeviceBridgePlugin plugin, Continuation continuation) {
        super(2, continuation);
        this.device = device;
        this.plugin = plugin;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new DeviceInfoCoroutine(this.device, this.plugin, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeviceInfoCoroutine)this.create(((CoroutineScope)scope), ((Continuation)continuation))).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CFDLinkDevice device = this.device;
        // Only BoYaAiRecDevice instances replace connectedDevice; any other CFDLinkDevice leaves
        // the previous value in place, yet still counts as loaded below.
        if(device instanceof BoYaAiRecDevice) {
            this.plugin.connectedDevice = device;
        }
        this.plugin.attributesLoaded = true;
        // The JSON string is built once and reused for both the log and the sink, so both carry
        // identical text.
        String s = new Gson().toJson(device);
        // For a 12-character JSON the log reads "onNewDeviceOnline: 12-- " followed by the JSON
        // itself.
        StringBuilder message = new StringBuilder("onNewDeviceOnline: ");
        message.append(s.length());
        message.append("-- ");
        message.append(s);
        Log.d("TAG", message.toString());
        EventChannel.EventSink sink = this.plugin.attrSink;
        if(sink != null) {
            sink.success(s);
        }
        return Unit.INSTANCE;
    }
}
