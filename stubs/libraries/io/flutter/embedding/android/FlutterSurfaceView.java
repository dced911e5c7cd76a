// Stand-in for Flutter's FlutterSurfaceView (the Flutter embedding is not served here): the
// SurfaceView the engine would draw on; nothing draws.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
  public FlutterSurfaceView(Context context) {
    super(context);
  }
}
