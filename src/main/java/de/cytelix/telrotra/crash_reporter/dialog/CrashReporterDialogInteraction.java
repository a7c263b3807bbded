/*
 * Hooks into ACRA's report flow as a plugin enabled through CrashReporterDialogConfig. For each
 * new report, performInteraction either lets it go out at once when the user has chosen to always
 * accept, or launches CrashReporterDialog with the report file and the configuration as intent
 * extras and holds the report back until the dialog sends or cancels it.
 */
package de.cytelix.telrotra.crash_reporter.dialog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.cytelix.telrotra.crash_reporter.config.CrashReporterDialogConfig;

import java.io.File;

import org.acra.config.CoreConfiguration;
import org.acra.interaction.ReportInteraction;
import org.acra.plugins.HasConfigPlugin;
import org.acra.prefs.SharedPreferencesFactory;

public class CrashReporterDialogInteraction extends HasConfigPlugin implements ReportInteraction {
    private static final String LOG_TAG = CrashReporterDialogInteraction.class.getSimpleName();
    public static final String EXTRA_REPORT_FILE = "REPORT_FILE";
    public static final String EXTRA_REPORT_CONFIG = "REPORT_CONFIG";

    public CrashReporterDialogInteraction() {
        super(CrashReporterDialogConfig.class);
    }

    @Override
    public boolean performInteraction(Context context, CoreConfiguration config, File reportFile) {
        Log.v(LOG_TAG, "BABAMASKHWKQHWJKQHW");
        // Returning true lets ACRA send the report right away; the preference defaults to false,
        // so while it isn't stored the dialog is shown.
        if (new SharedPreferencesFactory(context, config).create().getBoolean("acra.alwaysaccept", false)) {
            Log.v(LOG_TAG, "RAUS!!!!");
            return true;
        }

        Log.v(LOG_TAG, "create intent");
        Intent dialogIntent = createCrashReportDialogIntent(context, config, reportFile);
        // NEW_TASK is needed because the given context may not be an Activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);

        return false;
    }

    private Intent createCrashReportDialogIntent(Context context, CoreConfiguration config, File reportFile) {
        Log.v(LOG_TAG, "Creating DialogIntent for " + reportFile);
        Intent dialogIntent = new Intent(context, CrashReporterDialog.class);
        dialogIntent.putExtra(EXTRA_REPORT_FILE, reportFile);
        dialogIntent.putExtra(EXTRA_REPORT_CONFIG, config);
        return dialogIntent;
    }
}
