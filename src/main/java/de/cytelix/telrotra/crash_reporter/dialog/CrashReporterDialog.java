/*
 * Shows a modal crash report dialog as an Activity and turns the user's choice into sending or
 * discarding the pending report. rebuild creates the ACRA helper from the launching intent, reads
 * the plugin's dialog config and the theme padding, then buildAndShowDialog assembles the title,
 * the buttons and a scrolling body from buildCustomView, getMainView and getCommentPrompt. The
 * dialog can't be cancelled, so it only closes through onClick: positive sends the report with the
 * typed comment, negative and any other button cancel it, and both then start VersionCheckActivity
 * and finish. The neutral link button opens a browser and onResume shows the dialog again, keeping
 * the comment through saved state or the previous EditText.
 */
package de.cytelix.telrotra.crash_reporter.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.cytelix.telrotra.crash_reporter.config.CrashReporterDialogConfig;
import de.telrotra.mv.tcmv.VersionCheckActivity;

import org.acra.config.ConfigUtils;
import org.acra.dialog.CrashReportDialogHelper;

public class CrashReporterDialog extends Activity implements DialogInterface.OnClickListener {
    private static final String LOG_TAG = CrashReporterDialog.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores the typed comment and buildCustomView
     * reads it back.
     */
    private static final String STATE_USER_MESSAGE = "userMessage";

    private CrashReportDialogHelper helper;
    /**
     * Vertical container for the body views; rebuild makes a new one each time because the old one
     * is still a child of the previous ScrollView, and a view can have only one parent.
     */
    private LinearLayout scrollable;
    private CrashReporterDialogConfig dialogConfiguration;
    private int padding;
    private EditText userCommentView;
    /**
     * Kept so onResume can tell whether the dialog is still on screen.
     */
    private AlertDialog dialog;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v(LOG_TAG, "Got click " + which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Acknowledged that the user agrees to revealing the crash report.
            String comment = userCommentView != null ? userCommentView.getText().toString() : "";
            // The comment is empty when no comment field has been built yet; the second argument
            // is always null here.
            helper.sendCrash(comment, null);

            // Reload the app
            this.continueAppLoading();

            finish();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Only reachable when both link text and destination are non-empty, because
            // buildAndShowDialog adds the neutral button only then.
            Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setData(Uri.parse(dialogConfiguration.linkDestination()));
            startActivity(browser);
        } else {
            // Cancel the crash report
            // The user doesn't want to send the log.
            helper.cancelReports();

            // Reload the app
            this.continueAppLoading();

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rebuild(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog closes on any button click. Rebuilding on resume shows it again after the
        // user comes back from the browser; while it still shows, it is not built a second time.
        if (dialog == null || !dialog.isShowing()) {
            rebuild(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (userCommentView != null) {
            outState.putString(STATE_USER_MESSAGE, userCommentView.getText().toString());
        }
    }

    protected void rebuild(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "Building dialog");
        try {
            // Every call replaces the helper, the layout, the config and the padding, so a rebuild
            // from onResume starts from fresh views instead of adding to the old ones.
            helper = new CrashReportDialogHelper(this, getIntent());
            scrollable = new LinearLayout(this);
            scrollable.setOrientation(LinearLayout.VERTICAL);
            dialogConfiguration = ConfigUtils.getPluginConfiguration(helper.getConfig(), CrashReporterDialogConfig.class);
            padding = loadPaddingFromTheme();
            buildAndShowDialog(savedInstanceState);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Could not build dialog");
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            finish();
        }
    }

    protected void buildAndShowDialog(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "Build dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        String title = dialogConfiguration.title();
        // An empty title leaves the dialog without a title bar text.
        if (!title.isEmpty()) {
            builder.setTitle(title);
        }

        String negativeButtonText = dialogConfiguration.negativeButtonText();
        String positiveButtonText = dialogConfiguration.positiveButtonText();

        if (!dialogConfiguration.linkButtonText().isEmpty() && !dialogConfiguration.linkDestination().isEmpty()) {
            builder.setNeutralButton(dialogConfiguration.linkButtonText(), this);
        }

        builder
            .setView(buildCustomView(savedInstanceState))
            .setPositiveButton(positiveButtonText.isEmpty() ? getString(android.R.string.ok) : positiveButtonText, this)
            .setNegativeButton(negativeButtonText.isEmpty() ? getString(android.R.string.cancel) : negativeButtonText, this);

        dialog = builder.create();
        // With both flags off, back presses and outside touches can't close the dialog, so every
        // exit goes through onClick.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        Log.v(LOG_TAG, "SHOWED DIALOG");
    }

    protected View buildCustomView(Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setPadding(padding, padding, padding, padding);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        scrollView.addView(this.scrollable);
        // The description text goes in first, so it sits above the comment field.
        this.addViewToDialog(getMainView());

        // A comment is restored from the state handed to onCreate, or kept from the previous dialog.
        String userMessage = savedInstanceState != null ? savedInstanceState.getString(STATE_USER_MESSAGE)
            : userCommentView != null ? userCommentView.getText().toString() : null;
        this.userCommentView = getCommentPrompt(userMessage);
        this.addViewToDialog(this.userCommentView);

        return scrollView;
    }

    protected final void addViewToDialog(View view) {
        scrollable.addView(view);
    }

    protected EditText getCommentPrompt(CharSequence savedUserMessage) {
        EditText comment = new EditText(this);
        comment.setLines(2);
        comment.setHint(dialogConfiguration.messagePlaceholder());
        if (savedUserMessage != null) {
            comment.setText(savedUserMessage);
        }
        return comment;
    }

    protected View getMainView() {
        TextView text = new TextView(this);
        String message = dialogConfiguration.description();
        // An empty description still leaves an empty TextView in the layout.
        if (!message.isEmpty()) {
            text.setText(message);
        }
        return text;
    }

    protected int loadPaddingFromTheme() {
        final TypedValue value = new TypedValue();
        // A theme padding of 24dp on a screen of density 2.0 resolves to 48 pixels; without the
        // attribute the fallback is 10 raw pixels.
        if (getTheme().resolveAttribute(android.R.attr.dialogPreferredPadding, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        } else {
            return 10;
        }
    }

    private void continueAppLoading() {
        // Called after both send and cancel, so the app goes on loading whichever choice was made.
        Intent restartIntent = new Intent(this, VersionCheckActivity.class);

        restartIntent.putExtra("pendingReports", false);
        // REORDER_TO_FRONT brings an existing VersionCheckActivity in the task forward instead of
        // stacking a second one.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(restartIntent);
    }
}
