// Stand-in for the Flutter engine's BinaryMessenger (the host engine is not served). Channels register their
// handler under their name here; messages to the Dart side go out through send.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler (a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler) of a channel; null clears it. */
    void setMessageHandler(String channel, Object handler);

    /** A message from the platform side to the Dart side. */
    void send(String channel, String method, Object arguments);
}
