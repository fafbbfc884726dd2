package com.alvarel.akademi;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class id {
        public static final int webView = 0x7f030008;
        public static final int splashLayout = 0x7f030005;
        public static final int splashLogo = 0x7f030006;
        public static final int progressBar = 0x7f030004;
        public static final int txtStatus = 0x7f030007;
        public static final int btnRetry = 0x7f030001;
        public static final int fullscreenContainer = 0x7f030003;
        public static final int btnRotate = 0x7f030002;
        public static final int btnBack = 0x7f030000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class drawable {
        public static final int bg_rotate_pill = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int loading_text = 0x7f060001;
        public static final int retry_text = 0x7f060002;
    }

    public static final class color {
        public static final int gold_primary = 0x7f010002;
        public static final int gold_light = 0x7f010001;
        public static final int bg_dark = 0x7f010000;
        public static final int text_muted = 0x7f010003;
    }

    public static final class style {
        public static final int Theme_ERNApp = 0x7f070000;
    }
}
