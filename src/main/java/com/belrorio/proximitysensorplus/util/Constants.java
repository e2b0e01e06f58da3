/*
 * Holds the app-wide constants: alarm ids and intervals, notification ids and channels, broadcast
 * actions, preference file names and keys with their defaults, task delay limits, screen modes and
 * test values. The interval constants are built from a one-minute base in milliseconds.
 */
package com.belrorio.proximitysensorplus.util;

public class Constants {

    /**
     * Alarm ids and alarm modes both use the values 1 and 2, but they are separate constants and
     * are not interchangeable by name.
     */
    public static final int BOOT_ALARM_ID = 1;
    public static final int TASK_REPEATER_ALARM_ID = 2;

    /**
     * Base unit, 60 * 1000 ms, from which the later intervals are derived.
     */
    public static final long ALARM_MANAGER_INTERVAL_MINUTE = 60000L;
    /**
     * 60000 * 60 * 24 * 30 = 2,592,000,000 ms, which is larger than an int can hold. The long
     * literal 60000L keeps the whole product in long arithmetic.
     */
    public static final long ALARM_MANAGER_INTERVAL_MONTH = ALARM_MANAGER_INTERVAL_MINUTE * 60 * 24 * 30;
    /**
     * 60000 * 60 * 24 * 365 = 31,536,000,000 ms, again evaluated as a long.
     */
    public static final long ALARM_MANAGER_INTERVAL_YEAR = ALARM_MANAGER_INTERVAL_MINUTE * 60 * 24 * 365;

    public static final long BOOT_DELAY = 3000L;

    public static final int BOOT_ALARM_MODE = 1;
    public static final int TASK_REPEATER_ALARM_MODE = 2;

    /**
     * Six minutes, 360,000 ms. The delay equals the interval, so the first repeat comes one full
     * interval after scheduling.
     */
    public static final long TASK_REPEATER_INTERVAL = ALARM_MANAGER_INTERVAL_MINUTE * 6;
    public static final long TASK_REPEATER_DELAY = TASK_REPEATER_INTERVAL;
    /**
     * Thirty minutes, 1,800,000 ms.
     */
    public static final long TASK_REPEATER_FUTURE = ALARM_MANAGER_INTERVAL_MINUTE * 30;

    /**
     * Full opacity for enabled views and 0.3 for disabled ones.
     */
    public static final float ALPHA_ENABLED = 1.0f;
    public static final float ALPHA_DISABLED = 0.3f;

    /**
     * The foreground service notification id, 10, differs from the standard and generic error ids,
     * 0 and 1, so posting one does not replace another.
     */
    public static final int PS_FOREGROUND_SERVICE_NOTIFICATION_ID = 10;
    public static final int STANDARD_NOTIFICATION_ID = 0;
    public static final int GENERIC_ERROR_NOTIFICATION_ID = 1;

    /**
     * The task delay range runs from 0 to 10000 in steps of 100, giving (10000 - 0) / 100 + 1 =
     * 101 selectable values. The default is the minimum.
     */
    public static final int TASK_DELAY_MAX = 10000;
    public static final int TASK_DELAY_MIN = 0;
    public static final int TASK_DELAY_DEFAULT = TASK_DELAY_MIN;
    public static final int TASK_DELAY_STEP = 100;

    /**
     * Screen modes are stored as ints 0, 1 and 2 under PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY. The
     * default is the screen-off mode, 0.
     */
    public static final int PROXIMITY_SENSOR_SCREEN_OFF_MODE = 0;
    public static final int PROXIMITY_SENSOR_SCREEN_ON_MODE = 1;
    public static final int PROXIMITY_SENSOR_SCREEN_LOCK_MODE = 2;

    public static final String NOTIFICATION_ICON_DEFAULT = "ic_power_settings_new_white_18dp";

    public static final String APP_PACKAGE_NAME = "com.belrorio.proximitysensorplus";

    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "NotificationChannel";
    public static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "ServiceChannel";

