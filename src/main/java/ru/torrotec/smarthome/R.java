package ru.torrotec.smarthome;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int Theme_SmartHome = 2131624202;
        private style() {}
    }

    public static final class drawable {
        public static int ic_logo = 2131165277;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        private color() {}
    }
}
