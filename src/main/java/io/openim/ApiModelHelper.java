/*
 * Static wrappers that build platform objects for picture-in-picture, job work items and biometric
 * prompts, and call methods that only exist on newer Android levels. Several methods carry
 * @TargetApi, which only silences lint and adds no runtime check, so each caller must test
 * Build.VERSION.SDK_INT first, as MainActivity does before the screenshot and picture-in-picture
 * calls.
 */
package io.openim;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import de.julianassmann.flutter_background.IsolateHolderService;

import io.flutter.embedding.android.FlutterView;

import javax.crypto.Cipher;

public final class ApiModelHelper {

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static JobWorkItem newJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static void doNothing() {
    }

    public static void doNothingFirst() {
    }

    public static void doNothingSecond() {
    }

    /**
     * The three-argument startForeground with a service type needs API 29 (Q).
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void startForeground(
            IsolateHolderService service,
            int notificationId,
            Notification notification,
            int foregroundServiceType
    ) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    /**
     * setImportantForAutofill exists from API 26 (O).
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setImportantForAutofill(FlutterView view, int importantForAutofill) {
        view.setImportantForAutofill(importantForAutofill);
    }

    /**
     * Needs API 33 (TIRAMISU).
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static void setRecentsScreenshotEnabled(MainActivity activity, boolean enabled) {
        activity.setRecentsScreenshotEnabled(enabled);
    }

    /**
     * The PictureInPictureParams overload needs API 26 (O) and returns whether the activity
     * entered the mode.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean enterPictureInPictureMode(MainActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
