/*
 * Hosts the Cordova web app edge to edge, with padding for the system bars, and loads either a
 * launch URL passed in the intent or the configured one. Cordova messages and load errors are
 * routed to an EventHandler, which owns the timeouts and the error dialog. On each resume it shows
 * or hides a corner ribbon naming the backend environment, and reloads a newer intent's URL when
 * the development flag is set. Also on resume, it asks the backend how often update checks may run
 * and opens the version check screen when one is due. A single-thread executor runs the backend
 * calls and the waits on their results in submission order. Two JavaScript interfaces expose the
 * Cordova and app versions to the page.
 */
package de.telrotra.mv.tcmv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.skydoves.androidribbon.RibbonView;

import de.cytelix.telrotra.crash_reporter.application.CrashReporterApplication;
import de.telrotra.mv.tcmv.backend.AppConfigServiceClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

public class MainActivity extends CordovaActivity implements EventSupport {
    private static final String TAG = "MainActivity";

    /**
     * 1000*60*60*24 = 86,400,000 ms, one day. It is used when the backend gives no usable
     * threshold, and it fits comfortably in an int.
     */
    private static final int UPDATE_CHECK_THRESHOLD_FALLBACK = 1000 * 60 * 60 * 24; // 24 hours

    // Cordova's error code for a page load timeout
    private static final int CORDOVA_WEB_VIEW_IMPL_TIMEOUT_ERROR_CODE = -6;

    private static final String BACKEND_PR = "https://www.backend.example";
    private static final String BACKEND_DEV = "https://test.dev.backend.example";
    private static final String BACKEND_ET = "https://et.test.backend.example";
    private static final String BACKEND_EA = "https://ea.test.backend.example";
    private static final String BACKEND_EK = "https://ek.test.backend.example";


    /**
     * Because there is only one thread, a task that waits on a Future submitted just before it
     * starts only after that Future's task has finished. Its get() therefore returns at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EventHandler eventHandler;
    private RibbonView environmentRibbon;
    /**
     * Set by onNewIntent. onResume uses it and then clears it, but only when the development flag
     * is on.
     */
    private String intentLaunchUrl = null;
    /**
     * Weak keys let a view be collected even though its padding is remembered. The first padding
     * recorded for a view stays its base, so insets are always added to the original padding and
     * never to padding that already includes insets.
     */
    private final Map<View, Insets> baseInsetsPaddings = new WeakHashMap<>();

