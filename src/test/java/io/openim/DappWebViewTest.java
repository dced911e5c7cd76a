/*
 * Exercises the dapp webview channel against a real WebView registered with the engine under id 7.
 * install and installBrowser add document-start scripts, and installBrowser also listens on
 * ImimDappHost. The listener forwards main-frame messages from the exact origin to Dart as
 * browserMessage calls. removeBrowser drops the bridge script and the listener again.
 */
package io.openim;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DappWebViewTest extends AppTest {
  private static final String ORIGIN = "https://dapp.example";
  private WebView webView;

  @Before
  public void createWebView() {
    webView = new WebView(activity);
    // Every request in these tests names id 7; id 8, used in the last test, is never registered.
    WebViewFlutterAndroidExternalApi.addWebView(activity.getFlutterEngine(), 7, webView);
  }

  private Object dapp(String method, Object viewId, String source) throws Exception {
    return answer("imim/dapp_webview", method,
        args("viewId", viewId, "origin", ORIGIN, "source", source));
  }

  private void post(String origin, boolean mainFrame) {
    // Sends hello to the ImimDappHost listener as if from the given origin, from the main frame or
    // a subframe.
    WebViewCompat.postMessage(webView, "ImimDappHost", "hello", Uri.parse(origin), mainFrame);
  }

  @Test
  public void browserScriptsAndMessagesUntilRemoved() throws Exception {
    assertEquals(true, dapp("install", 7, "page()"));
    assertEquals(true, dapp("installBrowser", 7, "bridge()"));
    assertEquals(List.of("page()", "bridge()"), WebViewCompat.getDocumentStartScripts(webView));
    post(ORIGIN, true);
    // An explicit :443 on https is the default port, so this message counts as the same origin and
    // is forwarded as well.
    post(ORIGIN + ":443", true);
    assertEquals(Collections.nCopies(2, "imim/dapp_webview browserMessage {viewId=7, message=hello}"),
        dart.calls);
    assertEquals(null, dapp("removeBrowser", 7, null));
    // Only the bridge script goes; the page script added by install stays.
    assertEquals(List.of("page()"), WebViewCompat.getDocumentStartScripts(webView));
    post(ORIGIN, true);
    // The message sent after removal is not forwarded, so the count stays at two.
    assertEquals(2, dart.calls.size());
  }

  @Test
  public void messagesFromSubframesAndOtherOriginsAreDropped() throws Exception {
    dapp("installBrowser", 7, "bridge()");
    // Each message fails one rule: it comes from a subframe, uses http instead of https, comes
    // from another host, or uses a non-default port.
    post(ORIGIN, false);
    post("http://dapp.example", true);
    post("https://other.example", true);
    post(ORIGIN + ":8443", true);
    assertEquals(Collections.emptyList(), dart.calls);
  }

  @Test
  public void badRequestsAndUnknownWebViewsAreErrors() throws Exception {
    // A missing source or a missing viewId gives invalid_request; an id with no registered WebView
    // gives webview_not_found.
    assertEquals("invalid_request", dapp("install", 7, null));
    assertEquals("invalid_request", dapp("installBrowser", null, "bridge()"));
    assertEquals("webview_not_found", dapp("removeBrowser", 8, null));
  }
}
