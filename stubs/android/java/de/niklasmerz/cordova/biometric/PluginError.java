/*
 * Stand-in for the error codes of the app's own variant of the fingerprint plugin
 * (cordova-plugin-fingerprint-aio): the codes that the published plugin also has keep its numbers,
 * the app's own additions follow them.
 */
package de.niklasmerz.cordova.biometric;

public enum PluginError {

    BIOMETRIC_UNKNOWN_ERROR(-100, "Unknown error"),
    BIOMETRIC_AUTHENTICATION_FAILED(-102, "Authentication failed"),
    BIOMETRIC_HARDWARE_NOT_SUPPORTED(-104, "Biometric hardware is not available"),
    BIOMETRIC_NOT_ENROLLED(-106, "No biometric data is enrolled"),
    BIOMETRIC_DISMISSED(-108, "Authentication was dismissed"),
    BIOMETRIC_PIN_OR_PATTERN_DISMISSED(-109, "Device credential confirmation was dismissed"),
    BIOMETRIC_SCREEN_GUARD_UNSECURED(-110, "No lock screen is set up"),
    BIOMETRIC_LOCKED_OUT(-111, "Too many attempts, biometric authentication is locked"),
    BIOMETRIC_LOCKED_OUT_PERMANENT(-112, "Biometric authentication is locked permanently"),
    BIOMETRIC_WRONG_ARGUMENT(-120, "Wrong arguments"),
    BIOMETRIC_NOT_ACTIVATED(-121, "Biometric sign-on is not activated"),
    BIOMETRIC_ACTIVITY_CANCELED(-122, "The biometric activity was canceled"),
    BIOMETRIC_ENCRYPTION_FAILED(-123, "The credentials could not be encrypted"),
    BIOMETRIC_DECRYPTION_FAILED(-124, "The credentials could not be decrypted"),
    BIOMETRIC_KEY_PERMANENTLY_INVALIDATED(-125, "The key has been permanently invalidated"),
    BIOMETRIC_ERROR(-126, "Biometric error");

    private final int value;
    private final String message;

    PluginError(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
