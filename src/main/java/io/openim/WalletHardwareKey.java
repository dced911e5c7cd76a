/*
 * Stores a 32-byte secret for a Flutter method channel, wrapped by an Android Keystore AES-GCM key
 * that needs user authentication for every use. "probe" tests device support with a throwaway key.
 * "create" generates a per-id key, shows a biometric-or-credential prompt, then encrypts the
 * secret and saves the nonce and ciphertext in private SharedPreferences under the id. "read"
 * reverses this, and "delete" removes both entries. The cancellation field is the shared state:
 * while a prompt is open it is non-null, a second request is rejected as busy, and cancel() can
 * abort the prompt.
 */
package io.openim;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

final class WalletHardwareKey implements MethodChannel.MethodCallHandler {
  /**
   * Used both as the prefix of every Keystore alias (prefix plus id, or plus "probe") and as the
   * SharedPreferences file name.
   */
  private static final String PREFIX = "imim.wallet.hardware.";
  private final Activity activity;
  /**
   * Set just before a prompt starts and cleared by its callback or by the generic error path in
   * onMethodCall.
   */
  private CancellationSignal cancellation;

  WalletHardwareKey(Activity activity) {
    this.activity = activity;
  }

  /**
   * Does not answer the pending call itself; the prompt's callback does that and clears the field.
   */
  void cancel() {
    if (cancellation != null) cancellation.cancel();
  }

