/*
 * Cordova plugin built on Fingerprint that maps JavaScript actions to biometric credential
 * operations. Status and settings actions answer at once through the current callback. Credential
 * actions check their arguments, start BiometricActivity for a result, send a NO_RESULT at once,
 * and send the real answer from onActivityResult. Each execute stores its callback context and
 * arguments in shared fields. A cancel reported in a result sets a per-mode flag that the next
 * onResume uses to restart that prompt. The arguments are saved in and restored from the instance
 * state, so a retry still has them if the activity is recreated.
 */
package de.telrotra.mv.tcmv.plugin.biometric;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.niklasmerz.cordova.biometric.Fingerprint;
import de.niklasmerz.cordova.biometric.PluginError;
import de.telrotra.mv.tcmv.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Biometric extends Fingerprint {

    /**
     * Intent extra keys passed to BiometricActivity and read back from its result; the cancel
     * extra holds a BiometricActivityMode name.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_IS_BIOMETRIC_ACTIVATED_AFTER_LOGIN = "isBiometricActivatedAfterLogin";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_BIOMETRIC_ERROR_CANCELED = "biometricErrorCanceled";
    /**
     * Request codes route results in onActivityResult; both encryption modes share one code, and
     * any other code goes to Fingerprint.
     */
    private static final int REQUEST_CODE_BIOMETRIC_FOR_ENCRYPTION = 32;
    private static final int REQUEST_CODE_BIOMETRIC_FOR_DECRYPTION = 42;

    private final static String TAG = "Biometric";
    private final static String EXTRAS_ARGS = "EXTRAS_ARGS";

    /**
     * Arguments from the latest execute, reused by onResume when it restarts a canceled prompt and
     * kept across activity recreation.
     */
    private JSONArray args;

    /**
     * Set by checkBiometricPromptCanceled and cleared by onResume before it relaunches the
     * matching mode.
     */
    private boolean isEncryptForLoginCanceled = false;
    private boolean isEncryptForActivationCanceled = false;
    private boolean isDecryptCanceled = false;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Replaced on every call, so every answer goes to this context, including ones sent later
        // from onActivityResult.
        this.mCallbackContext = callbackContext;
        this.args = args;

        LOG.d(TAG, "Biometric action: " + action);

        // Any action not listed here is handled by Fingerprint, which returns its own result.
        switch (action) {

            case "isBiometricAvailableAndActivated":
                executeIsBiometricAvailableAndActivated();
                return true;
            case "activateBiometric":
                executeAuthenticate(args, BiometricActivityMode.ENCRYPT_FOR_ACTIVATION);
                return true;
            case "isBiometricActivated":
                executeIsBiometricActivated();
                return true;
            case "deactivateBiometric":
                executeDeactivateBiometric();
                return true;
            case "setCredentialsInvalid":
                executeSetCredentialsInvalid();
                return true;
            case "isBiometricAvailable":
                executeIsBiometricAvailable();
                return true;

            case "getCredentials":
                executeAuthenticate(args, BiometricActivityMode.DECRYPT);
                return true;
            case "storeCredentialsAfterLogin":
                executeAuthenticate(args, BiometricActivityMode.ENCRYPT_FOR_LOGIN);
                return true;
            default:
                return super.execute(action, args, callbackContext);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // At most one flag is acted on per resume, checked in the order login, activation,
        // decrypt. Each flag is cleared before the relaunch, so the next resume does not repeat
        // the prompt unless the new result reports another cancel.
        if (isEncryptForLoginCanceled) {
            isEncryptForLoginCanceled = false;
            executeAuthenticate(args, BiometricActivityMode.ENCRYPT_FOR_LOGIN);
        } else if (isEncryptForActivationCanceled) {
            isEncryptForActivationCanceled = false;
            executeAuthenticate(args, BiometricActivityMode.ENCRYPT_FOR_ACTIVATION);
        } else if (isDecryptCanceled) {
            isDecryptCanceled = false;
            executeAuthenticate(args, BiometricActivityMode.DECRYPT);
        }
    }

    /**
     * Checks the arguments and device support and reports any failure at once. Otherwise it queues
     * the activity launch on the UI thread and sends NO_RESULT with the callback kept open.
     */
    private void executeAuthenticate(JSONArray args, BiometricActivityMode mode) {
        if (args == null) {
            LOG.e(TAG, "The arguments are missing");
            sendError(PluginError.BIOMETRIC_WRONG_ARGUMENT);
            return;
        }


        // A null return means biometric authentication is possible; any other value is sent as the
        // error.
        final PluginError error = canAuthenticate();
        if (error != null) {
            LOG.d(TAG, "Encryption and decryption are not possible because the biometric functionality is not available on the device. Error message: " + error.getMessage());
            sendError(error);
            return;
        }
        String username;
        String password;
        switch (mode) {
            case ENCRYPT_FOR_LOGIN:
            case ENCRYPT_FOR_ACTIVATION:
                // Encryption expects exactly one object, for example
                // [{"username":"a","password":"b"}]. A missing key or a non-object element makes
                // the JSON getter throw, which ends in the same wrong-argument error.
                if (args.length() != 1) {
                    LOG.e(TAG, "The credentials to encrypt could not be found in the arguments");
                    sendError(PluginError.BIOMETRIC_WRONG_ARGUMENT);
                    return;
                }
                try {
                    username = args.getJSONObject(0).getString(EXTRA_USERNAME);
                    password = args.getJSONObject(0).getString(EXTRA_PASSWORD);
                } catch (JSONException e) {
                    LOG.e(TAG, "The credentials to encrypt could not be found in the arguments");
                    sendError(PluginError.BIOMETRIC_WRONG_ARGUMENT);
                    return;
                }
                break;
            case DECRYPT:
                // The stored flag may be null; null is treated the same as false.
                final Boolean isBiometricActivated = BiometricActivity.isBiometricActivated(cordova.getActivity().getApplicationContext());
                if (isBiometricActivated != null && isBiometricActivated) {
                    // Decryption takes no arguments. The empty strings only make both variables
                    // definitely assigned for the lambda; they are never put into the intent.
                    if (args.length() != 0) {
                        sendError(PluginError.BIOMETRIC_WRONG_ARGUMENT);
                        return;
                    }
                    username = "";
                    password = "";
                } else {
                    LOG.d(TAG, "Credential decryption not possible because the biometric functionality is not activated (the credentials are therefore not available)");
                    sendError(PluginError.BIOMETRIC_NOT_ACTIVATED);
                    return;
                }
                break;
            default:
                LOG.e(TAG, "Unknown biometric activity mode: " + mode);
                sendError(PluginError.BIOMETRIC_ERROR);
                return;
        }


        // The prompt text is built here, before the UI-thread hop, so a JSON failure can still be
        // reported to the caller directly.
        final JSONArray promptInfoArgs;
        try {
            promptInfoArgs = getPromptInfoArgs();
        } catch (JSONException e) {
            LOG.e(TAG, "Failed to prepare the JSON object for the biometric authentication dialog", e);
            sendError(PluginError.BIOMETRIC_ERROR);
            return;
        }

        // The launch runs later on the UI thread, so the NO_RESULT below may reach the caller
        // before the activity starts.
        cordova.getActivity().runOnUiThread(() -> {

            // The shared builder is loaded with fixed prompt settings on each call. Its bundle
            // becomes the intent extras, together with the mode's enum name.
            mPromptInfoBuilder.parseArgs(promptInfoArgs);
            // Prepare the biometric authentication dialog
            Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BiometricActivity.class);
            intent.putExtras(mPromptInfoBuilder.build().getBundle());
            intent.putExtra(EXTRA_MODE, mode.name());


            // Only the two encryption modes carry credentials, and they also decide the request
            // code used below.
            final boolean forEncryption = mode == BiometricActivityMode.ENCRYPT_FOR_LOGIN || mode == BiometricActivityMode.ENCRYPT_FOR_ACTIVATION;
            if (forEncryption) {
                intent.putExtra(EXTRA_USERNAME, username);
                intent.putExtra(EXTRA_PASSWORD, password);
            }


            // Start displaying the biometric authentication dialog
            cordova.startActivityForResult(this, intent, forEncryption ? REQUEST_CODE_BIOMETRIC_FOR_ENCRYPTION : REQUEST_CODE_BIOMETRIC_FOR_DECRYPTION);
        });


        // The response is not sent immediately but as soon as onActivityResult is called.
        PluginResult plugInResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeping the callback open lets onActivityResult send the final success or error on the
        // same JavaScript callback.
        plugInResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(plugInResult);
    }

    /**
     * Builds a one-element array holding an object, the shape that mPromptInfoBuilder.parseArgs
     * receives. Backup authentication is disabled, and the title, subtitle, description and cancel
     * label come from the app's string resources.
     */
    private JSONArray getPromptInfoArgs() throws JSONException {
        JSONObject promptInfoArgs = new JSONObject();
        promptInfoArgs.put("disableBackup", true);
        final CharSequence title = cordova.getActivity().getText(R.string.BiometricSignOnTitle);
        final CharSequence subtitle = cordova.getActivity().getText(R.string.BiometricSignOnSubtitle);
        final CharSequence description = cordova.getActivity().getText(R.string.BiometricSignOnDescription);
        final CharSequence cancel = cordova.getActivity().getText(R.string.Cancel);
        promptInfoArgs.put("title", title);
        promptInfoArgs.put("subtitle", subtitle);
        promptInfoArgs.put("description", description);
        promptInfoArgs.put("cancelButtonTitle", cancel);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(promptInfoArgs);
        return jsonArray;
    }

    /**
     * Called when the activity returns.
     *
     * @param requestCode The request code originally supplied to startActivity(), allowing you to identify who this result came from.
     * @param resultCode  An integer result code returned by the child activity through its setResult().
     *                    The final resultCode that an activity exits with can usually be any integer you want.
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data is reported as a cancel whatever the request code, and no retry
        // flag is set.
        if (data == null) {
            sendError(PluginError.BIOMETRIC_ACTIVITY_CANCELED);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_BIOMETRIC_FOR_ENCRYPTION:
                if (resultCode == Activity.RESULT_OK) {
                    // If the activity did not set the extra, the reported value defaults to false.
                    sendSuccessBiometricActivatedAfterLogin(data.getBooleanExtra(EXTRA_IS_BIOMETRIC_ACTIVATED_AFTER_LOGIN, false));
                } else {
                    // The cancel check runs before the error is sent, so the caller gets the
                    // failure now and the next onResume reopens the encryption prompt.
                    checkBiometricPromptCanceled(data);
                    sendError(PluginError.BIOMETRIC_ENCRYPTION_FAILED);
                }
                break;

            case REQUEST_CODE_BIOMETRIC_FOR_DECRYPTION:
                if (resultCode == Activity.RESULT_OK) {
                    sendSuccessWithCredentials(data.getStringExtra(EXTRA_USERNAME), data.getStringExtra(EXTRA_PASSWORD));
                } else {
                    // A missing "code" extra reads as -1. Invalidated-key and dismissed results
                    // are passed on as their own errors and never set a retry flag; every other
                    // failure goes through the cancel check.
                    if (data.getIntExtra("code", -1) == PluginError.BIOMETRIC_KEY_PERMANENTLY_INVALIDATED.getValue()) {
                        sendError(PluginError.BIOMETRIC_KEY_PERMANENTLY_INVALIDATED);
                    } else if (data.getIntExtra("code", -1) == PluginError.BIOMETRIC_DISMISSED.getValue()) {
                        sendError(PluginError.BIOMETRIC_DISMISSED);
                    } else {
                        checkBiometricPromptCanceled(data);
                        sendError(PluginError.BIOMETRIC_DECRYPTION_FAILED);
                    }
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Sets the retry flag for the mode named in the result. The name must match a
     * BiometricActivityMode constant exactly, or valueOf throws IllegalArgumentException; without
     * the extra, nothing changes.
     */
    private void checkBiometricPromptCanceled(Intent data) {
        final String biometricErrorCanceled = data.getStringExtra(Biometric.EXTRA_BIOMETRIC_ERROR_CANCELED);
        if (biometricErrorCanceled != null) {
            final BiometricActivityMode biometricActivityMode = BiometricActivityMode.valueOf(biometricErrorCanceled);
            switch (biometricActivityMode) {
                case ENCRYPT_FOR_LOGIN:
                    isEncryptForLoginCanceled = true;
                    break;
                case ENCRYPT_FOR_ACTIVATION:
                    isEncryptForActivationCanceled = true;
                    break;
                case DECRYPT:
                    isDecryptCanceled = true;
                    break;
            }
        }
    }

    private void executeIsBiometricAvailable() {
        // Sends true only when canAuthenticate reports no error; activation is not checked here.
        final boolean isBiometricAvailable = canAuthenticate() == null;
        PluginResult plugInResult = new PluginResult(PluginResult.Status.OK, isBiometricAvailable);
        plugInResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(plugInResult);
    }

    private void executeIsBiometricActivated() {
        final Boolean isBiometricActivated = BiometricActivity.isBiometricActivated(cordova.getActivity().getApplicationContext());
        // A null stored flag is reported as false.
        PluginResult plugInResult = new PluginResult(PluginResult.Status.OK, isBiometricActivated != null && isBiometricActivated);
        plugInResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(plugInResult);
    }

    private void executeIsBiometricAvailableAndActivated() {
        // The request to finish any pending activity is only queued on the UI thread; the answer
        // below is computed and sent without waiting for it.
        cordova.getActivity().runOnUiThread(() -> {

            // Close any pending BiometricActivity
            EventBus.getDefault().post(new BiometricMessageEvent("FinishAnyPendingActivity"));

        });

        // Both conditions must hold. Boolean.TRUE.equals treats a null activation flag as false.
        final boolean isBiometricAvailableAndActivated = canAuthenticate() == null
                && Boolean.TRUE.equals(BiometricActivity.isBiometricActivated(cordova.getActivity().getApplicationContext()));
        PluginResult plugInResult = new PluginResult(PluginResult.Status.OK, isBiometricAvailableAndActivated);
        plugInResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(plugInResult);
    }


    private void executeDeactivateBiometric() {
        // Sends a plain OK with no payload once the deactivation call returns.
        BiometricActivity.deactivateBiometric(cordova.getActivity().getApplicationContext());
        PluginResult plugInResult = new PluginResult(PluginResult.Status.OK);
        plugInResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(plugInResult);
    }

    private void executeSetCredentialsInvalid() {
        // Only the validity flag is set to false; activation is left unchanged, unlike
        // deactivateBiometric above.
        BiometricActivity.setCredentialsValid(cordova.getActivity().getApplicationContext(), false);
        PluginResult plugInResult = new PluginResult(PluginResult.Status.OK);
        plugInResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(plugInResult);
    }


    private void sendSuccessWithCredentials(String username, String password) {
        // Successful decryption answers with an object such as {"username":"a","password":"b"}. A
        // JSON failure is reported as a general biometric error.
        JSONObject response = new JSONObject();
        try {
            response.put(EXTRA_USERNAME, username);
            response.put(EXTRA_PASSWORD, password);
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            LOG.e(TAG, "Failed to prepare the JSON object containing the decrypted user credentials");
            sendError(PluginError.BIOMETRIC_ERROR);
        }
    }


    private void sendSuccessBiometricActivatedAfterLogin(boolean isBiometricActivated) {

        // The boolean comes straight from the activity's result extra and is sent as the OK
        // payload.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isBiometricActivated);
        pluginResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(pluginResult);
    }


    @Override
    public Bundle onSaveInstanceState() {
        // Only the arguments are saved, as their JSON text; the callback context comes back
        // through onRestoreStateForActivityResult.
        Bundle state = new Bundle();
        if (args != null) {
            state.putString(EXTRAS_ARGS, args.toString());
        }
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        // The context Cordova supplies after recreation replaces the stored one, so the pending
        // result and any retry reach the JavaScript side.
        this.mCallbackContext = callbackContext;

        if (state.containsKey(EXTRAS_ARGS)) {
            try {
                // If the saved text fails to parse, the error is logged and args keeps its
                // previous value.
                args = new JSONArray(state.getString(EXTRAS_ARGS));
            } catch (JSONException e) {
                LOG.e(TAG, "Could not restore args", e);
            }
        }
    }
}
