package fenrelia.smartlauncher.notifier.library;

public final class R {
    public static final class bool {
        public static final int inLibrary = 2131361804;
        public static final int inManifest = 2131361805;
        public static final int onlyOldVersions = 2131361793;
    }

    public static final class color {
        public static final int accent_color = 2131558401;
        public static final int button_pressed = 2131558407;
        public static final int button_pressed_transparent = 2131558408;
        public static final int lollipopgreen = 2131558418;
        public static final int text_button = 2131558422;
        public static final int texth1 = 2131558423;
    }

    public static final class drawable {
        public static final int btn_flat_normal = 2130837522;
        public static final int btn_flat_pressed = 2130837523;
        public static final int btn_flat_selector = 2130837524;
        public static final int dialog_button = 2130837560;
        public static final int dialog_button_pressed = 2130837561;
        public static final int genuine = 2130837563;
        public static final int ic_arrow_back = 2130837568;
        public static final int ic_download = 2130837573;
        public static final int ic_geniune = 2130837576;
        public static final int ic_launcher = 2130837580;
        public static final int ic_launcher_missing = 2130837582;
        public static final int ic_pirated = 2130837589;
        public static final int ic_search = 2130837597;
        public static final int ic_trusted = 2130837602;
        public static final int music_switch_thumb = 2130837613;
        public static final int music_switch_track = 2130837614;
        public static final int preview = 2130837642;
        public static final int preview_shadow = 2130837643;
        public static final int switch_bg_activated_holo_light = 2130837646;
        public static final int switch_bg_disabled_holo_light = 2130837647;
        public static final int switch_bg_focused_holo_light = 2130837648;
        public static final int switch_bg_holo_light = 2130837649;
        public static final int switch_thumb_activated_holo_light = 2130837650;
        public static final int switch_thumb_disabled_holo_light = 2130837651;
        public static final int switch_thumb_holo_light = 2130837652;
        public static final int switch_thumb_pressed_holo_light = 2130837653;
        public static final int transparent = 2130837655;
        public static final int tutorial = 2130837656;
    }

    public static final class id {
        public static final int RelativeLayout1 = 2131623998;
        public static final int appIcon = 2131624018;
        public static final int appListView = 2131623999;
        public static final int appName = 2131624060;
        public static final int back = 2131624053;
        public static final int buttonbar = 2131624014;
        public static final int content = 2131624013;
        public static final int getSL = 2131623982;
        public static final int loadingInfo = 2131623979;
        public static final int message = 2131624009;
        public static final int negativeButton = 2131624015;
        public static final int positiveButton = 2131624017;
        public static final int preview = 2131624001;
        public static final int progressBar = 2131624000;
        public static final int removeAfterApply = 2131624002;
        public static final int rotateWithActivity = 2131624003;
        public static final int search = 2131624074;
        public static final int switch1 = 2131624059;
        public static final int title = 2131623989;
        public static final int wallpaper = 2131624004;
    }

    public static final class integer {
        public static final int minSLversion = 2131689483;
    }

    public static final class layout {
        public static final int activity_no_sl = 2130903041;
        public static final int blacklist = 2130903047;
        public static final int dialog_simple_material = 2130903052;
        public static final int empty = 2130903053;
        public static final int genuinedialog = 2130903054;
        public static final int header = 2130903055;
        public static final int row = 2130903069;
    }

    public static final class menu {
        public static final int options_menu = 2131755010;
    }

    public static final class string {
        public static final int CallSMSNotificationSummary = 2131165282;
        public static final int CallSMSNotificationTitle = 2131165283;
        public static final int ExtraNotificationSummary = 2131165284;
        public static final int ExtraNotificationSummary43 = 2131165285;
        public static final int ExtraNotificationTitle = 2131165286;
        public static final int accessibility_service_description = 2131165201;
        public static final int blackListSummary = 2131165287;
        public static final int blackListTitle = 2131165288;
        public static final int blacklistHint = 2131165289;
        public static final int downloadSLFree = 2131165318;
        public static final int enableNotification = 2131165202;
        public static final int enableNotificationButton = 2131165319;
        public static final int end_configuration = 2131165203;
        public static final int genuineMessage = 2131165290;
        public static final int genuineNotMessage = 2131165291;
        public static final int genuineNotTitle = 2131165292;
        public static final int genuineTitle = 2131165293;
        public static final int loadingInfo = 2131165337;
        public static final int next = 2131165204;
        public static final int notification_app_name = 2131165205;
        public static final int removeAfterApply = 2131165353;
        public static final int search = 2131165354;
        public static final int sortingInfo = 2131165366;
        public static final int status_active = 2131165206;
        public static final int status_inactive = 2131165207;
        public static final int tutorial_title = 2131165208;
        public static final int updateRequired = 2131165300;
        public static final int updateRequiredSummary = 2131165301;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296257;
        public static final int AppTheme = 2131296269;
        public static final int AppThemeButton = 2131296270;
        public static final int MyTheme_BlackListTheme = 2131296258;
        public static final int MyTheme_DarkDialog = 2131296259;
        public static final int MyTheme_Dialog = 2131296260;
        public static final int Theme_MyTheme = 2131296261;
        public static final int materialDialogBottomButton = 2131296267;
    }

    public static final class xml {
        public static final int accessibility_service_config = 2131099648;
        public static final int pref_notifications = 2131099651;
        public static final int pref_notify = 2131099652;
    }
}
