/*
 * Base class for the host tests. Before each test it installs the device, launches the main
 * activity through Host, and wraps that activity in a Dart peer that sends method-channel calls
 * into it. Subclasses reach the channels through call or answer and build argument maps with the
 * args helpers. A test may call launch(Intent) again to replace the controller, activity and dart
 * fields together.
 */
package io.openim;

import android.content.Intent;

import io.openim.host.Dart;
import io.openim.host.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity on the stand-in device as Android does, with Dart's side attached. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<?> controller;
  protected MainActivity activity;
  protected Dart dart;

  /**
   * Runs before every test, so each test starts from a fresh activity launched by the launcher
   * intent.
   */
  @Before
  public void launch() throws Exception {
    Host.installDevice();
    launch(Host.launcher());
  }

  /**
   * Reassigns all three fields, so a test that relaunches with its own intent talks to the new
   * activity through a new Dart.
   */
  protected void launch(Intent intent) throws Exception {
    controller = Host.launch(intent);
    activity = (MainActivity) controller.get();
    dart = new Dart(activity);
  }

  protected Dart.Reply call(String channel, String method, Object arguments) throws Exception {
    return dart.call(channel, method, arguments);
  }

  /** The reply's error code, or its value. */
  protected Object answer(String channel, String method, Object arguments) throws Exception {
    Dart.Reply reply = call(channel, method, arguments);
    // Folds success and failure into one value so a test can compare either with the same
    // assertEquals; a success whose value is null therefore also reads as null.
    return reply.error != null ? reply.error : reply.value;
  }

  protected static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    // Reads the varargs as key, value, key, value. An odd count throws
    // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
    // key keeps the later value.
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /** The default pairs, overridden by the given ones. */
  protected static Map<String, Object> args(Object[] defaults, Object[] pairs) {
    Map<String, Object> map = args(defaults);
    // putAll lets the test's pairs replace default keys. For example, defaults {id, ID, reason,
    // text} with pairs {reason, ""} keep the id and send an empty reason.
    map.putAll(args(pairs));
    return map;
  }
}
