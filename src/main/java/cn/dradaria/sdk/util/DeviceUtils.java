/*
 * Answers the account SDK's questions about the device: whether a network is up, and whether a
 * package is installed and at which versionName. Each call queries the system afresh, and nothing
 * is cached.
 */
package cn.dradaria.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state the account SDK asks for: network, installed packages and their versions.
 */
public class DeviceUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no active network, so the method returns false
        // instead of failing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The package's versionName, or "" when it is not installed.
     */
    public static String getVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Only whether the lookup succeeds matters here, so the package info it returns is
        // dropped.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
