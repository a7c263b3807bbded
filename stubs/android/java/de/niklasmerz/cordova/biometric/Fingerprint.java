/*
 * Stand-in for the plugin class of the app's own variant of the fingerprint plugin: the base that
 * the app's Biometric plugin extends, with the members that it calls.
 */
package de.niklasmerz.cordova.biometric;

import androidx.biometric.BiometricManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fingerprint extends CordovaPlugin {

    protected CallbackContext mCallbackContext;
    protected PromptInfo.Builder mPromptInfoBuilder;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mPromptInfoBuilder = new PromptInfo.Builder();
    }

    /** Actions that the subclass does not handle are unknown here too. */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        return false;
    }

    /** Null when the device can authenticate with biometrics, else the reason why not. */
    protected PluginError canAuthenticate() {
        switch (BiometricManager.from(cordova.getActivity()).canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return null;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return PluginError.BIOMETRIC_NOT_ENROLLED;
            default:
                return PluginError.BIOMETRIC_UNKNOWN_ERROR;
        }
    }

    /** Answers the pending call with an error carrying the code and message. */
    protected void sendError(PluginError error) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", error.getValue());
            result.put("message", error.getMessage());
        } catch (JSONException ignored) {
            // both values are plain and valid
        }
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
    }
}
