package com.tordazo.lifelineengine;

public final class R {

    public static final class attr {
        public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int circleCrop = 2130772021;
        public static final int imageAspectRatio = 2130772020;
        public static final int imageAspectRatioAdjust = 2130772019;
    }

    public static final class string {
        public static final int accept = 2131230738;
        public static final int auth_google_play_services_client_facebook_display_name = 2131230743;
        public static final int auth_google_play_services_client_google_display_name = 2131230744;
        public static final int common_android_wear_notification_needs_update_text = 2131230755;
        public static final int common_android_wear_update_text = 2131230756;
        public static final int common_android_wear_update_title = 2131230757;
        public static final int common_google_play_services_api_unavailable_text = 2131230758;
        public static final int common_google_play_services_enable_button = 2131230759;
        public static final int common_google_play_services_enable_text = 2131230760;
        public static final int common_google_play_services_enable_title = 2131230761;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230762;
        public static final int common_google_play_services_install_button = 2131230763;
        public static final int common_google_play_services_install_text_phone = 2131230764;
        public static final int common_google_play_services_install_text_tablet = 2131230765;
        public static final int common_google_play_services_install_title = 2131230766;
        public static final int common_google_play_services_invalid_account_text = 2131230767;
        public static final int common_google_play_services_invalid_account_title = 2131230768;
        public static final int common_google_play_services_needs_enabling_title = 2131230769;
        public static final int common_google_play_services_network_error_text = 2131230770;
        public static final int common_google_play_services_network_error_title = 2131230771;
        public static final int common_google_play_services_notification_needs_update_title = 2131230772;
        public static final int common_google_play_services_notification_ticker = 2131230773;
        public static final int common_google_play_services_sign_in_failed_text = 2131230774;
        public static final int common_google_play_services_sign_in_failed_title = 2131230775;
        public static final int common_google_play_services_unknown_issue = 2131230776;
        public static final int common_google_play_services_unsupported_text = 2131230777;
        public static final int common_google_play_services_unsupported_title = 2131230778;
        public static final int common_google_play_services_update_button = 2131230779;
        public static final int common_google_play_services_update_text = 2131230780;
        public static final int common_google_play_services_update_title = 2131230781;
        public static final int common_google_play_services_updating_text = 2131230782;
        public static final int common_google_play_services_updating_title = 2131230783;
        public static final int common_open_on_phone = 2131230784;
        public static final int common_signin_button_text = 2131230785;
        public static final int common_signin_button_text_long = 2131230786;
        public static final int create_calendar_message = 2131230788;
        public static final int create_calendar_title = 2131230789;
        public static final int decline = 2131230796;
        public static final int store_picture_message = 2131230860;
        public static final int store_picture_title = 2131230861;
        public static final int story_connection_lost = 2131230862;
        public static final int story_data_filename = 2131230863;
        public static final int story_incoming_communincation = 2131230864;
        public static final int story_incoming_message = 2131230865;
        public static final int story_respond = 2131230866;
        public static final int story_restart_the_story = 2131230867;
        public static final int story_taylor_is_busy = 2131230868;
        public static final int story_taylor_is_waiting_for_you = 2131230869;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165194;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131689677;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] AdsAttrs = {2130771999, 2130772000, 2130772001};
        public static final int[] LoadingImageView = {2130772019, 2130772020, 2130772021};
    }

    public static final class id {
        public static final int adjust_height = 2131558422;
        public static final int adjust_width = 2131558423;
        public static final int none = 2131558414;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837591;
        public static final int common_ic_googleplayservices = 2130837592;
        public static final int common_signin_btn_icon_dark = 2130837593;
        public static final int common_signin_btn_icon_disabled_dark = 2130837594;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837595;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837596;
        public static final int common_signin_btn_icon_disabled_light = 2130837597;
        public static final int common_signin_btn_icon_focus_dark = 2130837598;
        public static final int common_signin_btn_icon_focus_light = 2130837599;
        public static final int common_signin_btn_icon_light = 2130837600;
        public static final int common_signin_btn_icon_normal_dark = 2130837601;
        public static final int common_signin_btn_icon_normal_light = 2130837602;
        public static final int common_signin_btn_icon_pressed_dark = 2130837603;
        public static final int common_signin_btn_icon_pressed_light = 2130837604;
        public static final int common_signin_btn_text_dark = 2130837605;
        public static final int common_signin_btn_text_disabled_dark = 2130837606;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837607;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837608;
        public static final int common_signin_btn_text_disabled_light = 2130837609;
        public static final int common_signin_btn_text_focus_dark = 2130837610;
        public static final int common_signin_btn_text_focus_light = 2130837611;
        public static final int common_signin_btn_text_light = 2130837612;
        public static final int common_signin_btn_text_normal_dark = 2130837613;
        public static final int common_signin_btn_text_normal_light = 2130837614;
        public static final int common_signin_btn_text_pressed_dark = 2130837615;
        public static final int common_signin_btn_text_pressed_light = 2130837616;
        public static final int ic_plusone_medium_off_client = 2130837621;
        public static final int ic_plusone_small_off_client = 2130837622;
        public static final int ic_plusone_standard_off_client = 2130837623;
        public static final int ic_plusone_tall_off_client = 2130837624;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131427352;
        public static final int common_signin_btn_dark_text_default = 2131427353;
        public static final int common_signin_btn_dark_text_disabled = 2131427354;
        public static final int common_signin_btn_dark_text_focused = 2131427355;
        public static final int common_signin_btn_dark_text_pressed = 2131427356;
        public static final int common_signin_btn_default_background = 2131427357;
        public static final int common_signin_btn_light_text_default = 2131427358;
        public static final int common_signin_btn_light_text_disabled = 2131427359;
        public static final int common_signin_btn_light_text_focused = 2131427360;
        public static final int common_signin_btn_light_text_pressed = 2131427361;
        public static final int common_signin_btn_text_dark = 2131427425;
        public static final int common_signin_btn_text_light = 2131427426;
    }

    public static final class bool {
        public static final int is_tablet = 2131361799;
    }

    public static final class array {
        public static final int android_wear_capabilities = 2131296256;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623939;
    }
}
