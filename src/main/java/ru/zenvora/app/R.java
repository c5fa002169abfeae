package ru.zenvora.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131230720;

        private string() {
        }
    }

    public static final class color {
        public static int zenvora_launcher_background = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static int zenvora_icon = 2130968576;
        public static int zenvora_launcher_icon = 2130968577;
        public static int zenvora_notice = 2130968578;

        private drawable() {
        }
    }
}
