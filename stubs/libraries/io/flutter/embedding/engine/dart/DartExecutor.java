// Stand-in for Flutter's DartExecutor (the Flutter embedding is not served here). No Dart runs:
// Dart's side is the start or a test, which listens for the app's calls and calls the app's
// channels through this messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private BiConsumer<String, MethodCall> dartListener;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void send(String channel, MethodCall call) {
    if (dartListener != null) {
      dartListener.accept(channel, call);
    }
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Dart's side listens for the app's calls. */
  public void setDartListener(BiConsumer<String, MethodCall> listener) {
    dartListener = listener;
  }

  /** Dart's side calls the app; a channel with no handler answers notImplemented. */
  public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
