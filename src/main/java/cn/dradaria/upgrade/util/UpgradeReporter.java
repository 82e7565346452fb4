package cn.dradaria.upgrade.util;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import cn.dradaria.upgrade.api.UpgradeUrls;
import cn.dradaria.upgrade.download.HttpUtils;

/**
 * Sends upgrade events to the server's report URL, off the calling thread. report_type: 0 a
 * version check, 1 a download error, 2 a finished download.
 */
public class UpgradeReporter {

    /** A version check of the installed version. */
    public static void report(Context context, String authId, String authKey) {
        send(context, authId, authKey, new HashMap<String, Object>(), 0);
    }

    /** A download event for the upgrade from one version code to another. */
    public static void report(Context context, String authId, String authKey, int fromVersionCode,
                              int toVersionCode, int type) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("from_version_code", fromVersionCode);
        params.put("to_version_code", toVersionCode);
        send(context, authId, authKey, params, type);
    }

    private static void send(Context context, final String authId, final String authKey,
                             final Map<String, Object> params, int type) {
        final Context appContext = context.getApplicationContext();
        params.put("report_type", type);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String packageName = appContext.getPackageName();
                params.put("package_name", packageName);
                params.put("version_name", String.valueOf(InfoCollect.getVersionName(appContext)));
                String uniqueKey = InfoCollect.getUniqueKey(appContext, packageName);
                if (uniqueKey != null) {
                    params.put("unique_key", uniqueKey);
                }
                params.putAll(InfoCollect.getPhoneParameters(appContext));
                boolean sent = HttpUtils.postJson(params, UpgradeUrls.getUpgradeReportUrl(), authId, authKey);
                Logger.info("UpgradeReporter", "report type " + params.get("report_type") + " sent:" + sent);
            }
        });
    }
}
