// Stand-in for the JPush Flutter plugin's JPushHelper (a push service, not served here): it keeps
// the channel that push events would reach Dart on, and the binding that set it. No push service
// runs, so no notification is ever waiting to be dispatched.
package com.jiguang.jpush;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

public class JPushHelper {
  private static final JPushHelper instance = new JPushHelper();
  private MethodChannel channel;
  private String bindingId;

  public static JPushHelper getInstance() {
    return instance;
  }

  public MethodChannel getChannel() {
    return channel;
  }

  public String getCurrentBindingId() {
    return bindingId;
  }

  public void setMethodChannel(MethodChannel channel, String bindingId) {
    this.channel = channel;
    this.bindingId = bindingId;
  }

  public void setContext(Context context) {}

  public void setDartIsReady(boolean ready) {}

  public void dispatchNotification() {}
}
