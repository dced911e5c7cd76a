// Stand-in for androidx.webkit's WebMessageCompat (the WebView compat layer is not served here):
// a string message that a page posted.
package androidx.webkit;

public class WebMessageCompat {
  public static final int TYPE_STRING = 0;
  private final String data;

  public WebMessageCompat(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }

  public int getType() {
    return TYPE_STRING;
  }
}
