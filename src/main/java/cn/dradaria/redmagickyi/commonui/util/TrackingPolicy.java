package cn.dradaria.redmagickyi.commonui.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The user's choice on usage tracking: the Secure setting {@link #KEY_TRACKING_DISABLED} set to 1
 * turns event tracking off; unset, tracking stays on.
 */
public class TrackingPolicy {

    public static final String KEY_TRACKING_DISABLED = "event_tracking_disabled";

    public static boolean isTrackingDisabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_TRACKING_DISABLED, 0) == 1;
    }
}
