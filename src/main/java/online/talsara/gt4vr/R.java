package online.talsara.gt4vr;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int logo_royale = 0x7f010000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_online = 0x7f020001;
        public static int ic_launcher_specii = 0x7f020002;
    }
}
