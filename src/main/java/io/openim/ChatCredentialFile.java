/*
 * Implements the Record contract on one file in a given directory, writing through a sibling
 * .pending file. replace writes and fsyncs the pending file, then has PlatformCommit rename it
 * over the record and sync the directory, so the record file is only swapped by the rename. read
 * syncs the directory first, then reads exactly the file's reported length and rejects sizes
 * outside 1..MAX_RECORD_BYTES or a file whose length changed during the read.
 */
package io.openim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class ChatCredentialFile implements ChatCredentialCipherStore.Record {
  static final String RECORD_NAME = "chat-credentials.v1";

  interface PlatformCommit {
    void rename(File source, File target) throws Exception;
    void syncDirectory(File target) throws Exception;
  }

  private final File directory;
  private final File file;
  private final File pending;
  private final PlatformCommit commit;

  ChatCredentialFile(File directory, PlatformCommit commit) {
    if (directory == null || !directory.isDirectory()) {
      throw new IllegalArgumentException("Credential directory unavailable");
    }
    this.directory = directory;
    this.commit = commit;
    file = new File(directory, RECORD_NAME);
    pending = new File(directory, RECORD_NAME + ".pending");
  }

  @Override
  public byte[] read() throws Exception {
    commit.syncDirectory(directory);
    if (!file.exists()) {
      return null;
    }
    long size = file.length();
    // The upper bound also keeps the int cast below from overflowing.
    if (size <= 0 || size > ChatCredentialCipherStore.MAX_RECORD_BYTES) {
      throw new IOException("Invalid credential file size");
    }
    byte[] bytes = new byte[(int) size];
    try (FileInputStream input = new FileInputStream(file)) {
      // read may return fewer bytes than requested, so this loops until the buffer is full; -1
      // before then means the file shrank after length() was taken.
      for (int offset = 0; offset < bytes.length;) {
        int read = input.read(bytes, offset, bytes.length - offset);
        if (read < 0) {
          throw new IOException("Truncated credential file");
        }
        offset += read;
      }
      // Any byte past the expected length means the file grew between length() and the read.
      if (input.read() != -1) {
        throw new IOException("Credential file changed");
      }
    }
    return bytes;
  }

  @Override
  public void replace(byte[] bytes) throws Exception {
    try (FileOutputStream output = new FileOutputStream(pending)) {
      output.write(bytes);
      output.getFD().sync();
    }
    commit.rename(pending, file);
    commit.syncDirectory(directory);
  }

  @Override
  public void delete() throws Exception {
    // A pending file left by a replace that failed before its rename is removed first.
    if (pending.exists() && !pending.delete()) {
      throw new IOException("Credential cleanup failed");
    }
    if (file.exists() && !file.delete()) {
      throw new IOException("Credential deletion failed");
    }
    commit.syncDirectory(directory);
  }
}
