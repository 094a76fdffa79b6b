package com.stripe.android.connect;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int stripeFullTermsOfServiceUrl = 2130970043;

        public static final int stripePrivacyPolicyUrl = 2130970044;

        public static final int stripeRecipientTermsOfServiceUrl = 2130970045;

        public static final int stripeWebViewCacheKey = 2130970046;
    }

    public static final class color {
        private color() {
        }

        public static final int stripe_connect_background = 2131101557;

        public static final int stripe_connect_border = 2131101558;

        public static final int stripe_connect_text = 2131101559;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int stripe_web_view_spinner_size = 2131166515;

        public static final int stripe_web_view_spinner_top_margin = 2131166516;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int stripe_connect_close = 2131232353;

        public static final int stripe_web_spinner = 2131232401;
    }

    public static final class id {
        private id() {
        }

        public static final int close_button = 2131427601;

        public static final int divider = 2131427692;

        public static final int image = 2131427893;

        public static final int title_text = 2131428706;

        public static final int toolbar = 2131428709;
    }

    public static final class layout {
        private layout() {
        }

        public static final int stripe_full_screen_component = 2131624238;

        public static final int stripe_web_view_spinner = 2131624260;
    }

    public static final class string {
        private string() {
        }

        public static final int stripe_download_complete = 2131954116;

        public static final int stripe_downloading_file = 2131954117;

        public static final int stripe_failed_to_open_url = 2131954140;

        public static final int stripe_not_yet_built = 2131954175;

        public static final int stripe_unable_to_download_file = 2131954192;
    }

    public static final class style {
        private style() {
        }

        public static final int StripeConnectFullScreenDialogStyle = 2132017757;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int StripeAccountOnboardingView_stripeFullTermsOfServiceUrl = 0;

        public static final int StripeAccountOnboardingView_stripePrivacyPolicyUrl = 1;

        public static final int StripeAccountOnboardingView_stripeRecipientTermsOfServiceUrl = 2;

        public static final int StripeConnectWebViewContainer_stripeWebViewCacheKey = 0;

        public static final int[] StripeAccountOnboardingView =
          { 2130970043, 2130970044, 2130970045 };

        public static final int[] StripeConnectWebViewContainer = { 2130970046 };
    }
}
