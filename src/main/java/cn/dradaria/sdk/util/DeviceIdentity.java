package cn.dradaria.sdk.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id the account SDK sends as unique_id and in its X-NUBIA-UNIQUEID header.
 */
public class DeviceIdentity {

    /**
     * Settings.Secure.ANDROID_ID, or "" when the device has none.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getHeaderUniqueId(Context context) {
        return getUniqueId(context);
    }
}
