package com.renvifen.kitliftswivel;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int connection=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int lift_down=0x7f020002;
        public static final int lift_left=0x7f020003;
        public static final int lift_right=0x7f020004;
        public static final int lift_stop=0x7f020005;
        public static final int lift_swivel_bg=0x7f020006;
        public static final int lift_up=0x7f020007;
        public static final int standard=0x7f020008;
        public static final int standard_lift_bg=0x7f020009;
        public static final int swivel_launcher=0x7f02000a;
    }
    public static final class id {
        public static final int action_settings=0x7f080007;
        public static final int btn_lift_connection=0x7f080006;
        public static final int btn_lift_down_swivel=0x7f080003;
        public static final int btn_lift_left_swivel=0x7f080004;
        public static final int btn_lift_right_swivel=0x7f080005;
        public static final int btn_lift_stop_swivel=0x7f080002;
        public static final int btn_lift_up_swivel=0x7f080001;
        public static final int lift_swivel_layout=0x7f080000;
    }
    public static final class layout {
        public static final int activity_lift_swivel=0x7f030000;
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f05000a;
        public static final int app_name=0x7f050000;
        public static final int connect_suc=0x7f050007;
        public static final int connected=0x7f050008;
        public static final int connecting=0x7f050005;
        public static final int error_bluetooth_not_supported=0x7f050003;
        public static final int hello_world=0x7f050009;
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
