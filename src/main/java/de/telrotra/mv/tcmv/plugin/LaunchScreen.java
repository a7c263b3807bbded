/*
 * Covers the web view with a full-screen, non-cancelable dialog that shows a centred logo on a
 * background colour taken from the preferences. A transparent spinner dialog can be laid over it.
 * pluginInitialize hides the web view and stores the logo drawable id in the "LogoDrawableId"
 * preference. It shows the screen only on the first initialisation in the process, because the
 * firstShow flag is static. After that, "launchscreen" and "spinner" messages in onMessage show,
 * fade out or stop the screen, and pause or destroy removes it at once. splashDialog and
 * spinnerDialog are static, so every plugin instance shares them, and all view work is posted to
 * the UI thread.
 */
package de.telrotra.mv.tcmv.plugin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import de.telrotra.mv.tcmv.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a launch screen with a logo and an optional spinner until the web app hides it.
 */
public class LaunchScreen extends CordovaPlugin {

    private final static String LOG_TAG = "LaunchScreen";

    /**
     * Fraction of the display width given to the logo. On a screen 1080 px wide, portrait gives
     * floor(1080 * 0.8) = 864 px and landscape gives floor(1080 * 0.5) = 540 px.
     */
    private static final float LOGO_SIZE_FACTOR_PORTRAIT = 0.8f;
    private static final float LOGO_SIZE_FACTOR_LANDSCAPE = 0.5f;

    // Duration for cross fade.
    private static final int FADE_DURATION = 500;

    /**
     * Static, so it keeps its value when the plugin object is created again in the same process.
     */
    private static boolean firstShow = true;

    // Helper objects
    private static Dialog splashDialog;
    /**
     * Set to null whenever the spinner is dismissed or cancelled, so a non-null value means a
     * spinner was built and not yet removed.
     */
    private static ProgressDialog spinnerDialog;
    private ImageView launchScreenImageView;
    /**
     * Root view of the splash dialog. When it is null, removeLaunchScreen skips the fade and
     * dismisses the dialog directly.
     */
    private RelativeLayout launchScreenContentView;

    /**
     * Executed when the application is pausing
     */
    @Override
    public void onPause(boolean multitasking) {
        // Passing true skips the 500 ms fade, so the dialog is dismissed in the posted runnable
        // without waiting for an animation.
        removeLaunchScreen(true);
    }

    /**
     * Called when the activity is to be shut down
     */
    @Override
    public void onDestroy() {
        removeLaunchScreen(true);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Handles no actions itself; the launch screen is driven only through onMessage and the
        // lifecycle callbacks.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Both branches call data.toString(), so messages with these ids need non-null data.
        if ("launchscreen".equals(id)) {
            // Any payload other than "hide" shows the screen again; showLaunchScreen ignores the
            // call while the dialog is already showing.
            if ("hide".equals(data.toString())) {
                removeLaunchScreen(false);
            } else {
                showLaunchScreen();
            }
        } else if ("spinner".equals(id)) {
            if ("stop".equals(data.toString())) {
                // "stop" only makes the web view visible again after pluginInitialize hid it. It
                // leaves the spinner and the launch screen in place.
                webView.getView().setVisibility(android.view.View.VISIBLE);
            } else if ("hide".equals(data.toString())) {
                stopSpinner();
            } else if ("start".equals(data.toString())) {
                // startSpinner only acts while the splash dialog is showing, so the launch screen
                // is requested first.
                showLaunchScreen();
                startSpinner();
            }
        } else if ("onReceivedError".equals(id)) {
            // After a load error only the spinner goes away; the launch screen stays up.
            stopSpinner();
        }
        // Returning null lets the message go on to the other plugins.
        return null;
    }

