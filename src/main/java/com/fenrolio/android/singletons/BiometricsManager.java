/*
 * Wraps the AndroidX biometric prompt. The constructor caches the biometric and keyguard services
 * from the application context. supportsBiometrics requires both a usable biometric and a secured
 * device. promptBiometrics shows the prompt and maps its outcome onto a two-method callback.
 */
package com.fenrolio.android.singletons;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenrolio.android.R;

public class BiometricsManager {
    private static final String KEY_NAME = "pmdKey";

    private BiometricManager biometricManager;
    private KeyguardManager keyguardManager;

    BiometricsManager(Context context) {
        // Using the application context keeps the cached services from holding a reference to a
        // caller's activity.
        Context c = context.getApplicationContext();
        biometricManager = BiometricManager.from(c);
        keyguardManager = c.getSystemService(KeyguardManager.class);
    }

    public boolean supportsBiometrics() {
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            && keyguardManager.isDeviceSecure();
    }

    /**
     * buttonText is a string resource id for the negative button. A null callback drops every
     * outcome silently.
     */
    public void promptBiometrics(FragmentActivity activity, BiometricCallback callback, int buttonText) {
        // When biometrics are unavailable, failure is reported at once and no prompt is shown.
        if (!supportsBiometrics()) {
            if (callback != null) {
                callback.onFailure();
            }

            return;
        }

        BiometricPrompt p = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if (callback != null) {
                    // User cancel, the negative button and system cancel end the prompt with no
                    // callback. Any other error, including lockouts, is reported as onFailure.
                    switch (errorCode) {
                        case BiometricPrompt.ERROR_USER_CANCELED:
                        case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        case BiometricPrompt.ERROR_CANCELED:
                            break;
                        default:
                            callback.onFailure();
                            break;
                    }
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        Resources r = activity.getResources();

        p.authenticate(new BiometricPrompt.PromptInfo.Builder()
            .setTitle(r.getString(R.string.Biometrics_Title))
            .setDescription(r.getString(R.string.Biometrics_Description))
            .setNegativeButtonText(r.getString(buttonText))
            .setConfirmationRequired(false)
            .build());
    }

    /**
     * onSuccess fires on a recognised biometric. onFailure fires when biometrics are unavailable
     * or on a non-cancel error. Cancellation calls neither.
     */
    public interface BiometricCallback {
        void onSuccess();
        void onFailure();
    }
}