  /**
   * Builds an AES-256/GCM spec with no padding and an authentication timeout of 0. Each cipher
   * operation therefore needs its own authentication through a CryptoObject, and either a strong
   * biometric or the device credential is accepted. Enrolling a new biometric leaves the key
   * usable.
   */
  private static KeyGenParameterSpec keySpec(String alias) {
    return new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setUserAuthenticationRequired(true)
        .setUserAuthenticationParameters(
            0, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
        .setInvalidatedByBiometricEnrollment(false)
        .build();
  }

  /**
   * Reads the key's KeyInfo through the AndroidKeyStore factory and delegates the decision to the
   * policy class; lookup failures propagate to the caller.
   */
  private static boolean isAuthPerUse(SecretKey key) throws Exception {
    KeyInfo info = (KeyInfo) SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore")
        .getKeySpec(key, KeyInfo.class);
    return WalletHardwareKeyPolicy.isAuthPerUse(
        info.isInsideSecureHardware(),
        info.isUserAuthenticationRequired(),
        info.getUserAuthenticationValidityDurationSeconds(),
        info.isUserAuthenticationRequirementEnforcedBySecureHardware());
  }

  /**
   * True only on API 30+ with a secure lock screen, an available strong-biometric-or-credential
   * authenticator, and a freshly generated test key that passes the per-use policy. Any exception
   * yields false.
   */
  private boolean probe() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
    KeyStore store = null;
    try {
      KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
      if (keyguard == null || !keyguard.isDeviceSecure()) return false;
      BiometricManager biometrics = activity.getSystemService(BiometricManager.class);
      if (biometrics == null
          || biometrics.canAuthenticate(
                  BiometricManager.Authenticators.BIOMETRIC_STRONG
                      | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
              != BiometricManager.BIOMETRIC_SUCCESS) {
        return false;
      }
      store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      String alias = PREFIX + "probe";
      // Removes any leftover probe key so the test always judges a newly generated key.
      store.deleteEntry(alias);
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(keySpec(alias));
      return isAuthPerUse(generator.generateKey());
    } catch (Exception error) {
      return false;
    } finally {
      // The Keystore is only non-null once it was obtained, so cleanup is skipped when the early
      // checks returned.
      if (store != null) {
        try {
          store.deleteEntry(PREFIX + "probe");
        } catch (Exception ignored) {
        }
      }
    }
  }

  @Override
  public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
    // Handled before id validation because probe takes no arguments.
    if (call.method.equals("probe")) {
      result.success(probe());
      return;
    }
    String id = call.argument("id");
    // The id must be exactly 36 characters of lowercase hex and hyphens. It names both the
    // preferences entry and the Keystore alias, so an invalid id is rejected before either is
    // touched.
    if (id == null || !id.matches("[a-f0-9-]{36}")) {
      result.error("storage_unavailable", null, null);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      result.error("hardware_unavailable", null, null);
      return;
    }
    // Allows only one prompt at a time; this also makes delete wait while a prompt is open.
    if (cancellation != null) {
      result.error("hardware_busy", null, null);
      return;
    }
    final String alias = PREFIX + id;
    final SharedPreferences storage = activity.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    boolean generated = false;
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (call.method.equals("delete")) {
        // The stored ciphertext is removed first with a synchronous commit. If that fails, the
        // Keystore key is kept and the exception is answered as hardware_auth_failed by the
        // generic catch.
        if (!storage.edit().remove(id).commit()) throw new IllegalStateException();
        keyStore.deleteEntry(alias);
        result.success(true);
        return;
      }
      if (!call.method.equals("create") && !call.method.equals("read")) {
        result.notImplemented();
        return;
      }
      KeyguardManager keyguard =
          (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
      if (!keyguard.isDeviceSecure()) {
        result.error("hardware_lock_required", null, null);
        return;
      }
      final boolean creating = call.method.equals("create");
      final byte[] key = creating ? call.argument("key") : null;
      // Create refuses a key argument that is not exactly 32 bytes, and refuses an id that already
      // has an entry in either store. An existing secret is therefore never overwritten, and the
      // caller's bytes are zeroed first.
      if (creating
          && (key == null || key.length != 32 || keyStore.containsAlias(alias) || storage.contains(id))) {
        if (key != null) Arrays.fill(key, (byte) 0);
        result.error("storage_unavailable", null, null);
        return;
      }
      final SecretKey aesKey;
      if (creating) {
        KeyGenerator generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(keySpec(alias));
        aesKey = generator.generateKey();
        generated = true;
      } else {
        aesKey = (SecretKey) keyStore.getKey(alias, null);
        // A missing Keystore entry is reported as an invalidated key.
        if (aesKey == null) {
          result.error("hardware_key_invalidated", null, null);
          return;
        }
      }
      // A newly generated key that fails the policy is deleted, so that containsAlias does not
      // block a later create with the same id.
      if (!isAuthPerUse(aesKey)) {
        if (key != null) Arrays.fill(key, (byte) 0);
        if (creating) keyStore.deleteEntry(alias);
        result.error("hardware_unavailable", null, null);
        return;
      }
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      final byte[] encrypted;
      if (creating) {
        // No IV is passed, so the Keystore chooses the nonce; it is read back with getIV after
        // doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        encrypted = null;
      } else {
        String value = storage.getString(id, null);
        if (value == null) {
          result.error("hardware_key_invalidated", null, null);
          return;
        }
        // The stored form is base64(nonce) ":" base64(ciphertext). A read expects a 12-byte nonce
        // and 48 bytes, which is the 32-byte secret plus a 16-byte tag; any other shape is
        // answered as hardware_auth_failed.
        String[] parts = value.split(":", -1);
        if (parts.length != 2) throw new IllegalStateException();
        byte[] nonce = Base64.decode(parts[0], Base64.NO_WRAP);
        encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
        if (nonce.length != 12 || encrypted.length != 32 + 16) throw new IllegalStateException();
        // The 128-bit tag length is the 16 bytes counted in the length check above.
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, nonce));
      }
      String reason = call.argument("reason");
      // A missing reason throws before cancellation is set, so the generic catch answers
      // hardware_auth_failed.
      if (reason == null || reason.isEmpty()) throw new IllegalArgumentException();
      cancellation = new CancellationSignal();
      BiometricPrompt prompt =
          new BiometricPrompt.Builder(activity)
              .setTitle(reason)
              .setAllowedAuthenticators(
                  BiometricManager.Authenticators.BIOMETRIC_STRONG
                      | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
              .build();
      BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(cipher);
      prompt.authenticate(
          crypto,
          cancellation,
          activity.getMainExecutor(),
          new BiometricPrompt.AuthenticationCallback() {
            // Ensures the Flutter result is answered at most once, even if the prompt reports more
            // than one outcome.
            private boolean finished;

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
              if (finished) return;
              finished = true;
              cancellation = null;
              if (key != null) Arrays.fill(key, (byte) 0);
              // A create that ends here deletes its new key, so that a retry with the id is not
              // refused.
              if (creating) deleteKey(alias);
              // Cancellation by the system or the user becomes "cancelled"; every other error
              // code, such as lockout, becomes hardware_auth_failed.
              boolean cancelled = code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                  || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
              result.error(cancelled ? "cancelled" : "hardware_auth_failed", null, null);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult value) {
              if (finished) return;
              finished = true;
              cancellation = null;
              byte[] output = null;
              try {
                Cipher authorized = value.getCryptoObject() == null
                    ? null
                    : value.getCryptoObject().getCipher();
                // Only the cipher bound to this prompt is used, and only while the activity is alive.
                if (authorized == null
                    || authorized != cipher
                    || activity.isFinishing()
                    || activity.isDestroyed()) {
                  throw new IllegalStateException();
                }
                // Uses the alias as additional authenticated data, binding the ciphertext to its
                // id. A blob copied under another id fails the GCM tag check in doFinal, which
                // then throws into the catch below.
                authorized.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
                // On create, 32 plaintext bytes give 48 output bytes (32 ciphertext plus 16 tag),
                // which is what read later checks for.
                output = authorized.doFinal(creating ? key : encrypted);
                if (creating) {
                  String stored =
                      Base64.encodeToString(authorized.getIV(), Base64.NO_WRAP)
                          + ":"
                          + Base64.encodeToString(output, Base64.NO_WRAP);
                  // A synchronous commit; if it fails, the caller gets hardware_auth_failed
                  // instead of success.
                  if (!storage.edit().putString(id, stored).commit()) {
                    throw new IllegalStateException();
                  }
                  result.success(true);
                } else {
                  if (output.length != 32) throw new IllegalStateException();
                  result.success(output);
                }
              } catch (Exception error) {
                if (creating) {
                  // A failed commit still leaves the entry in memory, which would refuse a retry.
                  storage.edit().remove(id).commit();
                  deleteKey(alias);
                }
                result.error("hardware_auth_failed", null, null);
              } finally {
                // Zeroes the input secret and the cipher output on every exit from the success
                // path.
                if (key != null) Arrays.fill(key, (byte) 0);
                if (output != null) Arrays.fill(output, (byte) 0);
              }
            }
          });
    } catch (KeyPermanentlyInvalidatedException error) {
      // A permanently invalidated key is reported separately; other failures are reported below.
      result.error("hardware_key_invalidated", null, null);
    } catch (Exception error) {
      // The local key array is scoped to the try block, so the argument is fetched again to zero
      // it.
      byte[] key = call.argument("key");
      if (key != null) Arrays.fill(key, (byte) 0);
      // Clears the busy flag in case the failure came after it was set, for example from
      // authenticate.
      cancellation = null;
      if (generated) deleteKey(alias);
      result.error("hardware_auth_failed", null, null);
    }
  }

  /** Deletes the Keystore key of a create that did not finish; a failure to delete is ignored. */
  private static void deleteKey(String alias) {
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(alias);
    } catch (Exception ignored) {
    }
  }
}
