/*
 * Holds one process-wide id. Null or empty ids are ignored, so an earlier value survives.
 * getUniqueId prefixes it with V_, turning abc into V_abc, or returns empty when unset.
 */
package cn.dradaria.sdk.net;

import android.text.TextUtils;

import cn.dradaria.sdk.util.DebugLog;

public class UniqueIdHolder {
    private static String uniqueId = "";

    /**
     * 获取UniqueId
     */
    public static String getUniqueId() {
        if (TextUtils.isEmpty(uniqueId)) {
            return "";
        }
        DebugLog.info("X-NUBIA-UNIQUEID:=" + String.format("V_%s", uniqueId));
        return String.format("V_%s", uniqueId);
    }

    public static void setUniqueId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        uniqueId = id;
    }

}
