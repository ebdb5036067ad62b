package app.t4plus.tv;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7F130000;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7F08004F;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0E0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F10001C;
    }

    public static final class style {
        private style() {}
        public static int Theme_T4Plus = 0x7F11012F;
    }
}
