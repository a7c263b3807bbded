/*
 * Cordova plugin whose only handled action, performArtificialCrash, throws an uncaught
 * RuntimeException on the UI thread, which crashes the app; execute returns false for every
 * action, that one included.
 */
package de.cytelix.telrotra.crash_reporter.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class CrashReporterPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("performArtificialCrash")) {
            cordova.getActivity().runOnUiThread(() -> {
                throw new RuntimeException("Artificial crash");
            });
        }
        return false;
    }
}
