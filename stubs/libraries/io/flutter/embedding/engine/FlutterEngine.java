// Stand-in for Flutter's FlutterEngine (the Flutter engine is not served here): it runs no Dart
// and draws nothing; it holds the messenger that the app's channels use.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
