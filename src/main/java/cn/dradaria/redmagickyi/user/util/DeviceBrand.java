package cn.dradaria.redmagickyi.user.util;

import android.os.Build;

/**
 * The device's brand, e.g. "vivo" or "iQOO".
 */
public class DeviceBrand {

    public static String getVendor() {
        return Build.BRAND;
    }
}
