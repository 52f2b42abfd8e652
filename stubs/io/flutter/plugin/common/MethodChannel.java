// Stand-in for the Flutter engine's MethodChannel: a named channel on the Flutter view, with no codec.
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {
    private final FlutterView view;
    private final String name;

    /**
     * Flutter's MethodChannel takes any BinaryMessenger and a codec; this one takes only the view.
     */
    public MethodChannel(FlutterView view, String name) {
        this.view = view;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        view.handlers.put(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call, sent back to the Dart side. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
