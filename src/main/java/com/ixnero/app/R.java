package com.ixnero.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int bg = 0x7f060021;
        public static int card = 0x7f060030;
        public static int cardHover = 0x7f060031;
        public static int dim = 0x7f060067;
        public static int green = 0x7f060078;
        public static int greenDark = 0x7f060079;
        public static int headerBg = 0x7f06007a;
        public static int text = 0x7f06031f;

        private color() {
        }
    }

    public static final class drawable {
        public static int btn_green = 0x7f080080;
        public static int card_border = 0x7f080085;
        public static int card_pressed = 0x7f080086;
        public static int card_selector = 0x7f080087;
        public static int cat_card = 0x7f080088;
        public static int cat_selector = 0x7f080089;
        public static int chip_bg = 0x7f08008a;
        public static int chip_bg_on = 0x7f08008b;
        public static int chip_selector = 0x7f08008c;
        public static int header_bg = 0x7f0800f6;
        public static int input_bg = 0x7f080109;
        public static int studio_card_bg = 0x7f080154;

        private drawable() {
        }
    }

    public static final class id {
        public static int adBar = 0x7f0a0044;
        public static int bottomBar = 0x7f0a005b;
        public static int btnBack = 0x7f0a0062;
        public static int btnClose = 0x7f0a0063;
        public static int btnEye = 0x7f0a0064;
        public static int btnLang = 0x7f0a0065;
        public static int btnLoad = 0x7f0a0066;
        public static int btnPip = 0x7f0a0067;
        public static int btnQuality = 0x7f0a0068;
        public static int btnReload = 0x7f0a0069;
        public static int btnResize = 0x7f0a006a;
        public static int btnRetry = 0x7f0a006b;
        public static int btnRotate = 0x7f0a006c;
        public static int c2Name = 0x7f0a006e;
        public static int c2Sub = 0x7f0a006f;
        public static int cLogo = 0x7f0a0070;
        public static int cName = 0x7f0a0071;
        public static int chName = 0x7f0a0079;
        public static int chipRow = 0x7f0a007e;
        public static int chipScroll = 0x7f0a007f;
        public static int evBadge = 0x7f0a00bb;
        public static int evLeague = 0x7f0a00bc;
        public static int evSub = 0x7f0a00bd;
        public static int evTitle = 0x7f0a00be;
        public static int headTxt = 0x7f0a010e;
        public static int logo = 0x7f0a0147;
        public static int name = 0x7f0a0185;
        public static int navCat = 0x7f0a0186;
        public static int navCatIc = 0x7f0a0187;
        public static int navCatTxt = 0x7f0a0188;
        public static int navEv = 0x7f0a0189;
        public static int navEvIc = 0x7f0a018a;
        public static int navEvTxt = 0x7f0a018b;
        public static int navSp = 0x7f0a018c;
        public static int navSpIc = 0x7f0a018d;
        public static int navSpTxt = 0x7f0a018e;
        public static int pStatus = 0x7f0a01b3;
        public static int plUrl = 0x7f0a01c0;
        public static int playerView = 0x7f0a01c1;
        public static int recycler = 0x7f0a01cb;
        public static int search = 0x7f0a01de;
        public static int stBadge = 0x7f0a0202;
        public static int stSub = 0x7f0a0203;
        public static int stTitle = 0x7f0a0204;
        public static int status = 0x7f0a020c;
        public static int sub = 0x7f0a0210;
        public static int title = 0x7f0a0234;
        public static int topBar = 0x7f0a0239;
        public static int urlRow = 0x7f0a0248;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
        public static int item_card = 0x7f0d003d;
        public static int item_cat2 = 0x7f0d003e;
        public static int item_circle = 0x7f0d003f;
        public static int item_event = 0x7f0d0040;
        public static int item_head = 0x7f0d0041;
        public static int item_studio = 0x7f0d0042;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f12007f;
        public static int google_api_key = 0x7f120080;
        public static int google_app_id = 0x7f120081;
        public static int google_crash_reporting_api_key = 0x7f120082;
        public static int google_storage_bucket = 0x7f120083;
        public static int project_id = 0x7f1200fd;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f13000b;
        public static int PlayerTheme = 0x7f130165;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f150000;

        private xml() {
        }
    }
}
