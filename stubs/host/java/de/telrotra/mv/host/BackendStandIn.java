/*
 * Stand-in for the app's backend, which can't be had here: HTTPS on port 443 of this machine
 * (the clients drop a launch URL's port), with a certificate for localhost made at start, serving
 * the app configuration, language list, texts and crash-report endpoint from the editable data
 * file stubs/backend/backend.properties. Crash reports that arrive are kept and printed.
 */
package de.telrotra.mv.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class BackendStandIn {
    public static final int PORT = 443;
    public static final Path DATA_FILE = Paths.get("stubs", "backend", "backend.properties");
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final Properties data = new Properties();
    private final List<String> crashReports = new CopyOnWriteArrayList<>();
    private final String crashReportPath;
    private Consumer<String> log = line -> { };
    private HttpsServer server;
    private KeyStore keyStore;

    public BackendStandIn(String crashReportPath) {
        this.crashReportPath = crashReportPath;
    }

    public void setLog(Consumer<String> log) {
        this.log = log;
    }

    /** Reads the data file again and forgets the crash reports and changes made so far. */
    public synchronized void reset() throws IOException {
        data.clear();
        try (Reader reader = Files.newBufferedReader(DATA_FILE, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        crashReports.clear();
    }

    /** Changes a value of the data file for this run; null removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.setProperty(key, value);
        }
    }

    private synchronized String get(String key) {
        return data.getProperty(key);
    }

    public List<String> crashReports() {
        return crashReports;
    }

    public void start() throws Exception {
        reset();
        keyStore = createKeyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        // the host's first TLS provider (Conscrypt under Robolectric, where the JDK's own fails)
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The client side of the device trusting its backend: trusts the stand-in's certificate. */
    public SSLContext trustingContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        Certificate certificate = keyStore.getCertificate("localhost");
        trusted.setCertificateEntry("backend", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    /** A fresh key pair and self-signed certificate for localhost, made by the JDK's keytool. */
    private static KeyStore createKeyStore() throws Exception {
        Path dir = Files.createTempDirectory("backend-stand-in");
        Path file = dir.resolve("localhost.p12");
        Process keytool = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", file.toString(),
            "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
            .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            store.load(in, STORE_PASSWORD);
        }
        Files.delete(file);
        Files.delete(dir);
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String[] segments = path.split("/");
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(crashReportPath)) {
                String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                crashReports.add(report);
                String status = get("crashreports.status");
                log.accept("backend: crash report received: " + report);
                reply(exchange, status == null ? 200 : Integer.parseInt(status), "application/json", "{}");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "");
            } else if (path.equals("/services/appconfig/configurations")) {
                reply(exchange, 200, "application/json", configurations("appconfig.", parameter(query, "keys"), false));
            } else if (path.equals("/services/config/configurations")) {
                reply(exchange, 200, "application/json", configurations("config.", parameter(query, "keys"), true));
            } else if (path.startsWith("/services/lang/languages/") && segments.length == 6) {
                text(exchange, get("lang." + segments[4] + "." + segments[5]));
            } else if (path.startsWith("/services/text/texts/") && segments.length == 5) {
                text(exchange, get("text." + segments[4] + "." + parameter(query, "key")));
            } else {
                reply(exchange, 404, "text/plain", "");
            }
        }
    }

    /**
     * A JSON object with each asked key that has a value, after the keys that the data file lists
     * under <prefix>with-every-answer (settings a server adds to each answer); ids lists become
     * [{"id":..},..].
     */
    private String configurations(String prefix, String keys, boolean idList) {
        StringBuilder json = new StringBuilder("{");
        String shared = get(prefix + "with-every-answer");
        for (String key : ((shared == null ? "" : shared + ",") + (keys == null ? "" : keys)).split(",")) {
            String value = get(prefix + key);
            if (value == null) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(JSONObject.quote(key)).append(':');
            if (idList) {
                json.append('[');
                String[] ids = value.split(",");
                for (int i = 0; i < ids.length; i++) {
                    json.append(i > 0 ? "," : "").append("{\"id\":").append(JSONObject.quote(ids[i].trim())).append('}');
                }
                json.append(']');
            } else {
                json.append(JSONObject.quote(value));
            }
        }
        return json.append('}').toString();
    }

    private static void text(HttpExchange exchange, String value) throws IOException {
        if (value == null) {
            reply(exchange, 404, "text/plain", "");
        } else {
            reply(exchange, 200, "text/plain; charset=UTF-8", value);
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
