// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here): it carries
// method calls in-process between the app and Dart's side, with no binary codec between them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sends a call from the app to whatever listens on Dart's side. */
  void send(String channel, MethodCall call);

  /** Sets the app's handler for calls that Dart's side sends on the channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
