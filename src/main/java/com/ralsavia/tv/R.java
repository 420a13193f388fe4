package com.ralsavia.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130968576;
        public static int background = 2130968579;
        public static int primary = 2130968592;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131099649;
        public static int ic_launcher = 2131099737;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LotEpg = 2131558445;

        private style() {
        }
    }
}
