/*
 * Stand-in for the Flutter engine's method channel: the app's handler answers the Dart side's
 * calls through a Result, and invokeMethod pushes a call to the Dart side.
 */
package io.flutter.plugin.common;

public class MethodChannel {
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

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.methodHandlers.remove(name);
        } else {
            messenger.methodHandlers.put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }
}
