package com.nordanix.listener;

public final class R {

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class id {
        public static final int etServer = 0x7f020005;
        public static final int etToken = 0x7f020006;
        public static final int btnSave = 0x7f020002;
        public static final int btnPermission = 0x7f020001;
        public static final int btnBattery = 0x7f020000;
        public static final int btnTest = 0x7f020003;
        public static final int btnTestPay = 0x7f020004;
        public static final int tvState = 0x7f020008;
        public static final int tvLog = 0x7f020007;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int channel_name = 0x7f040001;
        public static final int service_running = 0x7f040002;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }
}
