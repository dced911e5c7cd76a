// Stand-in for androidx.webkit's ScriptHandler (the WebView compat layer is not served here).
package androidx.webkit;

public interface ScriptHandler {
  /** Removes the document-start script that this handler was returned for. */
  void remove();
}
