package com.example;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int dark_gray = 2131034171;
        public static int dark_overlay = 2131034172;
        public static int green = 2131034219;
        public static int light_gray = 2131034222;
        public static int ola_yellow = 2131034879;
        public static int ola_yellow_dark = 2131034880;
        public static int purple_200 = 2131034889;
        public static int purple_500 = 2131034890;
        public static int purple_700 = 2131034891;
        public static int red = 2131034892;
        public static int teal_200 = 2131034905;
        public static int teal_700 = 2131034906;
        public static int white = 2131034911;

        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int ic_filter_eye_hidden = 2131165349;
        public static int ic_filter_eye_visible = 2131165350;
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ola_logo = 2131165435;
        public static int overlay_background = 2131165436;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack = 2131230811;
        public static int btnDashboard = 2131230812;
        public static int btnHideDevOptions = 2131230813;
        public static int btnRestoreDevOptions = 2131230814;
        public static int btnShizukuReq = 2131230815;
        public static int btnToggle = 2131230816;
        public static int btnToggleFilter = 2131230817;
        public static int tvExecutionLog = 2131231179;
        public static int tvFareRange = 2131231180;
        public static int tvNoZoneFilterStatus = 2131231181;
        public static int tvShizukuDetails = 2131231182;
        public static int tvShizukuStatusBadge = 2131231183;
        public static int tvZoneFilterStatus = 2131231184;

        private id() {}
    }

    public static final class layout {
        public static int activity_dev_fix = 2131427356;
        public static int overlay_control = 2131427432;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_disabled = 2131755035;
        public static int accessibility_enabled = 2131755036;
        public static int app_name = 2131755038;
        public static int auto_accept_running = 2131755040;
        public static int click_interval = 2131755058;
        public static int click_speed = 2131755059;
        public static int enable_accessibility = 2131755083;
        public static int enable_fare_filter = 2131755084;
        public static int enable_overlay = 2131755085;
        public static int fare_filter = 2131755091;
        public static int filter_disabled = 2131755092;
        public static int filter_enabled = 2131755093;
        public static int max_fare = 2131755194;
        public static int min_fare = 2131755195;
        public static int monitoring_rides = 2131755196;
        public static int notification_channel = 2131755261;
        public static int open_dashboard = 2131755262;
        public static int overlay_denied = 2131755263;
        public static int overlay_granted = 2131755264;
        public static int save_filter = 2131755272;
        public static int save_speed = 2131755273;
        public static int select_app = 2131755278;
        public static int service_running = 2131755280;
        public static int service_stopped = 2131755281;
        public static int start_service = 2131755284;
        public static int stop_service = 2131755289;
        public static int title_dashboard = 2131755293;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 2131821177;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131951616;
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {}
    }
}
