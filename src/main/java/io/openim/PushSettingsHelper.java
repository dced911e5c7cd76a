package io.openim;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves the push settings channel. Letting the app start on its own and keep receiving pushes is
 * set on this app's details screen in system Settings.
 */
final class PushSettingsHelper implements MethodChannel.MethodCallHandler {

    private final Activity activity;

    PushSettingsHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts this app's details screen in Settings. Returns false when no activity can show it.
     */
    static boolean openAutoStartSettings(Activity activity) {
        final Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)
        );
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("openAutoStartSettings".equals(call.method)) {
            result.success(openAutoStartSettings(activity));
            return;
        }
        result.notImplemented();
    }
}
