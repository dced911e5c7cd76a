/*
 * Checks the settings-related channels. openAutoStartSettings, on both the push settings and
 * keepalive channels, starts this app's details screen in Settings, or answers false when nothing
 * can show it. configureKeepAliveChannel creates a quiet, low-importance notification channel and
 * deletes a legacy one. setKeepScreenOn sets and clears the window's keep-screen-on flag.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;

public class SettingsTest extends AppTest {
  @Test
  public void bothChannelsOpenThisAppsSettings() throws Exception {
    for (String channel : new String[] {"imim/push_settings", "imgo/keepalive"}) {
      assertEquals(true, call(channel, "openAutoStartSettings", null).value);
      // Takes the intent that was just started, so each loop round checks only its own.
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
      // The data uses the package scheme with this app's package name.
      assertEquals("package:io.openim", started.getDataString());
    }
  }

  @Test
  public void settingsAnswerFalseWhenNoScreenCanOpen() throws Exception {
    // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, which
    // PushSettingsHelper catches and turns into false.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals(false, call("imim/push_settings", "openAutoStartSettings", null).value);
  }

  @Test
  public void keepAliveChannelIsSilentAndReplacesTheLegacyOne() throws Exception {
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("old", "Old", 3));
    Object created = call("imgo/keepalive", "configureKeepAliveChannel",
        args("channelId", "keepalive", "legacyChannelId", "old", "description", "Runs")).value;
    assertEquals(true, created);
    assertNull(notifications.getNotificationChannel("old"));
    NotificationChannel channel = notifications.getNotificationChannel("keepalive");
    // With no name argument the channel gets the default name; the description comes from the
    // call.
    assertEquals("Background Service", channel.getName());
    assertEquals("Runs", channel.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    assertNull(channel.getSound());
    // Sound, vibration, lights and badge are all off, and the channel is hidden on the lock
    // screen.
    assertFalse(channel.shouldVibrate() || channel.shouldShowLights() || channel.canShowBadge());
    assertEquals(Notification.VISIBILITY_SECRET, channel.getLockscreenVisibility());
    // Using the same id for channelId and legacyChannelId leaves the channel in place with the new
    // name.
    Object named = call("imgo/keepalive", "configureKeepAliveChannel",
        args("channelId", "keepalive", "legacyChannelId", "keepalive", "name", "Sync")).value;
    assertEquals(true, named);
    assertEquals("Sync", notifications.getNotificationChannel("keepalive").getName());
  }

  @Test
  public void keepAliveWithoutChannelIdAnswersFalseButDeletesTheLegacyOne() throws Exception {
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("old", "Old", 3));
    // Without a channelId nothing is created and the answer is false, but the legacy channel is
    // deleted anyway.
    assertEquals(false,
        call("imgo/keepalive", "configureKeepAliveChannel", args("legacyChannelId", "old")).value);
    assertNull(notifications.getNotificationChannel("old"));
    assertTrue(notifications.getNotificationChannels().isEmpty());
  }

  @Test
  public void keepScreenOnIsSetAndCleared() throws Exception {
    int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertEquals(true, call("imgo/keepalive", "setKeepScreenOn", args("enabled", true)).value);
    // Masking with the flag yields the flag when it is set and 0 once it is cleared.
    assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
    call("imgo/keepalive", "setKeepScreenOn", args("enabled", false));
    assertEquals(0, activity.getWindow().getAttributes().flags & flag);
  }
}
