// Stand-in for androidx.webkit's JavaScriptReplyProxy (the WebView compat layer is not served
// here); the app never replies to a page, so it has no members.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {}
