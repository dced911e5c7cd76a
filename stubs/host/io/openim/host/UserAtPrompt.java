// Device stand-in: the user at the biometric prompt. Robolectric's own shadow answers a prompt
// with no CryptoObject, so this shadow keeps the prompt's state as the framework does and answers
// through the prompt's own service receiver, as the biometric service would. Registered in
// robolectric.properties.
package io.openim.host;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.RemoteException;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.P)
public class UserAtPrompt {
  private static BiometricPrompt showing;
  @RealObject private BiometricPrompt prompt;

  @Implementation
  protected void authenticate(
      BiometricPrompt.CryptoObject crypto,
      CancellationSignal cancel,
      Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    ReflectionHelpers.setField(prompt, "mCryptoObject", crypto);
    ReflectionHelpers.setField(prompt, "mExecutor", executor);
    ReflectionHelpers.setField(prompt, "mAuthenticationCallback", callback);
    showing = prompt;
    cancel.setOnCancelListener(() -> error(BiometricPrompt.BIOMETRIC_ERROR_CANCELED));
  }

  @Resetter
  public static void reset() {
    showing = null;
  }

  public static boolean isShowing() {
    return showing != null;
  }

  /** The user authenticates. */
  public static void authenticate() {
    try {
      close().onAuthenticationSucceeded(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The prompt ends with an error, such as BIOMETRIC_ERROR_USER_CANCELED or a lockout. */
  public static void error(int code) {
    try {
      close().onError(0, code, 0);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  private static IBiometricServiceReceiver close() {
    if (showing == null) {
      throw new IllegalStateException("No prompt is showing");
    }
    IBiometricServiceReceiver receiver = ReflectionHelpers.getField(showing, "mBiometricServiceReceiver");
    showing = null;
    return receiver;
  }
}
