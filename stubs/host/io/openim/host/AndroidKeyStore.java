// Device stand-in: the Android Keystore, which Robolectric lacks and no registry serves. An
// in-memory java.security.Provider named "AndroidKeyStore" on a device with secure hardware: it
// keeps real AES keys, generated from a KeyGenParameterSpec under the spec's alias, and describes
// each by a KeyInfo built from that spec. It does not hold keys back until the user authenticates:
// the app's own AES/GCM code encrypts with them through the JVM's provider.
package io.openim.host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
  private static final Map<SecretKey, KeyGenParameterSpec> specs = new ConcurrentHashMap<>();

  private AndroidKeyStore() {
    super(NAME, "1.0", "Device stand-in keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
    put("SecretKeyFactory.AES", Factory.class.getName());
  }

  /** Installs an empty keystore, replacing the one that an earlier run left in the JVM. */
  public static void install() {
    Security.removeProvider(NAME);
    keys.clear();
    specs.clear();
    Security.addProvider(new AndroidKeyStore());
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = keys.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      SecretKey key = keys.remove(alias);
      if (key != null) {
        specs.remove(key);
      }
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Gives null for every alias, unlike the Android Keystore, which reports when an existing
      // entry was created.
      return null;
    }

    /**
     * Keys cannot be imported here, whereas the Android Keystore imports a SecretKey that comes
     * with a KeyProtection.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate)
        throws KeyStoreException {
      throw new KeyStoreException("No certificates");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The keystore stays on the device");
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private final SecureRandom random = new SecureRandom();
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom ignored) {
      throw new InvalidParameterException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom ignored) {
      throw new InvalidParameterException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / Byte.SIZE];
      random.nextBytes(bytes);
      // The key keeps its raw bytes, so getEncoded returns them; an Android Keystore key returns
      // null there, and its material never leaves the keystore.
      SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
      keys.put(spec.getKeystoreAlias(), key);
      specs.put(key, spec);
      return key;
    }
  }

  public static final class Factory extends SecretKeyFactorySpi {
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
        throws InvalidKeySpecException {
      KeyGenParameterSpec spec = specs.get(key);
      if (spec == null || keySpec != KeyInfo.class) {
        throw new InvalidKeySpecException("Not a key of this keystore");
      }
      // Signature paddings and digests are always reported empty, and the secure-hardware flag and
      // security level are fixed. The Android Keystore reports the digests that the key was
      // generated for, and the device's real hardware and level.
      return new KeyInfo(
          spec.getKeystoreAlias(),
          true,
          KeyProperties.ORIGIN_GENERATED,
          spec.getKeySize(),
          spec.getKeyValidityStart(),
          spec.getKeyValidityForOriginationEnd(),
          spec.getKeyValidityForConsumptionEnd(),
          spec.getPurposes(),
          spec.getEncryptionPaddings(),
          new String[0],
          new String[0],
          spec.getBlockModes(),
          spec.isUserAuthenticationRequired(),
          spec.getUserAuthenticationValidityDurationSeconds(),
          spec.getUserAuthenticationType(),
          spec.isUserAuthenticationRequired(),
          spec.isUserAuthenticationValidWhileOnBody(),
          spec.isUnlockedDeviceRequired(),
          spec.isUserPresenceRequired(),
          spec.isInvalidatedByBiometricEnrollment(),
          spec.isUserConfirmationRequired(),
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
          spec.getMaxUsageCount());
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("Keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
      throw new InvalidKeyException("Keys are made by the AndroidKeyStore KeyGenerator");
    }
  }
}
