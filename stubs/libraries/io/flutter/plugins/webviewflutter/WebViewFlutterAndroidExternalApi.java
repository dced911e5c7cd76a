// Stand-in for webview_flutter_android's WebViewFlutterAndroidExternalApi (the plugin is not
// served here): it finds, by id, the WebViews that Dart's side created on an engine.
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class WebViewFlutterAndroidExternalApi {
  private static final Map<FlutterEngine, Map<Long, WebView>> webViews = new WeakHashMap<>();

  public static WebView getWebView(FlutterEngine engine, long identifier) {
    Map<Long, WebView> created = webViews.get(engine);
    return created == null ? null : created.get(identifier);
  }

  /** Dart's side creates a WebView on the engine under the given id. */
  public static void addWebView(FlutterEngine engine, long identifier, WebView webView) {
    webViews.computeIfAbsent(engine, key -> new HashMap<>()).put(identifier, webView);
  }
}
