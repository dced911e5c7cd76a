// Stand-in for Flutter's MethodCall (the Flutter embedding is not served here): one call on a
// method channel, with its arguments as Dart's side sent them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The named entry of a Map of arguments, or null when there are no arguments. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
