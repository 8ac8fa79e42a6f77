// Stand-in for Flutter's messenger (the engine is not served): it keeps each channel's handler
// and lets a caller play the Dart side, sending a MethodCall to a channel by name and getting the
// handler's answer through a Result.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A channel with no handler answers notImplemented, as Flutter does. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
