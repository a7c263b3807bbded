/*
 * Fetches the list of supported language ids from a configuration service. getSupportedLanguages
 * returns a Callable that, when invoked, requests the LANGUAGE-SELECTION key, finds that member in
 * the top-level JSON object, and collects the "id" of each object in its array value in array
 * order. Errors follow the same convention as the other backend clients here:
 * MalformedURLException for a non-200 status, NoSuchElementException when the key is absent.
 */
package de.telrotra.mv.tcmv.backend;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class ConfigurationServiceClient {
    private static final String CONFIG_SERVICE_PATH = "services/config/configurations";
    private static final String SUPPORTED_LANGUAGES_KEY = "LANGUAGE-SELECTION";

    private final String backendUrl;

    public ConfigurationServiceClient(final String backendUrl) {
        this.backendUrl = backendUrl;
    }

    public Callable<List<String>> getSupportedLanguages() {
        return new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                final List<String> result;
                final URL url = new URL(String.format("%s/%s?keys=%s", backendUrl, CONFIG_SERVICE_PATH, SUPPORTED_LANGUAGES_KEY));
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = connection.getInputStream();
                         InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                         JsonReader jsonReader = new JsonReader(reader)) {
                        jsonReader.beginObject();
                        while (true) {
                            if (!jsonReader.hasNext()) {
                                // Reaching the end of the object without the key throws instead of
                                // returning an empty list.
                                throw new NoSuchElementException(SUPPORTED_LANGUAGES_KEY + "not found");
                            }
                            if (jsonReader.nextName().equals(SUPPORTED_LANGUAGES_KEY)) {
                                // The value must be an array of objects; a non-array value or a
                                // non-object element makes JsonReader throw IllegalStateException.
                                // Example: [{"id":"de","name":"Deutsch"},{"id":"en"}] yields
                                // ["de","en"], with "name" skipped.
                                jsonReader.beginArray();
                                result = new ArrayList<>();
                                while (jsonReader.hasNext()) {
                                    jsonReader.beginObject();
                                    // An object without "id" adds nothing and duplicate ids are
                                    // added twice; an empty array yields an empty list rather than
                                    // an exception.
                                    while (jsonReader.hasNext()) {
                                        if (jsonReader.nextName().equals("id")) {
                                            result.add(jsonReader.nextString());
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }
                                    // The closing tokens must be consumed before the next element
                                    // or the end of the array can be read; members after the key
                                    // in the outer object are never read, because the loop breaks
                                    // and the resources are closed.
                                    jsonReader.endObject();
                                }
                                jsonReader.endArray();
                                break;
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                    }
                } else {
                    connection.disconnect();
                    throw new MalformedURLException();
                }
                return result;
            }
        };
    }
}
