/*
 * Tracks the web view's load lifecycle with a small status machine driven by messages that
 * MainActivity forwards to onMessage, and turns stalls or load errors into a blocking error
 * dialog. A page start arms a load timer. A page finish swaps it for an initialization timer. An
 * app-ready signal cancels both and hides the launch screen; it comes either from the web app's
 * own message or from a NoNativeJS marker found in the page. Timer tasks post back through a
 * Handler and show an error only if the status still matches the phase they guard. Once an error
 * is recorded, every event except a new page start is ignored until a retry, relaunch or reset
 * moves the status on.
 */
package de.telrotra.mv.tcmv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.webkit.ValueCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.json.JSONObject;

public class EventHandler {
    private static final String TAG = "EventHandler";

    /**
     * Bound to the looper of the thread that constructs this object, so fired timeouts are checked
     * on that thread. displayError also locks on it around the dialog check.
     */
    private final Handler loadTimeoutHandler;
    private CordovaActivity activity;
    private EventSupport eventSupport;
    /**
     * Each timer holds one single-shot task and is null when not armed. A cancelled Timer cannot
     * schedule again, so each start method creates a new one.
     */
    private Timer loadTimeout;
    private Timer initializationTimeout;
    /**
     * URL last reported by onPageStarted. The retry button reloads it, and the button is left out
     * while this is null.
     */
    private String currentURL;
    private LOADING_STATUS status;
    /**
     * Kept so that a second error does not stack another dialog over one that is still visible.
     */
    private AlertDialog alertDialog;

    /**
     * ERROR means an error was recorded and SHOWING_ERROR means its dialog is up. hasErrorStatus
     * treats both alike, and onMessage then ignores everything but onPageStarted.
     */
    private enum LOADING_STATUS {
        NO_PAGE,
        LOADING,
        INITIALIZING,
        ERROR,
        SHOWING_ERROR,
        SHOWING_PAGE
    }

    /**
     * Selects which duration resource a timer reads and which status the fired timer must still
     * find for the timeout to count as an error.
     */
    private enum LOADING_ERROR_TYPE {
        LOAD_TIMEOUT,
        PAGE_INITIALIZATION_TIMEOUT
    }

    /**
     * new Handler() needs a Looper on the current thread, so this must be constructed on a looper
     * thread such as the main thread in onCreate.
     */
    public EventHandler(EventSupport eventSupport) {
        this.loadTimeoutHandler = new Handler();
        this.eventSupport = eventSupport;
        this.activity = eventSupport.getCordovaActivity();
        this.status = LOADING_STATUS.NO_PAGE;
    }

