/*
 * Plugin factory that ACRA instantiates through its public no-argument constructor. Passing
 * CrashReporterSenderConfig to HasConfigPlugin ties whether it is enabled to that config, and
 * create builds a new CrashReporterSender from the core configuration on each call.
 */
package de.cytelix.telrotra.crash_reporter.sender;

import android.content.Context;

import de.cytelix.telrotra.crash_reporter.config.CrashReporterSenderConfig;

import org.acra.config.CoreConfiguration;
import org.acra.plugins.HasConfigPlugin;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CrashReporterSenderFactory extends HasConfigPlugin implements ReportSenderFactory {
    public CrashReporterSenderFactory() {
        super(CrashReporterSenderConfig.class);
    }

    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        return new CrashReporterSender(config);
    }
}
