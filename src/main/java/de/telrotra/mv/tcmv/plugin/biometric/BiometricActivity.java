/*
 * Runs the biometric prompt to encrypt or decrypt a username and password with an AES key kept in
 * the Android KeyStore, and returns the outcome to the caller through setResult extras. onCreate
 * reads the "mode" extra and chooses a flow. authenticateWithBiometric starts a prompt with a
 * cipher from getCryptoObject, and the matching callback uses the unlocked cipher to write or read
 * the ciphertext. A finishWith* method then ends the activity. Ciphertext, IV, activation flag and
 * validity flag live in one preferences file that the public static helpers also read and change.
 * Between onStart and onStop, a BiometricMessageEvent on EventBus closes the activity.
 */
package de.telrotra.mv.tcmv.plugin.biometric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricPrompt.AuthenticationCallback;
import androidx.biometric.BiometricPrompt.AuthenticationResult;
import androidx.biometric.BiometricPrompt.CryptoObject;
import androidx.core.content.ContextCompat;

import de.niklasmerz.cordova.biometric.PluginError;
import de.niklasmerz.cordova.biometric.PromptInfo;
import de.telrotra.mv.tcmv.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.LOG;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_AUTHENTICATION_FAILED;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_DECRYPTION_FAILED;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_DISMISSED;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_ENCRYPTION_FAILED;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_ERROR;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_KEY_PERMANENTLY_INVALIDATED;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_LOCKED_OUT;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_LOCKED_OUT_PERMANENT;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_PIN_OR_PATTERN_DISMISSED;
import static de.niklasmerz.cordova.biometric.PluginError.BIOMETRIC_SCREEN_GUARD_UNSECURED;

public class BiometricActivity extends AppCompatActivity {
    private static final String TAG = "BiometricActivity";

    /**
     * Lets onActivityResult recognise the result of the confirm-device-credential screen started
     * in showAuthenticationScreen; any other request code is ignored there.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 2;

    /**
     * Set to this in onCreate and handed to the static preference helpers.
     */
    private Context context;
    private BiometricActivityMode biometricActivityMode;
    private PromptInfo promptInfo;
    /**
     * Filled only in the two ENCRYPT modes and read by the encryption callback; it stays null in
     * DECRYPT.
     */
    private UserCredentials userCredentials;

    /**
     * Alias of the one KeyStore entry used by both createSecretKey and getSecretKey; generating a
     * key again under this alias replaces the entry, so ciphertext made with the old key can no
     * longer be decrypted.
     */
    private static final String ALIAS = "MV_CREDENTIALS";
    /**
     * Name of the private preferences file that holds all four keys below.
     */
    private static final String PREFERENCE_NAME = "MV_PREFERENCE";

    private static final String CREDENTIALS_PREFERENCE_KEY = "OBJECT1";
    private static final String INITIALIZATION_VECTOR_KEY = "INITIALIZATION_VECTOR";
    /**
     * Stored as the string "true" or "false"; when it is absent, isBiometricActivated returns
     * null, meaning the user was never asked.
     */
    private static final String IS_BIOMETRIC_ACTIVATED_KEY = "IS_BIOMETRIC_ACTIVATED";
    /**
     * Unlike the other keys this one is stored as a boolean, and reads default to true when it is
     * absent.
     */
    private static final String IS_CREDENTIALS_VALID_KEY = "IS_CREDENTIALS_VALID";

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the EventBus subscription balanced
        // across restarts; while the activity is stopped, for example behind the device credential
        // screen, posted events do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(BiometricMessageEvent event) {
        LOG.d(TAG, "Event "+ event.message +" received");
        // Finishes without calling setResult, so the caller receives whatever result was set
        // earlier, or RESULT_CANCELED with no data if none was.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setTitle(null);
        setContentView(getResources().getIdentifier("biometric_activity", "layout", getPackageName()));

        // On recreation, such as a rotation, the flow starts again from the intent's extras. A
        // prompt that still shows is not shown twice; its result reaches this instance.
        Bundle extras = this.getIntent().getExtras();
        if (extras == null) {
            LOG.e(TAG, "Extras is null");
            finishWithError(BIOMETRIC_ERROR);
            return;
        }
        // Supplies the title, subtitle, description, cancel button text and device-credential flag
        // that authenticateWithBiometric and onError use later.
        promptInfo = new PromptInfo.Builder(extras).build();

