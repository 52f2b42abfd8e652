// Stand-in for the Flutter engine's FlutterView: draws nothing, carries the Dart side's method calls.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    /** The Dart side's call on a channel; not implemented where no handler is. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        // Unlike Flutter's FlutterView, whose send takes an encoded ByteBuffer and a binary reply,
        // this one hands the name and arguments straight to the handler on the caller's thread,
        // and a handler's exception reaches the caller instead of becoming an error reply.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            result.notImplemented();
        else
            handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
