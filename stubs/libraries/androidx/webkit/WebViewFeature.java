// Stand-in for androidx.webkit's WebViewFeature (the WebView compat layer is not served here): the
// stand-in WebViewCompat has document-start scripts and web message listeners.
package androidx.webkit;

public class WebViewFeature {
  public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

  public static boolean isFeatureSupported(String feature) {
    return DOCUMENT_START_SCRIPT.equals(feature) || WEB_MESSAGE_LISTENER.equals(feature);
  }
}
