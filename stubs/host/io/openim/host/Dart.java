// Dart's side, played by the start and the tests: it calls the app's channels through the
// Flutter stand-in and keeps the calls that the app sends to Dart.
package io.openim.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public final class Dart {
  /** The app's calls to Dart, as "channel method arguments". */
  public final List<String> calls = new ArrayList<>();
  private final DartExecutor executor;

  public Dart(FlutterFragmentActivity activity) {
    executor = activity.getFlutterEngine().getDartExecutor();
    executor.setDartListener(
        (channel, call) -> calls.add(channel + " " + call.method + " " + call.arguments));
  }

  /** Sends a call and waits for its reply, or for a prompt that the reply waits on. */
  public Reply call(String channel, String method, Object arguments) throws InterruptedException {
    Reply reply = new Reply();
    executor.callFromDart(channel, new MethodCall(method, arguments), reply);
    return reply.await();
  }

  public static final class Reply implements MethodChannel.Result {
    public volatile boolean answered;
    public Object value;
    public String error;

    /** Runs the main looper until the reply comes, a prompt waits on the user, or 10 s pass. */
    public Reply await() throws InterruptedException {
      for (int wait = 0; wait < 1000 && !answered && !UserAtPrompt.isShowing(); wait++) {
        shadowOf(Looper.getMainLooper()).idle();
        if (!answered) {
          Thread.sleep(10);
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      return this;
    }

    @Override
    public void success(Object result) {
      // The codec encodes a reply as it is sent, so later changes to it don't reach Dart.
      value = result instanceof byte[] ? ((byte[]) result).clone() : result;
      answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      error = errorCode;
      answered = true;
    }

    @Override
    public void notImplemented() {
      error = "notImplemented";
      answered = true;
    }
  }
}