    @Override
    protected void init() {
        // Must run first so that appView and its engine exist before the engine's view is read
        // below.
        super.init();

        applyEdgeToEdgeInsets();

        try {
            // add native interfaces
            final android.webkit.WebView view = (android.webkit.WebView) appView.getEngine().getView();

            class LocalCordovaVersionObject {
                /**
                 * Only methods annotated this way can be called from page script, so toString is
                 * the only member the page can reach.
                 */
                @JavascriptInterface
                public String toString() {
                    return CordovaWebView.CORDOVA_VERSION;
                }
            }
            view.addJavascriptInterface(new LocalCordovaVersionObject(), "_cordovaNative_CORDOVA_VERSION");

            class LocalAppVersionObject {
                @JavascriptInterface
                public String toString() {
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // Yields name and code, for example "5.4.1 (10122)". If the package lookup
                        // fails, an empty string is returned instead.
                        return info.versionName + " (" + info.versionCode + ")";
                    } catch (PackageManager.NameNotFoundException e) {
                        LOG.e(TAG, "Failed to get app version: " + e);
                        return "";
                    }
                }
            }
            view.addJavascriptInterface(new LocalAppVersionObject(), "_cordovaNative_APP_VERSION");
        } catch (Exception e) {
            LOG.e(TAG, "Failed to add custom JS interfaces: " + e);
        }
    }

    /**
     * Called from init and from every onResume. Repeated calls replace the listener but reuse the
     * base padding stored on the first call, so the padding does not grow.
     */
    private void applyEdgeToEdgeInsets() {
        final View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(getColor(R.color.colorBackground));
            applyInsetsPadding(contentView);
        }
    }

    private void applyInsetsPadding(final View targetView) {
        Insets basePadding = baseInsetsPaddings.computeIfAbsent(targetView, key -> Insets.of(
            key.getPaddingLeft(),
            key.getPaddingTop(),
            key.getPaddingRight(),
            key.getPaddingBottom()
        ));

        // Example: a base top padding of 0 and a status bar inset of 63 px give a top padding of
        // 63 px. Display cutouts are added in the same way.
        ViewCompat.setOnApplyWindowInsetsListener(targetView, (view, insets) -> {
            Insets systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            view.setPadding(
                    basePadding.left + systemInsets.left,
                    basePadding.top + systemInsets.top,
                    basePadding.right + systemInsets.right,
                    basePadding.bottom + systemInsets.bottom
            );
            // Returned unconsumed, so child views still receive the insets.
            return insets;
        });

        // Requests an insets pass now, so the padding applies without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(targetView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.setLogLevel(LOG.ERROR);
        // Done before super.onCreate so the content is laid out under the system bars.
        // applyEdgeToEdgeInsets then pads it back out.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setNavigationBarColor(getColor(R.color.colorPrimaryDark));

        super.onCreate(savedInstanceState);

        final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        if (controller != null) {
            // false selects light bar icons, which suit dark bar backgrounds.
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        }

        if (supportsOnlyPortrait()) {
            // lock to portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String requestedPage = getLaunchUrlFromIntent(getIntent());

        // Created before loadUrl because page messages reach onMessage, which uses eventHandler
        // without checking it for null.
        this.eventHandler = new EventHandler(this);
        this.loadUrl(requestedPage != null ? requestedPage : this.launchUrl);
        checkDebugConfig();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        intentLaunchUrl = getLaunchUrlFromIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // history.length is read asynchronously and arrives as a string. More than one entry goes
        // back in history. One entry, or a result that is not a number, sends the task to the
        // background instead of finishing the activity.
        if (appView != null) {
            appView.getEngine().evaluateJavascript("history.length", result -> {

                try {
                    int stackSize = Integer.parseInt(result);
                    if (stackSize > 1) {
                        appView.backHistory();
                    } else {
                        moveTaskToBack(true);
                    }
                } catch (NumberFormatException ex) {
                    moveTaskToBack(true);
                }

            });
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyEdgeToEdgeInsets();
        updateEnvironmentRibbon(getIntent());
        // The URL is cleared after loading so a later resume does not load it again. When the flag
        // is off it just stays pending.
        if (isDevelopment() && intentLaunchUrl != null) {
            // reset first, so the new load starts from NO_PAGE with the launch screen and spinner
            // shown and any error dialog closed.
            if(eventHandler != null) eventHandler.reset();
            super.loadUrl(intentLaunchUrl);
            intentLaunchUrl = null;
        }

        // The intent's launch URL host takes precedence; the backendEnvironment resource is used
        // only when there is none or it is malformed.
        String backendURL = getBaseUrlFromIntent(getIntent());
        if (backendURL == null) {
            backendURL = getResources().getString(R.string.backendEnvironment);
        }
        // submit keeps the client task's result. The execute that follows waits on it on the same
        // single thread.
        Future<Integer> thresholdFuture = executor.submit(new AppConfigServiceClient(backendURL).getUpdateCheckThreshold());
        String finalBackendURL = backendURL;
        executor.execute(() -> {
            int threshold;
            try {
                final Integer remoteThreshold = thresholdFuture.get();
                // A null or negative threshold falls back to one day. A threshold of 0 makes the
                // check due on every resume.
                threshold = (remoteThreshold != null && remoteThreshold >= 0) ? remoteThreshold : UPDATE_CHECK_THRESHOLD_FALLBACK;
            } catch (ExecutionException | InterruptedException exception) {
                // ignore - just use fallback threshold
                threshold = UPDATE_CHECK_THRESHOLD_FALLBACK;
            }

            // check for updates only every [threshold] milliseconds
            final Calendar calendar = Calendar.getInstance();
            final long current = calendar.getTimeInMillis();
            calendar.add(Calendar.MILLISECOND, -threshold);
            // Example: with threshold 86,400,000 at time T, a check is due when the stored last
            // check is earlier than T minus one day. A missing value reads as 0, so the first run
            // always checks.
            final long thresholdDate = calendar.getTimeInMillis();

            SharedPreferences sp = getSharedPreferences(VersionCheckActivity.VERSION_PREFERENCES, MODE_PRIVATE);
            final long lastCheck = sp.getLong(VersionCheckActivity.VERSION_PREFERENCES_LAST_CHECK, 0);
            if (lastCheck < thresholdDate) {
                SharedPreferences.Editor ed = sp.edit();
                // The timestamp is saved before the update query, so the next query waits a full
                // threshold whatever its outcome.
                ed.putLong(VersionCheckActivity.VERSION_PREFERENCES_LAST_CHECK, current);
                ed.apply();

                ((CrashReporterApplication) getApplication()).isUpdateNecessary(
                        finalBackendURL,
                        () -> startVersionCheckActivity(),
                        () -> {}
                );
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued tasks still run, but no new ones are accepted.
        executor.shutdown();
    }

    public Object onMessage(String id, Object data) {
        // Messages that EventHandler handles return null here; only unrecognized ones reach
        // Cordova's own handling.
        if (!this.eventHandler.onMessage(id, data)) {
            return super.onMessage(id, data);
        }
        return null;
    }

    /**
     * Reached from EventHandler for onReceivedError messages and for a null appView. Code -6
     * selects the timeout title, and every other code selects the default title.
     */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        LOG.e(TAG, "onReceivedError - errorCode: " + errorCode + ", description:" + description + ", failingUrl:" + failingUrl);

        int errorMessageResourceID = errorCode == CORDOVA_WEB_VIEW_IMPL_TIMEOUT_ERROR_CODE ?
                R.string.ErrorLoadingTitleTimeout : R.string.ErrorLoadingTitleDefault;
        this.eventHandler.displayError(
                getText(errorMessageResourceID),
                getText(R.string.ErrorLoadingMessage),
                getText(R.string.ErrorLoadingRetryButtonText)
        );
    }

    public void displayError(final String title, final String message, final String buttonLabel, final boolean exit) {
        // Sends this through EventHandler's dialog, so this path also gets the retry and relaunch
        // buttons.
        this.eventHandler.displayError(title, message, buttonLabel);
    }

    @Override
    public CordovaActivity getCordovaActivity() {
        return this;
    }

    @Override
    public CordovaWebView getAppView() {
        return super.appView;
    }

    @Override
    public String getLaunchURL() {
        return this.launchUrl;
    }

    /**
     * Appends the app version name as a query parameter. Example: page?x=1 with version 5.4.1
     * becomes page?x=1&appVersion=5.4.1, and a URL without "?" gets "?appVersion=". Returns null
     * when there is no launchUrl extra.
     */
    private String getLaunchUrlFromIntent(Intent intent) {
        String requestedPage = null;

        if (intent != null) {
            try {
                Bundle intentBundle = intent.getExtras();
                if (intentBundle != null && intentBundle.containsKey("launchUrl")) {
                    requestedPage = intent.getStringExtra("launchUrl");
                    requestedPage += requestedPage.contains("?") ? "&appVersion=" : "?appVersion=";
                    requestedPage += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.e(TAG, "failed to get launchUrl from intent: " + e);
            }
        }
        return requestedPage;
    }

    /**
     * Keeps only protocol and host, so any port and path are dropped. Returns null when there is
     * no launchUrl extra or the URL is malformed.
     */
    private String getBaseUrlFromIntent(Intent intent) {
        if (intent != null) {
            Bundle intentBundle = intent.getExtras();
            if (intentBundle != null && intentBundle.containsKey("launchUrl")) {
                String launchUrl = intent.getStringExtra("launchUrl");
                try {
                    URL url = new URL(launchUrl);
                    return url.getProtocol() + "://" + url.getHost();
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A null or blank label hides an existing ribbon, and production yields "" so it never shows
     * one. Otherwise the ribbon is created once inside a post to the content root. On every call
     * its text is then updated and it is raised above the web view.
     */
    private void updateEnvironmentRibbon(@Nullable Intent intent) {
        final String shortcutLabel = resolveShortcutLabel(intent);

        if (shortcutLabel == null || shortcutLabel.trim().isEmpty()) {
            if (this.environmentRibbon != null) {
                this.environmentRibbon.setVisibility(View.GONE);
            }
            return;
        }

        final FrameLayout contentRoot = findViewById(android.R.id.content);
        if (contentRoot == null) {
            return;
        }

        contentRoot.post(() -> {
            if (this.environmentRibbon == null) {
                // 0xCCB00020 is an ARGB color, a partly transparent red, and the 45-degree
                // rotation sets it diagonally across the top-end corner.
                this.environmentRibbon = new RibbonView.Builder(this)
                        .setText(shortcutLabel)
                        .setTextColor(Color.WHITE)
                        .setTextSize(12f)
                        .setTextStyle(Typeface.BOLD)
                        .setRibbonBackgroundColor(0xCCB00020)
                        .setRibbonRotation(45)
                        .setPaddingLeft(100f)
                        .setPaddingRight(100f)
                        .build();
                this.environmentRibbon.setElevation(16f);

                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.END | Gravity.TOP
                );
                params.topMargin = dpToPx(12);
                params.rightMargin = dpToPx(12);

                contentRoot.addView(this.environmentRibbon, params);
            }

            this.environmentRibbon.setText(shortcutLabel);
            this.environmentRibbon.setVisibility(View.VISIBLE);
            this.environmentRibbon.bringToFront();
        });
    }

    /**
     * Example: 12 dp at density 2.0 gives 24 px, rounded to the nearest pixel.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        displayMetrics
                )
        );
    }

    /**
     * Matches the base URL exactly against the known constants. A URL that matches none of them
     * gets the null-label string, which is not empty, so the ribbon still shows for it.
     */
    private String resolveShortcutLabel(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }

        String backendURL = getBaseUrlFromIntent(getIntent());
        if (backendURL == null) {
            backendURL = getResources().getString(R.string.backendEnvironment);
        }

        LOG.i(TAG, "Found BACKEND: " + backendURL);
        if (backendURL != null) {
            switch (backendURL) {
                case BACKEND_PR:
                    // no label is displayed if we are in PROD environment
                    return "";
                case BACKEND_DEV:
                    return getString(R.string.shortcut_dt_short_label);
                case BACKEND_EA:
                    return getString(R.string.shortcut_ea_short_label);
                case BACKEND_EK:
                    return getString(R.string.shortcut_ek_short_label);
                case BACKEND_ET:
                    return getString(R.string.shortcut_et_short_label);
            }
        }
        return getString(R.string.shortcut_null_short_label);
    }

    private boolean isDevelopment() {
        return getResources().getBoolean(R.bool.development);
    }

    private boolean supportsOnlyPortrait() {
        return getResources().getBoolean(R.bool.supportsOnlyPortrait);
    }

    /**
     * Asks the backend for a debug crash delay in milliseconds. A non-negative value schedules an
     * uncaught exception on the main thread after that delay, which ends the process. A null or
     * negative value, or a failed request, does nothing.
     */
    private void checkDebugConfig() {
        String backendURL = getBaseUrlFromIntent(getIntent());
        if (backendURL == null) {
            backendURL = getResources().getString(R.string.backendEnvironment);
        }

        Future<Integer> delayFuture = executor.submit(new AppConfigServiceClient(backendURL).getDebugCrashTimer());
        executor.execute(() -> {
            try {
                final Integer delay = delayFuture.get();
                if (delay != null && delay >= 0) {
                    // crash after the given delay
                    LOG.v(TAG, "Crashing the app in " + delay + " milliseconds!");
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> {
                                runOnUiThread(() -> {
                                    // throw null raises a NullPointerException on the UI thread,
                                    // which nothing here catches.
                                    throw null;
                                });
                            },
                            delay
                    );
                }
            } catch (ExecutionException | InterruptedException e) {
                // ignore - do not crash
            }
        });
    }

    /**
     * Finishes this activity after starting VersionCheckActivity, so the new screen takes its
     * place.
     */
    private void startVersionCheckActivity() {
        Intent versionCheckIntent = new Intent(this, VersionCheckActivity.class);
        versionCheckIntent.putExtra("pendingReports", false);
        startActivity(versionCheckIntent);
        finish();
    }
}
