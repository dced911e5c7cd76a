package io.openim.live.alert.flutter_openim_live_alert;

public final class R {

    private R() { }

    public static final class drawable {
        public static int accept_button = 2131230799;
        public static int accept_button_nor = 2131230800;
        public static int accept_button_sel = 2131230801;
        public static int call_background = 2131230811;
        public static int reject_button = 2131230872;
        public static int reject_button_nor = 2131230873;
        public static int reject_button_sel = 2131230874;

        private drawable() { }
    }

    public static final class id {
        public static int btn_accept = 2131296341;
        public static int btn_reject = 2131296345;
        public static int tv_title = 2131296545;

        private id() { }
    }

    public static final class layout {
        public static int call = 2131492894;

        private layout() { }
    }
}
