package cn.obderen.app;

public final class R {
    public static final class string { public static final int app_name = 0x7f030000; }
    public static final class xml { public static final int network_security = 0x7f050000; }
    public static final class color {
        public static final int ink = 0x7f010002;
        public static final int paper = 0x7f010004;
        public static final int gold = 0x7f010000;
        public static final int olive = 0x7f010003;
        public static final int ic_launcher_background = 0x7f010001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020002;
        public static final int ic_launcher_foreground = 0x7f020001;
    }
    public static final class style { public static final int ObderenTheme = 0x7f040000; }
}
