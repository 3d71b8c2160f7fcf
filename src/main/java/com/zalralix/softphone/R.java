package com.zalralix.softphone;

public final class R {
    public static final class anim {
        public static final int hold=0x7f040000;
        public static final int rotate=0x7f040001;
        public static final int rotateself=0x7f040002;
        public static final int zoom_enter=0x7f040003;
        public static final int zoom_exit=0x7f040004;
    }
    public static final class array {
        public static final int privacy=0x7f080000;
        public static final int privacyValues=0x7f080001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int mxBlue1=0x7f090006;
        public static final int offline_pastel=0x7f090003;
        public static final int online=0x7f090000;
        public static final int online_pastel=0x7f090002;
        public static final int pushable=0x7f090001;
        public static final int pushable_pastel=0x7f090004;
        public static final int unknown_pastel=0x7f090005;
    }
    public static final class drawable {
        public static final int app_background=0x7f020000;
        public static final int avatar_outline=0x7f020001;
        public static final int border_online=0x7f020002;
        public static final int border_pushable=0x7f020003;
        public static final int btn_about=0x7f020004;
        public static final int btn_about_off=0x7f020005;
        public static final int btn_about_on=0x7f020006;
        public static final int btn_carousel=0x7f020007;
        public static final int btn_carousel_off=0x7f020008;
        public static final int btn_carousel_on=0x7f020009;
        public static final int btn_in_call_main_disable=0x7f02000a;
        public static final int btn_in_call_main_disable_focused=0x7f02000b;
        public static final int btn_in_call_main_normal=0x7f02000c;
        public static final int btn_in_call_main_pressed=0x7f02000d;
        public static final int btn_in_call_main_selected=0x7f02000e;
        public static final int btn_in_call_switch_off_disable=0x7f02000f;
        public static final int btn_in_call_switch_off_disable_focused=0x7f020010;
        public static final int btn_in_call_switch_off_normal=0x7f020011;
        public static final int btn_in_call_switch_off_pressed=0x7f020012;
        public static final int btn_in_call_switch_off_selected=0x7f020013;
        public static final int btn_in_call_switch_on_disable=0x7f020014;
        public static final int btn_in_call_switch_on_disable_focused=0x7f020015;
        public static final int btn_in_call_switch_on_normal=0x7f020016;
        public static final int btn_in_call_switch_on_pressed=0x7f020017;
        public static final int btn_in_call_switch_on_selected=0x7f020018;
        public static final int btn_invite=0x7f020019;
        public static final int btn_invite_off=0x7f02001a;
        public static final int btn_invite_on=0x7f02001b;
        public static final int btn_login=0x7f02001c;
        public static final int btn_login_off=0x7f02001d;
        public static final int btn_login_on=0x7f02001e;
        public static final int btn_mute=0x7f02001f;
        public static final int btn_profile=0x7f020020;
        public static final int btn_speaker=0x7f020021;
        public static final int carousel_viewer=0x7f020022;
        public static final int gradient_bottom=0x7f020023;
        public static final int home_background=0x7f020024;
        public static final int ic_about=0x7f020025;
        public static final int ic_bug=0x7f020026;
        public static final int ic_invite=0x7f020027;
        public static final int ic_logout=0x7f020028;
        public static final int ic_refresh=0x7f020029;
        public static final int ic_settings=0x7f02002a;
        public static final int ic_tab_group_down=0x7f02002b;
        public static final int ic_tab_group_up=0x7f02002c;
        public static final int ic_tab_groups=0x7f02002d;
        public static final int ic_tab_home=0x7f02002e;
        public static final int ic_tab_home_down=0x7f02002f;
        public static final int ic_tab_home_up=0x7f020030;
        public static final int ic_tab_settings=0x7f020031;
        public static final int ic_tab_settings_down=0x7f020032;
        public static final int ic_tab_settings_up=0x7f020033;
        public static final int ic_tab_user_down=0x7f020034;
        public static final int ic_tab_user_up=0x7f020035;
        public static final int ic_tab_users=0x7f020036;
        public static final int icon=0x7f020037;
        public static final int incall_button=0x7f020038;
        public static final int incall_toggle_button=0x7f020039;
        public static final int login_background=0x7f02003a;
        public static final int login_logo1=0x7f02003b;
        public static final int login_logo2=0x7f02003c;
        public static final int placeholder_face=0x7f02003d;
        public static final int row_group=0x7f02003e;
        public static final int row_offline=0x7f02003f;
        public static final int row_online=0x7f020040;
        public static final int row_pushable=0x7f020041;
        public static final int row_unknown=0x7f020042;
        public static final int top_bar=0x7f020043;
        public static final int welcome=0x7f020044;
        public static final int white_logo=0x7f020045;
        public static final int white_logo_beta=0x7f020046;
    }
    public static final class id {
        public static final int addUser;
        public static final int bugreport_progressbar=0x7f0c0001;
        public static final int bugreport_report_text=0x7f0c0000;
        public static final int bugreport_submit_button=0x7f0c0002;
        public static final int call_bottom_btn_left;
        public static final int call_bottom_btn_right;
        public static final int call_bottom_btn_single;
        public static final int call_bottom_overlay;
        public static final int call_camerapreview;
        public static final int call_middle_overlay;
        public static final int call_mute_btn;
        public static final int call_name_text;
        public static final int call_peer_image=0x7f0c0006;
        public static final int call_profile_btn=0x7f0c000b;
        public static final int call_remotevideoview;
        public static final int call_speaker_btn;
        public static final int call_status_text;
        public static final int call_top_overlay;
        public static final int call_touchlockoverlay;
        public static final int fullscreenweb_layout=0x7f0c0014;
        public static final int fullscreenweb_progressbar=0x7f0c0016;
        public static final int fullscreenweb_webview=0x7f0c0015;
        public static final int group_cell_image=0x7f0c0017;
        public static final int group_cell_name=0x7f0c0018;
        public static final int grouplist_empty_progressbar=0x7f0c001a;
        public static final int grouplist_empty_text=0x7f0c0019;
        public static final int home_about_button=0x7f0c0025;
        public static final int home_friends_available=0x7f0c001e;
        public static final int home_invite_button=0x7f0c0026;
        public static final int home_menu_about=0x7f0c0041;
        public static final int home_menu_bugreport=0x7f0c0043;
        public static final int home_menu_invitefriends=0x7f0c0042;
        public static final int home_menu_logout=0x7f0c0045;
        public static final int home_menu_settings=0x7f0c0044;
        public static final int home_profile_button=0x7f0c001f;
        public static final int home_selected_user_button=0x7f0c0024;
        public static final int home_sip_image=0x7f0c001b;
        public static final int home_sip_progressbar=0x7f0c001c;
        public static final int home_users_gallery=0x7f0c0020;
        public static final int home_users_gallery_empty=0x7f0c0021;
        public static final int home_users_gallery_empty_progressbar=0x7f0c0023;
        public static final int home_users_gallery_empty_text=0x7f0c0022;
        public static final int home_welcome=0x7f0c001d;
        public static final int invitefriends_progress_spinner=0x7f0c0028;
        public static final int invitefriends_webview=0x7f0c0027;
        public static final int inviteweb_layout=0x7f0c0029;
        public static final int inviteweb_webview=0x7f0c002a;
        public static final int login_progress_spinner=0x7f0c002c;
        public static final int login_start_button=0x7f0c002b;
        public static final int testVideoCorrectOrientation=0x7f0c0038;
        public static final int testVideoFlip=0x7f0c0035;
        public static final int testVideoQuit=0x7f0c0039;
        public static final int testVideoRotate=0x7f0c0036;
        public static final int testvideo_bottom_overlay=0x7f0c0037;
        public static final int testvideo_camerapreview=0x7f0c002f;
        public static final int testvideo_info=0x7f0c0031;
        public static final int testvideo_info2=0x7f0c0033;
        public static final int testvideo_mid_overlay=0x7f0c0034;
        public static final int testvideo_remotevideoview=0x7f0c002d;
        public static final int testvideo_remotevideoview2=0x7f0c002e;
        public static final int testvideo_right_overlay=0x7f0c0032;
        public static final int testvideo_top_overlay=0x7f0c0030;
        public static final int toggleVideo;

