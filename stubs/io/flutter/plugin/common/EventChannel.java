// Stand-in for the Flutter embedding's EventChannel (io.flutter is not served by any registry here).
package io.flutter.plugin.common;

/**
 * A named stream: the host's "listen" hands the stream handler a sink whose values reach the host, and
 * "cancel" ends it.
 */
public class EventChannel {

    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this stream; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, (EventSink) reply);
            } else {
                handler.onCancel(call.arguments);
            }
        });
    }
}
