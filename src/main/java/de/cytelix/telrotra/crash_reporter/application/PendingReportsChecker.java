/*
 * ACRA startup step that opens the version-check screen with pendingReports set to false once
 * every pending report has been approved.
 */
package de.cytelix.telrotra.crash_reporter.application;

import android.content.Context;
import android.content.Intent;

import de.telrotra.mv.tcmv.VersionCheckActivity;

import java.util.List;

import org.acra.config.CoreConfiguration;
import org.acra.startup.Report;
import org.acra.startup.StartupProcessor;

public class PendingReportsChecker implements StartupProcessor {

    public static final String PENDING_REPORTS = "pendingReports";

    @Override
    public void processReports(Context context, CoreConfiguration config,
        List<Report> reports) {
        // Any unapproved report ends processing here; an empty list falls through and still starts
        // the activity.
        for (Report report : reports) {
            if (!report.getApproved()) {
                return;
            }
        }

        Intent restartIntent = new Intent(context, VersionCheckActivity.class);
        restartIntent.putExtra(PENDING_REPORTS, false);
        // The new-task flag is required because the context handed in need not be an activity.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(restartIntent);
    }
}
