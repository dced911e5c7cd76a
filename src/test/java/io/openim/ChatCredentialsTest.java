/*
 * Drives the chat credentials channel end to end and inspects the record it keeps under the
 * no-backup files directory. The record must be unreadable as plain text and be removed on delete.
 * Bad input must leave no record behind, and a record that no longer decrypts must be neither read
 * nor overwritten.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.openim.host.Dart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ChatCredentialsTest extends AppTest {
  private Dart.Reply credentials(String method, Object value) throws Exception {
    // Every method sends a map with a value key; read and delete send a null value.
    return call("imim/chat_credentials", method, args("value", value));
  }

  private File record() {
    return new File(activity.getNoBackupFilesDir(), ChatCredentialFile.RECORD_NAME);
  }

  @Test
  public void writtenValueReadsBackIsEncryptedOnDiskAndDeletes() throws Exception {
    assertEquals(true, credentials("write", "chat-token").value);
    assertEquals("chat-token", credentials("read", null).value);
    byte[] stored = Files.readAllBytes(record().toPath());
    // ISO-8859-1 maps each byte to one char, so any byte sequence decodes and a token stored as-is
    // would appear as a substring.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("chat-token"));
    assertEquals(true, credentials("write", "newer-token").value);
    assertEquals("newer-token", credentials("read", null).value);
    assertEquals(true, credentials("delete", null).value);
    assertNull(credentials("read", null).value);
    assertFalse(record().exists());
  }

  @Test
  public void invalidValuesAreRefused() throws Exception {
    // Only a non-string value gets invalid_credential; an empty string or one past the size limit
    // gets the storage error instead.
    assertEquals("invalid_credential", credentials("write", 42).error);
    assertEquals("credential_storage_unavailable", credentials("write", "").error);
    // Each x is one ASCII character, so this string is one past MAX_PLAINTEXT_BYTES.
    String tooLarge = "x".repeat(ChatCredentialCipherStore.MAX_PLAINTEXT_BYTES + 1);
    assertEquals("credential_storage_unavailable", credentials("write", tooLarge).error);
    assertFalse(record().exists());
  }

  @Test
  public void tamperedOrOversizedRecordsAreRefused() throws Exception {
    credentials("write", "chat-token");
    byte[] stored = Files.readAllBytes(record().toPath());
    // Flipping the lowest bit of the last byte corrupts the record without changing its length, so
    // the refusal must come from the content check.
    stored[stored.length - 1] ^= 1;
    Files.write(record().toPath(), stored);
    assertEquals("credential_storage_unavailable", credentials("read", null).error);
    // A record that no longer decrypts is not overwritten.
    assertEquals("credential_storage_unavailable", credentials("write", "other").error);
    // A file one byte over MAX_RECORD_BYTES is refused on size alone.
    Files.write(record().toPath(), new byte[ChatCredentialCipherStore.MAX_RECORD_BYTES + 1]);
    assertEquals("credential_storage_unavailable", credentials("read", null).error);
    // A record holding only these four bytes is refused too.
    Files.write(record().toPath(), "IMC1".getBytes(StandardCharsets.US_ASCII));
    assertEquals("credential_storage_unavailable", credentials("read", null).error);
  }
}
