/*
 * Sends each ACRA crash report as a JSON POST to the server URL from CrashReporterSenderConfig.
 * send checks that the config was found, createJSONReport picks the stack trace, the app and OS
 * versions, a device description, the user comment and the configured environment out of the
 * report and adds a fixed platform and the current time. sendReport posts that string and turns
 * any failure or non-2xx reply into a ReportSenderException. The config is read once, when
 * CrashReporterSenderFactory builds the sender.
 */
package de.cytelix.telrotra.crash_reporter.sender;

import android.content.Context;
import android.util.Log;

import de.cytelix.telrotra.crash_reporter.config.CrashReporterSenderConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.acra.ReportField;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporterSender implements ReportSender {
    private static final String LOG_TAG = CrashReporterSender.class.getSimpleName();

    private final CrashReporterSenderConfig senderConfig;

    /**
     * Package-private, so within this code only CrashReporterSenderFactory creates instances.
     */
    CrashReporterSender(CoreConfiguration config) {
        senderConfig = ConfigUtils.getPluginConfiguration(config, CrashReporterSenderConfig.class);
    }

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        if (senderConfig != null) {
            Log.v(LOG_TAG, "Received crash data. Next step: Create JSON structure.");
            String jsonReport = createJSONReport(report);
            Log.v(LOG_TAG, "Successfully created JSON structure. Next step: Send JSON structure to destination.");
            sendReport(jsonReport);
        } else {
            // Without a config nothing is posted and no exception is thrown.
            Log.e(LOG_TAG, "Cannot send the report since no config is provided");
        }
    }

    private String createJSONReport(CrashReportData report) throws ReportSenderException {
        String stackTrace = report.getString(ReportField.STACK_TRACE);
        String appVersionName = report.getString(ReportField.APP_VERSION_NAME);
        String appVersionCode = report.getString(ReportField.APP_VERSION_CODE);
        String osVersion = report.getString(ReportField.ANDROID_VERSION);
        // With brand "brandA", model "modelB" and product "prodC" this gives "brandA modelB
        // (prodC)"; a missing field shows up as the text "null".
        String deviceModel = String.format("%s %s (%s)", report.getString(ReportField.BRAND), report.getString(ReportField.PHONE_MODEL), report.getString(ReportField.PRODUCT));
        // Time of this send attempt, not of the crash, so a report retried later carries the later
        // time; toString gives ISO-8601 form in UTC.
        Instant timestamp = Instant.now();
        String userComment = report.getString(ReportField.USER_COMMENT);
        String environment = senderConfig.environment();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ReportAppBuildNumberKey, appVersionCode);
            jsonObject.put(ReportAppVersionKey, appVersionName);
            jsonObject.put(ReportDeviceModelKey, deviceModel);
            jsonObject.put(ReportEnvironmentKey, environment);
            jsonObject.put(ReportOSVersionKey, osVersion);
            jsonObject.put(ReportPlatformKey, ReportPlatformValue);
            jsonObject.put(ReportReportKey, stackTrace);
            jsonObject.put(ReportTimestampKey, timestamp.toString());
            // org.json's put removes the key for a null value, so fields missing from the report
            // are left out of the JSON instead of being sent as null.
            jsonObject.put(ReportUserMessageKey, userComment);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not create report json for sending");
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            // The cause's message is only logged; the thrown exception carries a fixed text.
            throw new ReportSenderException("Could not create the JSON structure.");
        }

        return jsonObject.toString();
    }

    private void sendReport(String data) throws ReportSenderException {
        try {
            URL serverURL = new URL(senderConfig.serverURL());

            HttpURLConnection httpURLConnection = (HttpURLConnection) serverURL.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Content-Length", data.getBytes().length + "");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);

            OutputStream os = new BufferedOutputStream(httpURLConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            httpURLConnection.connect();

            int statusCode = httpURLConnection.getResponseCode();
            httpURLConnection.disconnect();
            // An error reply throws, so the report is kept and sent again later.
            if (statusCode / 100 != 2) {
                throw new ReportSenderException("The server answered with status code " + statusCode);
            }
            Log.d(LOG_TAG, "Successfully sent the report with status code " + statusCode);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not send the report.");
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            throw new ReportSenderException("Could not send the report to the destination server.");
        }
    }

    /**
     * JSON key names and the fixed platform value that createJSONReport writes.
     */
    private static final String ReportAppBuildNumberKey = "appBuildNumber";
    private static final String ReportAppVersionKey = "appVersion";
    private static final String ReportDeviceModelKey = "deviceModel";
    private static final String ReportEnvironmentKey = "environment";
    private static final String ReportOSVersionKey = "osVersion";
    private static final String ReportPlatformKey = "platform";
    private static final String ReportPlatformValue = "Android";
    private static final String ReportReportKey = "report";
    private static final String ReportTimestampKey = "timestamp";
    private static final String ReportUserMessageKey = "userMessage";
}
