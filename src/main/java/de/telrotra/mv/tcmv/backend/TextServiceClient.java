/*
 * Fetches the full privacy-policy text for a language from a text service. getPrivacyText returns
 * a Callable whose call() asks for the fixed key, passed as a query parameter, and returns the
 * whole response body as one string. A non-200 status becomes MalformedURLException.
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

public class TextServiceClient {
    private static final String TEXT_SERVICE_PATH = "services/text/texts";
    private static final String PRIVACY_POLICY_TEXT_KEY = "MOBILE_APP.PRIVACY.TEXT";

    private final String backendUrl;

    public TextServiceClient(final String backendUrl) {
        this.backendUrl = backendUrl;
    }

    public Callable<String> getPrivacyText(final String language) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getString(language, PRIVACY_POLICY_TEXT_KEY);
            }
        };
    }

    private String getString(final String language, final String key) throws IOException {
        final String result;
        // Unlike the language service, the key travels as a query parameter after a trailing
        // slash: "de" gives "<base>/services/text/texts/de/?key=MOBILE_APP.PRIVACY.TEXT".
        final URL url = new URL(String.format("%s/%s/%s/?key=%s", backendUrl, TEXT_SERVICE_PATH, language, key));
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream is = connection.getInputStream();
                 InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                final StringBuilder resultBuilder = new StringBuilder();
                // Lines are joined with no separator, so line breaks are lost: a body "a\nb"
                // becomes "ab", and an empty body becomes "" rather than null.
                for (String line; (line = bufferedReader.readLine()) != null; ) {
                    resultBuilder.append(line);
                }
                result = resultBuilder.toString();
            }
        } else {
            connection.disconnect();
            throw new MalformedURLException();
        }
        return result;
    }
}
