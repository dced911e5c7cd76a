// Stand-in for flutter_background's IsolateHolderService (the plugin is not served here): the
// foreground service that would keep Dart's isolate alive; it binds nothing.
package de.julianassmann.flutter_background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IsolateHolderService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
