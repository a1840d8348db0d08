package com.velnoto.vintage8mmvideocamera;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int background_tile=0x7f020001;
        public static final int big_white_selector_ring=0x7f020002;
        public static final int blue_background_fill=0x7f020003;
        public static final int blue_button=0x7f020004;
        public static final int blue_progress=0x7f020005;
        public static final int blue_progress_fill=0x7f020006;
        public static final int blue_selector_circle=0x7f020007;
        public static final int cam_app_shortcut_sample_icn=0x7f020008;
        public static final int cam_cap_mode_sample_icn=0x7f020009;
        public static final int cam_capture_button_photo_bg_icn=0x7f02000a;
        public static final int cam_capture_button_photo_icn=0x7f02000b;
        public static final int cam_capture_button_photo_port_bg_icn=0x7f02000c;
        public static final int cam_capture_button_photo_port_icn=0x7f02000d;
        public static final int cam_capture_button_photo_port_pressed_icn=0x7f02000e;
        public static final int cam_capture_button_photo_pressed_icn=0x7f02000f;
        public static final int cam_capture_button_photo_video_bg_icn=0x7f020010;
        public static final int cam_capture_button_photo_video_bg_port_icn=0x7f020011;
        public static final int cam_capture_button_small_photo_icn=0x7f020012;
        public static final int cam_capture_button_small_photo_port_icn=0x7f020013;
        public static final int cam_capture_button_small_photo_port_pressed_icn=0x7f020014;
        public static final int cam_capture_button_small_photo_pressed_icn=0x7f020015;
        public static final int cam_capture_button_small_video_icn=0x7f020016;
        public static final int cam_capture_button_small_video_port_icn=0x7f020017;
        public static final int cam_capture_button_small_video_port_pressed_icn=0x7f020018;
        public static final int cam_capture_button_small_video_pressed_icn=0x7f020019;
        public static final int cam_capture_button_small_video_rec_icn=0x7f02001a;
        public static final int cam_capture_button_small_video_rec_port_icn=0x7f02001b;
        public static final int cam_capture_button_small_video_rec_port_pressed_icn=0x7f02001c;
        public static final int cam_capture_button_small_video_rec_pressed_icn=0x7f02001d;
        public static final int cam_capture_button_video_icn=0x7f02001e;
        public static final int cam_capture_button_video_port_icn=0x7f02001f;
        public static final int cam_capture_button_video_port_pressed_icn=0x7f020020;
        public static final int cam_capture_button_video_pressed_icn=0x7f020021;
        public static final int cam_capture_button_video_rec_icn=0x7f020022;
        public static final int cam_capture_button_video_rec_port_icn=0x7f020023;
        public static final int cam_capture_button_video_rec_port_pressed_icn=0x7f020024;
        public static final int cam_capture_button_video_rec_pressed_icn=0x7f020025;
        public static final int cam_photo_stack_photo_frame_icn=0x7f020026;
        public static final int cam_photo_stack_photo_frame_mask_icn=0x7f020027;
        public static final int cam_photo_stack_photo_frame_pressed_icn=0x7f020028;
        public static final int cam_photo_video_switch_photo_icn=0x7f020029;
        public static final int cam_photo_video_switch_photo_port_icn=0x7f02002a;
        public static final int cam_photo_video_switch_photo_port_pressed_icn=0x7f02002b;
        public static final int cam_photo_video_switch_photo_pressed_icn=0x7f02002c;
        public static final int cam_photo_video_switch_video_icn=0x7f02002d;
        public static final int cam_photo_video_switch_video_port_icn=0x7f02002e;
        public static final int cam_photo_video_switch_video_port_pressed_icn=0x7f02002f;
        public static final int cam_photo_video_switch_video_pressed_icn=0x7f020030;
        public static final int camera_icon=0x7f020031;
        public static final int camera_icon_hdpi=0x7f020032;
        public static final int camera_icon_ldpi=0x7f020033;
        public static final int camera_icon_mdpi=0x7f020034;
        public static final int camera_icon_xhdpi=0x7f020035;
        public static final int green_background_fill=0x7f020036;
        public static final int green_progress=0x7f020037;
        public static final int green_progress_fill=0x7f020038;
        public static final int green_selector_circle=0x7f020039;
        public static final int ic_launcher=0x7f02003a;
        public static final int leather=0x7f02003b;
        public static final int loading=0x7f02003c;
        public static final int loading_cross=0x7f02003d;
        public static final int loading_ring=0x7f02003e;
        public static final int mode_icon=0x7f02003f;
        public static final int mode_shortcut_icon=0x7f020040;
        public static final int options_icon=0x7f020041;
        public static final int options_icon_pressed=0x7f020042;
        public static final int pause_icon=0x7f020043;
        public static final int play_icon=0x7f020044;
        public static final int progress_icon=0x7f020045;
        public static final int record_icon=0x7f020046;
        public static final int record_icon_hdpi=0x7f020047;
        public static final int record_icon_ldpi=0x7f020048;
        public static final int record_icon_mdpi=0x7f020049;
        public static final int record_icon_xhdpi=0x7f02004a;
        public static final int record_progress_icon=0x7f02004b;
        public static final int record_progress_icon_hdpi=0x7f02004c;
        public static final int record_progress_icon_ldpi=0x7f02004d;
        public static final int record_progress_icon_mdpi=0x7f02004e;
        public static final int record_progress_icon_xhdpi=0x7f02004f;
        public static final int red_background_fill=0x7f020050;
        public static final int red_pause=0x7f020051;
        public static final int red_progress=0x7f020052;
        public static final int red_progress_fill=0x7f020053;
        public static final int red_record_circle=0x7f020054;
        public static final int red_selector_circle=0x7f020055;
        public static final int save_to=0x7f020056;
        public static final int settings_icon=0x7f020057;
        public static final int settings_icon_hdpi=0x7f020058;
        public static final int settings_icon_ldpi=0x7f020059;
        public static final int settings_icon_mdpi=0x7f02005a;
        public static final int settings_icon_pressed=0x7f02005b;
        public static final int settings_icon_xhdpi=0x7f02005c;
        public static final int shadow_overlay=0x7f02005d;
        public static final int stop_icon=0x7f02005e;
        public static final int store_cap_mode_sample_icn=0x7f02005f;
        public static final int white_background_fill=0x7f020060;
        public static final int white_selector_circle=0x7f020061;
        public static final int white_selector_ring=0x7f020062;
        public static final int white_selector_square=0x7f020063;
        public static final int z1_options=0x7f020064;
        public static final int z1_pause=0x7f020065;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0053;
        public static final int actions_root=0x7f0a003e;
        public static final int blue_highs=0x7f0a0023;
        public static final int blue_highs_label=0x7f0a0022;
        public static final int blue_lows=0x7f0a0021;
        public static final int blue_lows_label=0x7f0a0020;
        public static final int blue_setting=0x7f0a001b;
        public static final int blue_sliders=0x7f0a001f;
        public static final int brightness=0x7f0a0034;
        public static final int brightness_label=0x7f0a0033;
        public static final int capture_container=0x7f0a004d;
        public static final int color_setting=0x7f0a001e;
        public static final int color_settings_sliders=0x7f0a002e;
        public static final int contrast=0x7f0a0032;
        public static final int contrast_label=0x7f0a0031;
        public static final int effects=0x7f0a0035;
        public static final int effects_label=0x7f0a0036;
        public static final int effects_status=0x7f0a003d;
        public static final int front_camera_toggle=0x7f0a000d;
        public static final int fullscreen_setting=0x7f0a003c;
        public static final int grain_setting=0x7f0a003a;
        public static final int green_highs=0x7f0a0028;
        public static final int green_highs_label=0x7f0a0027;
        public static final int green_lows=0x7f0a0026;
        public static final int green_lows_label=0x7f0a0025;
        public static final int green_setting=0x7f0a001c;
        public static final int green_sliders=0x7f0a0024;
        public static final int leaky_setting=0x7f0a0039;
        public static final int loading=0x7f0a0049;
        public static final int loading_icon=0x7f0a004a;
        public static final int manual_layout=0x7f0a001a;
        public static final int media_image_preview=0x7f0a004b;
        public static final int media_layout=0x7f0a0018;
        public static final int media_pager=0x7f0a0019;
        public static final int media_play_container=0x7f0a0051;
        public static final int media_play_icon=0x7f0a004c;
        public static final int modeselector_container=0x7f0a0048;
        public static final int orientation_toggle=0x7f0a000f;
        public static final int pause_icon=0x7f0a0043;
        public static final int performance_description=0x7f0a0015;
        public static final int performance_label=0x7f0a0016;
        public static final int performance_radio_default=0x7f0a0012;
        public static final int performance_radio_group=0x7f0a0010;
        public static final int performance_radio_high=0x7f0a0014;
        public static final int performance_radio_low=0x7f0a0011;
        public static final int performance_radio_medium=0x7f0a0013;
        public static final int pic_icon=0x7f0a004e;
        public static final int picture_icon=0x7f0a0044;
        public static final int preset_1920=0x7f0a0004;
        public static final int preset_1930=0x7f0a0005;
        public static final int preset_1950=0x7f0a0006;
        public static final int preset_1960=0x7f0a0007;
        public static final int preset_1970=0x7f0a0008;
        public static final int presets_layout=0x7f0a0003;
        public static final int record_drawable=0x7f0a0047;
        public static final int record_icon=0x7f0a0041;
        public static final int record_progress_icon=0x7f0a0042;
        public static final int red_highs=0x7f0a002d;
        public static final int red_highs_label=0x7f0a002c;
        public static final int red_lows=0x7f0a002b;
        public static final int red_lows_label=0x7f0a002a;
        public static final int red_setting=0x7f0a001d;
        public static final int red_sliders=0x7f0a0029;
        public static final int root=0x7f0a0000;
        public static final int saturation=0x7f0a0030;
        public static final int saturation_label=0x7f0a002f;
        public static final int save_to=0x7f0a000c;
        public static final int screen_setting=0x7f0a003b;
        public static final int set_manual=0x7f0a0009;
        public static final int set_media=0x7f0a0017;
        public static final int set_presets=0x7f0a0002;
        public static final int set_settings=0x7f0a000a;
        public static final int settings_icon=0x7f0a003f;
        public static final int settings_layout=0x7f0a000b;
        public static final int settings_pressed_icon=0x7f0a0040;
        public static final int settings_root=0x7f0a0001;
        public static final int sound_toggle=0x7f0a000e;
        public static final int stop_icon=0x7f0a0045;
        public static final int switch_icon_pic=0x7f0a004f;
        public static final int thumbnail_button=0x7f0a0050;
        public static final int time_measure=0x7f0a0046;
        public static final int vignette_setting=0x7f0a0037;
        public static final int worn_setting=0x7f0a0038;
        public static final int z1_stop_icon=0x7f0a0052;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int media_fragment=0x7f030001;
        public static final int xperia_activity_main=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class raw {
        public static final int noise=0x7f050000;
        public static final int oldcanvas=0x7f050001;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
        public static final int mode_description_label=0x7f070005;
        public static final int mode_selector_label=0x7f070003;
        public static final int mode_shortcut_label=0x7f070004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int mode=0x7f040000;
    }
}
