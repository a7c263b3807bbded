/*
 * Gives ACRA a fresh, empty CrashReporterDialogConfigBuilder on each create call; the given
 * context is not used.
 */
package de.cytelix.telrotra.crash_reporter.config;

import android.content.Context;

import org.acra.config.ConfigurationBuilder;
import org.acra.config.ConfigurationBuilderFactory;

public class CrashReporterDialogConfigBuilderFactory implements ConfigurationBuilderFactory {

    @Override
    public ConfigurationBuilder create(Context context) {
        return new CrashReporterDialogConfigBuilder();
    }
}
