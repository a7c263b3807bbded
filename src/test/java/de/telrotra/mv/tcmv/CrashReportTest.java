/*
 * Tests crash reporting end to end. An artificial crash is set off through the
 * CrashReporterPlugin, and the CrashReporterDialog activity then shows its alert. The user's
 * choice decides whether a report reaches the backend. The backend records posted reports and can
 * be set to answer with an error status, while ACRA's ReportLocator shows which reports stay on
 * disk.
 */
package de.telrotra.mv.tcmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import de.cytelix.telrotra.crash_reporter.dialog.CrashReporterDialog;

import org.acra.file.ReportLocator;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CrashReportTest extends AppTestBase {

    private AlertDialog crashArtificially() throws Exception {
        MainActivity main = launchMainActivity(null);
        // exec runs the action on a thread of its own and joins it, as the bridge would, so the
        // crash is set off away from the test's thread.
        exec(main, "CrashReporterPlugin", "performArtificialCrash", "[]");
        host.runUntilShown(CrashReporterDialog.class, TIMEOUT);
        AlertDialog dialog = runUntilAlert();
        // Exactly one dialog is showing, the crash alert, with no other dialog next to it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        return dialog;
    }

    @Test
    public void sendPostsTheReportWithTheCommentAndRestartsTheApp() throws Exception {
        AlertDialog dialog = crashArtificially();
        // The comment field is found by a depth-first search of the dialog's view tree rather than
        // by id.
        EditText comment = findEditText(dialog.getWindow().getDecorView());
        comment.setText("tapped crash");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sending happens in the background, so the test waits until the backend has recorded the
        // post and only then reads it as JSON.
        host.runUntil(() -> backend.crashReports().size() == 1, TIMEOUT);
        JSONObject report = new JSONObject(backend.crashReports().get(0));
        assertEquals("tapped crash", report.getString("userMessage"));
        assertEquals("5.4.1", report.getString("appVersion"));
        assertEquals("10122", report.getString("appBuildNumber"));
        assertEquals("Android", report.getString("platform"));
        assertEquals("PROD", report.getString("environment"));
        assertTrue(report.getString("report").contains("Artificial crash"));
        host.runUntilShown(MainActivity.class, TIMEOUT);
    }

    @Test
    public void reportIsKeptWhenTheServerAnswersWithAnError() throws Exception {
        // With status 500, the backend still records the post, but the report remains among ACRA's
        // approved reports on disk.
        backend.set("crashreports.status", "500");
        crashArtificially().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> backend.crashReports().size() == 1, TIMEOUT);
        assertEquals(1, new ReportLocator(context()).getApprovedReports().length);
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        AlertDialog dialog = crashArtificially();
        assertEquals("The app has crashed", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runUntilShown(MainActivity.class, TIMEOUT);
        // Waits for 500 ms of quiet, so a late post would have arrived before the check that none
        // did.
        host.runUntilQuiet(500, TIMEOUT);
        assertTrue(backend.crashReports().isEmpty());
    }

    @Test
    public void debugCrashTimerFromTheBackendCrashesTheApp() {
        // A crash timer in the backend's app config alone makes the app crash after launch, with
        // no user action.
        backend.set("appconfig.MOBILE-ANDROID.DEBUG.CRASH-TIMER", "100");
        launchMainActivity(null);
        host.runUntilShown(CrashReporterDialog.class, TIMEOUT);
    }

    /**
     * Depth-first, in child order: returns the first EditText found, or null when the tree has
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
