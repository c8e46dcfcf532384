package fenrelia.ads.sln;

public final class R {
  public static final class attr {
    public static final int adSize = 2130772012;
    public static final int adSizes = 2130772013;
    public static final int adUnitId = 2130772014;
    public static final int imageAspectRatio = 2130772021;
    public static final int imageAspectRatioAdjust = 2130772020;
    public static final int circleCrop = 2130772022;
    public static final int backgroundTinta = 2130772027;
    public static final int ic_src = 2130772028;
    public static final int shadow = 2130772029;
    public static final int animate = 2130772030;
    public static final int buttonSize = 2130772031;
    public static final int colorScheme = 2130772032;
    public static final int scopeUris = 2130772033;
  }
  public static final class string {
    public static final int app_name = 2131165306;
    public static final int common_google_play_services_enable_button = 2131165184;
    public static final int common_google_play_services_enable_text = 2131165185;
    public static final int common_google_play_services_enable_title = 2131165186;
    public static final int common_google_play_services_install_button = 2131165187;
    public static final int common_google_play_services_install_text = 2131165188;
    public static final int common_google_play_services_install_title = 2131165189;
    public static final int common_google_play_services_notification_ticker = 2131165190;
    public static final int common_google_play_services_unknown_issue = 2131165191;
    public static final int common_google_play_services_unsupported_text = 2131165192;
    public static final int common_google_play_services_update_button = 2131165193;
    public static final int common_google_play_services_update_text = 2131165194;
    public static final int common_google_play_services_update_title = 2131165195;
    public static final int common_google_play_services_updating_text = 2131165196;
    public static final int common_google_play_services_wear_update_text = 2131165197;
    public static final int common_open_on_phone = 2131165198;
    public static final int common_signin_button_text = 2131165199;
    public static final int common_signin_button_text_long = 2131165200;
  }
  public static final class integer {
    public static final int google_play_services_version = 2131689480;
    public static final int button_pressed_animation_delay = 2131689474;
    public static final int button_pressed_animation_duration = 2131689475;
  }
  public static final class id {
    public static final int adjust_height = 2131623962;
    public static final int adjust_width = 2131623963;
    public static final int icon_only = 2131623964;
    public static final int standard = 2131623965;
    public static final int wide = 2131623966;
    public static final int auto = 2131623967;
    public static final int dark = 2131623968;
    public static final int light = 2131623969;
    public static final int sponsorized = 2131623988;
    public static final int none = 2131623958;
    public static final int title = 2131623989;
    public static final int coverImage = 2131623992;
    public static final int icon = 2131623987;
    public static final int adBody = 2131623990;
    public static final int callToAction = 2131623993;
    public static final int adDebug = 2131623991;
    public static final int viewToBeRegistered = 2131623986;
    public static final int loading = 2131623994;
  }
  public static final class drawable {
    public static final int ads_white_frame = 2130837511;
    public static final int common_full_open_on_phone = 2130837541;
    public static final int common_google_signin_btn_icon_dark = 2130837542;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837543;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837544;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2130837545;
    public static final int common_google_signin_btn_icon_disabled = 2130837546;
    public static final int common_google_signin_btn_icon_light = 2130837547;
    public static final int common_google_signin_btn_icon_light_focused = 2130837548;
    public static final int common_google_signin_btn_icon_light_normal = 2130837549;
    public static final int common_google_signin_btn_icon_light_normal_background = 2130837550;
    public static final int common_google_signin_btn_text_dark = 2130837551;
    public static final int common_google_signin_btn_text_dark_focused = 2130837552;
    public static final int common_google_signin_btn_text_dark_normal = 2130837553;
    public static final int common_google_signin_btn_text_dark_normal_background = 2130837554;
    public static final int common_google_signin_btn_text_disabled = 2130837555;
    public static final int common_google_signin_btn_text_light = 2130837556;
    public static final int common_google_signin_btn_text_light_focused = 2130837557;
    public static final int common_google_signin_btn_text_light_normal = 2130837558;
    public static final int common_google_signin_btn_text_light_normal_background = 2130837559;
    public static final int googleg_disabled_color_18 = 2130837564;
    public static final int googleg_standard_color_18 = 2130837565;
    public static final int ic_adchoice_36dp = 2130837567;
    public static final int ic_placeholder = 2130837590;
  }
  public static final class dimen {
    public static final int button_elevation_material = 2131427334;
    public static final int button_pressed_z_material = 2131427335;
  }
  public static final class color {
    public static final int common_google_signin_btn_text_dark = 2131558430;
    public static final int common_google_signin_btn_text_dark_default = 2131558409;
    public static final int common_google_signin_btn_text_dark_disabled = 2131558410;
    public static final int common_google_signin_btn_text_dark_focused = 2131558411;
    public static final int common_google_signin_btn_text_dark_pressed = 2131558412;
    public static final int common_google_signin_btn_text_light = 2131558431;
    public static final int common_google_signin_btn_text_light_default = 2131558413;
    public static final int common_google_signin_btn_text_light_disabled = 2131558414;
    public static final int common_google_signin_btn_text_light_focused = 2131558415;
    public static final int common_google_signin_btn_text_light_pressed = 2131558416;
    public static final int white = 2131558426;
    public static final int white20 = 2131558427;
    public static final int white54 = 2131558428;
    public static final int white87 = 2131558429;
    public static final int common_google_signin_btn_tint = 2131558432;
  }
  public static final class animator {
    public static final int button_animation = 2131034112;
  }
  public static final class layout {
    public static final int ad_example = 2130903044;
  }
  public static final class style {
    public static final int Theme_IAPTheme = 2131296276;
  }
  public static final class styleable {
    public static final int[] AdsAttrs = { 2130772012, 2130772013, 2130772014 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = { 2130772020, 2130772021, 2130772022 };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] RoundedButton = { 2130772027, 2130772028, 2130772029, 2130772030 };
    public static final int RoundedButton_animate = 3;
    public static final int RoundedButton_backgroundTinta = 0;
    public static final int RoundedButton_ic_src = 1;
    public static final int RoundedButton_shadow = 2;
    public static final int[] SignInButton = { 2130772031, 2130772032, 2130772033 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
