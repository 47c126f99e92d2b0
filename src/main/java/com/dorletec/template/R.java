package com.dorletec.template;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 2131165323;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131820545;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131623965;

        private string() {}
    }

    public static final class style {
        public static int Theme_DorleTec_Splash = 2131689759;
        public static int Theme_DorleTec_Template = 2131689760;
        public static int Theme_DorleTec_Template_Fullscreen = 2131689761;

        private style() {}
    }
}
