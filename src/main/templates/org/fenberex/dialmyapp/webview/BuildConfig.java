package org.fenberex.dialmyapp.webview;

/** Generated from src/main/templates by maven-resources-plugin (filtering); do not edit in target/. */
public final class BuildConfig {
    public static final boolean DEBUG = ${buildconfig.debug};
    public static final String APPLICATION_ID = "${android.package}";
    public static final String BUILD_TYPE = "${buildconfig.buildType}";
    public static final int VERSION_CODE = ${android.versionCode};
    public static final String VERSION_NAME = "${project.version}";

    public static final boolean DMA_DEBUG = ${buildconfig.debug};
    public static final boolean SHOULD_CATCH_EXCEPTION = false;
    public static final boolean CAN_PRUNE_WORK = false;
    public static final boolean USE_JOB_SCHEDULER_FOR_RECEIVER = false;
    public static final boolean USE_JOB_SCHEDULER_FOR_OUTGOING_CALL = false;
    public static final boolean DMA_USE_HTTPS = true;
    public static final boolean DMA_USE_HTTPS_ANDROID9 = true;
    public static final boolean SHOULD_REPLACE_ICON = false;
    public static final boolean USE_OPT_FEATURE = false;
    public static final boolean SHOULD_FILTER_USER_PHONE = false;
    public static final boolean USE_ENCRYPTED_WELLKNOWN = false;
    public static final boolean USE_WELLKNOWN_FROM_CDN = false;
    public static final boolean USE_PROFILES_FROM_CDN = false;
    public static final boolean SHOULD_READ_BLOOM_JSON = false;
    public static final boolean DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY = true;
    public static final boolean SEND_PRIVATE_INFO = true;
    public static final boolean DMA_SEND_EXTRA_MITELCEL_PHONE = false;
    public static final boolean SIMPLE_BRAZIL_PHONE_FORMAT = false;
    public static final boolean SIMPLE_MEXICO_PHONE_FORMAT = false;
    public static final boolean RELOAD_PAGE_IF_NOT_LOADED = false;
    public static final boolean SHOW_REJECT_BUTTON = true;
    public static final boolean CLOSE_WEBVIEW_IN_ON_STOP = false;
    public static final boolean CAN_USE_NOTIFICATION_LISTENER = false;
    public static final boolean USE_MODERN_PAGE = false;
    public static final boolean SHOULD_SHOW_PROFILE_FIRST_LAUNCH = false;
    public static final boolean SEND_MESSAGES_ON_SILENT_MODE = true;
    public static final boolean FORBID_USE_THE_DEFAULT_FILE_FOR_SHARED_PREFERENCES = false;
}
