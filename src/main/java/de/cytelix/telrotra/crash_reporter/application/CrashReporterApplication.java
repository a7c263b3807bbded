/*
 * Installs ACRA crash reporting as the application context is attached, if the boolean resource
 * crash_reporter_enabled is true, and offers an asynchronous minimum-version check. Dialog texts
 * and sender settings are read by resource name through accessStringRes and handed to ACRA as two
 * plugin configurations. isUpdateNecessary queues a backend fetch and a comparison on one worker
 * thread, which fixes their order, and reports the outcome through one of two callbacks.
 */
package de.cytelix.telrotra.crash_reporter.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.vdurmont.semver4j.Semver;

import de.cytelix.telrotra.crash_reporter.config.CrashReporterDialogConfigBuilder;
import de.cytelix.telrotra.crash_reporter.config.CrashReporterSenderConfigBuilder;
import de.telrotra.mv.tcmv.BuildConfig;
import de.telrotra.mv.tcmv.backend.AppConfigServiceClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.acra.ACRA;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

public class CrashReporterApplication extends Application {

    /**
     * One worker thread runs tasks strictly in submission order, and isUpdateNecessary relies on
     * that order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String packageName;
    private Resources res;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        packageName = getPackageName();

        res = getResources();
        // getIdentifier returns 0 for an unknown name and getBoolean(0) throws, so this resource
        // must be defined in every build.
        if (res.getBoolean(res.getIdentifier("crash_reporter_enabled", "bool", packageName))) {

            try {
                CoreConfigurationBuilder builder = new CoreConfigurationBuilder();
                // Dialog strings use allowEmpty and fall back to an empty string; environment and
                // server URL do not, so a missing one throws an exception this try does not catch.
                builder.withBuildConfigClass(BuildConfig.class)
                    .withReportFormat(StringFormat.JSON)
                    .withPluginConfigurations(new CrashReporterDialogConfigBuilder()
                        .withDescription(accessStringRes("crash_reporter_dialog_description", "string",
                            true))
                        .withEnabled(true)
                        .withLinkButtonText(
                            accessStringRes("crash_reporter_dialog_link_text", "string",
                                true))
                        .withLinkDestination(
                            accessStringRes("crash_reporter_dialog_link_destination", "string",
                                true))
                        .withMessagePlaceholder(
                            accessStringRes("crash_reporter_dialog_message_placeholder", "string",
                                true))
                        .withPositiveButtonText(
                            accessStringRes("crash_reporter_dialog_positive", "string",
                                true))
                        .withNegativeButtonText(
                            accessStringRes("crash_reporter_dialog_negative", "string",
                                true))
                        .withTitle(accessStringRes("crash_reporter_dialog_title", "string",
                            true)).build(),
                        new CrashReporterSenderConfigBuilder()
                            .withEnabled(true)
                            .withEnvironment(
                                accessStringRes("crash_reporter_environment", "string",
                                    false))
                            .withServerURL(
                                accessStringRes("crash_reporter_server_url", "string",
                                    false))
                            .build()

                    );
                // Reached only if every plugin build succeeds; an ACRAConfigurationException
                // raised while building is dropped by the catch below, and ACRA is then not
                // initialised.
                ACRA.init(this, builder);
            } catch (ACRAConfigurationException ignored) {
            }
        }
    }

    // Looks up a resource string by name; with allowEmpty a missing resource yields "".
    private String accessStringRes(String key, String type, boolean allowEmpty) {
        if (!allowEmpty) {
            return res.getString(res.getIdentifier(key, type, packageName));
        }
        // Reuses the strict branch and turns any exception, such as getString failing on
        // identifier 0, into an empty string.
        try {
            return accessStringRes(key, type, false);
        } catch (Exception e) {
            return "";
        }
    }

    public void isUpdateNecessary(String backendUrl, Runnable updateNecessary,
        Runnable updateNotNecessary) {
        // Queued first on the single worker, so it has finished before the comparison task runs,
        // and get() returns at once.
        Future<Semver> minVersionFuture = executor.submit(
            new AppConfigServiceClient(backendUrl).getMinimalVersion());

        executor.execute(() -> {
            try {
                // Compares the build's version name as a semantic version: 1.2.0 against a minimum
                // of 1.3.0 is lower and runs updateNecessary, while equal versions run
                // updateNotNecessary.
                if (new Semver(BuildConfig.VERSION_NAME).isLowerThan(minVersionFuture.get())) {
                    updateNecessary.run();
                } else {
                    updateNotNecessary.run();
                }
            } catch (ExecutionException | InterruptedException e) {
                updateNotNecessary.run();
            }
        });
    }
}
