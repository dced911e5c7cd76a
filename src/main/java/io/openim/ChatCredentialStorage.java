/*
 * Serves a Flutter method channel with read, write and delete of the chat credential, backed by
 * ChatCredentialCipherStore over a file in the app's no-backup directory and an AES key in the
 * Android Keystore. Argument checks run on the calling thread. The store work runs on one shared
 * single-thread executor, so operations never overlap, and each result is posted back to the main
 * looper. Every exception is reported as the same generic error code, with no detail.
 */
package io.openim;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.system.OsConstants;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileDescriptor;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class ChatCredentialStorage implements MethodChannel.MethodCallHandler {
  static final String KEY_ALIAS = "imim.chat.credentials.v1";

  /**
   * Static, so all instances share one worker thread and store operations are serialized across
   * them.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private ChatCredentialCipherStore store;

  ChatCredentialStorage(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Called only from tasks on the worker thread, so this lazy, unsynchronized initialization is
   * touched by a single thread.
   */
  private ChatCredentialCipherStore store() {
    if (store == null) {
      File directory = context.getNoBackupFilesDir();
      store =
          new ChatCredentialCipherStore(
              new ChatCredentialFile(directory, new DurableCommit()), new DeviceKeys());
    }
    return store;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    boolean read = "read".equals(call.method);
    boolean write = "write".equals(call.method);
    boolean delete = "delete".equals(call.method);
    if (!read && !write && !delete) {
      result.notImplemented();
      return;
    }
    Object value = call.argument("value");
    // write requires a String value; read and delete ignore the argument.
    if (write && !(value instanceof String)) {
      result.error("invalid_credential", null, null);
      return;
    }
    worker.execute(
        () -> {
          try {
            ChatCredentialCipherStore store = store();
            Object response;
            if (read) {
              response = store.read();
            } else if (write) {
              store.write((String) value);
              response = true;
            } else {
              store.delete();
              response = true;
            }
            // MethodChannel results must be delivered on the main thread, hence the post from the
            // worker.
            main.post(() -> result.success(response));
          } catch (Exception ignored) {
            main.post(() -> result.error("credential_storage_unavailable", null, null));
          }
        });
  }

  private static final class DurableCommit implements ChatCredentialFile.PlatformCommit {
    @Override
    public void rename(File source, File target) throws Exception {
      Os.rename(source.getPath(), target.getPath());
    }

    @Override
    public void syncDirectory(File target) throws Exception {
      // Opening the directory read-only and fsyncing it flushes its entries, so a preceding rename
      // or delete is made durable.
      FileDescriptor descriptor = Os.open(target.getPath(), OsConstants.O_RDONLY, 0);
      try {
        Os.fsync(descriptor);
      } finally {
        Os.close(descriptor);
      }
    }
  }

  private static final class DeviceKeys implements ChatCredentialCipherStore.Keys {
    @Override
    public SecretKey get(boolean create) throws Exception {
      KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
      keystore.load(null);
      // An existing alias is returned whatever create says, so write reuses the key whenever one
      // exists.
      if (keystore.containsAlias(KEY_ALIAS)) {
        KeyStore.Entry entry = keystore.getEntry(KEY_ALIAS, null);
        if (!(entry instanceof KeyStore.SecretKeyEntry)) {
          throw new GeneralSecurityException("Unexpected credential key type");
        }
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      }
      // Reads and overwrites pass false, so a missing key fails here instead of creating one that
      // could not decrypt the stored record.
      if (!create) {
        throw new GeneralSecurityException("Credential key unavailable");
      }
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(
          new KeyGenParameterSpec.Builder(
                  KEY_ALIAS,
                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setKeySize(256)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .setRandomizedEncryptionRequired(true)
              .setUserAuthenticationRequired(false)
              .build());
      return generator.generateKey();
    }
  }
}
