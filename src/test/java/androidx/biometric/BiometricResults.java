package androidx.biometric;

import androidx.fragment.app.FragmentActivity;

/** Hands a prompt shown by the activity the result that the platform gives after a fingerprint or a PIN. */
public final class BiometricResults {

    /**
     * Lives in androidx.biometric to reach BiometricFragment and the AuthenticationResult
     * constructor. A prompt must already be showing, otherwise the tag lookup returns null and the
     * call throws.
     */
    public static void succeed(FragmentActivity activity, int authenticationType) {
        BiometricFragment fragment = (BiometricFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.biometric.BiometricFragment");
        fragment.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(null, authenticationType));
    }
}
