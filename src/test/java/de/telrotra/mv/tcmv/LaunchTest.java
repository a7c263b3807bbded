/*
 * Tests the start of the app. VersionCheckActivity compares the app version with the backend's
 * minimum. PrivacyActivity then shows backend texts in the device language until consent is given,
 * and MainActivity opens the web app after that. Backend values are set per key before launch, and
 * host.outsideIntents collects intents that leave the app, such as the store page. Some tests
 * change the default locale, so restoreLocale sets it back to US after each test.
 */
package de.telrotra.mv.tcmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.Switch;

import de.cytelix.telrotra.crash_reporter.application.PendingReportsChecker;
import de.telrotra.mv.host.AppHost;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.acra.startup.Report;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestBase {

    @After
    public void restoreLocale() {
        // Locale.setDefault is JVM-wide, so without this a German or French default would carry
        // into later tests.
        Locale.setDefault(Locale.US);
    }

    private PrivacyActivity runUntilPrivacyTexts() {
        // The activity comes up before its texts arrive; waiting for the title view means later
        // text reads find their views.
        host.runUntil(() -> host.top() instanceof PrivacyActivity
            && host.top().findViewById(R.id.privacy_title) != null, TIMEOUT);
        return (PrivacyActivity) host.top();
    }

    @Test
    public void launchChecksTheVersionThenShowsThePrivacyTextsFromTheBackend() {
        // The text holds a percent sign and a hash, and the check below shows that both reach the
        // WebView's page unchanged.
        backend.set("text.en.MOBILE_APP.PRIVACY.TEXT", "<p>We process 100% of your data, see #3.</p>");
        // launch returns the first activity, the version check, which shows its loading text at
        // once.
        assertTrue(host.launch(null) instanceof VersionCheckActivity);
        assertEquals("Initializing…", text(host.top(), R.id.loading_text));

        PrivacyActivity privacy = runUntilPrivacyTexts();
        assertEquals("Privacy", text(privacy, R.id.privacy_title));
        assertEquals("I have read the privacy notice", text(privacy, R.id.privacy_accept_switch));
        assertEquals("Accept", text(privacy, R.id.privacy_accept_button));
        assertTrue(AppHost.loadedPage(privacy.findViewById(R.id.privacy_web_view))
            .contains("<p>We process 100% of your data, see #3.</p>"));
    }

    @Test
    public void switchEnablesAcceptWhichPersistsTheConsentAndOpensTheWebApp() {
        host.launch(null);
        PrivacyActivity privacy = runUntilPrivacyTexts();
        Button accept = privacy.findViewById(R.id.privacy_accept_button);
        // Accept starts disabled and the switch enables it. Clicking Accept stores the consent
        // flag in privacyPreferences and opens MainActivity.
        assertFalse(accept.isEnabled());
        ((Switch) privacy.findViewById(R.id.privacy_accept_switch)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();
        host.runUntilShown(MainActivity.class, TIMEOUT);
        assertTrue(context().getSharedPreferences("privacyPreferences", 0)
            .getBoolean("privacyPreferencesPolicyAccepted", false));
    }

    @Test
    public void acceptedConsentSkipsThePrivacyScreen() {
        acceptPrivacy();
        host.launch(null);
        // Waits past the version check first, then for MainActivity, whose views hold no privacy
        // title.
        host.runUntil(() -> host.top() != null && !(host.top() instanceof VersionCheckActivity), TIMEOUT);
        host.runUntilShown(MainActivity.class, TIMEOUT);
        assertNull(host.top().findViewById(R.id.privacy_title));
    }

    private String privacyTitleFor(Locale device) {
        // The app reads the default locale, so it has to be set before launch.
        Locale.setDefault(device);
        host.launch(null);
        return text(runUntilPrivacyTexts(), R.id.privacy_title);
    }

    @Test
    public void privacyTextsFollowTheDeviceLanguage() {
        assertEquals("Datenschutz", privacyTitleFor(Locale.GERMANY));
    }

    @Test
    public void unsupportedDeviceLanguageFallsBackToEnglish() {
        assertEquals("Privacy", privacyTitleFor(Locale.FRANCE));
    }

    @Test
    public void missingLanguageListFallsBackToEnglish() {
        // Without the language selection config, even a German device gets the English texts.
        backend.set("config.LANGUAGE-SELECTION", null);
        assertEquals("Privacy", privacyTitleFor(Locale.GERMANY));
    }

    @Test
    public void backendFailureOnThePrivacyScreenOffersRetry() {
        // Removing the title key makes the privacy screen's fetch fail, and the alert then shows
        // the timeout title.
        backend.set("lang.en.MOBILE_APP.PRIVACY_POLICY.TITLE", null);
        host.launch(null);
        android.app.AlertDialog dialog = runUntilAlert();
        assertEquals("The connection timed out", shadowOf(dialog).getTitle().toString());

        // Setting the key again before Retry lets the next fetch succeed, so the new title
        // appears.
        backend.set("lang.en.MOBILE_APP.PRIVACY_POLICY.TITLE", "Privacy again");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> host.top().findViewById(R.id.privacy_title) != null
            && text(host.top(), R.id.privacy_title).equals("Privacy again"), TIMEOUT);
    }

    @Test
    public void minimumVersionAboveTheAppsForcesTheUpdateThroughTheStorePage() {
        // 5.4.2 is above the app's 5.4.1, so the app sends a view intent for its store page, shows
        // a toast and stays on the version check.
        backend.set("appconfig.MOBILE-ANDROID.MINIMUM-VERSION", "5.4.2");
        host.launch(null);
        host.runUntil(() -> !host.outsideIntents().isEmpty(), TIMEOUT);
        Intent store = host.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.telrotra.mv", store.getDataString());
        assertEquals("An update of the app is required.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof VersionCheckActivity);
    }

    /**
     * Equal and unreadable minimums both let launch reach the privacy screen, with no intent sent
     * out.
     */
    private void assertNoUpdateFor(String minimum) {
        backend.set("appconfig.MOBILE-ANDROID.MINIMUM-VERSION", minimum);
        host.launch(null);
        runUntilPrivacyTexts();
        assertTrue(host.outsideIntents().isEmpty());
    }

    @Test
    public void equalMinimumVersionNeedsNoUpdate() {
        assertNoUpdateFor("5.4.1");
    }

    @Test
    public void unreadableMinimumVersionCountsAsNoUpdate() {
        assertNoUpdateFor("not-a-version");
    }

    @Test
    public void webAppRechecksTheVersionOnResumeOnceTheThresholdHasPassed() {
        MainActivity main = launchMainActivity(null);
        backend.set("appconfig.MOBILE-ANDROID.MINIMUM-VERSION", "6.0.0");

        // the last check is recent: no new check
        host.leaveAndReturn();
        host.runUntilQuiet(500, TIMEOUT);
        assertTrue(host.top() == main && !main.isFinishing());

        // A threshold of 1 makes the last check count as old, so the next return checks the
        // version. It finds 6.0.0 above the app's version, destroys MainActivity and goes back to
        // the version check.
        backend.set("appconfig.MOBILE-ANDROID.UPDATE-CHECK-THRESHOLD", "1");
        host.leaveAndReturn();
        host.runUntil(() -> !host.outsideIntents().isEmpty(), TIMEOUT);
        assertTrue(main.isDestroyed());
        assertTrue(host.top() instanceof VersionCheckActivity);
    }

    @Test
    public void webAppChecksTheVersionOnResumeWhenNoCheckWasStored() {
        launchMainActivity(null);
        // Clearing versionPreferences removes the stored check, so the next resume checks at once.
        context().getSharedPreferences("versionPreferences", 0).edit().clear().commit();
        backend.set("appconfig.MOBILE-ANDROID.MINIMUM-VERSION", "6.0.0");
        host.leaveAndReturn();
        host.runUntil(() -> !host.outsideIntents().isEmpty(), TIMEOUT);
        assertTrue(host.top() instanceof VersionCheckActivity);
    }

    @Test
    public void versionCheckWaitsForThePendingReportCheckOrItsTimeout() {
        Report unapproved = new Report(new File("unapproved"), false);
        // Processing one unapproved report starts no activity by itself.
        new PendingReportsChecker().processReports(context(), null, Collections.singletonList(unapproved));
        assertNull(shadowOf(context()).getNextStartedActivity());

        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        org.robolectric.android.controller.ActivityController<VersionCheckActivity> check =
            org.robolectric.Robolectric.buildActivity(VersionCheckActivity.class, launcher).setup();
        // 3000 ms of main looper time let the wait for the pending report check end by its
        // timeout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // ACRA's own check may restart the activity too; the timeout has gone on to the privacy screen
        Intent next;
        // Skips any other started activity until PrivacyActivity. getNextStartedActivity returns
        // null when none remain, so the loop throws if PrivacyActivity never starts.
        do {
            next = shadowOf(check.get()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(PrivacyActivity.class.getName()));
    }
}