    /**
     * Every action string is prefixed with the package name, so the strings are unique to this
     * app.
     */
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.proximitysensorplus.SERVICE_STATUS_CHANGED";
    public static final String BROADCAST_ACTION_SERVICE_RUNNING = "com.belrorio.proximitysensorplus.SERVICE_RUNNING";
    public static final String BROADCAST_ACTION_ON_SENSOR_CHANGED = "com.belrorio.proximitysensorplus.ON_SENSOR_CHANGED";
    public static final String BROADCAST_ACTION_ON_TASK_DELAY_CHANGED = "com.belrorio.proximitysensorplus.ON_TASK_DELAY_CHANGED";
    public static final String BROADCAST_ACTION_ON_SCREEN_MODE_CHANGED = "com.belrorio.proximitysensorplus.ON_SCREEN_MODE_CHANGED";
    public static final String BROADCAST_ACTION_ON_LANDSCAPE_ORIENTATION_CHANGED = "com.belrorio.proximitysensorplus.ON_LANDSCAPE_ORIENTATION_CHANGED";
    public static final String BROADCAST_ACTION_ON_IN_CALL_CHANGED = "com.belrorio.proximitysensorplus.ON_IN_CALL_CHANGED";
    public static final String BROADCAST_ACTION_ON_ONLY_IN_CALL_CHANGED = "com.belrorio.proximitysensorplus.ON_ONLY_IN_CALL_CHANGED";
    public static final String BROADCAST_ACTION_ON_ONLY_SCREEN_LOCKED_CHANGED = "com.belrorio.proximitysensorplus.ON_ONLY_SCREEN_LOCKED_CHANGED";

    /**
     * Names of the two preference files: one for general settings and one for the in-app purchase
     * state.
     */
    public static final String GENERAL_XML_FILENAME = "preferences";
    public static final String INAPP_XML_FILENAME = "inapp";

    public static final String ITEM_SKU_TEST = "android.test.purchased";
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.proximitysensorplus.inapp.premium";

    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER";

    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id="+APP_PACKAGE_NAME;
    public static final String PLAY_STORE_APP_LINK = "market://details?id="+APP_PACKAGE_NAME;

    public static final String SUPPORT_EMAIL = "support@mail.example";

    public static final String PRIVACY_LINK = "https://apps.example/p/privacy-policy-general.html";
    public static final String TROUBLESHOOTING_LINK = "https://apps.example/p/troubleshooting-general.html";
    public static final String TUTORIALS_PLAYLIST_LINK = "https://youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER";

    public static final String ADS_PUBLISHER_IDS = "pub-0000000000000000";

    /**
     * Each key below is paired with a *_DEFAULT constant further down that holds its fallback
     * value.
     */
    public static final String PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY = "proximity_sensor_screen_mode";
    public static final String RINGTONE_PATH_XML_KEY = "ringtone_path";
    public static final String TASK_DELAY_XML_KEY = "task_delay";
    public static final String TASK_REPEATER_ENABLED_XML_KEY = "task_repeater_enabled";
    public static final String LANDSCAPE_ORIENTATION_DISABLED_XML_KEY = "landscape_orientation_disabled";
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";
    public static final String IN_CALL_ENABLED_XML_KEY = "in_call_enabled";
    public static final String ONLY_IN_CALL_ENABLED_XML_KEY = "only_in_call_enabled";
    public static final String ONLY_SCREEN_LOCKED_ENABLED_XML_KEY = "only_screen_locked_enabled";
    public static final String SERVICE_ENABLED_XML_KEY = "service_enabled";
    public static final String SOUND_ENABLED_XML_KEY = "sound_enabled";
    public static final String MAX_MEDIA_VOLUME_XML_KEY = "max_media_volume";

    public static final String RINGTONE_PATH_DEFAULT = "";
    public static final int PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT = PROXIMITY_SENSOR_SCREEN_OFF_MODE;
    public static final boolean SERVICE_PERSISTENT_DEFAULT = true;
    public static final boolean TASK_REPEATER_ENABLED_DEFAULT = true;
    public static final boolean LANDSCAPE_ORIENTATION_DISABLED_DEFAULT = false;
    public static final boolean IN_CALL_ENABLED_DEFAULT = false;
    public static final boolean ONLY_IN_CALL_ENABLED_DEFAULT = false;
    public static final boolean ONLY_SCREEN_LOCKED_ENABLED_DEFAULT = false;
    public static final boolean SOUND_ENABLED_DEFAULT = false;
    public static final boolean SERVICE_ENABLED_DEFAULT = false;
    public static final boolean MAX_MEDIA_VOLUME_DEFAULT = true;

    /**
     * Fixed values for the test configuration. They mirror the setting keys above, and several
     * match the defaults.
     */
    public static final boolean IN_CALL_ENABLED_TEST = false;
    public static final boolean ONLY_IN_CALL_ENABLED_TEST = false;
    public static final boolean ONLY_SCREEN_LOCKED_ENABLED_TEST = false;
    public static final long TEST_DELAY = 5000L;
    public static final boolean SOUND_ENABLED_TEST = false;
    public static final long TASK_DELAY_TEST = 0L;
    public static final int PROXIMITY_SENSOR_SCREEN_MODE_TEST = PROXIMITY_SENSOR_SCREEN_OFF_MODE;
    public static final boolean LANDSCAPE_ORIENTATION_DISABLED_TEST = false;

}
