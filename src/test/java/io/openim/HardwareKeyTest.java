/*
 * Exercises the wallet hardware key channel. Its create and read calls stay unanswered until the
 * user responds to a biometric prompt, which UserAtPrompt drives here, and the reply is awaited
 * only after authenticate or error is fired. While one prompt is open, another request is refused
 * as hardware_busy. The tests also cover repeated ids, empty reasons, an insecure lock screen,
 * cancellation on destroy and the per-use key policy.
 */
package io.openim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;

import io.openim.host.Dart;
import io.openim.host.UserAtPrompt;

import java.util.Arrays;

import org.junit.Test;

public class HardwareKeyTest extends AppTest {
  private static final String ID = "0123abcd-0123-4567-89ab-0123456789ab";
  /**
   * A 32-byte secret filled with 7. Each request sends a clone, so nothing done to the sent array
   * can change the expected value.
   */
  private static final byte[] SECRET = new byte[32];

  static {
    Arrays.fill(SECRET, (byte) 7);
  }

  private Dart.Reply key(String method, Object... pairs) throws Exception {
    // Every request carries the fixed id and a non-empty reason unless the pairs override them.
    Object[] defaults = {"id", ID, "reason", "Unlock the wallet"};
    return call("imim/wallet_hardware_key", method, args(defaults, pairs));
  }

  /**
   * Sends create and authenticates at the prompt before awaiting, because create does not answer
   * until the prompt is resolved.
   */
  private Dart.Reply create() throws Exception {
    Dart.Reply reply = key("create", "key", SECRET.clone());
    UserAtPrompt.authenticate();
    return reply.await();
  }

  @Test
  public void secretIsCreatedAndReadBackAfterTheUserAuthenticates() throws Exception {
    assertEquals(true, call("imim/wallet_hardware_key", "probe", null).value);
    // A cancelled create answers cancelled and leaves the id free, as the next create with the
    // same id succeeds.
    Dart.Reply cancelledCreate = key("create", "key", SECRET.clone());
    UserAtPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
    assertEquals("cancelled", cancelledCreate.await().error);
    Dart.Reply creating = key("create", "key", SECRET.clone());
    // Still unanswered because its prompt is open, which is why the read right after is refused as
    // busy.
    assertFalse(creating.answered);
    assertEquals("hardware_busy", key("read").error);
    UserAtPrompt.authenticate();
    assertEquals(true, creating.await().value);
    Dart.Reply reading = key("read");
    UserAtPrompt.authenticate();
    assertArrayEquals(SECRET, (byte[]) reading.await().value);
    Dart.Reply cancelled = key("read");
    UserAtPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
    assertEquals("cancelled", cancelled.await().error);
    // delete answers without a prompt, and a later read reports the key as invalidated.
    assertEquals(true, key("delete").value);
    assertEquals("hardware_key_invalidated", key("read").error);
    // A malformed id is a storage error, not an auth error.
    assertEquals("storage_unavailable", key("read", "id", "not-an-id").error);
  }

  @Test
  public void existingIdsWrongKeysAndMissingReasonsAreRefused() throws Exception {
    // An empty reason fails without waiting on a prompt, so the error can be read straight away
    // without await.
    assertEquals("hardware_auth_failed", key("create", "key", SECRET.clone(), "reason", "").error);
    assertEquals(true, create().value);
    // The id now exists, so creating it again fails; a 16-byte key under a different id fails as
    // well.
    assertEquals("storage_unavailable", key("create", "key", SECRET.clone()).error);
    assertEquals("storage_unavailable",
        key("create", "key", new byte[16], "id", ID.replace('0', '1')).error);
    assertEquals("hardware_auth_failed", key("read", "reason", "").error);
    // None of the refused requests left a prompt open.
    assertFalse(UserAtPrompt.isShowing());
  }

  @Test
  public void lockoutFailsAndDestroyCancelsThePrompt() throws Exception {
    create();
    Dart.Reply lockedOut = key("read");
    // A lockout counts as an auth failure, unlike a user cancel.
    UserAtPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
    assertEquals("hardware_auth_failed", lockedOut.await().error);
    Dart.Reply open = key("read");
    // Destroying the activity while a prompt is open answers the pending read as cancelled.
    controller.pause().stop().destroy();
    assertEquals("cancelled", open.await().error);
  }

  @Test
  public void withoutASecureLockScreenNothingIsCreated() throws Exception {
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    assertEquals(false, call("imim/wallet_hardware_key", "probe", null).value);
    assertEquals("hardware_lock_required", key("create", "key", SECRET.clone()).error);
  }

  @Test
  public void onlyPerUseHardwareKeysQualify() {
    // Across these cases, true needs all three boolean flags true and a timeout of 0 or -1; a
    // timeout of 30, or any flag false, gives false.
    assertTrue(WalletHardwareKeyPolicy.isAuthPerUse(true, true, 0, true));
    assertTrue(WalletHardwareKeyPolicy.isAuthPerUse(true, true, -1, true));
    assertFalse(WalletHardwareKeyPolicy.isAuthPerUse(true, true, 30, true));
    assertFalse(WalletHardwareKeyPolicy.isAuthPerUse(false, true, 0, true));
    assertFalse(WalletHardwareKeyPolicy.isAuthPerUse(true, false, 0, true));
    assertFalse(WalletHardwareKeyPolicy.isAuthPerUse(true, true, 0, false));
  }
}
