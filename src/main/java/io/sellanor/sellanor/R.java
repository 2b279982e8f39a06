package io.sellanor.sellanor;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int launcher_window_enter = 0x7f01001d;

    public static int launcher_window_exit = 0x7f01001e;

    public static int launcher_window_hold = 0x7f01001f;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int deep_void = 0x7f05003b;

    public static int ic_launcher_background = 0x7f05006c;

    public static int iris_purple = 0x7f05006d;

    public static int neon_mint = 0x7f050301;

    public static int orb_core = 0x7f050304;

    public static int orb_highlight = 0x7f050305;

    public static int purple_200 = 0x7f05030e;

    public static int purple_500 = 0x7f05030f;

    public static int purple_700 = 0x7f050310;

    public static int surface_dim = 0x7f050317;

    public static int surface_elevated = 0x7f050318;

    public static int teal_200 = 0x7f05031f;

    public static int teal_700 = 0x7f050320;

    public static int text_primary = 0x7f050321;

    public static int text_secondary = 0x7f050322;

    public static int white = 0x7f050327;
  }

  public static final class dimen {
    private dimen() {}

    public static int button_height = 0x7f060052;

    public static int indicator_dot_active_width = 0x7f06009b;

    public static int indicator_dot_size = 0x7f06009c;

    public static int indicator_spacing = 0x7f06009d;

    public static int orb_size = 0x7f060333;

    public static int screen_padding = 0x7f060334;

    public static int subtitle_text_size = 0x7f060335;

    public static int title_text_size = 0x7f060336;
  }

  public static final class drawable {
    private drawable() {}

    public static int armenya = 0x7f070078;

    public static int austria = 0x7f070079;

    public static int belgaria = 0x7f07007c;

    public static int estonia = 0x7f07009d;

    public static int flag_latvia = 0x7f07009e;

    public static int flag_lithuania = 0x7f07009f;

    public static int flag_turkey = 0x7f0700a0;

    public static int germany = 0x7f0700a1;

    public static int ic_laptop = 0x7f0700ae;

    public static int ic_launcher_background = 0x7f0700af;

    public static int ic_launcher_foreground = 0x7f0700b0;

    public static int ic_launcher_transperent_background = 0x7f0700b1;

    public static int ic_launcherblackpinktransperent_background = 0x7f0700b2;

    public static int ic_launcherblacktransperent_background = 0x7f0700b3;

    public static int ic_launcherblackwhite_background = 0x7f0700b4;

    public static int ic_launcherpinkblacktransperent_background = 0x7f0700b5;

    public static int ic_launcherpinkpinkblack_background = 0x7f0700b6;

    public static int ic_launcherpinkwhite_background = 0x7f0700b7;

    public static int ic_launcherpinkwhitetransperent_background = 0x7f0700b8;

    public static int ic_launcherwhiteblack_background = 0x7f0700b9;

    public static int ic_launcherwhitestily_background = 0x7f0700ba;

    public static int ic_launcherwhitetransperent_background = 0x7f0700bb;

    public static int ic_main_avatar = 0x7f0700bf;

    public static int ic_map = 0x7f0700c0;

    public static int ic_notification_image = 0x7f0700c5;

    public static int ic_phone = 0x7f0700c6;

    public static int ic_plus = 0x7f0700c7;

    public static int ic_servers = 0x7f0700c9;

    public static int ic_settings_new = 0x7f0700ca;

    public static int ic_shield = 0x7f0700cb;

    public static int ic_shield_new = 0x7f0700cc;

    public static int ic_tile_earth = 0x7f0700cd;

    public static int ic_tile_saturn = 0x7f0700ce;

    public static int ic_update = 0x7f0700cf;

    public static int india = 0x7f0700d1;

    public static int indicator_active = 0x7f0700d2;

    public static int indicator_dot_active = 0x7f0700d3;

    public static int indicator_dot_inactive = 0x7f0700d4;

    public static int indicator_inactive = 0x7f0700d5;

    public static int israel = 0x7f0700d6;

    public static int kazaxstan = 0x7f0700d7;

    public static int list = 0x7f0700d8;

    public static int lock_down = 0x7f0700d9;

    public static int map = 0x7f0700e5;

    public static int netherlands = 0x7f070129;

    public static int notification_bg_local = 0x7f07012c;

    public static int notification_button_bg = 0x7f070132;

    public static int notification_button_secondary_bg = 0x7f070133;

    public static int onboarding_chip = 0x7f07013a;

    public static int onboarding_map_node = 0x7f07013b;

    public static int onboarding_map_surface = 0x7f07013c;

    public static int onboarding_preview_bg = 0x7f07013d;

    public static int onboarding_primary_button = 0x7f07013e;

    public static int onboarding_row_bg = 0x7f07013f;

    public static int preview_dot_primary = 0x7f070140;

    public static int preview_dot_secondary = 0x7f070141;

    public static int preview_map_gradient = 0x7f070142;

    public static int qs_tile_earth = 0x7f070143;

    public static int qs_tile_saturn = 0x7f070144;

    public static int ru = 0x7f070145;

    public static int sweden = 0x7f070146;

    public static int usa = 0x7f07014a;

    public static int widget_button_connect_bg = 0x7f07014b;

    public static int widget_button_disconnect_bg = 0x7f07014c;

    public static int widget_sellanor_bg = 0x7f07014d;

    public static int widget_sellanor_bg_large = 0x7f07014e;
  }

  public static final class font {
    private font() {}

    public static int space_grotesk_bold = 0x7f080000;

    public static int space_grotesk_medium = 0x7f080001;

    public static int space_grotesk_regular = 0x7f080002;
  }

  public static final class id {
    private id() {}

    public static int banner_action = 0x7f090061;

    public static int banner_icon = 0x7f090062;

    public static int banner_subtitle = 0x7f090063;

    public static int banner_title = 0x7f090064;

    public static int buttonLockdown = 0x7f090072;

    public static int buttonToggle = 0x7f090074;

    public static int contentContainer = 0x7f090094;

    public static int cta = 0x7f09009c;

    public static int displayToggle = 0x7f0900b6;

    public static int imageFlag = 0x7f0900fc;

    public static int indicatorDot = 0x7f090100;

    public static int input = 0x7f090104;

    public static int inputActions = 0x7f090105;

    public static int inputContainer = 0x7f090106;

    public static int inputError = 0x7f090107;

    public static int inputProgress = 0x7f090108;

    public static int listMode = 0x7f09011b;

    public static int listPreview = 0x7f09011c;

    public static int mapMode = 0x7f090121;

    public static int mapPreview = 0x7f090122;

    public static int map_camera_listener_tag = 0x7f090123;

    public static int map_click_listener_tag = 0x7f090124;

    public static int modeSelector = 0x7f090141;

    public static int onboardingPager = 0x7f090177;

    public static int orbView = 0x7f090186;

    public static int pasteButton = 0x7f090191;

    public static int previewContainer = 0x7f09019b;

    public static int skip = 0x7f0901c8;

    public static int subtitle = 0x7f0901e7;

    public static int tabLayout = 0x7f0901ea;

    public static int textInputLayout = 0x7f0901fe;

    public static int textPing = 0x7f0901ff;

    public static int textServer = 0x7f090200;

    public static int textStatus = 0x7f090204;

    public static int title = 0x7f090210;

    public static int widget_connect_button = 0x7f090235;

    public static int widget_hint = 0x7f090236;

    public static int widget_root = 0x7f090237;

    public static int widget_server = 0x7f090238;

    public static int widget_status = 0x7f090239;

    public static int widget_title = 0x7f09023a;
  }

  public static final class layout {
    private layout() {}

    public static int activity_onboarding = 0x7f0c001c;

    public static int component_status_banner = 0x7f0c001d;

    public static int fragment_onboarding = 0x7f0c002e;

    public static int item_indicator_tab = 0x7f0c0031;

    public static int notification_vpn_status = 0x7f0c006e;

    public static int widget_sellanor_1x1 = 0x7f0c0073;

    public static int widget_sellanor_2x1 = 0x7f0c0074;

    public static int widget_sellanor_4x2 = 0x7f0c0075;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    public static int ic_launcher_transperent = 0x7f0e0003;

    public static int ic_launcher_transperent_foreground = 0x7f0e0004;

    public static int ic_launcher_transperent_round = 0x7f0e0005;

    public static int ic_launcherblackpinktransperent = 0x7f0e0006;

    public static int ic_launcherblackpinktransperent_foreground = 0x7f0e0007;

    public static int ic_launcherblackpinktransperent_round = 0x7f0e0008;

    public static int ic_launcherblacktransperent = 0x7f0e0009;

    public static int ic_launcherblacktransperent_foreground = 0x7f0e000a;

    public static int ic_launcherblacktransperent_round = 0x7f0e000b;

    public static int ic_launcherblackwhite = 0x7f0e000c;

    public static int ic_launcherblackwhite_foreground = 0x7f0e000d;

    public static int ic_launcherblackwhite_round = 0x7f0e000e;

    public static int ic_launcherpinkblacktransperent = 0x7f0e000f;

    public static int ic_launcherpinkblacktransperent_foreground = 0x7f0e0010;

    public static int ic_launcherpinkblacktransperent_round = 0x7f0e0011;

    public static int ic_launcherpinkpinkblack = 0x7f0e0012;

    public static int ic_launcherpinkpinkblack_foreground = 0x7f0e0013;

    public static int ic_launcherpinkpinkblack_round = 0x7f0e0014;

    public static int ic_launcherpinkwhite = 0x7f0e0015;

    public static int ic_launcherpinkwhite_foreground = 0x7f0e0016;

    public static int ic_launcherpinkwhite_round = 0x7f0e0017;

    public static int ic_launcherpinkwhitetransperent = 0x7f0e0018;

    public static int ic_launcherpinkwhitetransperent_foreground = 0x7f0e0019;

    public static int ic_launcherpinkwhitetransperent_round = 0x7f0e001a;

    public static int ic_launcherwhiteblack = 0x7f0e001b;

    public static int ic_launcherwhiteblack_foreground = 0x7f0e001c;

    public static int ic_launcherwhiteblack_round = 0x7f0e001d;

    public static int ic_launcherwhitestily = 0x7f0e001e;

    public static int ic_launcherwhitestily_foreground = 0x7f0e001f;

    public static int ic_launcherwhitestily_round = 0x7f0e0020;

    public static int ic_launcherwhitetransperent = 0x7f0e0021;

    public static int ic_launcherwhitetransperent_foreground = 0x7f0e0022;

    public static int ic_launcherwhitetransperent_round = 0x7f0e0023;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110033;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f110034;

    public static int gcm_defaultSenderId = 0x7f11004f;

    public static int google_api_key = 0x7f110050;

    public static int google_app_id = 0x7f110051;

    public static int google_crash_reporting_api_key = 0x7f110052;

    public static int google_storage_bucket = 0x7f110053;

    public static int project_id = 0x7f11010d;

    public static int widget_desc_compact = 0x7f110121;

    public static int widget_desc_standard = 0x7f110122;

    public static int widget_desc_wide = 0x7f110123;

    public static int widget_label_1x1 = 0x7f110124;

    public static int widget_label_2x1 = 0x7f110125;

    public static int widget_label_4x2 = 0x7f110126;
  }

  public static final class style {
    private style() {}

    public static int AnimationSellanorLauncherWindow = 0x7f12000b;

    public static int Theme_Sellanor = 0x7f120279;

    public static int Theme_Sellanor_Launcher = 0x7f12027a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;

    public static int sellanor_widget_1x1 = 0x7f140003;

    public static int sellanor_widget_2x1 = 0x7f140004;

    public static int sellanor_widget_4x2 = 0x7f140005;
  }
}
