package io.github.zalritro.pickupcode;

public final class R {

    private R() {
    }

    public static final class array {
        public static int xposed_scope = 2130771968;

        private array() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837504;
        public static int window_bg_dark = 2130837505;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_cainiao_guoguo = 2130903040;
        public static int app_fallback_cainiao = 2130903041;
        public static int app_fallback_cainiao_guoguo = 2130903042;
        public static int app_fallback_fengchao = 2130903043;
        public static int app_fallback_jd = 2130903044;
        public static int app_fallback_mi_connect = 2130903045;
        public static int app_fallback_pinduoduo = 2130903046;
        public static int app_fallback_sf = 2130903047;
        public static int app_fallback_taobao = 2130903048;
        public static int ic_alert = 2130903049;
        public static int ic_ban = 2130903050;
        public static int ic_bell = 2130903051;
        public static int ic_blur = 2130903052;
        public static int ic_book = 2130903053;
        public static int ic_box = 2130903054;
        public static int ic_call = 2130903055;
        public static int ic_chat = 2130903056;
        public static int ic_check = 2130903057;
        public static int ic_chev = 2130903058;
        public static int ic_chev_down = 2130903059;
        public static int ic_clock = 2130903060;
        public static int ic_cloud = 2130903061;
        public static int ic_doc = 2130903062;
        public static int ic_download = 2130903063;
        public static int ic_file = 2130903064;
        public static int ic_flask = 2130903065;
        public static int ic_gear = 2130903066;
        public static int ic_github = 2130903067;
        public static int ic_globe = 2130903068;
        public static int ic_grid = 2130903069;
        public static int ic_heart = 2130903070;
        public static int ic_home = 2130903071;
        public static int ic_info = 2130903072;
        public static int ic_launcher_foreground = 2130903073;
        public static int ic_link = 2130903074;
        public static int ic_notebook = 2130903075;
        public static int ic_palette = 2130903076;
        public static int ic_phone = 2130903077;
        public static int ic_pin = 2130903078;
        public static int ic_plus = 2130903079;
        public static int ic_qr = 2130903080;
        public static int ic_refresh = 2130903081;
        public static int ic_rocket = 2130903082;
        public static int ic_rules = 2130903083;
        public static int ic_search = 2130903084;
        public static int ic_shield = 2130903085;
        public static int ic_shortcut_widget = 2130903086;
        public static int ic_sparkle = 2130903087;
        public static int ic_target = 2130903088;
        public static int ic_template = 2130903089;
        public static int ic_upload = 2130903090;
        public static int ic_wifi = 2130903091;
        public static int ic_x = 2130903092;
        public static int widget_bg = 2130903093;
        public static int widget_bg_dark_a0 = 2130903094;
        public static int widget_bg_dark_a30 = 2130903095;
        public static int widget_bg_dark_a48 = 2130903096;
        public static int widget_bg_dark_a62 = 2130903097;
        public static int widget_bg_dark_a76 = 2130903098;
        public static int widget_bg_dark_a84 = 2130903099;
        public static int widget_bg_dark_a92 = 2130903100;
        public static int widget_bg_dark_clear = 2130903101;
        public static int widget_bg_dark_half = 2130903102;
        public static int widget_bg_dark_solid = 2130903103;
        public static int widget_bg_light_a0 = 2130903104;
        public static int widget_bg_light_a30 = 2130903105;
        public static int widget_bg_light_a48 = 2130903106;
        public static int widget_bg_light_a62 = 2130903107;
        public static int widget_bg_light_a76 = 2130903108;
        public static int widget_bg_light_a84 = 2130903109;
        public static int widget_bg_light_a92 = 2130903110;
        public static int widget_bg_light_clear = 2130903111;
        public static int widget_bg_light_half = 2130903112;
        public static int widget_bg_light_solid = 2130903113;
        public static int widget_done_bg = 2130903114;
        public static int widget_preview = 2130903115;
        public static int widget_preview_placeholder = 2130903116;
        public static int widget_preview_stage = 2130903117;
        public static int widget_row_strike_dark = 2130903118;
        public static int widget_row_strike_light = 2130903119;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_code_1 = 2130968576;
        public static int widget_code_10 = 2130968577;
        public static int widget_code_11 = 2130968578;
        public static int widget_code_12 = 2130968579;
        public static int widget_code_2 = 2130968580;
        public static int widget_code_3 = 2130968581;
        public static int widget_code_4 = 2130968582;
        public static int widget_code_5 = 2130968583;
        public static int widget_code_6 = 2130968584;
        public static int widget_code_7 = 2130968585;
        public static int widget_code_8 = 2130968586;
        public static int widget_code_9 = 2130968587;
        public static int widget_count = 2130968588;
        public static int widget_done_1 = 2130968589;
        public static int widget_done_10 = 2130968590;
        public static int widget_done_11 = 2130968591;
        public static int widget_done_12 = 2130968592;
        public static int widget_done_2 = 2130968593;
        public static int widget_done_3 = 2130968594;
        public static int widget_done_4 = 2130968595;
        public static int widget_done_5 = 2130968596;
        public static int widget_done_6 = 2130968597;
        public static int widget_done_7 = 2130968598;
        public static int widget_done_8 = 2130968599;
        public static int widget_done_9 = 2130968600;
        public static int widget_empty = 2130968601;
        public static int widget_header = 2130968602;
        public static int widget_list = 2130968603;
        public static int widget_place_1 = 2130968604;
        public static int widget_place_10 = 2130968605;
        public static int widget_place_11 = 2130968606;
        public static int widget_place_12 = 2130968607;
        public static int widget_place_2 = 2130968608;
        public static int widget_place_3 = 2130968609;
        public static int widget_place_4 = 2130968610;
        public static int widget_place_5 = 2130968611;
        public static int widget_place_6 = 2130968612;
        public static int widget_place_7 = 2130968613;
        public static int widget_place_8 = 2130968614;
        public static int widget_place_9 = 2130968615;
        public static int widget_root_v2 = 2130968616;
        public static int widget_row_1 = 2130968617;
        public static int widget_row_10 = 2130968618;
        public static int widget_row_11 = 2130968619;
        public static int widget_row_12 = 2130968620;
        public static int widget_row_2 = 2130968621;
        public static int widget_row_3 = 2130968622;
        public static int widget_row_4 = 2130968623;
        public static int widget_row_5 = 2130968624;
        public static int widget_row_6 = 2130968625;
        public static int widget_row_7 = 2130968626;
        public static int widget_row_8 = 2130968627;
        public static int widget_row_9 = 2130968628;
        public static int widget_title = 2130968629;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_pickup_v3 = 2131034112;
        public static int widget_pickup_v4 = 2131034113;
        public static int widget_pickup_v5_light = 2131034114;
        public static int widget_pickup_v6 = 2131034115;
        public static int widget_pickup_v6_light = 2131034116;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131099648;

        private mipmap() {
        }
    }

    public static final class string {
        public static int a11y_service_desc = 2131165184;
        public static int a11y_service_label = 2131165185;
        public static int app_name = 2131165186;
        public static int shortcut_add_widget_disabled = 2131165187;
        public static int shortcut_add_widget_long = 2131165188;
        public static int shortcut_add_widget_short = 2131165189;
        public static int widget_description = 2131165190;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131230720;
        public static int AppTheme_NoActionBar_Dark = 2131230721;
        public static int AppTheme_Transparent = 2131230722;
        public static int AppTheme_Wallpaper = 2131230723;
        public static int AppTheme_Wallpaper_Dark = 2131230724;

        private style() {
        }
    }

    public static final class xml {
        public static int pickup_widget_info = 2131296256;
        public static int shortcuts = 2131296257;
        public static int widget_a11y_config = 2131296258;

        private xml() {
        }
    }
}
