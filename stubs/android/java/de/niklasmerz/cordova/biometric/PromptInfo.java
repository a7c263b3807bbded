/*
 * Stand-in for the prompt options of the app's own variant of the fingerprint plugin: texts and
 * the device-credential choice, carried from the plugin's arguments into an intent bundle and back.
 */
package de.niklasmerz.cordova.biometric;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromptInfo {
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String DESCRIPTION = "description";
    private static final String CANCEL_BUTTON_TITLE = "cancelButtonTitle";
    private static final String DISABLE_BACKUP = "disableBackup";

    private final Bundle bundle;

    private PromptInfo(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getTitle() {
        return bundle.getString(TITLE);
    }

    public String getSubtitle() {
        return bundle.getString(SUBTITLE);
    }

    public String getDescription() {
        return bundle.getString(DESCRIPTION);
    }

    public String getCancelButtonTitle() {
        return bundle.getString(CANCEL_BUTTON_TITLE);
    }

    /** The lock-screen PIN, pattern or password may stand in unless backup is disabled. */
    public boolean isDeviceCredentialAllowed() {
        return !bundle.getBoolean(DISABLE_BACKUP);
    }

    public static class Builder {
        private final Bundle bundle;

        public Builder() {
            this(new Bundle());
        }

        public Builder(Bundle bundle) {
            this.bundle = new Bundle(bundle);
        }

        /** Takes the options object that the web app passes as the first argument. */
        public void parseArgs(JSONArray args) {
            JSONObject options = args.optJSONObject(0);
            if (options == null) {
                return;
            }
            for (String key : new String[]{TITLE, SUBTITLE, DESCRIPTION, CANCEL_BUTTON_TITLE}) {
                if (options.has(key)) {
                    bundle.putString(key, options.optString(key));
                }
            }
            if (options.has(DISABLE_BACKUP)) {
                bundle.putBoolean(DISABLE_BACKUP, options.optBoolean(DISABLE_BACKUP));
            }
        }

        public PromptInfo build() {
            return new PromptInfo(new Bundle(bundle));
        }
    }
}
