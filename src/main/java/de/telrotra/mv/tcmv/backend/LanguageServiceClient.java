/*
 * Retrieves single localized privacy-policy strings from a language service. Each of the three
 * public methods wraps one fixed key in a Callable, and each delegates to getString. getString
 * builds a path-style URL from the base, the language and the key, and returns the first line of
 * the response body. No request is made until call() is invoked.
 */
package de.telrotra.mv.tcmv.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class LanguageServiceClient {
    private static final String LANGUAGE_SERVICE_PATH = "services/lang/languages";
    private static final String PRIVACY_POLICY_TITLE_KEY = "MOBILE_APP.PRIVACY_POLICY.TITLE";
    private static final String PRIVACY_POLICY_SWITCH_KEY = "MOBILE_APP.PRIVACY_POLICY.SWITCH";
    private static final String PRIVACY_POLICY_BUTTON_KEY = "MOBILE_APP.PRIVACY_POLICY.BUTTON";

    private final String backendUrl;

    public LanguageServiceClient(final String backendUrl) {
        this.backendUrl = backendUrl;
    }

    public Callable<String> getPrivacyTitle(final String language) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getString(language, PRIVACY_POLICY_TITLE_KEY);
            }
        };
    }

    public Callable<String> getPrivacySwitch(final String language) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getString(language, PRIVACY_POLICY_SWITCH_KEY);
            }
        };
    }

    public Callable<String> getPrivacyButton(final String language) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getString(language, PRIVACY_POLICY_BUTTON_KEY);
            }
        };
    }

    private String getString(final String language, final String key) throws IOException {
        final String result;
        // Language and key are path segments, not query parameters: language "de" gives
        // "<base>/services/lang/languages/de/MOBILE_APP.PRIVACY_POLICY.TITLE". The language is
        // inserted unencoded, so it must already be valid inside a path.
        final URL url = new URL(String.format("%s/%s/%s/%s", backendUrl, LANGUAGE_SERVICE_PATH, language, key));
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream is = connection.getInputStream();
                 InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                // Only the first line is returned and any further lines are ignored; an empty body
                // gives null, because readLine returns null at end of stream.
                result = bufferedReader.readLine();
            }
        } else {
            connection.disconnect();
            // The status code is dropped; every non-200 response becomes MalformedURLException for
            // the caller.
            throw new MalformedURLException();
        }
        return result;
    }
}
