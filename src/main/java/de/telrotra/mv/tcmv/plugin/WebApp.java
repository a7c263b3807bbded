/*
 * Serves two actions to the web page. "getAppVersion" returns the installed package's versionName,
 * and "onAppReady" broadcasts a message to the other plugins before reporting success. Both post
 * their work to the UI thread and return true at once, so results arrive later through the
 * CallbackContext.
 */
package de.telrotra.mv.tcmv.plugin;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova Plugin - Allgemein:
 * Webseite (index.html) kann auf bestimmte Cordova-Callbacks reagieren
 * <p>
 * Funktionen:
 * - `getAppVersion`: gibt Versionsnummer der App zurück
 * - `onAppReady`: meldet den anderen Plugins, dass die WebApp bereit ist
 */
public class WebApp extends CordovaPlugin {
    /**
     * Sent as the message id, so each plugin's onMessage receives id "WebApp" with data
     * "onAppReady". LaunchScreen does not react to this id.
     */
    private static final String WEB_APP = "WebApp";
    // Callbacks
    private static final String GET_APP_VERSION = "getAppVersion";
    private static final String ON_APP_READY = "onAppReady";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        if (GET_APP_VERSION.equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getPackageInfo throws when the package is not found; the catch passes
                        // the exception message to the error callback.
                        callbackContext.success(
                                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        } else if (ON_APP_READY.equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every plugin sees the message before the page's success callback is queued.
                    cordova.onMessage(WEB_APP, ON_APP_READY);
                    callbackContext.success();
                }
            });
            return true;

        }
        // False tells Cordova the action is unknown, and the call is reported to JavaScript as an
        // invalid action.
        return false;
    }
}
