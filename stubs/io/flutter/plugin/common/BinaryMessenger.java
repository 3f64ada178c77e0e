/*
 * Stand-in for the Flutter engine's messenger. It holds each channel's handler by channel name and
 * gives the Dart side what it does: call a method on a channel and get its reply, listen to a
 * stream and get its events and errors, and receive what the app pushes with invokeMethod. Values
 * pass as plain Java objects, with no codec.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side's handler for the calls that the app pushes with invokeMethod. */
    public interface DartReceiver {
        void receive(String channel, MethodCall call);
    }

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private DartReceiver dartReceiver;

    /** A Dart-side call: a channel with no handler answers not implemented, a thrown error is an error reply. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.toString(), null);
        }
    }

    /** A Dart-side listen: the channel's stream handler sends its events and errors to the sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("error", "No stream handler on " + channel, null);
            return;
        }
        handler.onListen(arguments, events);
    }

    public void setDartReceiver(DartReceiver dartReceiver) {
        this.dartReceiver = dartReceiver;
    }

    void sendToDart(String channel, MethodCall call) {
        if (dartReceiver != null) {
            dartReceiver.receive(channel, call);
        }
    }
}
