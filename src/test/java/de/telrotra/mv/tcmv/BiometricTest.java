/*
 * Drives the Fingerprint plugin of the running web app through its actions and checks its answers.
 * Each test launches MainActivity with consent already given, tells the shadowed BiometricManager
 * whether the device can authenticate, and takes the plugin from the activity's plugin manager.
 * Calls go straight to execute with an Answers collector. When an action needs the prompt, the
 * test waits for BiometricActivity and plays the user's part through PromptDriver: either a match
 * with the activity's own CryptoObject or an error code. It then runs the host until a final
 * answer arrives. Activation state carries across calls within one test, so getCredentials can
 * only succeed after activate.
 */
package de.telrotra.mv.tcmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.PromptDriver;

import de.telrotra.mv.tcmv.plugin.biometric.BiometricActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class BiometricTest extends AppTestBase {
    /**
     * One credential object in a JSON array, the shape the plugin takes as args; the password
     * holds a comma, so the round trip also shows that a comma survives encryption and decryption.
     */
    private static final String CREDENTIALS = "[{\"username\":\"anna\",\"password\":\"s3cret,x\"}]";
    private MainActivity main;
    private CordovaPlugin plugin;

    @Before
    public void startWebApp() {
        main = launchMainActivity(null);
        // Set before the plugin is used, since isBiometricAvailable and activateBiometric answer
        // from this device capability; tests that turn it off do so later, between calls.
        deviceCanAuthenticate(true);
        plugin = plugins(main).getPlugin("Fingerprint");
    }

    private static void deviceCanAuthenticate(boolean can) {
        // Robolectric keeps the canAuthenticate answer on the shadow of the system
        // BiometricManager, so changing it here changes what the app's own code gets from the same
        // service.
        ShadowBiometricManager manager = Shadow.extract(context().getSystemService(android.hardware.biometrics.BiometricManager.class));
        manager.setCanAuthenticate(can);
    }

    private Answers call(String action, String args) throws Exception {
        Answers answers = new Answers();
        // execute returns true only for an action the plugin takes; the outcome itself arrives in
        // answers. One host step then lets the app act on the call before the test looks at the
        // answers.
        assertTrue(plugin.execute(action, new JSONArray(args), answers));
        host.step();
        return answers;
    }

    private BiometricActivity prompt() {
        // Two waits in order: BiometricActivity must come to the top, and then its prompt must
        // report itself showing, before PromptDriver acts on it.
        BiometricActivity activity = host.runUntilShown(BiometricActivity.class, TIMEOUT);
        host.runUntil(() -> PromptDriver.isShowing(activity), TIMEOUT);
        return activity;
    }

    private void runUntilAnswered(Answers answers) {
        // answer() skips NO_RESULT entries, so the wait ends only at the final result, not at the
        // placeholder sent right away.
        host.runUntil(() -> answers.answer() != null, TIMEOUT);
    }

    private static int errorCode(Answers answers) throws Exception {
        // An error comes back with status ERROR and a JSON message whose code field is the
        // plugin's error number; the assert fails first if the final answer was not an error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.answer().getStatus());
        return new JSONObject(answers.answer().getMessage()).getInt("code");
    }

    /**
     * Brings the plugin to the activated state that later steps rely on: activateBiometric with
     * CREDENTIALS, a match at the prompt, and a final answer of true.
     */
    private void activate() throws Exception {
        Answers answers = call("activateBiometric", CREDENTIALS);
        PromptDriver.succeed(prompt());
        runUntilAnswered(answers);
        assertEquals("true", answers.last().getMessage());
    }

    /** The stored credentials, as getCredentials answers them after a recognised finger. */
    private JSONObject decryptedCredentials() throws Exception {
        // getCredentials answers the decrypted pair as a JSON object once the prompt succeeds; it
        // needs an earlier activate in the same test.
        Answers credentials = call("getCredentials", "[]");
        PromptDriver.succeed(prompt());
        runUntilAnswered(credentials);
        return new JSONObject(credentials.last().getMessage());
    }

    @Test
    public void statusQueriesDeactivationAndInvalidation() throws Exception {
        // A fresh app on a capable device: hardware available but nothing activated, so the
        // combined check is false too.
        assertEquals("true", call("isBiometricAvailable", "[]").last().getMessage());
        assertEquals("false", call("isBiometricActivated", "[]").last().getMessage());
        assertEquals("false", call("isBiometricAvailableAndActivated", "[]").last().getMessage());

        // The flags are read back through BiometricActivity's static helpers on the application
        // context, so the plugin's actions and these helpers see the same stored state.
        call("setCredentialsInvalid", "[]");
        assertFalse(BiometricActivity.isCredentialsValid(context()));
        call("deactivateBiometric", "[]");
        assertEquals(Boolean.FALSE, BiometricActivity.isBiometricActivated(context()));

        // The changed capability already shows in the next query, with no relaunch.
        deviceCanAuthenticate(false);
        assertEquals("false", call("isBiometricAvailable", "[]").last().getMessage());
    }

    @Test
    public void activationEncryptsTheCredentialsWhichDecryptAfterAnotherPrompt() throws Exception {
        Answers activation = call("activateBiometric", CREDENTIALS);
        // The first answer is the NO_RESULT placeholder, since the real one waits for the prompt.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), activation.last().getStatus());
        BiometricActivity activity = prompt();
        assertEquals("Biometric sign-on", PromptDriver.title(activity).toString());
        PromptDriver.succeed(activity);
        runUntilAnswered(activation);
        assertEquals("true", activation.last().getMessage());
        assertEquals("true", call("isBiometricAvailableAndActivated", "[]").last().getMessage());

        // A second prompt decrypts what the first one encrypted: username and password, comma
        // included, come back unchanged.
        JSONObject result = decryptedCredentials();
        assertEquals("anna", result.getString("username"));
        assertEquals("s3cret,x", result.getString("password"));
    }

    @Test
    public void afterLoginTheUserIsAskedOnceAndARefusalIsRemembered() throws Exception {
        // Before any activation, a login asks the user first. The negative button answers false
        // and stores the refusal.
        Answers first = call("storeCredentialsAfterLogin", CREDENTIALS);
        AlertDialog ask = runUntilAlert();
        assertEquals("Use biometric sign-on?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runUntilAnswered(first);
        assertEquals("false", first.last().getMessage());

        // No runUntilAlert here: the stored refusal makes the plugin answer false without showing
        // the question again.
        Answers second = call("storeCredentialsAfterLogin", CREDENTIALS);
        runUntilAnswered(second);
        assertEquals("false", second.last().getMessage());
    }

    @Test
    public void afterLoginActivatedCredentialsAreKeptOrUpdatedWhenMarkedInvalid() throws Exception {
        activate();
        // With valid activated credentials, a login answers true without asking.
        Answers valid = call("storeCredentialsAfterLogin", CREDENTIALS);
        runUntilAnswered(valid);
        assertEquals("true", valid.last().getMessage());

        // Once the credentials are marked invalid, a login with a new password asks again. Yes
        // leads to a prompt that encrypts the new pair and marks the credentials valid.
        call("setCredentialsInvalid", "[]");
        Answers update = call("storeCredentialsAfterLogin", "[{\"username\":\"anna\",\"password\":\"new\"}]");
        AlertDialog updated = runUntilAlert();
        updated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PromptDriver.succeed(prompt());
        runUntilAnswered(update);
        assertTrue(BiometricActivity.isCredentialsValid(context()));

        assertEquals("new", decryptedCredentials().getString("password"));
    }

    @Test
    public void canceledPromptIsOpenedAgainWhenTheAppResumes() throws Exception {
        // A cancel by the user fails activation with -123. Another BiometricActivity with its
        // prompt then comes up, which assertNotSame tells apart from the canceled one.
        Answers answers = call("activateBiometric", CREDENTIALS);
        BiometricActivity canceled = prompt();
        PromptDriver.error(canceled, BiometricPrompt.ERROR_USER_CANCELED);
        runUntilAnswered(answers);
        assertEquals(-123, errorCode(answers)); // encryption failed
        assertNotSame(canceled, prompt());
    }

    @Test
    public void promptLeftWithoutEncryptingKeepsTheStoredCredentials() throws Exception {
        activate();
        // The negative button ends this second activation without encrypting, so the first pair,
        // for anna, still decrypts.
        Answers again = call("activateBiometric", "[{\"username\":\"ben\",\"password\":\"other\"}]");
        PromptDriver.error(prompt(), BiometricPrompt.ERROR_NEGATIVE_BUTTON);
        runUntilAnswered(again);

        assertEquals("anna", decryptedCredentials().getString("username"));
    }

    @Test
    public void promptGoesOnWhenTheDeviceTurns() throws Exception {
        Answers activation = call("activateBiometric", CREDENTIALS);
        BiometricActivity before = prompt();
        // Rotation recreates BiometricActivity. The new instance shows the prompt again, and its
        // match still completes the call made before the turn.
        host.rotate();
        BiometricActivity after = prompt();
        assertNotSame(before, after);
        PromptDriver.succeed(after);
        runUntilAnswered(activation);
        assertEquals("true", activation.last().getMessage());
    }

    @Test
    public void promptErrorsAreMappedToPluginErrors() throws Exception {
        activate();
        Answers dismissed = call("getCredentials", "[]");
        // The negative button during getCredentials fails the call with -108.
        PromptDriver.error(prompt(), BiometricPrompt.ERROR_NEGATIVE_BUTTON);
        runUntilAnswered(dismissed);
        assertEquals(-108, errorCode(dismissed));

        Answers lockedOut = call("getCredentials", "[]");
        // A lockout first shows an alert; only after its positive button does the call fail with
        // -124.
        PromptDriver.error(prompt(), BiometricPrompt.ERROR_LOCKOUT);
        AlertDialog lockout = runUntilAlert();
        lockout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntilAnswered(lockedOut);
        assertEquals(-124, errorCode(lockedOut)); // decryption failed
    }

    @Test
    public void wrongArgumentsMissingActivationAndMissingHardwareAreErrors() throws Exception {
        // Empty args and a credential without a password both give -120. getCredentials with
        // nothing activated gives -121. On a device that cannot authenticate, activation gives
        // -104.
        assertEquals(-120, errorCode(call("activateBiometric", "[]")));
        assertEquals(-120, errorCode(call("activateBiometric", "[{\"username\":\"anna\"}]")));
        assertEquals(-121, errorCode(call("getCredentials", "[]")));
        deviceCanAuthenticate(false);
        assertEquals(-104, errorCode(call("activateBiometric", CREDENTIALS)));
        // After one more step no BiometricActivity has come up, and MainActivity is still on top.
        host.step();
        assertTrue(host.top() == main);
    }
}
