package com.startapp.startappsdk;

public final class R {

    private R() {
    }

    public static final class id {
        public static int io_start_banner_description = 0x7f0a0120;
        public static int io_start_banner_download = 0x7f0a0121;
        public static int io_start_banner_photo = 0x7f0a0122;
        public static int io_start_banner_rating = 0x7f0a0123;
        public static int io_start_banner_title = 0x7f0a0124;
        public static int io_start_fullscreen_info = 0x7f0a0125;
        public static int io_start_fullscreen_main = 0x7f0a0126;
        public static int io_start_list3d_close = 0x7f0a0127;
        public static int io_start_list3d_description = 0x7f0a0128;
        public static int io_start_list3d_download = 0x7f0a0129;
        public static int io_start_list3d_photo = 0x7f0a012a;
        public static int io_start_list3d_rating = 0x7f0a012b;
        public static int io_start_list3d_title = 0x7f0a012c;
        public static int io_start_navigation_bar = 0x7f0a012d;
        public static int io_start_navigation_bar_back = 0x7f0a012e;
        public static int io_start_navigation_bar_close = 0x7f0a012f;
        public static int io_start_navigation_bar_external = 0x7f0a0130;
        public static int io_start_navigation_bar_forward = 0x7f0a0131;
        public static int io_start_navigation_bar_progress = 0x7f0a0132;
        public static int io_start_navigation_bar_title = 0x7f0a0133;
        public static int io_start_navigation_bar_title_url = 0x7f0a0134;
        public static int io_start_video_main = 0x7f0a0135;
        public static int io_start_video_view = 0x7f0a0136;

        private id() {
        }
    }

}
