/*
 * Checks the wallet links channel. VIEW intents whose uri is an imim wallet/connect link or an
 * https link ending in wallet/connect/native, at most 1024 characters long, are queued. Links that
 * arrive by new intent are announced with linksAvailable, and drainPendingLinks hands out the
 * queue once.
 */
package io.openim;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import io.openim.host.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WalletLinksTest extends AppTest {
  private static final String IMIM = "imim://wallet/connect?uri=wc1";
  private static final String HTTPS = "https://links.example/wallet/connect/native?uri=wc2";

  private void view(String uri) {
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  private Object drain() throws Exception {
    return call("imim/wallet_links", "drainPendingLinks", null).value;
  }

  @Test
  public void linksFromLaunchAndNewIntentsAreDrainedOnce() throws Exception {
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(IMIM)));
    // A link in the launch intent is queued without sending a notice.
    assertEquals(Collections.emptyList(), dart.calls);
    view(HTTPS);
    assertEquals(List.of("imim/wallet_links linksAvailable null"), dart.calls);
    assertEquals(Arrays.asList(IMIM, HTTPS), drain());
    assertEquals(Collections.emptyList(), drain());
  }

  @Test
  public void otherLinksAreNotQueued() throws Exception {
    // Each of these is refused: wrong path, wrong host, http, no native segment, a non-VIEW
    // action, and a length of 1025. That last uri is the 29-character IMIM, then five characters
    // of &pad=, then 991 padding characters.
    view("imim://wallet/connected?uri=x");
    view("imim://other/connect?uri=x");
    view("http://links.example/wallet/connect/native?uri=x");
    view("https://links.example/wallet/connect?uri=x");
    controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(IMIM)));
    view(IMIM + "&pad=" + "x".repeat(1025 - IMIM.length() - 5));
    assertEquals(Collections.emptyList(), drain());
    assertEquals(Collections.emptyList(), dart.calls);
  }

  @Test
  public void duplicatesAndLinksPastSixteenAreDropped() throws Exception {
    String longest = IMIM + "&pad=" + "x".repeat(1024 - IMIM.length() - 5);
    // Exactly 1024 characters is accepted; the second copy is dropped as a duplicate.
    view(longest);
    view(longest);
    // Of the 19 numbered links only n=1 to n=15 fit, filling the queue of 16, so the last entry is
    // n=15.
    for (int i = 1; i < 20; i++) {
      view(IMIM + "&n=" + i);
    }
    List<?> links = (List<?>) drain();
    assertEquals(16, links.size());
    assertEquals(longest, links.get(0));
    assertEquals(IMIM + "&n=15", links.get(15));
    assertEquals(16, dart.calls.size());
  }
}
