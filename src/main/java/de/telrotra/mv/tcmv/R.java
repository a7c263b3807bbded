package de.telrotra.mv.tcmv;

public final class R {

    public static final class bool {
        public static int crash_reporter_enabled = 2131034116;
        public static int development = 2131034117;
        public static int supportsOnlyPortrait = 2131034119;

        private bool() {
        }
    }

    public static final class id {
        public static int loading_text = 2131296529;
        public static int privacy_accept_button = 2131296659;
        public static int privacy_accept_layout = 2131296660;
        public static int privacy_accept_switch = 2131296661;
        public static int privacy_root = 2131296662;
        public static int privacy_title = 2131296663;
        public static int privacy_web_view = 2131296664;
        public static int progress_bar = 2131296665;

        private id() {
        }
    }

    public static final class integer {
        public static int timoutPageLoad = 2131361864;
        public static int timoutWebAppInitialization = 2131361865;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_version_check = 2131492892;
        public static int biometric_activity = 2131492894;
        public static int privacy_activity = 2131492988;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    private R() {
    }

    public static final class color {
        public static int colorBackground = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int ic_launcher_background = 2131099749;
        public static int spinnerColor = 2131100597;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_next_item = 2131230857;
        public static int ic_action_previous_item = 2131230858;
        public static int ic_action_remove = 2131230859;
        public static int ic_launch_screen_logo = 2131230872;
        public static int ic_traffic_light_red = 2131230882;

        private drawable() {
        }
    }

    public static final class string {
        public static int Accept = 2131886080;
        public static int BiometricLockoutText = 2131886081;
        public static int BiometricSignOnDescription = 2131886082;
        public static int BiometricSignOnSubtitle = 2131886083;
        public static int BiometricSignOnTitle = 2131886084;
        public static int Cancel = 2131886085;
        public static int CredentialsUpdatedText = 2131886086;
        public static int ErrorKeyInvalidated = 2131886087;
        public static int ErrorLoadingMessage = 2131886088;
        public static int ErrorLoadingRelaunchButtonText = 2131886089;
        public static int ErrorLoadingRetryButtonText = 2131886090;
        public static int ErrorLoadingTitleDefault = 2131886091;
        public static int ErrorLoadingTitleInitialization = 2131886092;
        public static int ErrorLoadingTitleTimeout = 2131886093;
        public static int Initializing = 2131886094;
        public static int OK = 2131886095;
        public static int PrivacyCustomerInformationText = 2131886096;
        public static int PrivacyCustomerInformationTitle = 2131886097;
        public static int PrivacyFinancialInformationText = 2131886098;
        public static int PrivacyFinancialInformationTitle = 2131886099;
        public static int PrivacyLocationText = 2131886100;
        public static int PrivacyLocationTitle = 2131886101;
        public static int PrivacyNotice = 2131886102;
        public static int PrivacySwitch = 2131886103;
        public static int PrivacyTitle = 2131886104;
        public static int RefuseBiometricUsageButtonText = 2131886105;
        public static int UpdateRequired = 2131886106;
        public static int UseBiometricMessage = 2131886107;
        public static int UseBiometricTitle = 2131886108;
        public static int app_id = 2131886137;
        public static int app_name = 2131886138;
        public static int backendEnvironment = 2131886141;
        public static int crash_reporter_dialog_description = 2131886190;
        public static int crash_reporter_dialog_link_destination = 2131886191;
        public static int crash_reporter_dialog_link_text = 2131886192;
        public static int crash_reporter_dialog_message_placeholder = 2131886193;
        public static int crash_reporter_dialog_negative = 2131886194;
        public static int crash_reporter_dialog_positive = 2131886195;
        public static int crash_reporter_dialog_title = 2131886196;
        public static int crash_reporter_environment = 2131886197;
        public static int crash_reporter_server_url = 2131886198;
        public static int shortcut_dt_short_label = 2131886426;
        public static int shortcut_ea_short_label = 2131886427;
        public static int shortcut_ek_short_label = 2131886428;
        public static int shortcut_et_short_label = 2131886429;
        public static int shortcut_null_short_label = 2131886430;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int BiometricTheme = 2131951907;
        public static int InAppBrowserDialogTheme = 2131951912;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int network_security_config = 2132082693;
        public static int shortcuts = 2132082695;

        private xml() {
        }
    }
}
