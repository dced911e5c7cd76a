/*
 * Copies a secret string to the system clipboard and clears it after 60 seconds, but only while
 * that clip is still the current one. The deadline, in elapsedRealtime milliseconds, is written
 * into the clip label. The clearing side therefore re-reads it from whatever clip is current
 * instead of keeping its own state. Below Android Q an exact alarm delivers the expiry to
 * ExpiryReceiver, and from Q on a main-looper Handler calls clearExpiredClip.
 */
package io.openim;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.UUID;

public final class WalletSecretClipboard implements MethodChannel.MethodCallHandler {
    private static final String IS_SENSITIVE = "android.content.extra.IS_SENSITIVE";
    private static final String LABEL_PREFIX = "Walletalk:";
    private static final long TTL_MS = 60_000L;

    private final Activity activity;
    private final ClipboardManager clipboard;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance lets removeCallbacks cancel the pending expiry before a new one
     * is posted.
     */
    private final Runnable expiration = this::clearExpiredClip;

    WalletSecretClipboard(Activity activity) {
        this.activity = activity;
        this.clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"copy".equals(call.method)) {
            result.notImplemented();
            return;
        }
        if (!(call.arguments instanceof String) || ((String) call.arguments).isEmpty()) {
            result.error("invalid_clip", null, null);
            return;
        }
        long expiresAt = SystemClock.elapsedRealtime() + TTL_MS;
        // The label carries the expiry deadline: "<prefix><deadline>:<uuid>".
        ClipData clip = ClipData.newPlainText(LABEL_PREFIX + expiresAt + ":" + UUID.randomUUID(), (String) call.arguments);
        // The extras flag marks the clip as sensitive so the system can hide its content in
        // clipboard previews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
        scheduleExpiry(expiresAt);
        result.success(null);
    }

    private void scheduleExpiry(long expiresAt) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AlarmManager alarms = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
            Intent intent = new Intent(activity, ExpiryReceiver.class);
            // Request code 0 with an identical intent yields the same PendingIntent, so each new
            // copy replaces the previous alarm instead of adding a second one.
            PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // The elapsed-realtime clock matches the deadline stored in the label, and the wakeup
            // variant fires even while the device is idle.
            alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, expiresAt, pending);
            return;
        }
        timer.removeCallbacks(expiration);
        // A deadline already in the past gives a delay of zero, so the check runs at once.
        long delay = Math.max(0L, expiresAt - SystemClock.elapsedRealtime());
        timer.postDelayed(expiration, delay);
    }

    void clearExpiredClip() {
        // From Android Q on, the clipboard is only accessible while the window has focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !activity.hasWindowFocus()) return;
        long expiresAt = clipDeadline(clipboard);
        // A negative result means the current clip was not placed here or its label is unreadable,
        // so it is left untouched.
        if (expiresAt < 0L) return;
        // A later copy carries a later deadline in its label, so the check is pushed back to that
        // time instead of clearing early.
        if (expiresAt > SystemClock.elapsedRealtime()) {
            scheduleExpiry(expiresAt);
            return;
        }
        clearClip(clipboard);
    }

    private static long clipDeadline(ClipboardManager clipboard) {
        ClipDescription description = clipboard.getPrimaryClipDescription();
        if (description == null || description.getLabel() == null) return -1L;
        String label = description.getLabel().toString();
        if (!label.startsWith(LABEL_PREFIX)) return -1L;
        // Searching from the end of the prefix finds the colon after the deadline, so
        // "Walletalk:5000:…" yields "5000".
        int separator = label.indexOf(':', LABEL_PREFIX.length());
        if (separator < 0) return -1L;
        try {
            return Long.parseLong(label.substring(LABEL_PREFIX.length(), separator));
        } catch (NumberFormatException error) {
            return -1L;
        }
    }

    private static void clearClip(ClipboardManager clipboard) {
        // clearPrimaryClip exists only from Android P, so older versions overwrite the clip with
        // an empty plain-text one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    public static final class ExpiryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // From Q on, the Handler path does the clearing, so a broadcast here does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            long expiresAt = clipDeadline(clipboard);
            if (expiresAt >= 0L && expiresAt <= SystemClock.elapsedRealtime()) {
                clearClip(clipboard);
            }
        }
    }
}
