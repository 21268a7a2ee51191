package jp.co.obrifen.bocar.ray;

public final class R {
    public static final class anim {
        public static final int capture_effect = 2130968576;
        public static final int telop_fade_in = 2130968577;
        public static final int telop_fade_out = 2130968578;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }
    public static final class drawable {
        public static final int back = 2130837504;
        public static final int back_on = 2130837506;
        public static final int bg = 2130837508;
        public static final int boc_telop_10_1_1 = 2130837509;
        public static final int boc_telop_10_1_2 = 2130837510;
        public static final int boc_telop_10_1_3 = 2130837511;
        public static final int boc_telop_10_1_4 = 2130837512;
        public static final int boc_telop_10_1_5 = 2130837513;
        public static final int boc_telop_10_1_6 = 2130837514;
        public static final int boc_telop_10_1_7 = 2130837515;
        public static final int boc_telop_10_2_1 = 2130837516;
        public static final int boc_telop_10_2_2 = 2130837517;
        public static final int boc_telop_10_2_3 = 2130837518;
        public static final int boc_telop_10_2_4 = 2130837519;
        public static final int boc_telop_10_2_5 = 2130837520;
        public static final int boc_telop_10_2_6 = 2130837521;
        public static final int boc_telop_10_2_7 = 2130837522;
        public static final int boc_telop_13_1 = 2130837523;
        public static final int boc_telop_13_2 = 2130837524;
        public static final int boc_telop_13_3 = 2130837525;
        public static final int boc_telop_13_4 = 2130837526;
        public static final int boc_telop_13_5 = 2130837527;
        public static final int boc_telop_13_6 = 2130837528;
        public static final int boc_telop_13_7 = 2130837529;
        public static final int boc_telop_13_8 = 2130837530;
        public static final int boc_telop_13_9 = 2130837531;
        public static final int boc_telop_14_1 = 2130837532;
        public static final int boc_telop_14_2 = 2130837533;
        public static final int boc_telop_14_3 = 2130837534;
        public static final int boc_telop_14_4 = 2130837535;
        public static final int boc_telop_14_5 = 2130837536;
        public static final int boc_telop_17_1_1 = 2130837537;
        public static final int boc_telop_17_1_2 = 2130837538;
        public static final int boc_telop_17_2_1 = 2130837539;
        public static final int boc_telop_17_2_2 = 2130837540;
        public static final int boc_telop_20_1_1 = 2130837541;
        public static final int boc_telop_20_2_1 = 2130837542;
        public static final int boc_telop_20_2_2 = 2130837543;
        public static final int boc_telop_20_3_1 = 2130837544;
        public static final int boc_telop_20_4_1 = 2130837545;
        public static final int boc_telop_20_5_1 = 2130837546;
        public static final int boc_telop_24_1 = 2130837547;
        public static final int boc_telop_24_2 = 2130837548;
        public static final int boc_telop_24_3 = 2130837549;
        public static final int boc_telop_24_4 = 2130837550;
        public static final int boc_telop_24_5 = 2130837551;
        public static final int boc_telop_24_6 = 2130837552;
        public static final int boc_telop_24_7 = 2130837553;
        public static final int boc_telop_24_8 = 2130837554;
        public static final int boc_telop_24_9 = 2130837555;
        public static final int boc_telop_2_1 = 2130837556;
        public static final int boc_telop_2_2 = 2130837557;
        public static final int boc_telop_2_3 = 2130837558;
        public static final int boc_telop_2_4 = 2130837559;
        public static final int boc_telop_2_5 = 2130837560;
        public static final int boc_telop_5_1_1 = 2130837561;
        public static final int boc_telop_5_1_2 = 2130837562;
        public static final int boc_telop_5_1_3 = 2130837563;
        public static final int boc_telop_5_2_1 = 2130837564;
        public static final int boc_telop_5_2_2 = 2130837565;
        public static final int boc_telop_5_2_3 = 2130837566;
        public static final int boc_telop_5_3_1 = 2130837567;
        public static final int boc_telop_5_3_2 = 2130837568;
        public static final int boc_telop_5_3_3 = 2130837569;
        public static final int boc_telop_6_1_1 = 2130837570;
        public static final int boc_telop_6_1_2 = 2130837571;
        public static final int boc_telop_6_2_1 = 2130837572;
        public static final int boc_telop_6_2_2 = 2130837573;
        public static final int boc_telop_6_2_3 = 2130837574;
        public static final int boc_telop_6_2_4 = 2130837575;
        public static final int boc_telop_6_2_5 = 2130837576;
        public static final int boc_telop_6_2_6 = 2130837577;
        public static final int boc_telop_6_2_7 = 2130837578;
        public static final int boc_telop_6_2_8 = 2130837579;
        public static final int boc_telop_9_1 = 2130837580;
        public static final int boc_telop_9_10 = 2130837581;
        public static final int boc_telop_9_11 = 2130837582;
        public static final int boc_telop_9_12 = 2130837583;
        public static final int boc_telop_9_13 = 2130837584;
        public static final int boc_telop_9_14 = 2130837585;
        public static final int boc_telop_9_2 = 2130837586;
        public static final int boc_telop_9_3 = 2130837587;
        public static final int boc_telop_9_4 = 2130837588;
        public static final int boc_telop_9_5 = 2130837589;
        public static final int boc_telop_9_6 = 2130837590;
        public static final int boc_telop_9_7 = 2130837591;
        public static final int boc_telop_9_8 = 2130837592;
        public static final int boc_telop_9_9 = 2130837593;
        public static final int button_capture = 2130837594;
        public static final int button_home_1999 = 2130837595;
        public static final int button_home_2005 = 2130837596;
        public static final int button_home_hushigi = 2130837597;
        public static final int button_home_kagami = 2130837598;
        public static final int button_home_ray = 2130837599;
        public static final int button_ray_back = 2130837600;
        public static final int camera = 2130837601;
        public static final int camera_on = 2130837602;
        public static final int home_1999 = 2130837644;
        public static final int home_1999_on = 2130837645;
        public static final int home_2005 = 2130837646;
        public static final int home_2005_on = 2130837647;
        public static final int hushigi = 2130837648;
        public static final int hushigi_on = 2130837649;
        public static final int ic_launcher = 2130837650;
        public static final int kagami = 2130837670;
        public static final int kagami_on = 2130837671;
        public static final int p10_1_base = 2130837676;
        public static final int p2_base = 2130837677;
        public static final int ray = 2130837678;
        public static final int ray_logo = 2130837679;
        public static final int ray_on = 2130837680;
        public static final int ray_start = 2130837681;
        public static final int sankaku = 2130837682;
    }
    public static final class id {
        public static final int action_settings = 2131427360;
        public static final int button_camera = 2131427348;
        public static final int home_buttons = 2131427336;
        public static final int home_splash_ray = 2131427350;
        public static final int image_view_bg = 2131427335;
        public static final int image_view_feed = 2131427347;
        public static final int image_view_start_ray = 2131427351;
        public static final int image_view_telop = 2131427346;
        public static final int item_footer = 2131427345;
        public static final int view_capture_effect = 2131427349;
    }
    public static final class integer {
        public static final int telop_duration = 2131165184;
    }
    public static final class layout {
        public static final int activity_ar = 2130903040;
        public static final int activity_main = 2130903043;
        public static final int activity_ray_component = 2130903046;
        public static final int activity_splash_ray = 2130903048;
    }
    public static final class menu {
        public static final int main = 2131361792;
    }
    public static final class raw {
        public static final int qdb_cover = 2131034112;
        public static final int qdb_p10 = 2131034113;
        public static final int qdb_p13 = 2131034114;
        public static final int qdb_p14 = 2131034115;
        public static final int qdb_p17 = 2131034116;
        public static final int qdb_p2 = 2131034117;
        public static final int qdb_p20 = 2131034118;
        public static final int qdb_p24 = 2131034119;
        public static final int qdb_p5 = 2131034120;
        public static final int qdb_p6 = 2131034121;
        public static final int qdb_p9 = 2131034122;
        public static final int qdb_secret = 2131034123;
        public static final int qmd_cover = 2131034124;
        public static final int qmd_p10_motion1 = 2131034125;
        public static final int qmd_p10_motion2 = 2131034126;
        public static final int qmd_p10_notrain = 2131034127;
        public static final int qmd_p13 = 2131034128;
        public static final int qmd_p14 = 2131034129;
        public static final int qmd_p20_1 = 2131034130;
        public static final int qmd_p24 = 2131034131;
        public static final int qmd_p6 = 2131034132;
        public static final int qmd_p9 = 2131034133;
    }
    public static final class string {
        public static final int action_settings = 2131230721;
        public static final int app_name = 2131230720;
        public static final int hello_world = 2131230722;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }
}
