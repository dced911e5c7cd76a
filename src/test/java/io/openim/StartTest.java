/*
 * Checks that launching from the launcher creates the engine and that each of the twelve listed
 * channels has a handler that replies.
 */
package io.openim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void launcherStartsTheEngineAndEveryChannelAnswers() throws Exception {
    assertNotNull(activity.getFlutterEngine());
    String[] channels = {
      "imim/dapp_webview", "imim/chat_credentials", "imim/wallet_replay_guard",
      "imim/wallet_mutation_fence", "imim/wallet_secret_clipboard", "imim/wallet_hardware_key",
      "imim/wallet_sensitive_screen", "imim/wallet_links", "imim/push_links",
      "imim/push_settings", "imgo/keepalive", "imgo/pip"
    };
    // answered shows only that some reply came back; which kind is not checked.
    for (String channel : channels) {
      // An unknown method reaches the handler: notImplemented, or an error code on bad input.
      assertTrue(channel, call(channel, "unknown", args()).answered);
    }
  }
}
