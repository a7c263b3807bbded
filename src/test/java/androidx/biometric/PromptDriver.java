package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/** The user at the biometric prompt of an activity: a recognised finger, or an error. */
public final class PromptDriver {

    private static BiometricViewModel model(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(BiometricViewModel.class);
    }

    public static boolean isShowing(FragmentActivity activity) {
        return model(activity).isPromptShowing();
    }

    public static CharSequence title(FragmentActivity activity) {
        return model(activity).getTitle();
    }

    /** Succeeds with the activity's own CryptoObject, as the device does after a match. */
    public static void succeed(FragmentActivity activity) {
        BiometricViewModel model = model(activity);
        model.setAuthenticationResult(new BiometricPrompt.AuthenticationResult(model.getCryptoObject(),
            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }

    public static void error(FragmentActivity activity, int code) {
        model(activity).setAuthenticationError(new BiometricErrorData(code, "error " + code));
    }
}
