/*
 * Gates app start on an update check before opening PrivacyActivity. onCreate arms a 3-second
 * main-thread timeout and runs continueNormalFlow at once only when the intent's pendingReports
 * extra is false; otherwise it waits for onNewIntent with that extra false. continueNormalFlow
 * records the check time and asks the crash-reporter application whether an update is needed, then
 * either starts an immediate Play in-app update or moves on to PrivacyActivity. The flowStarted
 * flag and timeout cancellation keep the timeout and continueNormalFlow from both proceeding.
 * Update failures show a toast and open the store listing.
 */
package de.telrotra.mv.tcmv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import de.cytelix.telrotra.crash_reporter.application.CrashReporterApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;

public class VersionCheckActivity extends AppCompatActivity {

    private static final String TAG = "VersionCheckActivity";
    public static final String VERSION_PREFERENCES = "versionPreferences";
    public static final String VERSION_PREFERENCES_LAST_CHECK = "versionPreferencesLastCheck";

    /**
     * Random for each process, masked to the low 16 bits so it stays within the 0..65535 range
     * allowed for activity request codes; onActivityResult matches results against it.
     */
    private static final int UPDATE_REQUEST_CODE = UUID.randomUUID().hashCode() & 0xffff;

    private AppUpdateManager appUpdateManager;
    /**
     * Set once either the normal flow or the timeout fallback begins; both read it to ignore later
     * attempts.
     */
    private boolean flowStarted = false;
    private Runnable timeoutRunnable;
    private static final long INITIALIZATION_TIMEOUT_MS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_check);

        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        // Start timeout protection
        startTimeoutProtection();

        // Continue with flow if no unprocessed crash reports
        Intent intent = this.getIntent();
        // The extra defaults to true, so an intent without it waits for onNewIntent or the timeout
        // instead of continuing.
        boolean showUnprocessedCrashReports = intent.getBooleanExtra("pendingReports", true);
        if (!showUnprocessedCrashReports) {
            continueNormalFlow();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            // Merges the new extras into the stored intent so later getIntent() reads, such as
            // launchUrl and the extras forwarded to PrivacyActivity, see them.
            getIntent().putExtras(intentExtras);
        }

        boolean showUnprocessedCrashReports = intent.getBooleanExtra("pendingReports", true);
        if (!showUnprocessedCrashReports) {
            continueNormalFlow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_REQUEST_CODE) {
            // Any non-OK result, including the user cancelling the immediate update, falls back to
            // the manual store update.
            if (resultCode != Activity.RESULT_OK) {
                // Update failed or was cancelled.
                onUpdateError("Update failed or cancelled");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In-App Updates: Immediately initiate Update, if it is stalled.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            // If an in-app update is already running, resume the update.
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                try {
                                    // Re-enters an immediate update that is already in progress
                                    // each time the activity resumes; in any other state nothing
                                    // happens here.
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE);
                                } catch (IntentSender.SendIntentException e) {
                                    onUpdateError(e);
                                }
                            }
                        });
    }

    private void checkIfUpdateIsPossible(
            OnSuccessListener<AppUpdateInfo> onSuccessListener, OnFailureListener onFailureListener) {
        // Requests the current update information.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Both listeners are attached to the same task, so at most one of them runs when it
        // completes.
        appUpdateInfoTask.addOnSuccessListener(onSuccessListener);
        appUpdateInfoTask.addOnFailureListener(onFailureListener);
    }

    /**
     * The else branch covers both no update available and an update for which IMMEDIATE is not
     * allowed; either way the user is sent to the store.
     */
    private void startInAppUpdate(AppUpdateInfo appUpdateInfo) {
        // Checks that the platform will allow the specified type of update.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        // This example applies an immediate update. To apply a flexible update
                        // instead, pass in AppUpdateType.FLEXIBLE
                        &&
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        UPDATE_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                onUpdateError(e);
            }
        } else {
            // In-App update is possible, but no new version available.
            onUpdateError("In-App update possible, but no new version available.");
        }
    }

    /**
     * Tries the store app's market: URI first and, when no app handles it, opens the same listing
     * over HTTPS.
     */
    private void startManualUpdate() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)
            ));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
            ));
        }
    }

    /**
     * Also serves as the OnFailureListener in continueNormalFlow, since this overload takes an
     * Exception; it uses a short toast, the String overload a long one.
     */
    private void onUpdateError(Exception e) {
        String message = e != null ? e.getMessage() : null;
        this.handleUpdateError(message, e, Toast.LENGTH_SHORT);
    }

    private void onUpdateError(String message) {
        this.handleUpdateError(message, null, Toast.LENGTH_LONG);
    }

    private void handleUpdateError(String message, Exception exception, int toastLength) {
        // Ensure we always have a loggable message, even when only an exception
        // without message is passed.
        String msg = message;
        // An exception with a null or blank message is logged as "Unknown update error"; the toast
        // text never depends on the message.
        if (msg == null || msg.trim().isEmpty()) {
            msg = "Unknown update error";
        }
        if (exception != null) {
            Log.w(TAG, msg, exception);
        } else {
            Log.w(TAG, msg);
        }
        Toast.makeText(getApplicationContext(), R.string.UpdateRequired, toastLength).show();
        // Every error path ends at the store listing; this activity is not finished here.
        this.startManualUpdate();
    }

    private void startPrivacyActivity() {
        // Cancel timeout protection since we're starting normally
        cancelTimeoutProtection();
        
        // Set flow started to prevent multiple calls
        flowStarted = true;
        
        Intent privacyActivityIntent = new Intent(this, PrivacyActivity.class);
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            privacyActivityIntent.putExtras(intentExtras);
        }
        startActivity(privacyActivityIntent);
        finish();
    }

    /**
     * Cancels the timeout before checking flowStarted, so even a duplicate call clears it.
     */
    private void continueNormalFlow() {
        // Cancel timeout protection since we're starting normally
        cancelTimeoutProtection();
        
        // Prevent multiple calls to this method
        if (flowStarted) {
            Log.w(TAG, "continueNormalFlow called but flow already started. Ignoring duplicate call.");
            return;
        }
        flowStarted = true;
        
        Log.v(TAG, "Continuing with normal flow...");
        
        SharedPreferences preferences = getSharedPreferences(VERSION_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // The time is stored before the check result is known, so it is written even if the update
        // check later fails.
        preferencesEditor.putLong(VERSION_PREFERENCES_LAST_CHECK, Calendar.getInstance().getTimeInMillis());
        preferencesEditor.apply();

        String inAppBaseUrl = getBaseUrlFromIntent(getIntent());
        // A valid launchUrl overrides the built-in backend. The cast requires the app's
        // Application to be a CrashReporterApplication. Both callbacks switch to the UI thread
        // before touching the activity.
        String backendUrl = inAppBaseUrl != null ? inAppBaseUrl : this.getResources().getString(R.string.backendEnvironment);
        ((CrashReporterApplication) getApplication())
                .isUpdateNecessary(
                        backendUrl,
                        () -> runOnUiThread(() -> checkIfUpdateIsPossible(this::startInAppUpdate, this::onUpdateError)),
                        () -> runOnUiThread(this::startPrivacyActivity));
    }

    /**
     * Keeps only the protocol and host of launchUrl; it returns null when there are no extras, no
     * such key or a malformed URL.
     */
    private String getBaseUrlFromIntent(Intent intent) {
        if (intent != null) {
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                if (intentExtras.containsKey("launchUrl")) {
                    String launchUrlString = intent.getStringExtra("launchUrl");
                    try {
                        URL launchUrl = new URL(launchUrlString);
                        return launchUrl.getProtocol() + "://" + launchUrl.getHost();
                    } catch (MalformedURLException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Start timeout protection to prevent blank screen if crash reporter callbacks are not called.
     * This timeout will force the flow to continue after INITIALIZATION_TIMEOUT_MS milliseconds.
     */
    private void startTimeoutProtection() {
        timeoutRunnable = () -> {
            // Skips the fallback once the normal flow has begun or the activity is closing.
            if (!flowStarted && !isFinishing() && !isDestroyed()) {
                Log.w(TAG, "Initialization timeout reached. Forcing flow continuation to prevent blank screen.");
                try {
                    // Try to continue normal flow as fallback
                    if (!flowStarted) {
                        // startPrivacyActivity sets the flag again and tries to remove this
                        // callback, which has no effect because it is already running.
                        flowStarted = true;
                        startPrivacyActivity();
                    }
                } catch (Exception e) {
                    // If starting PrivacyActivity throws, the activity finishes so the user is not
                    // left on the loading screen.
                    Log.e(TAG, "Error during timeout fallback: " + e.getMessage());
                    // Last resort: just finish this activity
                    finish();
                }
            }
        };
        // Posted on the main looper so the fallback runs on the UI thread; 3000 ms after onCreate
        // it opens PrivacyActivity without any version check.
        new Handler(Looper.getMainLooper()).postDelayed(timeoutRunnable, INITIALIZATION_TIMEOUT_MS);
        Log.v(TAG, "Timeout protection started for " + INITIALIZATION_TIMEOUT_MS + "ms");
    }

    /**
     * Cancel timeout protection when flow starts normally.
     */
    private void cancelTimeoutProtection() {
        if (timeoutRunnable != null) {
            try {
                // Any Handler on the main looper can remove the posted callback
                Handler handler = new Handler(Looper.getMainLooper());
                // removeCallbacks matches by runnable identity, so the stored reference is needed;
                // clearing it afterwards makes later calls no-ops.
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null; // Clear reference to prevent memory leaks
                Log.v(TAG, "Timeout protection cancelled successfully.");
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling timeout protection: " + e.getMessage());
            }
        }
    }
}
