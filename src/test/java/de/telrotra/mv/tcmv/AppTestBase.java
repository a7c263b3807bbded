package de.telrotra.mv.tcmv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.robolectric.RuntimeEnvironment;

import de.telrotra.mv.host.AppHost;
import de.telrotra.mv.host.BackendStandIn;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each test runs the app as its start does: the backend stand-in, the device parts, the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final long TIMEOUT = 20000;
    protected BackendStandIn backend;
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        backend = AppHost.backend();
        host = new AppHost(null);
    }

    protected static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user who accepted the privacy notice before. */
    protected static void acceptPrivacy() {
        context().getSharedPreferences("privacyPreferences", 0).edit()
            .putBoolean("privacyPreferencesPolicyAccepted", true).commit();
    }

    protected MainActivity launchMainActivity(String launchUrl) {
        acceptPrivacy();
        host.launch(launchUrl);
        return host.runUntilShown(MainActivity.class, TIMEOUT);
    }

    protected static PluginManager plugins(MainActivity activity) {
        return activity.getAppView().getPluginManager();
    }

    /** Calls a plugin action as the web app's bridge does: from the bridge's own thread. */
    protected static void exec(MainActivity activity, String service, String action, String args) throws InterruptedException {
        Thread bridge = new Thread(() -> plugins(activity).exec(service, action, "callback", args));
        bridge.start();
        bridge.join();
    }

    /** Answers of a plugin call, as the web app's callback would receive them. */
    protected static class Answers extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Answers() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult last() {
            return results.get(results.size() - 1);
        }

        /** The newest answer that is not the "later" placeholder, or null. */
        PluginResult answer() {
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                    return results.get(i);
                }
            }
            return null;
        }
    }

    /** The newest dialog that shows, or null. */
    protected static Dialog shownDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    protected AlertDialog runUntilAlert() {
        host.runUntil(() -> shownDialog() instanceof AlertDialog, TIMEOUT);
        return (AlertDialog) shownDialog();
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
