// Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is not served here): it
// shows a FlutterView holding a FlutterSurfaceView, configures its engine after onCreate and
// cleans the engine up on destroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    FlutterView flutterView = new FlutterView(this);
    flutterView.addView(new FlutterSurfaceView(this));
    setContentView(flutterView);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onDestroy() {
    if (flutterEngine != null) {
      cleanUpFlutterEngine(flutterEngine);
      flutterEngine = null;
    }
    super.onDestroy();
  }
}
