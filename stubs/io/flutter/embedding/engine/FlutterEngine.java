// Stand-in for the Flutter engine (the host program is not served): a BinaryMessenger that keeps one handler per
// channel (a later one replaces it, null clears it) and a plugin registry that attaches a plugin to the engine and then
// to the activity. Messages to the Dart side go to `outgoing`, which the host example sets.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements BinaryMessenger {
    public interface Outgoing {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Activity activity;
    private final Map<String, Object> handlers = new LinkedHashMap<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private final Plugins plugins = new Plugins();
    public Outgoing outgoing = (channel, method, arguments) -> Log.d("FlutterEngine", channel + " " + method + " " + arguments);

    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        outgoing.onMessage(channel, method, arguments);
    }

    /** The handler registered under a channel name, as the Dart side reaches it. */
    public synchronized Object getHandler(String channel) {
        return handlers.get(channel);
    }

    /** Delivers a call from the Dart side; an exception in the handler becomes an error reply, as in the real engine. */
    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        Object handler = getHandler(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            result.notImplemented();
            return;
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e("FlutterEngine", "Failed to handle method call " + call.method, e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    public synchronized Map<String, Object> getHandlers() {
        return new LinkedHashMap<>(handlers);
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public final class Plugins {
        public void add(FlutterPlugin plugin) {
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), FlutterEngine.this));
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding() {
                    @Override
                    public Activity getActivity() {
                        return activity;
                    }

                    @Override
                    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                        resultListeners.add(listener);
                    }
                });
            }
        }
    }
}
