/*
 * Static one-line wrappers that pass their arguments straight to the platform. They build
 * notification builders, notification channels and biometric prompt builders, return a
 * MainActivity's main executor, and start or stop foreground mode on a PribetoPrintService. Two
 * methods have empty bodies and do nothing.
 */
package net.pribeto.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder createNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static /* synthetic */ Executor getMainExecutor(MainActivity mainActivity) {
        return mainActivity.getMainExecutor();
    }

    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ void stopServiceForeground(PribetoPrintService pribetoPrintService, int i) {
        // The int is the stopForeground flags value, passed through unchanged.
        pribetoPrintService.stopForeground(i);
    }

    public static /* synthetic */ void startServiceForeground(PribetoPrintService pribetoPrintService, int i, Notification notification, int i2) {
        // Uses the three-argument startForeground, whose last int is the foreground service type;
        // the first is the notification id.
        pribetoPrintService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void noOpAlternate() {
    }
}
