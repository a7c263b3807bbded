/*
 * Tests MainActivity as the web app's shell after consent: what it loads and exposes to the
 * WebView, the environment ribbon, and back navigation. It also covers how page events and load
 * errors are handled, and the LaunchScreen and WebApp plugins. Page events are fed through
 * onMessage, and Robolectric's WebView shadow records loaded URLs and evaluated JavaScript.
 */
package de.telrotra.mv.tcmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.skydoves.androidribbon.RibbonView;

import de.telrotra.mv.tcmv.plugin.LaunchScreen;

import java.lang.reflect.Field;
import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The web app shell: MainActivity, its page-load supervision and the two plugins of its own. */
public class WebShellTest extends AppTestBase {

    private static WebView webView(MainActivity main) {
        return (WebView) main.getAppView().getView();
    }

    @Test
    public void loadsTheConfiguredContentWithTheNativeVersionObjectsInPortrait() {
        MainActivity main = launchMainActivity(null);
        WebView web = webView(main);
        // Without a launch URL the configured start page loads. Each native version object is a
        // JavaScript interface whose toString gives its version.
        assertEquals("https://localhost/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("14.0.1", shadowOf(web).getJavascriptInterface("_cordovaNative_CORDOVA_VERSION").toString());
        assertEquals("5.4.1 (10122)", shadowOf(web).getJavascriptInterface("_cordovaNative_APP_VERSION").toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void launchUrlIsLoadedWithTheAppVersionAndLabelsItsEnvironment() {
        MainActivity main = launchMainActivity("https://ea.test.backend.example/app/");
        // A launch URL gets the app version added as a query parameter, and for this URL the
        // ribbon reads EA.
        assertEquals("https://ea.test.backend.example/app/?appVersion=5.4.1", shadowOf(webView(main)).getLastLoadedUrl());
        // The ribbon is added after the page loads, so the test waits for it.
        host.runUntil(() -> ribbon(main) != null, TIMEOUT);
        assertEquals("EA", ribbon(main).getText().toString());
        assertEquals(View.VISIBLE, ribbon(main).getVisibility());
    }

    @Test
    public void productionBackendHasNoRibbon() {
        MainActivity prod = launchMainActivity("https://www.backend.example/app/");
        // Waits for quiet so that a ribbon added late would be seen; for this URL none is added.
        host.runUntilQuiet(300, TIMEOUT);
        assertNull(ribbon(prod));
    }

    @Test
    public void defaultBackendIsLabelled() {
        MainActivity main = launchMainActivity(null);
        host.runUntil(() -> ribbon(main) != null, TIMEOUT);
        assertEquals("LOCAL", ribbon(main).getText().toString());
    }

    private static RibbonView ribbon(MainActivity main) {
        // The ribbon is a direct child of the content frame and is found by type, not by id.
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RibbonView) {
                return (RibbonView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void backGoesBackInTheHistoryOrMovesTheTaskToTheBack() {
        MainActivity main = launchMainActivity(null);
        WebView web = webView(main);
        shadowOf(web).setCanGoBack(true);
        // Back first asks the page for history.length. A length of 2 goes back in the WebView,
        // while a length of 1 moves the task to the back.
        main.onBackPressed();
        assertEquals("history.length", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void pageMarkedNoNativeJsIsReadyWhenFinished() {
        MainActivity main = launchMainActivity(null);
        main.onMessage("onPageStarted", "https://localhost/page");
        main.onMessage("onPageFinished", "https://localhost/page");
        host.step();
        // After the page finishes, the shell evaluates a script on it that contains NoNativeJS.
        assertTrue(shadowOf(webView(main)).getLastEvaluatedJavascript().contains("NoNativeJS"));
    }

    @Test
    public void loadErrorShowsRetryAndRelaunchAndLaterEventsAreIgnored() throws Exception {
        MainActivity main = launchMainActivity(null);
        WebView web = webView(main);
        main.onMessage("onPageStarted", "https://localhost/other");
        JSONObject error = new JSONObject().put("errorCode", -2).put("description", "no host").put("url", "https://localhost/other");
        // Error -2 on a page other than the launch page shows a dialog that offers both Retry and
        // Relaunch.
        main.onMessage("onReceivedError", error);
        AlertDialog dialog = runUntilAlert();
        assertEquals("Loading failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Relaunch", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // While the error dialog shows, a finished event for the same page evaluates no new
        // script.
        String evaluated = shadowOf(web).getLastEvaluatedJavascript();
        main.onMessage("onPageFinished", "https://localhost/other");
        host.step();
        assertEquals(evaluated, shadowOf(web).getLastEvaluatedJavascript());

        // Retry loads the failed URL again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("https://localhost/other", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void timeoutErrorOfTheLaunchPageOffersRetryOnly() throws Exception {
        MainActivity main = launchMainActivity(null);
        main.onMessage("onPageStarted", main.getLaunchURL());
        // Error -6 on the launch page gives the timeout title and hides Relaunch, leaving only
        // Retry.
        main.onReceivedError(-6, "timeout", main.getLaunchURL());
        AlertDialog dialog = runUntilAlert();
        assertEquals("The connection timed out", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void launchScreenShowsAtStartUntilTheWebAppIsReady() throws Exception {
        // a fresh process
        for (String name : new String[]{"firstShow", "splashDialog", "spinnerDialog"}) {
            Field field = LaunchScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("firstShow") ? Boolean.TRUE : null);
        }
        MainActivity main = launchMainActivity(null);
        // The splash is a plain Dialog and the spinner a ProgressDialog; while they show, the web
        // view stays invisible.
        host.runUntil(() -> showing(ProgressDialog.class) != null, TIMEOUT);
        Dialog splash = showingSplash();
        assertNotNull(splash);
        assertEquals(View.INVISIBLE, webView(main).getVisibility());

        Answers answers = new Answers();
        // onAppReady answers OK at once, but the splash and spinner close only after another
        // second and a step.
        plugins(main).getPlugin("WebApp").execute("onAppReady", new JSONArray(), answers);
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
        host.advance(Duration.ofSeconds(1));
        host.step();
        assertFalse(splash.isShowing());
        assertNull(showing(ProgressDialog.class));

        // After start, two steps show both dialogs again. Hide then closes only the spinner, and
        // stop makes the web view visible.
        plugins(main).postMessage("spinner", "start");
        host.step();
        host.step();
        assertNotNull(showingSplash());
        assertNotNull(showing(ProgressDialog.class));
        plugins(main).postMessage("spinner", "hide");
        host.step();
        assertNull(showing(ProgressDialog.class));
        assertNotNull(showingSplash());
        plugins(main).postMessage("spinner", "stop");
        assertEquals(View.VISIBLE, webView(main).getVisibility());
    }

    private static Dialog showingSplash() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // An exact class match, so subclasses such as AlertDialog or ProgressDialog never
            // count as the splash.
            if (dialog.isShowing() && dialog.getClass() == Dialog.class) {
                return dialog;
            }
        }
        return null;
    }

    private static Dialog showing(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && type.isInstance(dialog)) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void webAppPluginAnswersTheAppVersionAndRejectsUnknownActions() throws Exception {
        MainActivity main = launchMainActivity(null);
        Answers answers = new Answers();
        assertTrue(plugins(main).getPlugin("WebApp").execute("getAppVersion", new JSONArray(), answers));
        assertEquals("5.4.1", answers.last().getStrMessage());
        // execute returns false for an unknown action, which Cordova treats as an action that was
        // not handled.
        assertFalse(plugins(main).getPlugin("WebApp").execute("other", new JSONArray(), answers));
    }
}
