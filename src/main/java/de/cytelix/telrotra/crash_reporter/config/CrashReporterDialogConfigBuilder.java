/*
 * Fluent, mutable builder for CrashReporterDialogConfig. Each with-method stores one value and
 * returns the same builder so calls chain, and build copies the current values into a new
 * immutable config. Values can be set in any order, and any of them may be left unset.
 */
package de.cytelix.telrotra.crash_reporter.config;

import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

public class CrashReporterDialogConfigBuilder implements ConfigurationBuilder {

    private String description;
    /**
     * Defaults to off, so a config built without withEnabled(true) reports itself disabled.
     */
    private boolean enabled = false;
    private String linkButtonText;
    private String linkDestination;
    private String messagePlaceholder;
    private String negativeButtonText;
    private String positiveButtonText;
    private String title;

    public CrashReporterDialogConfigBuilder withDescription(String description) {
        this.description = description;
        return this;
    }


    public CrashReporterDialogConfigBuilder withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CrashReporterDialogConfigBuilder withLinkButtonText(String linkButtonText) {
        this.linkButtonText = linkButtonText;
        return this;
    }

    public CrashReporterDialogConfigBuilder withLinkDestination(String linkDestination) {
        this.linkDestination = linkDestination;
        return this;
    }

    public CrashReporterDialogConfigBuilder withMessagePlaceholder(String messagePlaceholder) {
        this.messagePlaceholder = messagePlaceholder;
        return this;
    }

    public CrashReporterDialogConfigBuilder withNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        return this;
    }

    public CrashReporterDialogConfigBuilder withPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
        return this;
    }

    public CrashReporterDialogConfigBuilder withTitle(String title) {
        this.title = title;
        return this;
    }


    /**
     * Never throws despite the declared exception and does no validation, so unset text fields
     * arrive as null. The builder stays usable afterwards, and later with-calls do not change a
     * config that is already built.
     */
    @Override
    public CrashReporterDialogConfig build() throws ACRAConfigurationException {
        return new CrashReporterDialogConfig(
            description,
            enabled,
            linkButtonText,
            linkDestination,
            messagePlaceholder,
            negativeButtonText,
            positiveButtonText,
            title
        );
    }
}
