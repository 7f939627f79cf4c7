// Stand-in for the Flutter engine's side of the channels (io.flutter is not served by any registry
// here): it plays Dart, sending method calls and stream requests to the handlers the plug-ins register.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostMessenger implements BinaryMessenger {
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a method call as Dart would; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMessage(new MethodCall(method, arguments), result);
        }
    }

    /** Starts listening on an event channel; its events reach sink. False when nothing handles it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        MessageHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMessage(new MethodCall("listen", arguments), sink);
        }
        return handler != null;
    }

    /** Stops listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        MessageHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMessage(new MethodCall("cancel", arguments), null);
        }
    }
}
