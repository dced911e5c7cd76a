// Device stand-in: the file calls behind android.system.Os. Robolectric's shadow of
// libcore.io.Linux makes rename do nothing and fails to open a directory; this one renames for
// real and opens a directory as a descriptor whose fsync does nothing here. Registered in
// robolectric.properties.
package io.openim.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DurableFiles extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    if (!new File(oldPath).renameTo(new File(newPath))) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    }
  }

  @Implementation
  @Override
  protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
  }
}
