/*
 * Stores one credential string as an AES-GCM encrypted blob through a Record, with the key
 * supplied by Keys. write encodes the value as UTF-8 and checks its size. It then decrypts any
 * existing record first, so an unreadable one is never silently replaced, and asks Keys to create
 * a key only when no record exists. Finally it encrypts with a provider-chosen 12-byte IV and
 * hands header, IV and ciphertext to Record.replace. read fetches the bytes and decrypts them,
 * returning null when the record has none.
 */
package io.openim;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ChatCredentialCipherStore {
  static final int MAX_PLAINTEXT_BYTES = 64 * 1024;
  static final int IV_BYTES = 12;
  static final int TAG_BITS = 128;
  private static final byte[] HEADER = new byte[] {'I', 'M', 'C', '1'};
  private static final byte[] AAD =
      "imim.chat.credentials.v1".getBytes(StandardCharsets.UTF_8);
  /**
   * Upper bound on a stored record: 4 header bytes + 65536 plaintext + 12 IV + 16 tag bytes =
   * 65568; GCM adds no padding, so the ciphertext is exactly plaintext plus tag.
   */
  static final int MAX_RECORD_BYTES =
      HEADER.length + MAX_PLAINTEXT_BYTES + IV_BYTES + TAG_BITS / Byte.SIZE;

  interface Record {
    byte[] read() throws Exception;
    void replace(byte[] value) throws Exception;
    void delete() throws Exception;
  }

  interface Keys {
    SecretKey get(boolean create) throws Exception;
  }

  private final Record record;
  private final Keys keys;

  ChatCredentialCipherStore(Record record, Keys keys) {
    this.record = record;
    this.keys = keys;
  }

  String read() throws Exception {
    byte[] bytes = record.read();
    return bytes == null ? null : decrypt(bytes);
  }

  // Record layout: header, IV, then ciphertext followed by the GCM tag.
  private String decrypt(byte[] bytes) throws Exception {
    // A record must hold more than header, IV and tag, so a 32-byte record (empty plaintext) is
    // rejected too; write never produces one because it refuses empty values.
    if (bytes.length <= HEADER.length + IV_BYTES + TAG_BITS / Byte.SIZE
        || bytes.length > MAX_RECORD_BYTES
        || !Arrays.equals(HEADER, Arrays.copyOf(bytes, HEADER.length))) {
      throw new IOException("Invalid credential record");
    }
    // Decryption never asks Keys to create a key, since a fresh key could not open an existing
    // record.
    SecretKey key = keys.get(false);
    if (key == null) {
      throw new GeneralSecurityException("Credential key unavailable");
    }
    byte[] iv = Arrays.copyOfRange(bytes, HEADER.length, HEADER.length + IV_BYTES);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    // The same fixed AAD is bound when encrypting, so a blob made with other associated data fails
    // tag verification in doFinal.
    cipher.updateAAD(AAD);
    byte[] plain =
        cipher.doFinal(bytes, HEADER.length + IV_BYTES, bytes.length - HEADER.length - IV_BYTES);
    return new String(plain, StandardCharsets.UTF_8);
  }

  void write(String value) throws Exception {
    if (value == null || value.isEmpty()) {
      throw new IllegalArgumentException("Missing credential");
    }
    byte[] plain = value.getBytes(StandardCharsets.UTF_8);
    if (plain.length > MAX_PLAINTEXT_BYTES) {
      throw new IllegalArgumentException("Credential too large");
    }
    // An existing record must still decrypt before it is overwritten.
    byte[] previous = record.read();
    if (previous != null) {
      decrypt(previous);
    }
    // A key is created only when there is no prior record; otherwise the decrypt above has already
    // confirmed the existing key is present.
    SecretKey key = keys.get(previous == null);
    if (key == null) {
      throw new GeneralSecurityException("Credential key unavailable");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(AAD);
    // init got no IV, so the provider generated one; the length check keeps the layout that
    // decrypt parses valid.
    byte[] iv = cipher.getIV();
    if (iv.length != IV_BYTES) {
      throw new GeneralSecurityException("Unexpected credential IV");
    }
    byte[] ciphertext = cipher.doFinal(plain);
    byte[] bytes = ByteBuffer.allocate(HEADER.length + iv.length + ciphertext.length)
        .put(HEADER)
        .put(iv)
        .put(ciphertext)
        .array();
    record.replace(bytes);
  }

  void delete() throws Exception {
    // Only the record is removed; the key stays with Keys.
    record.delete();
  }
}
