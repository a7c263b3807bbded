/*
 * Fetches single values from an app configuration service over HTTPS. Each public method returns a
 * Callable that does nothing until call() runs. call() builds a URL from the base address, the
 * service path and one key, reads the JSON object the service returns, and converts the value
 * stored under that key. The only shared state is the final base address, so the Callables can be
 * created early and run later on whatever thread or executor the caller chooses, since each call
 * blocks on network I/O. A non-200 response surfaces as MalformedURLException and a missing key as
 * NoSuchElementException.
 */
package de.telrotra.mv.tcmv.backend;

import android.util.JsonReader;

import com.vdurmont.semver4j.Semver;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class AppConfigServiceClient {
    /**
     * The key goes into the keys query parameter after this path, e.g.
     * "<base>/services/appconfig/configurations?keys=MOBILE-ANDROID.MINIMUM-VERSION".
     */
    private static final String CONFIG_SERVICE_PATH = "services/appconfig/configurations";
    private static final String MIN_VERSION_KEY = "MOBILE-ANDROID.MINIMUM-VERSION";
    private static final String UPDATE_CHECK_THRESHOLD_KEY = "MOBILE-ANDROID.UPDATE-CHECK-THRESHOLD";
    private static final String DEBUG_CRASH_TIMER_KEY = "MOBILE-ANDROID.DEBUG.CRASH-TIMER";

    /**
     * Inserted before a "/" added by String.format, so a base ending in "/" produces a double
     * slash in the request path.
     */
    private final String backendUrl;

    public AppConfigServiceClient(final String backendUrl) {
        this.backendUrl = backendUrl;
    }

    /**
     * Resolves to the minimum version parsed by Semver from the key's string value; a value Semver
     * rejects makes call() throw.
     */
    public Callable<Semver> getMinimalVersion() {
        return new Callable<Semver>() {
            @Override
            public Semver call() throws Exception {
                final Semver result;
                final URL url = new URL(String.format("%s/%s?keys=%s", backendUrl, CONFIG_SERVICE_PATH, MIN_VERSION_KEY));
                // The cast requires an https base address; with a plain http base, openConnection
                // returns a non-HTTPS connection and the cast throws ClassCastException.
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = connection.getInputStream();
                         InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                         JsonReader jsonReader = new JsonReader(reader)) {
                        // The body must be a top-level JSON object whose members are scanned in
                        // order until the key matches; skipValue discards whole values of other
                        // keys, nested objects and arrays included, so the reader stays positioned
                        // on the next name.
                        jsonReader.beginObject();
                        while (true) {
                            if (!jsonReader.hasNext()) {
                                // result is final and assigned only on a match, so every way out
                                // of the loop either assigns it or throws; reaching the end of the
                                // object without the key never returns null.
                                throw new NoSuchElementException(MIN_VERSION_KEY + " not found");
                            }
                            if (jsonReader.nextName().equals(MIN_VERSION_KEY)) {
                                // Android's JsonReader.nextString also accepts a JSON number and
                                // returns its text, so both "1.2.0" and a bare numeric value reach
                                // Semver as strings.
                                result = new Semver(jsonReader.nextString());
                                break;
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                    }
                } else {
                    // Only the success path closes the body stream; here the connection is
                    // released and the actual status code is not reported, so callers see only
                    // MalformedURLException.
                    connection.disconnect();
                    throw new MalformedURLException();
                }
                return result;
            }
        };
    }

    /**
     * Same lookup as getMinimalVersion, but the value is parsed as a decimal int: "30" gives 30,
     * while non-numeric or out-of-range text throws NumberFormatException from call().
     */
    public Callable<Integer> getUpdateCheckThreshold() {
        return new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Integer result;
                final URL url = new URL(String.format("%s/%s?keys=%s", backendUrl, CONFIG_SERVICE_PATH, UPDATE_CHECK_THRESHOLD_KEY));
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = connection.getInputStream();
                         InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                         JsonReader jsonReader = new JsonReader(reader)) {
                        jsonReader.beginObject();
                        while (true) {
                            if (!jsonReader.hasNext()) {
                                throw new NoSuchElementException(UPDATE_CHECK_THRESHOLD_KEY + "not found");
                            }
                            if (jsonReader.nextName().equals(UPDATE_CHECK_THRESHOLD_KEY)) {
                                result = Integer.parseInt(jsonReader.nextString());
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

    /**
     * Same lookup for the crash-timer key, parsed to an int exactly like the update-check
     * threshold.
     */
    public Callable<Integer> getDebugCrashTimer() {
        return new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Integer result;
                final URL url = new URL(String.format("%s/%s?keys=%s", backendUrl, CONFIG_SERVICE_PATH, DEBUG_CRASH_TIMER_KEY));
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = connection.getInputStream();
                         InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                         JsonReader jsonReader = new JsonReader(reader)) {
                        jsonReader.beginObject();
                        while (true) {
                            if (!jsonReader.hasNext()) {
                                throw new NoSuchElementException(DEBUG_CRASH_TIMER_KEY + " not found");
                            }
                            if (jsonReader.nextName().equals(DEBUG_CRASH_TIMER_KEY)) {
                                result = Integer.parseInt(jsonReader.nextString());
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
