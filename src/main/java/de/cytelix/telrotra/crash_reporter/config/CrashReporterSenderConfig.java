/*
 * Immutable holder for the crash sender's environment name, server URL and enabled flag. Its
 * package-private constructor limits creation to this package, where
 * CrashReporterSenderConfigBuilder calls it.
 */
package de.cytelix.telrotra.crash_reporter.config;

import java.io.Serializable;

import org.acra.config.Configuration;

public class CrashReporterSenderConfig implements Configuration, Serializable {

    private final String environment;
    private final boolean enabled;
    private final String serverURL;

    CrashReporterSenderConfig(String environment, boolean isEnabled, String serverURL) {
        this.environment = environment;
        this.enabled = isEnabled;
        this.serverURL = serverURL;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    public String environment() {
        return environment;
    }

    public String serverURL() {
        return serverURL;
    }
}
