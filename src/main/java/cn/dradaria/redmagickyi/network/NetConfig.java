package cn.dradaria.redmagickyi.network;

import android.os.Environment;

import cn.dradaria.redmagickyi.user.api.ApiEnvironment;

/**
 * Server environment, app credentials and the app's download folders.
 *
 * The one setting {@link #SERVER_PROPERTY} (a system property, e.g. http://127.0.0.1:8080)
 * points every server the app talks to at another host; unset, the code's own hosts are used.
 */
public class NetConfig {

    public static final String SERVER_PROPERTY = "redmagickyi.server";

    public static EnvironmentConfig.Environment environment = EnvironmentConfig.Environment.RELEASE;

    public static boolean shouldDisplayFriendValueDayLimitNotice = true;

    private static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/cn.dradaria.redmagickyi/";

    /**
     * Download folders, parents before children: [0] notice thumbnails, [1] notice images,
     * [2] notice media, [3] resource bundles, [4] app packages.
     */
    public static String[] cacheSubDirs = {
            APP_DIR + "cache/thumbnail/",
            APP_DIR + "cache/image/",
            APP_DIR + "files/media/",
            APP_DIR + "files/bundle/",
            APP_DIR + "cache/apk/"
    };

    /** The app server's base URL, without a trailing "/". */
    public static String getUrlDomain() {
        return ApiEnvironment.getBaseUrl();
    }

    /** Secret appended to the sorted parameters before the request sign is taken. */
    public static String getServerToken() {
        return "redmagickyi-server-token";
    }

    public static String getAppId() {
        return "redmagickyi";
    }

    public static String getAppKey() {
        return "redmagickyi-app-key";
    }

    public static String getAppUpgradeID() {
        return "redmagickyi-upgrade";
    }

    public static String getAppUpgradeKey() {
        return "redmagickyi-upgrade-key";
    }
}
