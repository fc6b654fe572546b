/*
 * Asks the system to confirm the user through the device lock or a biometric and reports the
 * result through Cb as ok plus a short code: "" on success, otherwise "no_lock", "cancel" or
 * "error". confirm chooses a path by API level. On 30 and later it uses the Api30 prompt with weak
 * biometrics or device credential, and on 29 the Api29 prompt with device credential allowed. On
 * older versions it hands a keyguard confirm intent to the caller's KeyguardStarter, which must
 * call the callback itself.
 */
package de.ixlevan.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Gerätesicherheit: Handy-PIN ODER -Muster ODER -Passwort ODER Biometrie
 * (Fingerabdruck/Gesicht). Die Bestätigung übernimmt das System.
 */
final class DeviceAuth {
    /**
     * ok is true only on success; errCode then carries "".
     */
    interface Cb { void done(boolean ok, String errCode); }

    /** Wie die App den Geräte-Bestätigungsdialog startet (für API 28 & älter). */
    interface KeyguardStarter { void start(Intent confirmIntent, Cb cb); }

    static boolean isSecure(Context c) {
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure is true only when a PIN, pattern or password is set, which biometrics
        // also require.
        return km != null && km.isDeviceSecure();
    }

    /** Prüft die Gerätesicherung. Ohne Sperre sofort "no_lock". Das Ergebnis
     *  wird auf jedem Zweig genau einmal als ok/Code gemeldet. */
    static void confirm(Context c, String title, String subtitle, String reason,
                        KeyguardStarter starter, Cb cb) {
        // A one-element array lets the lambda flip the flag; if starter.start reports a result and
        // then throws, the later "error" from the catch block is dropped.
        final boolean[] done = {false};
        Cb once = (ok, code) -> {
            if (done[0]) return; done[0] = true;
            cb.done(ok, code);
        };
        // Without a device lock the result comes back at once, without any system UI.
        if (!isSecure(c)) { once.done(false, "no_lock"); return; }
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                Api30.prompt(c, title, subtitle, reason, once);
            } else if (Build.VERSION.SDK_INT == 29) {
                Api29.prompt(c, title, subtitle, reason, once);
            } else {
                KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
                Intent in = km == null ? null
                        : km.createConfirmDeviceCredentialIntent(title, reason);
                // A null intent, such as when no credential is set, is reported as "no_lock"
                // instead of starting anything.
                if (in == null) { once.done(false, "no_lock"); return; }
                starter.start(in, once);
            }
        } catch (Exception e) { once.done(false, "error"); }
    }

    private DeviceAuth() {}

    /** API 29: nativer Bestätigungsdialog des Systems. */
    private static final class Api29 {
        static BiometricPrompt.AuthenticationCallback callback(Cb cb) {
            return new BiometricPrompt.AuthenticationCallback() {
                // onAuthenticationFailed is not overridden, so a rejected fingerprint keeps the
                // prompt open instead of ending the flow.
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { cb.done(true, ""); }
                @Override public void onAuthenticationError(int code, CharSequence msg) { cb.done(false, errCode(code)); }
            };
        }

        static void prompt(Context c, String title, String subtitle, String reason, Cb cb) {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(c)
                    .setTitle(title).setDeviceCredentialAllowed(true)
                    .setConfirmationRequired(true);
            if (subtitle != null && !subtitle.isEmpty()) b.setSubtitle(subtitle);
            if (reason != null && !reason.isEmpty()) b.setDescription(reason);
            // The callback is delivered on the main thread through the context's main executor.
            b.build().authenticate(new CancellationSignal(),
                    c.getMainExecutor(), callback(cb));
        }

        static String errCode(int code) {
            if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    || code == BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT) return "cancel";
            // Cancel, user cancel and timeout all map to "cancel"; every other code except a
            // missing credential becomes "error".
            if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL) return "no_lock";
            return "error";
        }
    }

    /** API 30+: BiometricPrompt.Builder mit DEVICE_CREDENTIAL. */
    private static final class Api30 {
        static void prompt(Context c, String title, String subtitle, String reason, Cb cb) {
            // Combining BIOMETRIC_WEAK with DEVICE_CREDENTIAL is accepted from API 30 on, which is
            // why confirm sends only those versions here.
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(c)
                    .setTitle(title)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .setConfirmationRequired(true);
            if (subtitle != null && !subtitle.isEmpty()) b.setSubtitle(subtitle);
            if (reason != null && !reason.isEmpty()) b.setDescription(reason);
            b.build().authenticate(new CancellationSignal(),
                    c.getMainExecutor(), Api29.callback(cb));
        }
    }
}
