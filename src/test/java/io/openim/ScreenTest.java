/*
 * Checks the picture-in-picture channel together with the wallet sensitive screen channel, because
 * a sensitive screen blocks picture-in-picture. setSensitive sets FLAG_SECURE on the window and
 * the secure flag on the surface view. The window flag is reapplied on resume, and disabling
 * leaves a flag that was already there before enabling.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceControl;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ScreenTest extends AppTest {
  private static final int SECURE = WindowManager.LayoutParams.FLAG_SECURE;

  private Object pip(String method, Object arguments) throws Exception {
    return call("imgo/pip", method, arguments).value;
  }

  private Object sensitive(boolean enabled) throws Exception {
    return call("imim/wallet_sensitive_screen", "setSensitive", args("enabled", enabled)).value;
  }

  private boolean windowSecure() {
    return (activity.getWindow().getAttributes().flags & SECURE) != 0;
  }

  private boolean surfaceSecure() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Reads the private mSurfaceFlags field of the view two levels below the content root, so that
    // view must have such a field.
    int flags = ReflectionHelpers.getField(((ViewGroup) content.getChildAt(0)).getChildAt(0), "mSurfaceFlags");
    return (flags & SurfaceControl.SECURE) != 0;
  }

  @Test
  public void pictureInPictureOnEnterAndOnLeavingOnceEnabled() throws Exception {
    assertEquals(true, pip("isSupported", null));
    // Before setEnabled, leaving the app does not enter picture-in-picture.
    controller.userLeaving();
    assertFalse(activity.isInPictureInPictureMode());
    assertEquals(true, pip("setEnabled", args("enabled", true)));
    controller.userLeaving();
    assertTrue(activity.isInPictureInPictureMode());
    // Relaunching gives a fresh activity that is not in picture-in-picture, so the enter call is
    // shown to work on its own.
    launch(io.openim.host.Host.launcher());
    assertEquals(true, pip("enter", null));
    assertTrue(activity.isInPictureInPictureMode());
  }

  @Test
  public void pictureInPictureIsRefusedWhileSensitive() throws Exception {
    pip("setEnabled", args("enabled", true));
    sensitive(true);
    // While the screen is sensitive, both enter and user leaving are refused, even though
    // picture-in-picture is enabled.
    assertEquals(false, pip("enter", null));
    controller.userLeaving();
    assertFalse(activity.isInPictureInPictureMode());
  }

  @Test
  public void sensitiveScreenIsSecuredReappliedOnResumeAndCleared() throws Exception {
    assertEquals(true, sensitive(true));
    assertTrue(windowSecure() && surfaceSecure());
    // The flag is removed without the handler knowing; the pause and resume must put it back.
    activity.getWindow().clearFlags(SECURE);
    controller.pause().resume();
    assertTrue(windowSecure());
    assertEquals(true, sensitive(false));
    // Disabling clears both the window flag and the surface flag.
    assertFalse(windowSecure() || surfaceSecure());
  }

  @Test
  public void disablingKeepsASecureFlagThatWasThereBefore() throws Exception {
    // The flag was present before enabling, so disabling must keep it, and enabling twice must not
    // change that.
    activity.getWindow().addFlags(SECURE);
    sensitive(true);
    sensitive(true);
    sensitive(false);
    assertTrue(windowSecure());
  }

  @Test
  public void disablingWhenNeverEnabledLeavesTheFlag() throws Exception {
    activity.getWindow().addFlags(SECURE);
    assertEquals(true, sensitive(false));
    assertTrue(windowSecure());
  }
}