    /**
     * Removes the launch screen, either immediately or with a fade-out animation.
     */
    private void removeLaunchScreen(final boolean forceHideImmediately) {
        // Posted to the UI thread, so the removal happens after this method returns and not during
        // the call.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                stopSpinner();
                if (splashDialogIsShowing()) {
                    // Fade out unless an immediate removal is requested.
                    if (!forceHideImmediately && launchScreenContentView != null) {
                        // Create and start the animation for the splash screen
                        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setInterpolator(new DecelerateInterpolator());
                        fadeOut.setDuration(FADE_DURATION);
                        launchScreenContentView.setAnimation(fadeOut);
                        launchScreenContentView.startAnimation(fadeOut);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                stopSpinner();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Checked again because an immediate removal, for example from
                                // onPause, can dismiss the dialog during the fade.
                                // dismissSplashDialog would otherwise call dismiss on a null
                                // splashDialog.
                                if (splashDialogIsShowing()) {
                                    dismissSplashDialog();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } else {
                        // If the splash screen should be immediately removed.
                        dismissSplashDialog();
                    }
                }
            }
        });
    }

    /**
     * Checks whether the splash screen dialog is currently displayed.
     */
    private boolean splashDialogIsShowing() {
        return (splashDialog != null && splashDialog.isShowing());
    }

    /**
     * Dismiss the last shown splash screen dialog
     */
    private void dismissSplashDialog() {
        try {
            // An IllegalArgumentException from dismiss is only logged. The finally block still
            // clears both references, so the next show builds a new dialog.
            splashDialog.dismiss();
        } catch (IllegalArgumentException e) {
            LOG.e(LOG_TAG, "Could not dismiss splashDialog.", e);
        } finally {
            splashDialog = null;
            launchScreenContentView = null;
        }
    }


    @Override
    protected void pluginInitialize() {

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The web view stays invisible until a "spinner" message with data "stop" makes it
                // visible again.
                webView.getView().setVisibility(android.view.View.INVISIBLE);
            }
        });

        // Zero means no id is configured. The id is then looked up by resource name and stored for
        // showLaunchScreen. If getIdentifier finds no such drawable it returns 0, and then no
        // launch screen is ever shown.
        final int logoDrawableId = preferences.getInteger("LogoDrawableId", 0);

        if (0 == logoDrawableId) {
            final int drawableId = cordova.getActivity().getResources().getIdentifier("ic_launch_screen_logo", "drawable", cordova.getActivity().getPackageName());
            preferences.set("LogoDrawableId", drawableId);
        }

        // Cleared after the first call, so later initialisations in the same process show nothing
        // on their own.
        if (firstShow) {
            showLaunchScreen();
        }
        firstShow = false;
    }

    /**
     * Shows the launch screen dialog.
     */
    private void showLaunchScreen() {
        // Preferences are read again on each call, so changes take effect the next time the screen
        // is shown.
        if (!splashDialogIsShowing()) {
            final boolean showSplashScreenSpinner = preferences.getBoolean("ShowSplashScreenSpinner", true);
            final int logoDrawableId = preferences.getInteger("LogoDrawableId", 0);
            final int launchScreenBGColor = preferences.getInteger("LaunchScreenBGColor", Color.WHITE);

            // With an id of 0 no dialog is created, and the web view stays hidden until a "stop"
            // message.
            if (0 != logoDrawableId) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = webView.getContext();
                        launchScreenImageView = new ImageView(context);
                        launchScreenImageView.setImageResource(logoDrawableId);
                        final LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        launchScreenImageView.setLayoutParams(logoLayoutParams);
                        launchScreenImageView.setBackgroundColor(Color.TRANSPARENT);
                        launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        launchScreenImageView.setAdjustViewBounds(true);
                        // scaleLogo reads launchScreenImageView, so the view must be assigned
                        // before this call.
                        scaleLogo();

                        splashDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

                        // Keep fullscreen mode if the activity is fullscreen
                        final int currentFlags = cordova.getActivity().getWindow().getAttributes().flags;
                        // Copies the activity's FLAG_FULLSCREEN onto the dialog window so both
                        // windows match in fullscreen state.
                        if ((currentFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                            splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }

                        launchScreenContentView = new RelativeLayout(context);
                        launchScreenContentView.setBackgroundColor(launchScreenBGColor);
                        launchScreenContentView.setGravity(Gravity.CENTER);
                        launchScreenContentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        launchScreenContentView.addView(launchScreenImageView);

                        splashDialog.setContentView(launchScreenContentView);
                        // Not cancelable, so the back key cannot close it; only
                        // dismissSplashDialog does.
                        splashDialog.setCancelable(false);
                        splashDialog.show();

                        // Show the spinner if enabled in the preferences
                        if (showSplashScreenSpinner) {
                            // Runs after show() on the UI thread, so the isShowing check in
                            // startSpinner sees the new dialog.
                            startSpinner();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the spinner
     */
    private void startSpinner() {
        // This check runs on the calling thread, before anything is posted.
        if (splashDialog != null && splashDialog.isShowing()) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Remove an exist spinnerDialog
                    stopSpinner();

                    final Context context = webView.getContext();
                    final Point displaySize = getDisplaySize();

                    // A plain ProgressDialog is used only as a window; its own content is replaced
                    // further down.
                    spinnerDialog = new ProgressDialog(context);

                    spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            spinnerDialog = null;
                        }
                    });
                    spinnerDialog.setCancelable(false);
                    spinnerDialog.setIndeterminate(true);

                    final LinearLayout spinnerLayout = new LinearLayout(context);
                    spinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    spinnerLayout.setOrientation(LinearLayout.VERTICAL);

                    spinnerLayout.setMinimumWidth(displaySize.x);
                    // The layout is at least as large as the display, so the spinner is placed
                    // relative to the whole screen.
                    spinnerLayout.setMinimumHeight(displaySize.y);

                    // empty upper half
                    final LinearLayout upperSpacerLayout = new LinearLayout(context);
                    upperSpacerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

                    // add upperSpacerLayout to the spinnerLayout
                    spinnerLayout.addView(upperSpacerLayout);

                    // spinner container
                    final RelativeLayout spinnerContainerLayout = new RelativeLayout(context);
                    // The spacer and this container both have weight 1, so each takes half the
                    // height. On a screen 1920 px tall the container covers 960 to 1920, and the
                    // spinner is centred near 1440 px.
                    spinnerContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                    spinnerContainerLayout.setGravity(Gravity.CENTER);

                    // spinner
                    final ProgressBar spinner = new ProgressBar(context);

                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                    spinner.setLayoutParams(layoutParams);
                    spinner.setBackgroundColor(Color.TRANSPARENT);
                    // Tint comes from the app's spinnerColor resource.
                    spinner.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.spinnerColor)));

                    // add spinner to the layout
                    spinnerContainerLayout.addView(spinner);

                    // add spinner sub layout to the layout
                    spinnerLayout.addView(spinnerContainerLayout);

                    // No dimming and a transparent background keep the launch screen visible
                    // beneath the spinner.
                    spinnerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    spinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    spinnerDialog.show();

                    // Set after show() so it replaces the content that the ProgressDialog installs
                    // while showing.
                    spinnerDialog.setContentView(spinnerLayout);
                }
            });
        }
    }

    /**
     * Scales the logo to a fixed fraction of the display width, depending on the device orientation.
     */
    private void scaleLogo() {
        // Null until the first show, yet onConfigurationChanged calls this method anyway.
        if (launchScreenImageView != null) {
            final int scaledLogoWidth = getLogoWidth();
            launchScreenImageView.setMinimumWidth(scaledLogoWidth);
            launchScreenImageView.setMaxWidth(scaledLogoWidth);
        }
    }

    private int getLogoWidth() {
        final Point displaySize = getDisplaySize();
        final float factor = ((Configuration.ORIENTATION_LANDSCAPE == cordova.getActivity().getResources().getConfiguration().orientation)) ?
                LOGO_SIZE_FACTOR_LANDSCAPE : LOGO_SIZE_FACTOR_PORTRAIT;
        // In portrait on a screen 720 px wide: factor 0.8 gives floor(576.0) = 576 px.
        return this.calculatePercentage(displaySize.x, factor);
    }

    private int calculatePercentage(final int value, final float factor) {
        // Floors the result before the cast, so a value such as 1080 * 0.5 = 540.0 becomes 540.
        return (int) Math.floor(value * factor);
    }

    @SuppressWarnings("deprecation")
    private Point getDisplaySize() {
        final Point displaySize = new Point();
        // On failure the point stays (0, 0), which makes the logo width and the spinner's minimum
        // size zero.
        try {
            cordova.getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
        } catch (Exception e) {
            LOG.e(LOG_TAG, "failed to getDisplaySize, error: " + e);
        }
        LOG.d(this.getClass().getSimpleName(), "DISPLAY SIZE: " + displaySize.x + "/" + displaySize.y);
        return displaySize;
    }

    private void stopSpinner() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (spinnerDialog != null && spinnerDialog.isShowing()) {
                    spinnerDialog.dismiss();
                }
                // Cleared even if the dialog was not showing, so a stale reference never remains.
                spinnerDialog = null;
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the new orientation's factor on the current display width.
        scaleLogo();
        // Rebuilds the spinner so its minimum size matches the display dimensions after the
        // rotation.
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            startSpinner();
        }
    }
}
