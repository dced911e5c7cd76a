/*
 * Exercises the wallet mutation fence channel, which keeps a generation number for an account and
 * token. A lease from acquire lets remove, restore and reset advance the generation. Once the
 * generation has moved past the one a caller names, check, acquire and reset answer
 * session_revoked, and a root marked removed makes acquire answer wallet_removed. Every request
 * carries the default account and token, and each bad input tried here answers
 * storage_unavailable.
 */
package io.openim;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MutationFenceTest extends AppTest {
  /**
   * Each value is 64 lowercase hex characters; the last test shows that uppercase or short values
   * are refused.
   */
  private static final String ACCOUNT = "a1".repeat(32);
  private static final String TOKEN = "b2".repeat(32);
  private static final List<String> ROOTS = List.of("c3".repeat(32));

  private Object fence(String method, Object... pairs) throws Exception {
    Object[] defaults = {"account", ACCOUNT, "token", TOKEN};
    return answer("imim/wallet_mutation_fence", method, args(defaults, pairs));
  }

  @Test
  public void removingARootUnderALeaseFencesTheWallet() throws Exception {
    assertEquals(true, fence("storageAccess"));
    // A fresh account starts at generation 0.
    assertEquals(0L, fence("capture"));
    Object lease = fence("acquire", "generation", 0, "roots", ROOTS);
    // Removing a root under the lease moves generation 0 to 1 and returns the new generation.
    assertEquals(1L, fence("remove", "generation", 0, "lease", lease, "roots", ROOTS));
    assertEquals(true, fence("release", "lease", lease));
    // A lease that has been released cannot be released again.
    assertEquals("storage_unavailable", fence("release", "lease", lease));
    assertEquals(true, fence("removed", "root", ROOTS.get(0)));
    // Even at the current generation 1, acquire is refused while the root is marked removed.
    assertEquals("wallet_removed", fence("acquire", "generation", 1, "roots", ROOTS));
    assertEquals(true, fence("check", "generation", 1L));
    // invalidate moves to generation 2 and revokes this token, so the next capture fails.
    // Invalidating again still answers 2, and capture with a different token reads 2.
    assertEquals(2L, fence("invalidate"));
    assertEquals("session_revoked", fence("capture"));
    assertEquals(2L, fence("invalidate"));
    assertEquals(2L, fence("capture", "token", "d4".repeat(32)));
  }

  @Test
  public void staleGenerationsAreRevoked() throws Exception {
    assertEquals(true, fence("check", "generation", 0));
    Object lease = fence("acquire", "generation", 0);
    // reset under the lease moves 0 to 1; repeating it names the old generation 0, so it is
    // revoked.
    assertEquals(1L, fence("reset", "generation", 0, "lease", lease));
    assertEquals("session_revoked", fence("reset", "generation", 0, "lease", lease));
    fence("release", "lease", lease);
    assertEquals("session_revoked", fence("check", "generation", 0));
    assertEquals("session_revoked", fence("acquire", "generation", 0));
    // A generation sent as the string "1" is revoked, although the number 1 would be current.
    assertEquals("session_revoked", fence("check", "generation", "1"));
  }

  @Test
  public void restoreBringsARootBack() throws Exception {
    Object lease = fence("acquire", "generation", 0);
    fence("remove", "generation", 0, "lease", lease, "roots", ROOTS);
    // restore names the generation left by remove, which is 1, and moves it to 2; afterwards the
    // root no longer reads as removed.
    assertEquals(2L, fence("restore", "generation", 1, "lease", lease, "roots", ROOTS));
    fence("release", "lease", lease);
    assertEquals(false, fence("removed", "root", ROOTS.get(0)));
  }

  @Test
  public void badRequestsAreStorageUnavailableAndChangeNothing() throws Exception {
    Object lease = fence("acquire", "generation", 0);
    // An unknown lease, an empty roots list and an uppercase root each fail. Capture still reads 0
    // afterwards, so none of them changed the generation.
    assertEquals("storage_unavailable", fence("remove", "generation", 0, "lease", "other", "roots", ROOTS));
    assertEquals("storage_unavailable",
        fence("remove", "generation", 0, "lease", lease, "roots", Collections.emptyList()));
    assertEquals("storage_unavailable",
        fence("remove", "generation", 0, "lease", lease, "roots", List.of("C3".repeat(32))));
    assertEquals(true, fence("release", "lease", lease));
    assertEquals(0L, fence("capture"));
    // Short account and root values and an unknown method are refused the same way.
    assertEquals("storage_unavailable", fence("capture", "account", "short"));
    assertEquals("storage_unavailable", fence("removed", "root", "short"));
    assertEquals("storage_unavailable", fence("unknown"));
  }
}
