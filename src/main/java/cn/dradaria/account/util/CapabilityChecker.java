package cn.dradaria.account.util;

import android.content.Context;
import android.content.Intent;

import cn.dradaria.sdk.util.DeviceUtils;

/**
 * Which of the vendor's account apps are installed, and what the account app's service supports.
 */
public class CapabilityChecker {
    private static final String USER_CENTER = "cn.dradaria.usercenter";
    private static final String CLOUD = "cn.dradaria.cloud";
    private static final String ACCOUNTS = "cn.dradaria.accounts";

    public static boolean isUserCenterSupported(Context context) {
        return DeviceUtils.isPackageInstalled(context, USER_CENTER);
    }

    public static boolean isCloudSupported(Context context) {
        return DeviceUtils.isPackageInstalled(context, CLOUD);
    }

    public static boolean isAccountsSupported(Context context) {
        return DeviceUtils.isPackageInstalled(context, ACCOUNTS);
    }

    public static boolean isSupported(Context context) {
        return isUserCenterSupported(context) || isCloudSupported(context) || isAccountsSupported(context);
    }

    /**
     * True when the account app has a service for the action cn.dradaria.accounts.NBACCOUNT_SERVICE.
     */
    public static boolean isAccountsServiceActionSupported(Context context) {
        Intent intent = new Intent("cn.dradaria.accounts.NBACCOUNT_SERVICE").setPackage(ACCOUNTS);
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }
}
