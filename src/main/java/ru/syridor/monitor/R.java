package ru.syridor.monitor;

public final class R {
    public final static class drawable {
        public static int ic_stat_notify = 0x7f010000;
        private drawable() {}
    }
    public final static class string {
        public static int app_name = 0x7f030000;
        private string() {}
    }
    public final static class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
        private mipmap() {}
    }
    public final static class style {
        public static int Theme_Monitor = 0x7f040000;
        private style() {}
    }
    private R() {}
}
