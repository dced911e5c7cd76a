// Android's host part, shared by the start and the tests: the device that Robolectric stands in
// for, and Android launching the app's activity from the manifest.
package io.openim.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public final class Host {
  private Host() {}

  /** A device with the keystore, a secure lock screen, biometrics and picture-in-picture. */
  public static void installDevice() {
    Application application = RuntimeEnvironment.getApplication();
    AndroidKeyStore.install();
    shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    ShadowBiometricManager biometrics = Shadow.extract(application.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    shadowOf(application.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
  }

  /** The manifest's launcher intent. */
  public static Intent launcher() {
    Application application = RuntimeEnvironment.getApplication();
    return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
  }

  /** Starts the activity that the manifest resolves the intent to, and brings it to the front. */
  public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    intent.setPackage(application.getPackageName());
    String name = application.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
  }
}
