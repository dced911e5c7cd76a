/*
 * Checks the consume method of the wallet replay guard. A key of 64 lowercase hex characters with
 * an expiry in epoch milliseconds is accepted once. A repeat, an expired time or an expiry too far
 * ahead answers replayed_message, and malformed input answers invalid_request.
 */
package io.openim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplayGuardTest extends AppTest {
  private static final String KEY = "ab".repeat(32);

  private Object consume(Object key, Object expiresAt) throws Exception {
    return answer("imim/wallet_replay_guard", "consume", args("key", key, "expiresAt", expiresAt));
  }

  @Test
  public void freshKeyIsConsumedOnceThenReplayed() throws Exception {
    // One minute ahead of the wall clock.
    long expiresAt = System.currentTimeMillis() + 60_000L;
    assertEquals(true, consume(KEY, expiresAt));
    assertEquals("replayed_message", consume(KEY, expiresAt));
    assertEquals(true, consume("cd".repeat(32), expiresAt));
  }

  @Test
  public void expiredOrFarExpiriesAreReplays() throws Exception {
    long now = System.currentTimeMillis();
    assertEquals("replayed_message", consume(KEY, now - 1));
    // 16 minutes ahead is refused and 14 minutes is accepted, so the limit lies between them. The
    // refusals above did not consume KEY, so it is still accepted here.
    assertEquals("replayed_message", consume(KEY, now + 16 * 60_000L));
    assertEquals(true, consume(KEY, now + 14 * 60_000L));
  }

  @Test
  public void badInputIsAnInvalidRequest() throws Exception {
    long expiresAt = System.currentTimeMillis() + 60_000L;
    assertEquals("invalid_request", consume("AB".repeat(32), expiresAt));
    assertEquals("invalid_request", consume("ab".repeat(31), expiresAt));
    // The same expiry sent as a double is refused, so the time must arrive as an integer type.
    assertEquals("invalid_request", consume(KEY, (double) expiresAt));
    assertEquals("invalid_request", consume(null, expiresAt));
  }
}
