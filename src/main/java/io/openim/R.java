package io.openim;

public final class R {
    private R() {
    }

    public static final class color {
        public static int market_screen = 0x7f060047;

        private color() {
        }
    }

    public static final class drawable {
        public static int background = 0x7f080052;
        public static int ic_launcher_background = 0x7f08007b;
        public static int ic_launcher_foreground = 0x7f08007c;
        public static int ic_launcher_monochrome = 0x7f08007d;
        public static int launch_background = 0x7f080088;
        public static int launch_logo = 0x7f080089;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f100079;
        public static int google_api_key = 0x7f10007e;
        public static int google_app_id = 0x7f10007f;
        public static int google_crash_reporting_api_key = 0x7f100080;
        public static int google_storage_bucket = 0x7f100081;
        public static int project_id = 0x7f10009d;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1100a5;
        public static int NormalTheme = 0x7f1100a6;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {
        }
    }
}
