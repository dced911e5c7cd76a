// Stand-in for androidx.webkit's WebViewCompat (the WebView renderer's compat layer is not served
// here): it keeps each WebView's document-start scripts and message listeners, and delivers a
// page's message to the listener of the object that the page posted to.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewCompat {
  private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();
  private static final Map<WebView, Map<String, WebMessageListener>> listeners = new WeakHashMap<>();

  public interface WebMessageListener {
    void onPostMessage(
        WebView view,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  public static ScriptHandler addDocumentStartJavaScript(
      WebView webView, String script, Set<String> allowedOriginRules) {
    List<String> installed = scripts.computeIfAbsent(webView, key -> new ArrayList<>());
    installed.add(script);
    return () -> installed.remove(script);
  }

  public static void addWebMessageListener(
      WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
    listeners.computeIfAbsent(webView, key -> new HashMap<>()).put(jsObjectName, listener);
  }

  public static void removeWebMessageListener(WebView webView, String jsObjectName) {
    Map<String, WebMessageListener> named = listeners.get(webView);
    if (named != null) {
      named.remove(jsObjectName);
    }
  }

  /** The scripts that run at the start of each document in the WebView. */
  public static List<String> getDocumentStartScripts(WebView webView) {
    return scripts.getOrDefault(webView, new ArrayList<>());
  }

  /** A page in the WebView posts a string message to the named object. */
  public static void postMessage(
      WebView webView, String jsObjectName, String message, Uri sourceOrigin, boolean isMainFrame) {
    WebMessageListener listener = listeners.getOrDefault(webView, new HashMap<>()).get(jsObjectName);
    if (listener != null) {
      listener.onPostMessage(webView, new WebMessageCompat(message), sourceOrigin, isMainFrame, null);
    }
  }
}
