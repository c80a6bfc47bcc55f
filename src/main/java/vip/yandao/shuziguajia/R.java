package vip.yandao.shuziguajia;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background = 2131099719;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 2131230915;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }
    public static final class raw {
        public static int verify_ps1 = 2131755008;
        public static int verify_sh = 2131755009;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 2131820572;
        public static int cap_tile_label = 2131820580;
        public static int cap_tile_start = 2131820581;
        public static int cap_tile_stop = 2131820582;
        public static int home_backup = 2131820658;
        public static int home_my_pc = 2131820659;
        public static int home_pc_offline = 2131820660;
        public static int home_recent = 2131820661;
        public static int home_search_hint = 2131820662;
        public static int home_send = 2131820663;
        public static int home_tasks = 2131820664;
        public static int pair_go = 2131820726;
        public static int pair_hint_code = 2131820727;
        public static int pair_hint_url = 2131820728;
        public static int pair_scan = 2131820729;
        public static int pair_title = 2131820730;
        public static int qr_tile_label = 2131820731;
        public static int qr_tile_start = 2131820732;
        public static int qr_tile_stop = 2131820733;
        public static int share_target_label = 2131820738;
        private string() {}
    }
    public static final class style {
        public static int Theme_DataOS = 2131886388;
        private style() {}
    }
    public static final class xml {
        public static int evidence_paths = 2132017152;
        private xml() {}
    }
}
