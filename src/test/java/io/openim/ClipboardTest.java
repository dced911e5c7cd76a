/*
 * Checks the wallet secret clipboard channel. copy puts the text on the primary clip, marks it
 * sensitive and labels it with a deadline one minute ahead, and the clip is cleared once that
 * deadline passes. Time moves only by idling the main looper. Clearing waits while the window has
 * no focus, so most tests give the window focus first.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;

public class ClipboardTest extends AppTest {
  private ClipboardManager clipboard() {
    return activity.getSystemService(ClipboardManager.class);
  }

  private void pass(int seconds) {
    // Runs the main-looper tasks that fall due within the given seconds and moves SystemClock
    // forward with them, so the delayed clearing fires without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void secretIsASensitiveClipClearedAfterAMinute() throws Exception {
    controller.windowFocusChanged(true);
    // Computed before the copy and expected verbatim in the label, so it must match the deadline
    // the handler computes with no time passing between them.
    long deadline = SystemClock.elapsedRealtime() + 60_000L;
    assertNull(call("imim/wallet_secret_clipboard", "copy", "seed words").value);
    ClipData clip = clipboard().getPrimaryClip();
    assertEquals("seed words", clip.getItemAt(0).getText());
    // The extra is the platform's sensitive-content flag, carried in the clip description's
    // extras.
    assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    String label = clip.getDescription().getLabel().toString();
    // The label must be a fixed prefix, then the deadline in elapsed-realtime milliseconds, then a
    // 36-character token of hex digits and dashes.
    assertTrue(label, label.matches("Walletalk:" + deadline + ":[0-9a-f-]{36}"));
    // At 59 seconds the clip is still there; one more second reaches the 60,000 ms deadline and
    // clears it.
    pass(59);
    assertTrue(clipboard().hasPrimaryClip());
    pass(1);
    assertFalse(clipboard().hasPrimaryClip());
  }

  @Test
  public void newerCopyKeepsItsOwnDeadline() throws Exception {
    controller.windowFocusChanged(true);
    call("imim/wallet_secret_clipboard", "copy", "first");
    pass(30);
    // The second copy at 30 s carries its own deadline at 90 s. The first copy's deadline at 60 s
    // must leave it alone, and it is gone only once the third pass reaches 90 s.
    call("imim/wallet_secret_clipboard", "copy", "second");
    pass(30);
    assertEquals("second", clipboard().getPrimaryClip().getItemAt(0).getText());
    pass(30);
    assertFalse(clipboard().hasPrimaryClip());
  }

  @Test
  public void foreignClipIsLeftAlone() throws Exception {
    controller.windowFocusChanged(true);
    call("imim/wallet_secret_clipboard", "copy", "secret");
    // A clip set from outside is expected to survive the first copy's deadline, even though its
    // label starts with the same prefix.
    clipboard().setPrimaryClip(ClipData.newPlainText("Walletalk:x", "mine"));
    pass(61);
    assertEquals("mine", clipboard().getPrimaryClip().getItemAt(0).getText());
  }

  @Test
  public void withoutFocusTheClipIsClearedWhenFocusReturns() throws Exception {
    // Without focus the deadline passes at 61 s and the clip stays; it is cleared as soon as focus
    // returns.
    call("imim/wallet_secret_clipboard", "copy", "secret");
    pass(61);
    assertTrue(clipboard().hasPrimaryClip());
    controller.windowFocusChanged(true);
    assertFalse(clipboard().hasPrimaryClip());
  }

  @Test
  public void emptySecretIsInvalid() throws Exception {
    // Both an empty string and a null argument are refused with invalid_clip.
    assertEquals("invalid_clip", call("imim/wallet_secret_clipboard", "copy", "").error);
    assertEquals("invalid_clip", call("imim/wallet_secret_clipboard", "copy", null).error);
  }
}
