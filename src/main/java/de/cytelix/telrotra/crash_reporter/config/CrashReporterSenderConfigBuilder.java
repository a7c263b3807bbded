/*
 * Fluent builder for CrashReporterSenderConfig whose build insists on a server URL, while the
 * environment and the enabled flag stay optional.
 */
package de.cytelix.telrotra.crash_reporter.config;

import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

public class CrashReporterSenderConfigBuilder implements ConfigurationBuilder {

    private String environment;
    /**
     * There is no explicit initialiser here, so Java's default makes it start false.
     */
    private boolean isEnabled;
    private String serverURL;

    public CrashReporterSenderConfigBuilder withEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        return this;
    }

    public CrashReporterSenderConfigBuilder withEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public CrashReporterSenderConfigBuilder withServerURL(String serverURL) {
        this.serverURL = serverURL;
        return this;
    }

    @Override
    public CrashReporterSenderConfig build() throws ACRAConfigurationException {
        // Only null is rejected; an empty string passes, and environment may still be null.
        if (serverURL == null) {
            throw new ACRAConfigurationException(
                "The mandatory value 'serverURL' has not been provided.");
        }
        return new CrashReporterSenderConfig(environment, isEnabled, serverURL);
    }
}
