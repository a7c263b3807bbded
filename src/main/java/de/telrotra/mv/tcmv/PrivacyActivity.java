/*
 * Shows a privacy-policy consent screen once and then hands off to MainActivity. onCreate reads a
 * stored acceptance flag and forwards at once when it is set. Otherwise it picks a language from
 * the backend's supported list. createPrivacyPolicy then fetches the title, policy HTML, switch
 * label and button label in parallel on a shared thread pool and builds the layout on the UI
 * thread. Accepting stores the flag, so later launches skip the screen, and launch extras are
 * passed on to MainActivity.
 */
package de.telrotra.mv.tcmv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import de.telrotra.mv.tcmv.backend.ConfigurationServiceClient;
import de.telrotra.mv.tcmv.backend.LanguageServiceClient;
import de.telrotra.mv.tcmv.backend.TextServiceClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PrivacyActivity extends AppCompatActivity {

    private static final String TAG = "PrivacyActivity";

    private static final String FALLBACK_LANGUAGE = "en";
    private static final String PRIVACY_PREFERENCES = "privacyPreferences";
    private static final String PRIVACY_PREFERENCES_POLICY_ACCEPTED = "privacyPreferencesPolicyAccepted";
    /**
     * The policy HTML is inserted as a format argument, so a '%' inside it is not parsed as a
     * format specifier; the zero margin and padding let the text sit flush in the WebView.
     */
    private static final String WEB_VIEW_HTML_TEMPLATE = "<html><body style=\"margin: 0px; padding: 0px\">%s</body></html>";
    /**
     * Runs every backend fetch and every task that blocks waiting on them; createPrivacyPolicy
     * alone uses four fetch threads plus one waiter.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);
    private String backendUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window draws edge to edge; applyEdgeToEdgeInsets
        // later adds the system-bar space back as padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);

        String inAppBaseUrl = getBaseUrlFromIntent(getIntent());
        backendUrl = inAppBaseUrl != null ? inAppBaseUrl : this.getResources().getString(R.string.backendEnvironment);

        SharedPreferences preferences = getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE);
        // Defaults to false, so a first launch or cleared app data shows the policy; when already
        // accepted, this activity never sets a layout.
        if (preferences.getBoolean(PRIVACY_PREFERENCES_POLICY_ACCEPTED, false)) {
            startMainActivity();
        } else {
            ConfigurationServiceClient configurationServiceClient = new ConfigurationServiceClient(backendUrl);
            // The list is fetched on a pool thread, and the next task blocks on it there, so the
            // UI thread never waits.
            Future<List<String>> supportedLanguages =
                executor.submit(configurationServiceClient.getSupportedLanguages());
            executor.execute(
                () -> {
                    try {
                        String currentLanguage = Locale.getDefault().getLanguage();
                        // Only the language code is compared, so a device set to "fr" with a list
                        // lacking "fr" falls back to "en"; a failed fetch also ends in "en".
                        if (!supportedLanguages.get().contains(currentLanguage)) {
                            currentLanguage = FALLBACK_LANGUAGE;
                        }
                        // Copied into an effectively final local because the lambda cannot capture
                        // the reassigned variable.
                        String finalCurrentLanguage = currentLanguage;
                        runOnUiThread(() -> createPrivacyPolicy(finalCurrentLanguage));
                    } catch (ExecutionException | InterruptedException e) {
                        // Supported languages unavailable - use fallback language
                        runOnUiThread(() -> createPrivacyPolicy(FALLBACK_LANGUAGE));
                    }
                });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyEdgeToEdgeInsets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * apply() writes asynchronously, but the in-memory preferences are updated at once, so a read
     * on the next launch already sees true.
     */
    public void onClickAccept(View v) {
        SharedPreferences preferences = getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(PRIVACY_PREFERENCES_POLICY_ACCEPTED, true);
        preferencesEditor.apply();
        startMainActivity();
    }

    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(PrivacyActivity.this, MainActivity.class);
        // Forwarding the extras keeps launchUrl and any other launch data available to
        // MainActivity.
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            mainActivityIntent.putExtras(intentExtras);
        }
        startActivity(mainActivityIntent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * The futures are stored in a fixed order and read back by index 0..3, so reordering the list
     * requires changing those indexes too. Any fetch failure replaces the whole screen with a
     * retry dialog.
     */
    private void createPrivacyPolicy(String language) {
        LanguageServiceClient languageServiceClient = new LanguageServiceClient(backendUrl);
        TextServiceClient textServiceClient = new TextServiceClient(backendUrl);
        List<Future<String>> privacyPolicyServices = new ArrayList<>();
        for (Callable<String> service : Arrays.asList(
            languageServiceClient.getPrivacyTitle(language),
            textServiceClient.getPrivacyText(language),
            languageServiceClient.getPrivacySwitch(language),
            languageServiceClient.getPrivacyButton(language))) {
            privacyPolicyServices.add(executor.submit(service));
        }
        executor.execute(
            () -> {
                try {
                    // Each get() blocks this pool thread until its fetch completes; the first
                    // failure skips the remaining reads and goes to the dialog.
                    String title = privacyPolicyServices.get(0).get();
                    String text = privacyPolicyServices.get(1).get();
                    String switchText = privacyPolicyServices.get(2).get();
                    String buttonText = privacyPolicyServices.get(3).get();

                    runOnUiThread(
                        () -> {
                            // The layout is set only after all four texts have arrived; before
                            // that, applyEdgeToEdgeInsets from onResume found no views, hence the
                            // re-apply right after.
                            setContentView(R.layout.privacy_activity);
                            // Force re-apply insets after layout replacement
                            applyEdgeToEdgeInsets();
                            Switch privacySwitch = findViewById(R.id.privacy_accept_switch);
                            // The accept button's enabled state follows the switch, so the user
                            // must turn the switch on before accepting.
                            privacySwitch.setOnCheckedChangeListener(
                                (buttonView, isChecked) -> {
                                    Button button = findViewById(R.id.privacy_accept_button);
                                    button.setEnabled(isChecked);
                                });

                            // Set Texts
                            TextView titleTextView = findViewById(R.id.privacy_title);
                            titleTextView.setText(title);
                            WebView webview = findViewById(R.id.privacy_web_view);
                            webview.setBackgroundColor(Color.TRANSPARENT);
                            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            // The HTML is encoded as UTF-8 and passed as base64, so non-ASCII
                            // characters and '#' or '%' in the policy reach the WebView unchanged.
                            webview.loadData(Base64.encodeToString(String.format(WEB_VIEW_HTML_TEMPLATE, text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");

                            Switch acceptSwitch = findViewById(R.id.privacy_accept_switch);
                            acceptSwitch.setText(switchText);
                            Button acceptButton = findViewById(R.id.privacy_accept_button);
                            acceptButton.setText(buttonText);
                        });
                } catch (ExecutionException | InterruptedException e) {
                    // Technical issue - show retry dialog
                    runOnUiThread(
                        () -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.ErrorLoadingMessage);
                            builder.setTitle(R.string.ErrorLoadingTitleTimeout);
                            // Not cancelable, so the retry button, which recreates the activity
                            // and reruns onCreate including the language lookup, is the only way
                            // out.
                            builder.setCancelable(false);
                            // Retry button
                            builder.setPositiveButton(
                                R.string.ErrorLoadingRetryButtonText,
                                (dialog, which) -> {
                                    // Retry app launch
                                    recreate();
                                });

                            // Show dialog if activity is still alive
                            if (!isFinishing()) {
                                builder.show();
                            }
                        });
                }
            });
    }

    /**
     * Keeps only the protocol and host of launchUrl, dropping any port, path and query; it returns
     * null when there are no extras, no such key or a malformed URL.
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
                    } catch (MalformedURLException ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * Holds each view's padding from before any insets were added; weak keys let views from a
     * replaced layout be collected.
     */
    private final Map<View, Insets> baseInsetsPaddings = new WeakHashMap<>();

    /**
     * Each view is looked up and skipped when absent; the root gets left, top and right insets,
     * the accept area only the bottom one.
     */
    private void applyEdgeToEdgeInsets() {
        View rootLayout = findViewById(R.id.privacy_root);
        if (rootLayout != null) {
            applyInsetsPadding(rootLayout, true, true, true, false);
        }

        View acceptLayout = findViewById(R.id.privacy_accept_layout);
        if (acceptLayout != null) {
            applyInsetsPadding(acceptLayout, false, false, false, true);
        }
    }

    private void applyInsetsPadding(View view, boolean left, boolean top, boolean right, boolean bottom) {
        // computeIfAbsent captures the padding only the first time a view is seen, so repeated
        // calls do not stack insets: a base top of 16 with a 24 px status bar gives 40 every time,
        // not 64.
        Insets basePadding = baseInsetsPaddings.computeIfAbsent(
            view, v -> Insets.of(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()));

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // Union of system bars and display cutout, so the padding also clears a cutout on the
            // chosen sides.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            v.setPadding(
                basePadding.left + (left ? systemBars.left : 0),
                basePadding.top + (top ? systemBars.top : 0),
                basePadding.right + (right ? systemBars.right : 0),
                basePadding.bottom + (bottom ? systemBars.bottom : 0));

            // Returned unconsumed, so child views still receive the insets.
            return insets;
        });

        // Requests a new dispatch so the listener just set runs even when insets were already
        // delivered to this view.
        ViewCompat.requestApplyInsets(view);
    }
}
