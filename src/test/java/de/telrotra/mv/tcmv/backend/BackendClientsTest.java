/*
 * Checks four backend service clients against the HTTPS backend that AppHost provides. Each test
 * builds a client on one base URL and runs the Callable that a getter returns. It edits backend
 * entries with set to cause extra entries, missing keys and unparsable values, and checks each
 * failure as the exception type that call() throws.
 */
package de.telrotra.mv.tcmv.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.telrotra.mv.host.AppHost;
import de.telrotra.mv.host.BackendStandIn;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend clients against the backend stand-in: answers, missing keys, errors. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientsTest {
    /**
     * Clients can reach HTTPS on localhost because AppHost.backend() installs the backend's
     * trusting socket factory as the default for HttpsURLConnection.
     */
    private static final String BACKEND = "https://localhost";
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // Runs before every test. The first call starts the backend for the whole run, and later
        // calls reset it instead.
        backend = AppHost.backend();
    }

    @Test
    public void appConfigurationValuesMissingKeysAndErrors() throws Exception {
        AppConfigServiceClient client = new AppConfigServiceClient(BACKEND);
        assertEquals("5.0.0", client.getMinimalVersion().call().getValue());
        assertEquals(Integer.valueOf(86400000), client.getUpdateCheckThreshold().call());
        assertThrows(NoSuchElementException.class, () -> client.getDebugCrashTimer().call());
        backend.set("appconfig.with-every-answer", "MOBILE-ANDROID.UPDATE-CHECK-THRESHOLD");
        assertEquals("5.0.0", client.getMinimalVersion().call().getValue());

        backend.set("appconfig.MOBILE-ANDROID.UPDATE-CHECK-THRESHOLD", "daily");
        // An unparsable threshold such as "daily" must fail with NumberFormatException from
        // call().
        assertThrows(NumberFormatException.class, () -> client.getUpdateCheckThreshold().call());
        // A base URL with an extra path must make the call fail with MalformedURLException.
        assertThrows(MalformedURLException.class,
            () -> new AppConfigServiceClient(BACKEND + "/elsewhere").getMinimalVersion().call());
    }

    @Test
    public void supportedLanguagesAreTheIdsInTheirOrder() throws Exception {
        ConfigurationServiceClient client = new ConfigurationServiceClient(BACKEND);
        assertEquals(Arrays.asList("de", "en"), client.getSupportedLanguages().call());
        backend.set("config.with-every-answer", "REGIONS");
        backend.set("config.REGIONS", "eu");
        assertEquals(Arrays.asList("de", "en"), client.getSupportedLanguages().call());
        backend.set("config.LANGUAGE-SELECTION", null);
        // With LANGUAGE-SELECTION set to null, call() must throw NoSuchElementException rather
        // than return a list.
        assertThrows(NoSuchElementException.class, () -> client.getSupportedLanguages().call());
    }

    @Test
    public void languageTextsTakeTheFirstLineAndLongTextsJoinTheirLines() throws Exception {
        backend.set("lang.en.MOBILE_APP.PRIVACY_POLICY.BUTTON", "OK\nsecond line");
        backend.set("text.en.MOBILE_APP.PRIVACY.TEXT", "<p>one</p>\n<p>two</p>");
        // The button text "OK\nsecond line" gives only its first line. The privacy text's two
        // lines are joined with nothing between them.
        assertEquals("OK", new LanguageServiceClient(BACKEND).getPrivacyButton("en").call());
        assertEquals("<p>one</p><p>two</p>", new TextServiceClient(BACKEND).getPrivacyText("en").call());
        // No "fr" entries are set in this test, and both clients must fail with
        // MalformedURLException for that language.
        assertThrows(MalformedURLException.class, () -> new LanguageServiceClient(BACKEND).getPrivacyTitle("fr").call());
        assertThrows(MalformedURLException.class, () -> new TextServiceClient(BACKEND).getPrivacyText("fr").call());
    }
}
