/*
 * Flutter host activity that opens a set of method channels when the engine is configured, handing
 * several to helper handlers and answering the rest itself. Wallet-connect deep links and push
 * payloads taken from launch and new intents are held in bounded, ordered sets until Dart drains
 * them. After each new entry a notify-only call is sent if the channel already exists; otherwise
 * Dart collects the entry on its next drain. Shared flags make secure-window mode,
 * picture-in-picture and the lifecycle hooks work together: a sensitive wallet screen is
 * re-secured on resume and blocks picture-in-picture.
 */
package io.openim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jiguang.jpush.JPushHelper;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class MainActivity extends FlutterFragmentActivity {

    private static final String PIP_CHANNEL = "imgo/pip";
    private static final String KEEP_ALIVE_CHANNEL = "imgo/keepalive";
    private static final String WALLET_LINK_CHANNEL = "imim/wallet_links";
    private static final String PUSH_LINK_CHANNEL = "imim/push_links";
    private static final String PUSH_SETTINGS_CHANNEL = "imim/push_settings";
    /**
     * Binding id under which this activity attaches its fallback channel to JPushHelper, so
     * cleanup can tell whether the current binding is its own.
     */
    private static final String MAIN_ACTIVITY_JPUSH_BINDING = "main_activity_jpush_fallback";

    private MethodChannel dappWebViewChannel;
    private MethodChannel walletLinkChannel;
    private MethodChannel jpushFallbackChannel;
    private MethodChannel pushLinkChannel;
    private MethodChannel pushSettingsChannel;
    /**
     * Arrival order is kept and repeated entries are dropped; the capture methods stop adding at
     * 16 entries.
     */
    private final LinkedHashSet<String> pendingWalletLinks = new LinkedHashSet<>();
    private final LinkedHashSet<String> pendingPushPayloads = new LinkedHashSet<>();
    /**
     * 16 * 1024 = 16384 characters, the longest push payload that is queued.
     */
    private static final int MAX_PUSH_PAYLOAD_LENGTH = 16 * 1024;
    /**
     * Set from Dart via the pip channel's setEnabled; only gates the automatic entry in
     * onUserLeaveHint.
     */
    private boolean pipAllowed = false;
    private boolean walletSensitive = false;
    /**
     * True when FLAG_SECURE was already on the window before sensitive mode began, so turning
     * sensitive mode off leaves it in place.
     */
    private boolean walletAlreadySecure = false;
    private WalletHardwareKey walletHardwareKey;
    private WalletSecretClipboard walletSecretClipboard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers the launch intent; later intents arrive through onNewIntent.
        captureWalletLink(getIntent());
        capturePushIntent(getIntent());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        dappWebViewChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/dapp_webview"
        );
        dappWebViewChannel.setMethodCallHandler(new DappWebViewScripts(flutterEngine, dappWebViewChannel));

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/chat_credentials"
        ).setMethodCallHandler(new ChatCredentialStorage(this));
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/wallet_replay_guard"
        ).setMethodCallHandler(new WalletReplayGuard(this));
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/wallet_mutation_fence"
        ).setMethodCallHandler(new WalletMutationFence(this));
        // Kept in fields because onDestroy cancels the hardware key and window focus clears
        // expired clips.
        walletHardwareKey = new WalletHardwareKey(this);
        walletSecretClipboard = new WalletSecretClipboard(this);
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/wallet_secret_clipboard"
        ).setMethodCallHandler(walletSecretClipboard);
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/wallet_hardware_key"
        ).setMethodCallHandler(walletHardwareKey);
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "imim/wallet_sensitive_screen"
        ).setMethodCallHandler((call, result) -> {
            if (!"setSensitive".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // A missing or non-boolean argument counts as false.
            final boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
            // Window flags must change on the UI thread, so the reply is immediate on the main
            // looper and posted otherwise.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                result.success(applyWalletSensitiveScreen(enabled));
                return;
            }
            runOnUiThread(() -> result.success(applyWalletSensitiveScreen(enabled)));
        });

        walletLinkChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                WALLET_LINK_CHANNEL
        );
        walletLinkChannel.setMethodCallHandler((call, result) -> {
            if ("drainPendingLinks".equals(call.method)) {
                // The set is copied before clearing, so each link reaches Dart in one drain only.
                final ArrayList<String> links = new ArrayList<>(pendingWalletLinks);
                pendingWalletLinks.clear();
                result.success(links);
                return;
            }
            result.notImplemented();
        });

        // No handler is set on this channel; it only serves as a fallback binding for JPushHelper.
        jpushFallbackChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "jpush"
        );
        pushLinkChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                PUSH_LINK_CHANNEL
        );
        pushLinkChannel.setMethodCallHandler((call, result) -> {
            if ("drainPendingPushPayloads".equals(call.method)) {
                final ArrayList<String> payloads = new ArrayList<>(pendingPushPayloads);
                pendingPushPayloads.clear();
                result.success(payloads);
                return;
            }
            if ("ensureJPushChannel".equals(call.method)) {
                final JPushHelper helper = JPushHelper.getInstance();
                // The fallback is bound only when no channel is attached yet; either way the reply
                // reports whether the helper now has one.
                if (helper.getChannel() == null && jpushFallbackChannel != null) {
                    helper.setMethodChannel(jpushFallbackChannel, MAIN_ACTIVITY_JPUSH_BINDING);
                    helper.setContext(getApplicationContext());
                    helper.dispatchNotification();
                }
                result.success(helper.getChannel() != null);
                return;
            }
            result.notImplemented();
        });
        pushSettingsChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                PUSH_SETTINGS_CHANNEL
        );
        pushSettingsChannel.setMethodCallHandler(new PushSettingsHelper(this));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), KEEP_ALIVE_CHANNEL).setMethodCallHandler((call, result)->{
            if("openAutoStartSettings".equals(call.method)){
                result.success(openAutoStartSettings());
            } else if ("configureKeepAliveChannel".equals(call.method)) {
                // Arguments are passed without checks; configureKeepAliveChannel handles null and
                // empty values.
                result.success(configureKeepAliveChannel(
                        call.argument("channelId"),
                        call.argument("legacyChannelId"),
                        call.argument("name"),
                        call.argument("description")
                ));
            } else if ("setKeepScreenOn".equals(call.method)) {
                final boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                // The reply is true at once, before the posted flag change has run.
                runOnUiThread(() -> {
                    if (enabled) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                result.success(true);
            } else {
                result.notImplemented();
            }
        });

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PIP_CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "isSupported":
                    // Picture-in-picture needs API 26 and the device feature; both must hold.
                    result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
                    break;
                case "setEnabled":
                    pipAllowed = Boolean.TRUE.equals(call.argument("enabled"));
                    result.success(true);
                    break;
                case "enter":
                    result.success(enterPip());
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Handlers are detached so calls after engine teardown reach no handler.
        if (dappWebViewChannel != null) {
            dappWebViewChannel.setMethodCallHandler(null);
            dappWebViewChannel = null;
        }
        final JPushHelper jpushHelper = JPushHelper.getInstance();
        // The JPush binding is cleared only if it is still the one this activity set, leaving a
        // binding made elsewhere untouched.
        if (MAIN_ACTIVITY_JPUSH_BINDING.equals(jpushHelper.getCurrentBindingId())) {
            jpushHelper.setMethodChannel(null, null);
            jpushHelper.setDartIsReady(false);
        }
        if (pushLinkChannel != null) {
            pushLinkChannel.setMethodCallHandler(null);
            pushLinkChannel = null;
        }
        if (pushSettingsChannel != null) {
            pushSettingsChannel.setMethodCallHandler(null);
            pushSettingsChannel = null;
        }
        jpushFallbackChannel = null;
        super.cleanUpFlutterEngine(flutterEngine);
    }

    /**
     * Returns true after applying the mode; with no window it returns !enabled, so a failed enable
     * reports false and a disable reports true.
     */
    private boolean applyWalletSensitiveScreen(boolean enabled) {
        final Window window = getWindow();
        if (window == null) {
            return !enabled;
        }
        if (enabled) {
            // walletAlreadySecure is sampled only on the off-to-on change; a repeat enable, e.g.
            // from onResume, would otherwise see this code's own flag and record it as
            // pre-existing.
            if (!walletSensitive) {
                walletAlreadySecure =
                        (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // The Flutter surface view is marked secure as well as the window.
            setFlutterSurfaceSecure(window.getDecorView(), true);
            // setRecentsScreenshotEnabled needs API 33, so older devices only get the flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ApiModelHelper.setRecentsScreenshotEnabled(this, false);
            }
        } else if (walletSensitive && !walletAlreadySecure) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            setFlutterSurfaceSecure(window.getDecorView(), false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ApiModelHelper.setRecentsScreenshotEnabled(this, true);
            }
        }
        walletSensitive = enabled;
        return true;
    }

    /**
     * Depth-first walk from the decor view; each FlutterSurfaceView found is updated without
     * descending into it, and views that are neither it nor a group are skipped.
     */
    private static void setFlutterSurfaceSecure(View view, boolean secure) {
        if (view instanceof FlutterSurfaceView) {
            ((FlutterSurfaceView) view).setSecure(secure);
            return;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index += 1) {
                setFlutterSurfaceSecure(group.getChildAt(index), secure);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (walletSensitive) {
            // walletSensitive is already true, so the earlier walletAlreadySecure value is kept
            // while the flags are set again.
            applyWalletSensitiveScreen(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && walletSecretClipboard != null) {
            // Gaining focus is the moment expired clipboard secrets are cleared.
            walletSecretClipboard.clearExpiredClip();
        }
    }

    @Override
    protected void onDestroy() {
        if (walletHardwareKey != null) {
            // A pending hardware-key operation is cancelled before the activity goes away.
            walletHardwareKey.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the launch one.
        setIntent(intent);
        captureWalletLink(intent);
        capturePushIntent(intent);
    }

    private void capturePushIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String payload;
        try {
            // First source: the JMessageExtra string. It is removed from the intent so reusing
            // that intent does not queue it again, and an empty value is treated as absent.
            payload = intent.getStringExtra("JMessageExtra");
            if (payload != null) {
                intent.removeExtra("JMessageExtra");
                if (payload.isEmpty()) payload = null;
            } else if (intent.getData() != null) {
                final String data = intent.getData().toString();
                // Second source, used only when the extra is absent: intent data shaped like a
                // JSON object containing "n_extras", at most 16384 characters; the data is then
                // cleared. With neither source, payload stays null.
                if (data.length() <= MAX_PUSH_PAYLOAD_LENGTH
                        && data.startsWith("{")
                        && data.contains("\"n_extras\"")) {
                    payload = data;
                    intent.setData(null);
                } else {
                    payload = null;
                }
            }
        } catch (RuntimeException ignored) {
            return;
        }
        // Repeats the length check because the extra path does not apply it; a 20000-character
        // extra is dropped here.
        if (payload == null || payload.isEmpty() || payload.length() > MAX_PUSH_PAYLOAD_LENGTH) {
            return;
        }
        // A full set (16) or a duplicate payload ends here without notifying Dart.
        if (pendingPushPayloads.size() >= 16 || !pendingPushPayloads.add(payload)) {
            return;
        }
        if (pushLinkChannel != null) {
            pushLinkChannel.invokeMethod("pushPayloadsAvailable", null);
        }
    }

    /**
     * Accepts only ACTION_VIEW intents whose URI is at most 1024 characters and matches one of two
     * exact scheme, host and encoded-path pairs. Query strings are allowed, but a trailing slash
     * on the path fails the match.
     */
    private void captureWalletLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        final Uri uri = intent.getData();
        if (uri == null || uri.toString().length() > 1024) {
            return;
        }
        final boolean imimWalletConnect =
                "imim".equals(uri.getScheme())
                && "wallet".equals(uri.getHost())
                && "/connect".equals(uri.getEncodedPath());
        final boolean httpsWalletConnect =
                "https".equals(uri.getScheme())
                && "links.example".equals(uri.getHost())
                && "/wallet/connect/native".equals(uri.getEncodedPath());
        if (!imimWalletConnect && !httpsWalletConnect) {
            return;
        }
        // The full URI string is queued, so the same link with a different query is a separate
        // entry.
        if (pendingWalletLinks.size() >= 16 || !pendingWalletLinks.add(uri.toString())) {
            return;
        }
        if (walletLinkChannel != null) {
            walletLinkChannel.invokeMethod("linksAvailable", null);
        }
    }

    private boolean enterPip() {
        // Picture-in-picture is refused while the wallet screen is sensitive and below API 26.
        if (walletSensitive || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        try {
            PictureInPictureParams.Builder builder = ApiModelHelper.newPictureInPictureParamsBuilder();
            // Set Aspect Ratio
            builder.setAspectRatio(new Rational(16, 9));

            return ApiModelHelper.enterPictureInPictureMode(this, builder.build());

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Fires when the user leaves the activity, e.g. with Home; the result of enterPip is
        // ignored here.
        if(pipAllowed) enterPip();
    }

    private boolean openAutoStartSettings() {
        return PushSettingsHelper.openAutoStartSettings(this);
    }

    private boolean configureKeepAliveChannel(
            String channelId,
            String legacyChannelId,
            String name,
            String description
    ) {
        // Notification channels do not exist below API 26, so there is nothing to configure and
        // the call reports success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        final NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return false;
        }
        // A differing legacy id is deleted before the new id is checked, so a call with an empty
        // channelId still removes the old channel and then returns false.
        if (legacyChannelId != null
                && !legacyChannelId.isEmpty()
                && !legacyChannelId.equals(channelId)) {
            try {
                notificationManager.deleteNotificationChannel(legacyChannelId);
            } catch (RuntimeException ignored) {
            }
        }
        if (channelId == null || channelId.isEmpty()) {
            return false;
        }
        final NotificationChannel channel = new NotificationChannel(
                channelId,
                name == null || name.isEmpty() ? "Background Service" : name,
                NotificationManager.IMPORTANCE_LOW
        );
        if (description != null) {
            channel.setDescription(description);
        }
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        // Android updates the name and description when a channel with this id already exists, but
        // keeps the settings it was created with.
        notificationManager.createNotificationChannel(channel);
        return true;
    }
}
