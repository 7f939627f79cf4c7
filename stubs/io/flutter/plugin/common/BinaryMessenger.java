// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter is not served by any registry here).
// The real messenger carries encoded bytes between Dart and the platform; this one hands plain objects
// from the host (see io.flutter.embedding.engine.HostMessenger) to the handler registered for a channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Receives a message sent to one channel; reply is the sender's callback object. */
    interface MessageHandler {
        void onMessage(Object message, Object reply);
    }

    /** Registers the handler of a channel; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);
}