    /**
     * Returns false only for messages it does not recognize, so the caller can pass them on to
     * Cordova. Messages that are ignored during an error still return true. onPageStarted is
     * tested before the error guard so that a reload can always leave an error state.
     */
    public boolean onMessage(String id, Object data) {
        LOG.d(TAG, "onMessage - id: " + id + ", data: " + data);

        final CordovaWebView appView = eventSupport.getAppView();

        if ("onPageStarted".equals(id)) {
            status = LOADING_STATUS.LOADING;
            startLoadTimeout();
            if (data != null) {
                // Concatenation gives the string form of whatever object Cordova passed as the
                // URL.
                this.currentURL = data + "";
            }
        } else if (hasErrorStatus()) {
            LOG.d(TAG, "ignoring event with id: " + id + " after error");
        } else if ("onPageFinished".equals(id)) {
            // A repeated onPageFinished after the app is ready must not drop the status back to
            // INITIALIZING or arm a new initialization timer.
            if (status == LOADING_STATUS.SHOWING_PAGE) {
                LOG.d(TAG, "ignoring event with id: " + id + " in status SHOWING_PAGE");
            } else {
                status = LOADING_STATUS.INITIALIZING;
                // Cancels the load timer and starts the initialization timer, so from here the
                // page has the initialization timeout to report ready.
                onInitializationStarted();
                // evaluateJavascript must be called on the UI thread, hence the hop.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // pages containing the NoNativeJS marker are treated as ready
                        try {
                            android.webkit.WebView view = (android.webkit.WebView) appView.getView();

                            // The callback gets the script result as JSON text, so a match arrives
                            // as the string "true". Any other result leaves the initialization
                            // timer running until the web app sends onAppReady itself.
                            view.evaluateJavascript(
                                    "(function(){return(document.documentElement.innerHTML||'').includes('NoNativeJS')})()",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            LOG.d(TAG, "HTML includes NoNativeJS? - " + s);
                                            if (Boolean.TRUE.toString().equals(s)) {
                                                handleOnAppReady(appView);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            LOG.e(TAG, "onMessage/onPageFinished - failed to evaluate javascript: " + e);
                        }
                    }
                });
            }
        } else if ("onReceivedError".equals(id)) {
            // Setting ERROR first also makes a timeout task that is already posted skip its
            // dialog, because hasErrorCondition accepts only LOADING or INITIALIZING.
            status = LOADING_STATUS.ERROR;
            stopLoadTimeout();
            try {
                // Expects errorCode, description and url keys. A failed cast or a missing key is
                // only logged, no dialog is shown, and the status stays ERROR until the next
                // onPageStarted.
                JSONObject arg = (JSONObject) data;
                this.activity.onReceivedError(arg.getInt("errorCode"), arg.getString("description"), arg.getString("url"));
            } catch (Exception e) {
                LOG.e(TAG, "internal error: " + e);
            }
        } else if ("WebApp".equals(id) && "onAppReady".equals(data)) {
            // The web app's own ready signal; any other data under the WebApp id falls through to
            // return false.
            handleOnAppReady(appView);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reached from onMessage and from the NoNativeJS callback. Both timers are stopped before the
     * null check, so if appView is null the error goes out through activity.onReceivedError with
     * no timer left to fire.
     */
    private void handleOnAppReady(CordovaWebView appView) {
        status = LOADING_STATUS.SHOWING_PAGE;
        stopAllTimeouts();
        if (appView != null) {
            appView.getPluginManager().postMessage("launchscreen", "hide");
        } else {
            status = LOADING_STATUS.ERROR;
            this.activity.onReceivedError(0, "internal error: appView is null", "-");
        }
    }

    /**
     * Records ERROR at once and stops the web view, then builds the dialog on the UI thread. The
     * dialog always has at least one button. If currentURL equals the launch URL it shows only
     * Retry; if currentURL is null it shows only Relaunch; otherwise it shows both. Each button
     * sets LOADING and restarts the spinner. The dialog cannot be cancelled, so the user must
     * choose one.
     */
    public void displayError(final CharSequence title, final CharSequence message, final CharSequence buttonTxt) {
        status = LOADING_STATUS.ERROR;

        final PluginManager pluginManager = this.eventSupport.getAppView().getPluginManager();
        final String launchURL = this.eventSupport.getLaunchURL();

        stopLoading();

        final EventHandler me = this;
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                try {
                    synchronized (me.loadTimeoutHandler) {
                        // If a dialog is already showing, the whole block is skipped, so the
                        // status stays ERROR rather than becoming SHOWING_ERROR.
                        if (me.alertDialog == null || !me.alertDialog.isShowing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(message);
                            builder.setTitle(title);
                            builder.setCancelable(false);
                            if (me.currentURL != null) {
                                builder.setPositiveButton(buttonTxt, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Setting LOADING lets the next onPageStarted and the
                                        // later page events be processed again instead of being
                                        // ignored as post-error events.
                                        me.status = LOADING_STATUS.LOADING;
                                        activity.loadUrl(me.currentURL);
                                        // start spinner
                                        pluginManager.postMessage("spinner", "start");
                                    }
                                });
                            }
                            if (me.currentURL == null || !me.currentURL.equals(launchURL)) {
                                builder.setNeutralButton(activity.getText(R.string.ErrorLoadingRelaunchButtonText),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                me.eventSupport.getLaunchURL();
                                                activity.loadUrl(launchURL);
                                                me.status = LOADING_STATUS.LOADING;
                                                // start spinner
                                                pluginManager.postMessage("spinner", "start");
                                            }
                                        });
                            }
                            // hide spinner
                            pluginManager.postMessage("spinner", "hide");

                            me.alertDialog = builder.create();
                            me.alertDialog.show();
                            me.status = LOADING_STATUS.SHOWING_ERROR;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while building or showing the dialog finishes the activity.
                    activity.finish();
                }
            }
        });
    }

    /**
     * Called before loading a URL from a new intent. It returns to NO_PAGE, closes an open dialog,
     * and shows the launch screen and spinner again. It does not cancel timers; the next
     * onPageStarted replaces the load timer.
     */
    public void reset() {
        status = LOADING_STATUS.NO_PAGE;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        final CordovaWebView appView = eventSupport.getAppView();
        if (appView != null) {
            appView.getPluginManager().postMessage("launchscreen", "show");
            appView.getPluginManager().postMessage("spinner", "start");
        }
    }

    /**
     * Restarting cancels the previous load timer, so each onPageStarted gets a fresh full timeout.
     */
    private void startLoadTimeout() {
        stopLoadTimeout();
        this.loadTimeout = new Timer();
        TimerTask task = getLoadTimeoutTask(activity.getText(R.string.ErrorLoadingTitleTimeout),
                LOADING_ERROR_TYPE.LOAD_TIMEOUT);
        this.loadTimeout.schedule(task, getTimeoutMillis(LOADING_ERROR_TYPE.LOAD_TIMEOUT));
    }

    /**
     * Builds the task for both kinds of timeout. The task runs on the Timer's own thread and only
     * posts. The status check happens when the posted Runnable runs, so an app-ready or error that
     * arrives in between suppresses the dialog.
     */
    private TimerTask getLoadTimeoutTask(final CharSequence title, final LOADING_ERROR_TYPE errorType) {
        EventHandler me = this;
        return new TimerTask() {
            public void run() {
                me.loadTimeoutHandler.post(new Runnable() {
                    public void run() {
                        if (hasErrorCondition(errorType)) {
                            me.displayError(
                                    title,
                                    activity.getText(R.string.ErrorLoadingMessage),
                                    activity.getText(R.string.ErrorLoadingRetryButtonText)
                            );
                        }
                    }
                });
            }
        };
    }

    private void stopAllTimeouts() {
        stopLoadTimeout();
        stopInitializationTimeout();
    }

    private void stopInitializationTimeout() {
        if (this.initializationTimeout != null) {
            this.initializationTimeout.cancel();
            this.initializationTimeout = null;
        }
    }

    private void startInitializationTimeout() {
        this.stopInitializationTimeout();
        this.initializationTimeout = new Timer();
        TimerTask task = getLoadTimeoutTask(
                activity.getText(R.string.ErrorLoadingTitleInitialization),
                LOADING_ERROR_TYPE.PAGE_INITIALIZATION_TIMEOUT
        );
        this.initializationTimeout.schedule(task, getTimeoutMillis(LOADING_ERROR_TYPE.PAGE_INITIALIZATION_TIMEOUT));
    }

    private void stopLoadTimeout() {
        if (this.loadTimeout != null) {
            this.loadTimeout.cancel();
            this.loadTimeout = null;
        }
    }

    private void onInitializationStarted() {
        this.stopLoadTimeout();
        this.startInitializationTimeout();
    }

    /**
     * Example: a load timer firing after onPageFinished finds INITIALIZING and returns false,
     * while an initialization timer firing at that point returns true.
     */
    private boolean hasErrorCondition(LOADING_ERROR_TYPE errorType) {
        LOG.d(TAG, "hasErrorCondition: " + errorType + ", status: " + status);
        switch (errorType) {
            case LOAD_TIMEOUT:
                return status == LOADING_STATUS.LOADING;
            case PAGE_INITIALIZATION_TIMEOUT:
                return status == LOADING_STATUS.INITIALIZING;
            default:
                // for unknown errors always display error
                return true;
        }
    }

    private boolean hasErrorStatus() {
        return status == LOADING_STATUS.ERROR || status == LOADING_STATUS.SHOWING_ERROR;
    }

    /**
     * The resources hold seconds, so a value of 30 becomes 30000 ms. Anything other than
     * PAGE_INITIALIZATION_TIMEOUT uses the page load value.
     */
    private int getTimeoutMillis(LOADING_ERROR_TYPE errorType) {
        Resources resources = this.activity.getResources();
        int timeoutSeconds;

        switch (errorType) {
            case PAGE_INITIALIZATION_TIMEOUT:
                timeoutSeconds = resources.getInteger(R.integer.timoutWebAppInitialization);
                break;
            case LOAD_TIMEOUT:
            default:
                timeoutSeconds = resources.getInteger(R.integer.timoutPageLoad);
        }
        return timeoutSeconds * 1000;
    }

    /**
     * Stops both the Cordova view and the underlying Android WebView. Any Throwable, such as a
     * null view or a failed cast, is only logged, so displayError still goes on to show its
     * dialog.
     */
    private void stopLoading() {
        try {
            final CordovaWebView appView = eventSupport.getAppView();
            appView.stopLoading();
            android.webkit.WebView view = (android.webkit.WebView) appView.getView();
            view.stopLoading();
        } catch (Throwable e) {
            LOG.e(TAG, "failed to stop loading; error: " + e);
        }
    }

}
