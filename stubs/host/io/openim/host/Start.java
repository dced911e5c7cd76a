// The start, a stand-in for Android's host: it launches MainActivity under Robolectric (sdk 35)
// from the manifest's launcher intent, or from a VIEW link or a JMessageExtra push given on the
// command line, on the stand-in device. Then it reads lines from standard input, each a call from
// Dart's side or an action of the host; README.md lists them. It is no test.
package io.openim.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceControl;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.jiguang.jpush.JPushHelper;

import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;
import io.openim.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private final Map<Long, WebView> webViews = new TreeMap<>();
  private ActivityController<?> controller;
  private MainActivity activity;
  private Intent lastStarted;

  public static void main(String[] args) {
    System.setProperty("start.launch", String.join(" ", args));
    org.junit.runner.Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Host.installDevice();
    Intent intent = Host.launcher();
    String[] launch = System.getProperty("start.launch", "").split(" ", 2);
    if (launch[0].equals("view")) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launch[1]));
    } else if (launch[0].equals("push")) {
      intent.putExtra("JMessageExtra", launch[1]);
    }
    controller = Host.launch(intent);
    controller.windowFocusChanged(true);
    activity = (MainActivity) controller.get();
    Dart dart = new Dart(activity);
    System.out.println("started " + activity.getLocalClassName());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    Dart.Reply waiting = null;
    for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
      String[] words = line.trim().split(" ", 2);
      String rest = words.length > 1 ? words[1] : "";
      try {
        if (words[0].equals("call")) {
          String[] call = rest.split(" ", 3);
          Object arguments = call.length > 2 ? toDart(new JSONTokener(call[2]).nextValue()) : null;
          waiting = dart.call(call[0], call[1], arguments);
        } else {
          act(words[0], rest);
        }
        if (waiting != null) {
          waiting.await();
          System.out.println(describe(waiting));
          waiting = waiting.answered ? null : waiting;
        }
      } catch (Exception error) {
        System.out.println("failed: " + error);
      }
      dart.calls.forEach(call -> System.out.println("dart <- " + call));
      dart.calls.clear();
    }
  }

  private void act(String action, String rest) throws Exception {
    switch (action) {
      case "view":
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
        break;
      case "push":
        controller.newIntent(new Intent().putExtra("JMessageExtra", rest));
        break;
      case "leave":
        controller.userLeaving();
        break;
      case "focus":
        controller.windowFocusChanged(Boolean.parseBoolean(rest));
        break;
      case "pause":
        controller.pause();
        break;
      case "resume":
        controller.resume();
        break;
      case "wait":
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
        break;
      case "webview":
        WebView webView = new WebView(activity);
        webViews.put(Long.parseLong(rest), webView);
        WebViewFlutterAndroidExternalApi.addWebView(
            activity.getFlutterEngine(), Long.parseLong(rest), webView);
        break;
      case "post":
        String[] post = rest.split(" ", 5);
        WebViewCompat.postMessage(
            webViews.get(Long.parseLong(post[0])), post[1], post[4], Uri.parse(post[2]),
            post[3].equals("main"));
        break;
      case "authenticate":
        UserAtPrompt.authenticate();
        break;
      case "cancel":
        UserAtPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        break;
      case "destroy":
        controller.pause().stop().destroy();
        break;
      case "show":
        show();
        break;
      default:
        System.out.println("unknown line: " + action);
    }
  }

  private void show() {
    int flags = activity.getWindow().getAttributes().flags;
    ViewGroup content = activity.findViewById(android.R.id.content);
    int surfaceFlags =
        ReflectionHelpers.getField(((ViewGroup) content.getChildAt(0)).getChildAt(0), "mSurfaceFlags");
    System.out.println("window secure " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
        + ", surface secure " + ((surfaceFlags & SurfaceControl.SECURE) != 0)
        + ", keep screen on " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    System.out.println("picture-in-picture " + activity.isInPictureInPictureMode());
    ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
    System.out.println("clip " + (clip == null
        ? "none"
        : clip.getDescription().getLabel() + " " + clip.getItemAt(0).getText()));
    for (NotificationChannel channel :
        activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("notification channel " + channel.getId() + " \"" + channel.getName()
          + "\" importance " + channel.getImportance() + " sound " + channel.getSound());
    }
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
      lastStarted = next;
    }
    System.out.println("last started " + (lastStarted == null ? "none" : lastStarted.toUri(0)));
    webViews.forEach((id, view) ->
        System.out.println("webview " + id + " scripts " + WebViewCompat.getDocumentStartScripts(view)));
    System.out.println("jpush binding " + JPushHelper.getInstance().getCurrentBindingId());
  }

  /** JSON as Dart sends it: objects as Map, arrays as List, "hex:..." strings as byte[]. */
  private static Object toDart(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toDart(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int index = 0; index < ((JSONArray) json).length(); index++) {
        list.add(toDart(((JSONArray) json).get(index)));
      }
      return list;
    }
    // A string that begins with hex: becomes a byte[] here, so unlike a real Dart caller this line
    // cannot send a string with that prefix. Each two hex digits make one byte: hex:0aff gives the
    // bytes 10 and -1, and with an odd count the last digit is dropped.
    if (json instanceof String && ((String) json).startsWith("hex:")) {
      String hex = ((String) json).substring(4);
      byte[] bytes = new byte[hex.length() / 2];
      for (int index = 0; index < bytes.length; index++) {
        bytes[index] = (byte) Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
      }
      return bytes;
    }
    return json == JSONObject.NULL ? null : json;
  }

  private static String describe(Dart.Reply reply) {
    if (!reply.answered) {
      return UserAtPrompt.isShowing() ? "waiting for the user at the prompt" : "no reply yet";
    }
    if (reply.error != null) {
      return reply.error.equals("notImplemented") ? "notImplemented" : "error " + reply.error;
    }
    if (reply.value instanceof byte[]) {
      StringBuilder hex = new StringBuilder("success hex:");
      for (byte b : (byte[]) reply.value) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    }
    return "success " + reply.value;
  }
}
