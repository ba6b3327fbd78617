package de.garsarix.camperdvr;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_ai = 2130771968;
        public static int ic_events = 2130771969;
        public static int ic_launcher_background = 2130771970;
        public static int ic_launcher_foreground = 2130771971;
        public static int ic_live = 2130771972;
        public static int ic_rec = 2130771973;
        public static int ic_setup = 2130771974;
        public static int ic_storage = 2130771975;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_round = 2130837505;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2130903040;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2130968576;

        private xml() {}
    }
}
