// Stand-in for Flutter's FlutterView (the Flutter embedding is not served here): the view that
// holds the surface the engine would draw on.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
  public FlutterView(Context context) {
    super(context);
  }
}
