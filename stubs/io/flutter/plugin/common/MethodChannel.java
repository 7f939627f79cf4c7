// Stand-in for the Flutter embedding's MethodChannel (io.flutter is not served by any registry here).
package io.flutter.plugin.common;

/** A named channel whose method calls, sent by the host, reach the handler set on it. */
public class MethodChannel {

    /** The reply to one method call; exactly one of its methods is called once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this channel's calls; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> handler.onMethodCall((MethodCall) message, (Result) reply));
    }
}
