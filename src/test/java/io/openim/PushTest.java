/*
 * Checks the push links channel. A payload can reach MainActivity in a JMessageExtra string extra
 * or as the data of a VIEW intent; either way it is queued, stripped from the intent, announced to
 * Dart with pushPayloadsAvailable and handed out once by drainPendingPushPayloads. The tests also
 * cover limits on size, duplicates and count. ensureJPushChannel must bind a fallback channel on
 * the JPush helper only when none is bound, and destroy must unbind only that fallback.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.jiguang.jpush.JPushHelper;

import io.flutter.plugin.common.MethodChannel;
import io.openim.host.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PushTest extends AppTest {
  /**
   * A data payload is queued when it carries n_extras; a uri with only an extras key is dropped.
   */
  private static final String PAYLOAD = "{\"n_extras\":{\"id\":1}}";

  private Intent push(String payload) {
    Intent intent = new Intent().putExtra("JMessageExtra", payload);
    // Delivers the intent as a new intent and returns it, so the caller can check whether the
    // extra was removed.
    controller.newIntent(intent);
    return intent;
  }

  private Object drain() throws Exception {
    return call("imim/push_links", "drainPendingPushPayloads", null).value;
  }

  @Test
  public void payloadsFromExtrasAndDataAreQueuedAndDrainedOnce() throws Exception {
    Intent launcher = Host.launcher().putExtra("JMessageExtra", "launch");
    launch(launcher);
    // The launch payload is removed from the activity's intent once it is queued.
    assertFalse(activity.getIntent().hasExtra("JMessageExtra"));
    Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse(PAYLOAD));
    controller.newIntent(data);
    // The data of a queued payload is cleared from the intent as well.
    assertNull(data.getData());
    // Only the later payload sends a notice to Dart; the one from launch does not.
    assertEquals(List.of("imim/push_links pushPayloadsAvailable null"), dart.calls);
    assertEquals(Arrays.asList("launch", PAYLOAD), drain());
    assertEquals(Collections.emptyList(), drain());
  }

  @Test
  public void emptyOversizedDuplicateAndExtraPayloadsAreDropped() throws Exception {
    // An empty payload is still removed from the intent but is not queued.
    assertFalse(push("").hasExtra("JMessageExtra"));
    // One character over 16 KiB is dropped, and the long n_extras data payload is dropped the same
    // way.
    push("x".repeat(16 * 1024 + 1));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("{\"extras\":1}")));
    String longData = "{\"n_extras\":\"" + "x".repeat(16 * 1024) + "\"}";
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(longData)));
    assertEquals(Collections.emptyList(), drain());
    // Exactly 16 * 1024 characters is accepted.
    String longest = "x".repeat(16 * 1024);
    push(longest);
    // The duplicate is dropped, and of the 20 further payloads only p0 to p14 fit into the 16
    // slots. The 16 calls match the 16 queued payloads.
    push(longest);
    for (int i = 0; i < 20; i++) {
      push("p" + i);
    }
    List<?> payloads = (List<?>) drain();
    assertEquals(16, payloads.size());
    assertEquals(longest, payloads.get(0));
    assertEquals(16, dart.calls.size());
  }

  @Test
  public void fallbackJPushChannelIsBoundWhenNoneIsAndUnboundOnCleanUp() throws Exception {
    JPushHelper helper = JPushHelper.getInstance();
    // Clears any existing binding so the helper has nothing bound when ensureJPushChannel runs.
    helper.setMethodChannel(null, null);
    assertEquals(true, call("imim/push_links", "ensureJPushChannel", null).value);
    // The fallback is recorded under its own binding id, and destroy clears both the channel and
    // that id.
    assertEquals("main_activity_jpush_fallback", helper.getCurrentBindingId());
    controller.pause().stop().destroy();
    assertNull(helper.getChannel());
    assertNull(helper.getCurrentBindingId());
  }

  @Test
  public void anotherJPushBindingIsKept() throws Exception {
    JPushHelper helper = JPushHelper.getInstance();
    MethodChannel plugin = new MethodChannel(activity.getFlutterEngine().getDartExecutor(), "jpush");
    // A binding owned by someone else must survive both ensureJPushChannel and destroy.
    helper.setMethodChannel(plugin, "plugin");
    assertEquals(true, call("imim/push_links", "ensureJPushChannel", null).value);
    controller.pause().stop().destroy();
    assertSame(plugin, helper.getChannel());
    assertEquals("plugin", helper.getCurrentBindingId());
  }
}
