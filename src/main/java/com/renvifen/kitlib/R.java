package com.renvifen.kitlib;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int connect_suc=0x7f050007;
        public static final int connected=0x7f050008;
        public static final int connecting=0x7f050005;
        public static final int error_bluetooth_not_supported=0x7f050003;
        public static final int not_connect=0x7f050006;
        public static final int not_support_BLE4_0=0x7f050002;
        public static final int open_bluetooth=0x7f050004;
        public static final int to_turn_on_bluetooth=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
