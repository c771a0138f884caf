package cit.mobidiv.HWKeyboardSettings;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int en = 0x7f020001;
        public static final int he = 0x7f020002;
        public static final int icon = 0x7f020003;
        public static final int ru = 0x7f020000;
        public static final int tr = 0x7f020004;
    }
    public static final class string {
        public static final int app_name = 0x7f030001;
        public static final int arabic = 0x7f030004;
        public static final int english = 0x7f030003;
        public static final int hebrew = 0x7f030000;
        public static final int russian = 0x7f030002;
        public static final int state = 0x7f030005;
        public static final int turkish = 0x7f030006;
    }
}