        public static final int user_cell_image=0x7f0c003a;
        public static final int user_cell_name=0x7f0c003b;
        public static final int userlist_empty_progressbar=0x7f0c003d;
        public static final int userlist_empty_text=0x7f0c003c;
        public static final int userlist_filter_all=0x7f0c003f;
        public static final int userlist_filter_callable=0x7f0c0040;
        public static final int userlist_filter_radios=0x7f0c003e;
        public static final int userlist_menu_refresh=0x7f0c0046;
        static {
            addUser = 0x7f0c000f;
            call_bottom_btn_left = 0x7f0c0010;
            call_bottom_btn_right = 0x7f0c0011;
            call_bottom_btn_single = 0x7f0c0012;
            call_bottom_overlay = 0x7f0c000d;
            call_camerapreview = 0x7f0c0004;
            call_middle_overlay = 0x7f0c0009;
            call_mute_btn = 0x7f0c000a;
            call_name_text = 0x7f0c0007;
            call_remotevideoview = 0x7f0c0003;
            call_speaker_btn = 0x7f0c000c;
            call_status_text = 0x7f0c0008;
            call_top_overlay = 0x7f0c0005;
            call_touchlockoverlay = 0x7f0c0013;
            toggleVideo = 0x7f0c000e;
        }
    }
    public static final class layout {
        public static final int bugreport=0x7f030000;
        public static final int call;
        public static final int fullscreenweb=0x7f030002;
        public static final int groupcell=0x7f030003;
        public static final int grouplist=0x7f030004;
        public static final int home=0x7f030005;
        public static final int home_tab=0x7f030006;
        public static final int invitefriends=0x7f030007;
        public static final int inviteweb=0x7f030008;
        public static final int login=0x7f030009;
        public static final int testvideo=0x7f03000a;
        public static final int usercell=0x7f03000b;
        public static final int userlist=0x7f03000c;
        static {
            call = 0x7f030000 + 1;
        }
    }
    public static final class menu {
        public static final int home_menu=0x7f0b0000;
        public static final int userlist_menu=0x7f0b0001;
    }
    public static final class raw {
        public static final int alerting=0x7f060000;
        public static final int blank_frame_landscape_down=0x7f060001;
        public static final int blank_frame_landscape_up=0x7f060002;
        public static final int blank_frame_portrait_left=0x7f060003;
        public static final int blank_frame_portrait_right=0x7f060004;
        public static final int hungup=0x7f060005;
        public static final int ring=0x7f060006;
        public static final int ringback=0x7f060007;
    }
    public static final class string {
        public static final int addUser=0x7f070000;
        public static final int app_name=0x7f070003;
        public static final int disableVideo;
        public static final int enableVideo;
        public static final int test1=0x7f070004;
        public static final int test2=0x7f070005;
        public static final int test3=0x7f070006;
        public static final int test4=0x7f070007;
        static {
            disableVideo = 0x7f070002;
            enableVideo = 0x7f070001;
        }
    }
    public static final class style {
        public static final int InCallTouchButton=0x7f0a0000;
        public static final int InCallTouchToggleButton=0x7f0a0001;
    }
    public static final class styleable {
        public static final int[] UserCarouselGallery = new int[] {
            0x0101004c
        };
        public static final int UserCarouselGallery_android_galleryItemBackground = 0x00000000;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
