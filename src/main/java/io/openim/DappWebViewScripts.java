/*
 * Handles a Flutter method channel that injects document-start JavaScript into webview_flutter
 * WebViews, looked up on the engine by viewId. install adds a script limited to one origin.
 * installBrowser also registers the ImimDappHost web-message listener for that origin and forwards
 * accepted string messages back over the channel as browserMessage with the viewId; removeBrowser
 * undoes both. Script handlers from browser installs are kept per WebView so they can be removed
 * later. Installs reply false when the needed WebView features are unavailable.
 */
package io.openim;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class DappWebViewScripts implements MethodChannel.MethodCallHandler {
  private static final String BROWSER_BRIDGE = "ImimDappHost";
  private static final int BROWSER_MAX_MESSAGE_LENGTH = 256 * 1024;

  private final FlutterEngine engine;
  private final MethodChannel channel;
  /**
   * Weak keys let a discarded WebView drop out; only installBrowser records its handler, so
   * scripts added by plain install are not tracked here.
   */
  private final Map<WebView, ScriptHandler> browserScripts = new WeakHashMap<>();

  DappWebViewScripts(FlutterEngine engine, MethodChannel channel) {
    this.engine = engine;
    this.channel = channel;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    boolean install = "install".equals(call.method);
    boolean installBrowser = "installBrowser".equals(call.method);
    boolean removeBrowser = "removeBrowser".equals(call.method);
    if (!install && !installBrowser && !removeBrowser) {
      result.notImplemented();
      return;
    }
    Number viewId = call.argument("viewId");
    String origin = call.argument("origin");
    String source = call.argument("source");
    // removeBrowser needs only viewId; the other two calls also need origin and source.
    if (viewId == null || (!removeBrowser && (origin == null || source == null))) {
      result.error("invalid_request", null, null);
      return;
    }
    WebView webView =
        WebViewFlutterAndroidExternalApi.getWebView(engine, viewId.longValue());
    if (webView == null) {
      result.error("webview_not_found", null, null);
      return;
    }
    boolean listenerSupported =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    // Removal runs even if nothing was installed, and replies null rather than a boolean.
    if (removeBrowser) {
      if (listenerSupported) {
        WebViewCompat.removeWebMessageListener(webView, BROWSER_BRIDGE);
      }
      ScriptHandler oldHandler = browserScripts.remove(webView);
      if (oldHandler != null) {
        oldHandler.remove();
      }
      result.success(null);
      return;
    }
    // Replying false rather than an error tells the caller the feature is absent in this WebView.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        || (installBrowser && !listenerSupported)) {
      result.success(false);
      return;
    }
    if (installBrowser) {
      // A repeated install first removes the listener and script of the one before.
      WebViewCompat.removeWebMessageListener(webView, BROWSER_BRIDGE);
      ScriptHandler oldHandler = browserScripts.remove(webView);
      if (oldHandler != null) {
        oldHandler.remove();
      }
      // Parsed once, outside the listener, so each message can be compared with the expected host
      // and port.
      Uri expectedUri = Uri.parse(origin);
      WebViewCompat.addWebMessageListener(
          webView,
          BROWSER_BRIDGE,
          Collections.singleton(origin),
          (view, message, sourceUri, isMainFrame, replyProxy) -> {
            // Only accept string messages from the main frame of the expected https origin.
            if (!isMainFrame || !"https".equals(sourceUri.getScheme())
                || !expectedUri.getHost().equals(sourceUri.getHost())
                || httpsPort(expectedUri) != httpsPort(sourceUri)
                || message.getType() != WebMessageCompat.TYPE_STRING) {
              return;
            }
            String encoded = message.getData();
            // Messages longer than 262144 characters are dropped silently, with no reply.
            if (encoded == null || encoded.length() > BROWSER_MAX_MESSAGE_LENGTH) {
              return;
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("viewId", viewId.longValue());
            payload.put("message", encoded);
            // The message is forwarded without waiting for any result, and no reply is sent
            // through replyProxy.
            channel.invokeMethod("browserMessage", payload);
          });
    }
    // Both install kinds add the script, limited to the same single origin.
    ScriptHandler handler =
        WebViewCompat.addDocumentStartJavaScript(
            webView, source, Collections.singleton(origin));
    if (installBrowser) {
      browserScripts.put(webView, handler);
    }
    result.success(true);
  }

  private static int httpsPort(Uri uri) {
    // A URI without an explicit port reports -1 and is mapped to 443, the https default.
    return uri.getPort() == -1 ? 443 : uri.getPort();
  }
}
