package com.valdanor.amiibo;

public final class R {
    /**
     * Resource IDs for drawables; each value must match the packaged app resources.
     */
    public static final class drawable {
        public static final int ad_background = 2131230878;

        public static final int jump_background = 2131231540;

        public static final int land_view_back = 2131231635;
    }

    /**
     * View IDs looked up by the views below; values must match the packaged layouts.
     */
    public static final class id {
        public static final int advert_icon = 2131296355;

        public static final int advert_name = 2131296356;

        public static final int app_amiibo_web_view = 2131296365;

        public static final int back = 2131296429;

        public static final int jump = 2131296949;

        public static final int splash_img = 2131297693;

        public static final int title = 2131297823;
    }

    /**
     * Layout resource IDs; LandView inflates app_amiibo_land_view by this value.
     */
    public static final class layout {
        public static final int app_amiibo_land_view = 2131492980;

        public static final int splash_view = 2131493237;
    }

    /**
     * String resource IDs; app_name has the same value as com.umeng.umzid.R.
     */
    public static final class string {
        public static final int app_name = 2131689565;

        public static final int pdd_no_space_notify_content = 2131690380;

        public static final int pdd_no_space_notify_title = 2131690381;
    }

    /**
     * Theme resource IDs; each value must match the packaged style resources.
     */
    public static final class style {
        public static final int AppTheme = 2131755020;

        public static final int AppTheme_Splash = 2131755021;
    }
}
