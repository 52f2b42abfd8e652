/*
 * registerWith has an empty body, so it registers nothing on the activity it is given.
 */
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

/** Written by the Flutter tool to register the app's plugins; this app has none. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterActivity registry) {
  }
}
