package com.valdanor.amiibo2;

public final class R {
    public static final class string {
        /**
         * Aliases of the amiibo resource IDs, so both packages resolve identical values.
         */
        public static final int app_name = com.valdanor.amiibo.R.string.app_name;

        public static final int pdd_no_space_notify_content = com.valdanor.amiibo.R.string.pdd_no_space_notify_content;

        public static final int pdd_no_space_notify_title = com.valdanor.amiibo.R.string.pdd_no_space_notify_title;
    }

    public static final class style {
        /**
         * Aliases of the amiibo theme IDs, so both packages resolve identical values.
         */
        public static final int AppTheme = com.valdanor.amiibo.R.style.AppTheme;

        public static final int AppTheme_Splash = com.valdanor.amiibo.R.style.AppTheme_Splash;
    }
}
