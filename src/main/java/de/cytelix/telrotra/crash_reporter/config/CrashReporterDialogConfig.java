/*
 * Immutable holder for the crash dialog's texts, link target and enabled flag.
 * CrashReporterDialogConfigBuilder fills it in one constructor call, and the accessors hand the
 * values back unchanged. It implements ACRA's Configuration and Serializable, so it can sit in the
 * core configuration as a plugin entry.
 */
package de.cytelix.telrotra.crash_reporter.config;

import java.io.Serializable;

import org.acra.config.Configuration;

public class CrashReporterDialogConfig implements Configuration, Serializable {

    private final String description;
    private final boolean enabled;
    private final String linkButtonText;
    private final String linkDestination;
    private final String messagePlaceholder;
    private final String negativeButtonText;
    private final String positiveButtonText;
    private final String title;

    /**
     * Any field may be null, because the builder passes through exactly what was set, including
     * nothing.
     */
    public CrashReporterDialogConfig(
        String description,
        boolean enabled,
        String linkButtonText,
        String linkDestination,
        String messagePlaceholder,
        String negativeButtonText,
        String positiveButtonText,
        String title) {

        this.description = description;
        this.enabled = enabled;
        this.linkButtonText = linkButtonText;
        this.linkDestination = linkDestination;
        this.messagePlaceholder = messagePlaceholder;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
        this.title = title;
    }

    public String description() {
        return description;
    }

    /**
     * Part of ACRA's Configuration contract; the value comes straight from the builder, where it
     * defaults to false.
     */
    @Override
    public boolean enabled() {
        return enabled;
    }

    public String title() {
        return title;
    }

    public String linkButtonText() {
        return linkButtonText;
    }

    public String linkDestination() {
        return linkDestination;
    }

    public String messagePlaceholder() {
        return messagePlaceholder;
    }

    public String negativeButtonText() {
        return negativeButtonText;
    }

    public String positiveButtonText() {
        return positiveButtonText;
    }

}
