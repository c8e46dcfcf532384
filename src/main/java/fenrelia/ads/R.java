package fenrelia.ads;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f01002c;
        public static final int adSizes = 0x7f01002d;
        public static final int adUnitId = 0x7f01002e;
        public static final int animate = 0x7f01003e;
        public static final int backgroundTinta = 0x7f01003b;
        public static final int buttonSize = 0x7f01003f;
        public static final int circleCrop = 0x7f010036;
        public static final int colorScheme = 0x7f010040;
        public static final int ic_src = 0x7f01003c;
        public static final int imageAspectRatio = 0x7f010035;
        public static final int imageAspectRatioAdjust = 0x7f010034;
        public static final int scopeUris = 0x7f010041;
        public static final int shadow = 0x7f01003d;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f0d001e;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0d0009;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0d000a;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0d000b;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0d000c;
        public static final int common_google_signin_btn_text_light = 0x7f0d001f;
        public static final int common_google_signin_btn_text_light_default = 0x7f0d000d;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0d000e;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0d000f;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0d0010;
        public static final int common_google_signin_btn_tint = 0x7f0d0020;
        public static final int white = 0x7f0d001a;
        public static final int white20 = 0x7f0d001b;
        public static final int white54 = 0x7f0d001c;
        public static final int white87 = 0x7f0d001d;
    }
    public static final class dimen {
        public static final int button_elevation_material = 0x7f0b0006;
        public static final int button_pressed_z_material = 0x7f0b0007;
    }
    public static final class drawable {
        public static final int ads_white_frame = 0x7f020007;
        public static final int common_full_open_on_phone = 0x7f020025;
        public static final int common_google_signin_btn_icon_dark = 0x7f020026;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020027;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020028;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f020029;
        public static final int common_google_signin_btn_icon_disabled = 0x7f02002a;
        public static final int common_google_signin_btn_icon_light = 0x7f02002b;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f02002c;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f02002d;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f02002e;
        public static final int common_google_signin_btn_text_dark = 0x7f02002f;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020030;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020031;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f020032;
        public static final int common_google_signin_btn_text_disabled = 0x7f020033;
        public static final int common_google_signin_btn_text_light = 0x7f020034;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020035;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020036;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f020037;
        public static final int googleg_disabled_color_18 = 0x7f02003c;
        public static final int googleg_standard_color_18 = 0x7f02003d;
        public static final int ic_adchoice_36dp = 0x7f02003f;
        public static final int ic_placeholder = 0x7f020056;
    }
    public static final class id {
        public static final int adBody = 0x7f0e0036;
        public static final int adDebug = 0x7f0e0037;
        public static final int callToAction = 0x7f0e0039;
        public static final int coverImage = 0x7f0e0038;
        public static final int icon = 0x7f0e0033;
        public static final int loading = 0x7f0e003a;
        public static final int sponsorized = 0x7f0e0034;
        public static final int title = 0x7f0e0035;
        public static final int viewToBeRegistered = 0x7f0e0032;
        public static final int adjust_height = 0x7f0e001a;
        public static final int adjust_width = 0x7f0e001b;
        public static final int auto = 0x7f0e001f;
        public static final int none = 0x7f0e0016;
        public static final int standard = 0x7f0e001d;
        public static final int wide = 0x7f0e001e;
        public static final int dark = 0x7f0e0020;
        public static final int light = 0x7f0e0021;
        public static final int icon_only = 0x7f0e001c;
    }
    public static final class integer {
        public static final int button_pressed_animation_delay = 0x7f0f0002;
        public static final int button_pressed_animation_duration = 0x7f0f0003;
        public static final int google_play_services_version = 0x7f0f0008;
    }
    public static final class layout {
        public static final int ad_example = 0x7f030004;
    }
    public static final class string {
        public static final int app_name = 0x7f07007a;
        public static final int common_google_play_services_enable_button = 0x7f070000;
        public static final int common_google_play_services_enable_text = 0x7f070001;
        public static final int common_google_play_services_enable_title = 0x7f070002;
        public static final int common_google_play_services_install_button = 0x7f070003;
        public static final int common_google_play_services_install_text = 0x7f070004;
        public static final int common_google_play_services_install_title = 0x7f070005;
        public static final int common_google_play_services_notification_ticker = 0x7f070006;
        public static final int common_google_play_services_unknown_issue = 0x7f070007;
        public static final int common_google_play_services_unsupported_text = 0x7f070008;
        public static final int common_google_play_services_update_button = 0x7f070009;
        public static final int common_google_play_services_update_text = 0x7f07000a;
        public static final int common_google_play_services_update_title = 0x7f07000b;
        public static final int common_google_play_services_updating_text = 0x7f07000c;
        public static final int common_google_play_services_wear_update_text = 0x7f07000d;
        public static final int common_open_on_phone = 0x7f07000e;
        public static final int common_signin_button_text = 0x7f07000f;
        public static final int common_signin_button_text_long = 0x7f070010;
    }
    public static final class style {
        public static final int Theme_IAPTheme = 0x7f090014;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = {0x7f01002c, 0x7f01002d, 0x7f01002e};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {0x7f010034, 0x7f010035, 0x7f010036};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] RoundedButton = {0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e};
        public static final int RoundedButton_animate = 3;
        public static final int RoundedButton_backgroundTinta = 0;
        public static final int RoundedButton_ic_src = 1;
        public static final int RoundedButton_shadow = 2;
        public static final int[] SignInButton = {0x7f01003f, 0x7f010040, 0x7f010041};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
    public static final class animator {
        public static final int button_animation = 0x7f050000;
    }
}