        // valueOf throws on a missing or unknown name, so the default branch below is reached only
        // by a valid constant that has no case, such as CHECK_AVAILABILITY.
        biometricActivityMode = BiometricActivityMode.valueOf(extras.getString("mode"));
        switch (biometricActivityMode) {
            // This mode may finish without any prompt, depending on the stored activation state;
            // ENCRYPT_FOR_ACTIVATION below always prompts.
            case ENCRYPT_FOR_LOGIN:
                String username = extras.getString("username");
                String password = extras.getString("password");
                userCredentials = new UserCredentials(username, password);
                storeCredentialsAfterLogin();
                break;

            case ENCRYPT_FOR_ACTIVATION:
                username = extras.getString("username");
                password = extras.getString("password");
                userCredentials = new UserCredentials(username, password);
                this.activateBiometric();
                break;
            case DECRYPT:
                this.getBiometricallyProtectedCredentials();
                break;
            default:
                LOG.e(TAG, "Unknown biometric activity mode: " + biometricActivityMode);
                finishWithError(BIOMETRIC_ERROR);
                break;
        }
    }

    /**
     * Chooses from the three-state activation flag: null means ask the user first, "true" means
     * the credentials are already stored, and "false" means the user refused earlier and is not
     * asked again.
     */
    private void storeCredentialsAfterLogin() {
        Boolean isBiometricActivated = isBiometricActivated(context);
        if (isBiometricActivated == null) {
            LOG.d(TAG, "isBiometricActivated null, showing biometric dialog");
            showBiometricDialogToEncryptCredentials();
        } else if (isBiometricActivated) {
            LOG.d(TAG, "isBiometricActivated true: check password");
            // Stays true until setCredentialsValid(context, false) is called; when it is false,
            // the stored ciphertext is re-encrypted from the new login after the user confirms.
            if (isCredentialsValid(context)) {
                finishWithActivationSuccess(true);
            } else {
                showDialogUpdateCredentials();
            }
        } else {
            LOG.d(TAG, "isBiometricActivated false");
            finishWithActivationSuccess(false);
        }
    }

    /**
     * The dialog cannot be cancelled and has only an OK button, so the only way on is the
     * encryption prompt, whose own errors end the activity through the callback.
     */
    private void showDialogUpdateCredentials() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.CredentialsUpdatedText))
                .setCancelable(false)
                .setPositiveButton(getText(R.string.OK), (dialog, id) -> authenticateWithBiometric(true));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Thin wrappers that fix the direction: false builds a decrypting cipher and the decryption
     * callback, true the encrypting pair.
     */
    private void getBiometricallyProtectedCredentials() {
        this.authenticateWithBiometric(false);
    }

    private void activateBiometric() {
        this.authenticateWithBiometric(true);
    }

    private void showBiometricDialogToEncryptCredentials() {
        // Not cancellable, so a back press or an outside tap cannot leave the activity waiting;
        // one of the two buttons must be pressed.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getText(R.string.UseBiometricTitle));
        alertDialog.setMessage(getText(R.string.UseBiometricMessage));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.OK),
                (dialog, which) -> {
                    LOG.d(TAG, "Usage of biometric accepted by the user");
                    BiometricActivity.this.authenticateWithBiometric(true);
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.RefuseBiometricUsageButtonText),
                (dialog, which) -> {
                    LOG.d(TAG, "Usage of biometric refused by the user");
                    // Remember the refusal without activating the usage of biometric
                    BiometricActivity.setBiometricActivated(context, false);
                    // Tell the caller that biometric was not activated
                    BiometricActivity.this.finishWithActivationSuccess(false);
                });
        alertDialog.show();
    }

    private void authenticateWithBiometric(boolean forEncryption) {
        // Callbacks are posted to the main looper because they show dialogs and call finish, which
        // need the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Executor executor = handler::post;
        BiometricPrompt prompt;
        // The callback and the cipher mode from getCryptoObject must match, because each callback
        // calls doFinal assuming the direction it was built for.
        if (forEncryption) {
            prompt = new BiometricPrompt(BiometricActivity.this, executor, mAuthenticationForEncryptionCallback);
        } else {
            prompt = new BiometricPrompt(BiometricActivity.this, executor, mAuthenticationForDecryptionCallback);
        }

        // The cancel title becomes the prompt's negative button, which reports
        // ERROR_NEGATIVE_BUTTON to onError; build() throws if the text is empty, and that
        // exception lands in the generic catch below.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptInfo.getTitle())
                .setSubtitle(promptInfo.getSubtitle())
                .setDescription(promptInfo.getDescription())
                .setNegativeButtonText(promptInfo.getCancelButtonTitle());

        try {
            prompt.authenticate(builder.build(), getCryptoObject(forEncryption));
            // authenticate returns as soon as the prompt is shown; the real outcome arrives later
            // through the callback.
            LOG.d(TAG, "Biometric authentication successful");
        } catch (KeyPermanentlyInvalidatedException e) {
            handleKeyPermanentlyInvalidated();
        } catch (Exception e) {
            LOG.e(TAG, "Biometric authentication failed", e);
            finishWithError(BIOMETRIC_AUTHENTICATION_FAILED);
        }
    }

    private void handleKeyPermanentlyInvalidated() {
        // Setting the flag to "false" here means a later ENCRYPT_FOR_LOGIN finishes without
        // asking. The KeyStore entry itself stays, and the next encryption replaces it through the
        // retry in getCryptoObject.
        deactivateBiometric(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(BiometricActivity.this);
        builder.setMessage(getText(R.string.ErrorKeyInvalidated))
                .setCancelable(false)
                .setPositiveButton(getText(R.string.OK), (dialog, id) -> finishWithError(BIOMETRIC_KEY_PERMANENTLY_INVALIDATED));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the ciphertext and IV and records the refusal state; the KeyStore key is not deleted.
     */
    public static void deactivateBiometric(Context context) {
        removeEncryptedCredentialsFromSharedPreferences(context);
        removeInitializationVectorFromSharedPreferences(context);
        setBiometricActivated(context, false);
    }

    /**
     * Handles following errors
     * 1. ERROR_LOCKOUT == BiometricConstants.ERROR_LOCKOUT == 7 <br/> 2. ERROR_LOCKOUT_PERMANENT ==
     * BiometricConstants.ERROR_LOCKOUT_PERMANENT == 9 <br/>
     */
    private void showDialogBiometricLockout(int errorCode, CharSequence errString) {
        // OK forwards the original code and system message to onError, which maps the two lockout
        // codes to the plugin's lockout errors.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.BiometricLockoutText))
                .setCancelable(false)
                .setPositiveButton(getText(R.string.OK), (dialog, id) -> BiometricActivity.this.onError(errorCode, errString));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The key is created on first use. For encryption the cipher picks a fresh random IV, which is
     * saved with the ciphertext once the user has authenticated. For decryption the saved IV must be
     * the one from the last encryption.
     */
    private CryptoObject getCryptoObject(boolean forEncryption)
            throws NoSuchAlgorithmException, NoSuchPaddingException, UnrecoverableKeyException,
            CertificateException, KeyStoreException, IOException, InvalidKeyException,
            InvalidAlgorithmParameterException, BiometricException, NoSuchProviderException {
        Cipher cipher = getCipher();
        SecretKey secretKey = getSecretKey();

        // If the secret key does not exist, create it
        if (secretKey == null) {
            this.createSecretKey();

            secretKey = getSecretKey();
            if (secretKey == null) {
                throw new BiometricException("The secret key could not be retrieved");
            }
        }
        if (forEncryption) {
            try {
                // Init without an IV makes the cipher choose a random one, which the key's default
                // randomized-encryption rule requires; encryptCredentials reads it back with
                // getIV.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } catch (InvalidKeyException e) {
                try {
                    createSecretKey();
                    cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
                } catch (InvalidKeyException ex) {
                    throw new BiometricException("The secret key has been invalidated");
                }
            }
        } else {
            final String initializationVectorAsString = getStringPreference(this, INITIALIZATION_VECTOR_KEY);
            // Without a stored IV nothing can be decrypted; the exception reaches the generic
            // catch in authenticateWithBiometric and ends as BIOMETRIC_AUTHENTICATION_FAILED.
            if (initializationVectorAsString == null) {
                throw new BiometricException("The initialization vector could be found in the preferences");
            }
            // NO_WRAP matches how encryptCredentials stored the IV.
            byte[] initializationVector = Base64.decode(initializationVectorAsString, Base64.NO_WRAP);
            // CBC decryption needs the exact 16-byte IV used when the stored ciphertext was made,
            // which is why the IV and the ciphertext are always written together.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initializationVector));
        }
        // Because the key requires user authentication with no validity period, this cipher can
        // only be used after the prompt succeeds; the callback gets the unlocked cipher back from
        // AuthenticationResult.
        return new BiometricPrompt.CryptoObject(cipher);
    }

    private void encryptCredentials(CryptoObject cryptoObject, UserCredentials userCredentials) throws BiometricException {
        try {
            // Each field is Base64-encoded before joining, and Base64 contains no comma, so the
            // split in decryptCredentials is unambiguous. Example: "ab" and "c" become
            // "YWI=,Yw==", 9 bytes that PKCS7 pads to one 16-byte block.
            String credentialsToEncrypt = Base64.encodeToString(userCredentials.getUsername().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "," + Base64.encodeToString(userCredentials.getPassword().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            Cipher cipher = cryptoObject.getCipher();
            if (cipher == null) {
                throw new BiometricException("Failed to get a cipher to encrypt the user credentials");
            }
            byte[] encryptedCredentials = cipher.doFinal(credentialsToEncrypt.getBytes(StandardCharsets.UTF_8));
            // The ciphertext and the IV from the same doFinal must be stored as a pair; apply
            // makes both visible to later reads right away and writes them to disk in the
            // background.
            setStringPreference(this, CREDENTIALS_PREFERENCE_KEY, Base64.encodeToString(encryptedCredentials, Base64.NO_WRAP));
            setStringPreference(this, INITIALIZATION_VECTOR_KEY, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new BiometricException("Failed to encrypt the user credentials", e);
        }
    }

    private UserCredentials decryptCredentials(CryptoObject cryptoObject) throws BiometricException {
        String encryptedCredentialsFromSharedPreferences = getStringPreference(this, CREDENTIALS_PREFERENCE_KEY);
        if (encryptedCredentialsFromSharedPreferences == null) {
            throw new BiometricException("No encrypted credentials found in the shared preferences");
        }
        // Decoded with NO_WRAP to match the encoding in encryptCredentials.
        byte[] encryptedCredentials = Base64.decode(encryptedCredentialsFromSharedPreferences, Base64.NO_WRAP);

        try {
            Cipher cipher = cryptoObject.getCipher();
            if (cipher == null) {
                throw new BiometricException("Failed to get a cipher to decrypt the user credentials");
            }
            // A key or IV that does not match the ciphertext usually shows up here as
            // BadPaddingException, which becomes BIOMETRIC_DECRYPTION_FAILED in the callback.
            byte[] decryptedCredentials = cipher.doFinal(encryptedCredentials);

            String decryptedCredentialsAsString = new String(decryptedCredentials, StandardCharsets.UTF_8);
            // A limit of -1 keeps trailing empty strings: for an empty password, "YWI=," splits
            // into "YWI=" and "", giving length 2, where the default split would drop the empty
            // part.
            final String[] split = decryptedCredentialsAsString.split(",", -1);
            if (split.length != 2) {
                throw new BiometricException("Failed to find username and password in the encrypted credentials");
            }

            byte[] usernameAsBytes = Base64.decode(split[0], Base64.NO_WRAP);
            String username = new String(usernameAsBytes);

            byte[] passwordAsBytes = Base64.decode(split[1], Base64.NO_WRAP);
            String password = new String(passwordAsBytes);

            return new UserCredentials(username, password);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new BiometricException("Failed to decrypt the user credentials", e);
        }
    }

    /**
     * Reached only from onError's negative-button case, as a fallback to the lock screen PIN,
     * pattern or password.
     */
    private void showAuthenticationScreen() {
        // Create the Confirm Credentials screen with the title and description of the prompt
        KeyguardManager keyguardManager = ContextCompat.getSystemService(this, KeyguardManager.class);
        if (keyguardManager == null) {
            return;
        }
        // createConfirmDeviceCredentialIntent needs a secure keyguard, so that is checked first.
        if (keyguardManager.isKeyguardSecure()) {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(promptInfo.getTitle(), promptInfo.getDescription());
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        } else {
            // The user hasn't set up a lock screen
            finishWithError(BIOMETRIC_SCREEN_GUARD_UNSECURED);
        }
    }

    /**
     * Handles the result of the device credential confirmation screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            if (resultCode == RESULT_OK) {
                // The device credential path returns RESULT_OK with no username or password
                // extras: the caller gets a confirmation but no decrypted credentials.
                finishWithSuccess(null);
            } else {
                finishWithError(BIOMETRIC_PIN_OR_PATTERN_DISMISSED);
            }
        }
    }

    /**
     * Maps BiometricPrompt error codes to plugin results: lockouts keep the system message,
     * cancellations become BIOMETRIC_DISMISSED, and any other code is passed through with its raw
     * value and message.
     */
    private void onError(int errorCode, CharSequence errString) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_LOCKOUT:
                finishWithError(BIOMETRIC_LOCKED_OUT.getValue(), errString.toString());
                break;
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                finishWithError(BIOMETRIC_LOCKED_OUT_PERMANENT.getValue(), errString.toString());
                break;
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
                finishWithError(BIOMETRIC_DISMISSED);
                break;
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                // SDK_INT above P means Android 10 or newer; only there, and only when the prompt
                // info allows it, does the cancel button lead to the device credential screen.
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && promptInfo.isDeviceCredentialAllowed()) {
                    showAuthenticationScreen();
                } else {
                    finishWithError(BIOMETRIC_DISMISSED);
                }
                break;
            default:
                finishWithError(errorCode, errString.toString());
        }
    }

    /**
     * Calls {BiometricActivity#finishWithError(int, String)} with the value and message of the plugin error
     */
    private void finishWithError(PluginError biometricPluginError) {
        finishWithError(biometricPluginError.getValue(), biometricPluginError.getMessage());
    }

    /**
     * Finishes the activity and sets the result, code and message
     */
    private void finishWithError(int code, String message) {
        Intent intentResult = new Intent();
        intentResult.putExtra("code", code);
        intentResult.putExtra("message", message);
        setResult(Activity.RESULT_CANCELED, intentResult);
        finish();
    }

    /**
     * The extra "biometricErrorCanceled" carries the mode name, so the caller can tell which flow
     * the user cancelled; the mode is always set in onCreate before any prompt can run.
     */
    private void finishWithErrorBiometricCanceled(int code, String message) {
        Intent intentResult = new Intent();
        intentResult.putExtra("biometricErrorCanceled", biometricActivityMode.name());
        intentResult.putExtra("code", code);
        intentResult.putExtra("message", message);
        setResult(Activity.RESULT_CANCELED, intentResult);
        finish();
    }

    /**
     * Finishes the activity and set the result to Activity.RESULT_OK
     */
    private void finishWithSuccess(UserCredentials userCredentials) {
        Intent intentResult = new Intent();
        if (userCredentials != null) {
            intentResult.putExtra("username", userCredentials.getUsername());
            intentResult.putExtra("password", userCredentials.getPassword());
        }
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    /**
     * Used by both encrypt modes, including the refusal button, so the caller learns whether
     * biometric use is now on.
     */
    private void finishWithActivationSuccess(boolean biometricActivated) {
        Intent intentResult = new Intent();
        intentResult.putExtra("isBiometricActivatedAfterLogin", biometricActivated);
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    private SecretKey getSecretKey() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException {
        // load(null) must come before getKey; getKey returns null when no entry exists under the
        // alias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Must match the block mode and padding the key was generated with in createSecretKey, or
        // cipher.init fails.
        String transformation = KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7;
        return Cipher.getInstance(transformation);
    }

    /**
     * Generating under an existing alias overwrites that entry. The key allows only CBC with
     * PKCS7, and every use needs its own biometric authentication through a CryptoObject.
     */
    public static void createSecretKey() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        keyGenerator.generateKey();
    }

    /**
     * Returns null when the key was never written, true only for the exact string "true", and
     * false for any other stored value.
     */
    public static Boolean isBiometricActivated(Context context) {
        final String isBiometricActivated = getStringPreference(context, IS_BIOMETRIC_ACTIVATED_KEY);
        if (isBiometricActivated == null) {
            return null;
        } else {
            return String.valueOf(true).equals(isBiometricActivated);
        }
    }

    private static void setBiometricActivated(Context context, boolean isBiometricActivated) {
        setStringPreference(context, IS_BIOMETRIC_ACTIVATED_KEY, String.valueOf(isBiometricActivated));
    }

    /**
     * Returns true when the key was never written, so credentials count as valid until they are
     * marked otherwise.
     */
    public static Boolean isCredentialsValid(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_CREDENTIALS_VALID_KEY, true);
    }

    public static void setCredentialsValid(Context context, boolean isCredentialsValid) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(IS_CREDENTIALS_VALID_KEY, isCredentialsValid);
        editor.apply();
    }

    private static void removeEncryptedCredentialsFromSharedPreferences(Context context) {
        removeKeyFromSharedPreferences(context, CREDENTIALS_PREFERENCE_KEY);
    }

    private static void removeInitializationVectorFromSharedPreferences(Context context) {
        removeKeyFromSharedPreferences(context, INITIALIZATION_VECTOR_KEY);
    }

    /**
     * Returns the string stored under the given key in the app's preferences, or null if not found
     */
    private static String getStringPreference(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * Stores the given string under the given key in the app's preferences
     */
    private static void setStringPreference(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Remove the specified key
     */
    private static void removeKeyFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * On success it encrypts first and only then marks the credentials valid and biometric use
     * activated, so the flags are never set when storing fails.
     */
    private final AuthenticationCallback mAuthenticationForEncryptionCallback = new AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            LOG.d(TAG, "Biometric authentication error when encrypting user credentials (user may have canceled the biometric authentication dialog)");
            // Cancellation takes the separate finish that also reports the mode; lockouts first
            // show an explanatory dialog.
            if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                finishWithErrorBiometricCanceled(errorCode, errString.toString());
            } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                showDialogBiometricLockout(errorCode, errString);
            } else {
                onError(errorCode, errString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            LOG.d(TAG, "Biometric authentication success for encryption");
            try {
                // The crypto object comes back with its cipher unlocked by the successful
                // authentication.
                CryptoObject cryptoObject = Objects.requireNonNull(result.getCryptoObject());
                BiometricActivity.this.encryptCredentials(cryptoObject, userCredentials);
                setCredentialsValid(context, true);
                setBiometricActivated(context, true);
                finishWithActivationSuccess(true);
            } catch (BiometricException e) {
                LOG.e(TAG, "The user credentials could not be encrypted", e);
                finishWithError(BIOMETRIC_ENCRYPTION_FAILED);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // Not a final outcome: the prompt stays open so the user can try again, and repeated
            // failures come back through onAuthenticationError, for example as a lockout.
            LOG.d(TAG, "Biometric presented but not recognized as belonging to the user");
        }
    };

    /**
     * Same error handling as the encryption callback; on success the stored ciphertext is
     * decrypted with the unlocked cipher.
     */
    private final AuthenticationCallback mAuthenticationForDecryptionCallback = new AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            LOG.d(TAG, "Biometric authentication error when decrypting user credentials (user may have canceled the biometric authentication dialog)");
            if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                finishWithErrorBiometricCanceled(errorCode, errString.toString());
            } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                showDialogBiometricLockout(errorCode, errString);
            } else {
                onError(errorCode, errString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            LOG.d(TAG, "Biometric authentication success for decryption");
            try {
                CryptoObject cryptoObject = Objects.requireNonNull(result.getCryptoObject());
                UserCredentials decryptedUserCredentials = decryptCredentials(cryptoObject);
                // The decrypted username and password go back to the caller as plain intent
                // extras.
                finishWithSuccess(decryptedUserCredentials);
            } catch (BiometricException e) {
                LOG.e(TAG, "The user credentials could not be decrypted", e);
                finishWithError(BIOMETRIC_DECRYPTION_FAILED);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            LOG.d(TAG, "Biometric authentication failed when decrypting user credentials");
        }
    };
}
