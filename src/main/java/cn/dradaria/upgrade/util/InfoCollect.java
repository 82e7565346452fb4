/*
 * Gathers what the upgrade request needs to describe the running app and the device. It reads the
 * "unique_key" meta-data, the version code and name, a digest of the installed APK file, and
 * device facts from CommonUtils2. getPostApkInfo packs these into a PostApkInfo, which
 * CommonUtils2.buildRequestParams turns into the signed query. The device facts go into patchValue
 * as a JSON string with vaid, imei, rom and mobile_type.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.dradaria.upgrade.model.PostApkInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoCollect {
    public static String getUniqueKey(Context ctx, String packageName) {
        try {
            ApplicationInfo appInfo = ctx.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Bundle.getInt returns 0 for a missing key, so an app without the entry gets "0".
                // Null is returned only when there is no meta-data bundle or the lookup throws.
                int uniqueKey = appInfo.metaData.getInt("unique_key");
                return String.valueOf(uniqueKey);
            }
        } catch (Exception e) {
            Logger.error("InfoCollect", "catch an exception:" + e.getMessage());
        }
        return null;
    }

    public static Map<String, Object> getPhoneParameters(Context ctx) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        try {
            String deviceId =  CommonUtils2.getDeviceId(ctx);
            String rom = CommonUtils2.getRomId();
            String typeName = CommonUtils2.getMobileType();
            Logger.info("InfoCollect",
                    "getPhoneParameter:IMEI:" + deviceId + " ROM:" + rom + " mobileType:" + typeName);

            parameters.put("vaid", CommonUtils2.getVaid(ctx));
            // The imei value is always "", since CommonUtils2.getDeviceId returns an empty string.
            parameters.put("imei", deviceId);
            parameters.put("rom", rom);
            parameters.put("mobile_type",typeName);
            return parameters;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("InfoCollect", "catch an exception:" + e.getMessage());
        }
        return parameters;
    }

    public static String getVersionName(Context ctx) {
        String strVerName = "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Stays "" if the lookup fails; otherwise it holds whatever versionName the package
            // declares.
            strVerName = pi.versionName;
        } catch (Exception e) {
            Logger.error("InfoCollect", "getUniqueKey exception:" + e.getMessage());
        }
        return strVerName;
    }

    public static PostApkInfo getPostApkInfo(Context ctx) {
        PostApkInfo apkInfo = null;

        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);

            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);

            if (appInfo == null || packageInfo == null) {
                return apkInfo;
            }

            // A missing unique_key becomes "0" here, the same as in getUniqueKey.
            String uniqueKey = String.valueOf(appInfo.metaData.getInt("unique_key"));
            int versionCode = packageInfo.versionCode;
            String channel = packageInfo.versionName;
            // The digest is taken of the installed APK at sourceDir, so it changes whenever a
            // different build is installed.
            String checkSum = FileDigest.digest(packageInfo.applicationInfo.sourceDir);

            apkInfo = new PostApkInfo();
            apkInfo.setCheckSum(checkSum);
            apkInfo.setUniqueKey(uniqueKey);
            apkInfo.setVersionCode(versionCode);
            apkInfo.setChannel(channel);

            JSONObject jsonObj = new JSONObject();
            try {
                String deviceId = CommonUtils2.getDeviceId(ctx);
                String vaid = CommonUtils2.getVaid(ctx);
                jsonObj.put("vaid", vaid);
                jsonObj.put("imei", deviceId);

                String rom = CommonUtils2.getRomId();
                String typeName = CommonUtils2.getMobileType();
                jsonObj.put("rom", rom);
                jsonObj.put("mobile_type", typeName);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                Logger.warn("InfoCollect", iae.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.warn("InfoCollect", e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.warn("InfoCollect", ex.getMessage());
            } finally {
                // Runs even when a collector throws, so patchValue always gets the JSON built so
                // far. If getVaid throws, it becomes "{}".
                apkInfo.setPatchValue(jsonObj.toString());
                Logger.info("InfoCollect", "getPostApkInfo:" + jsonObj.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.warn("InfoCollect", e.getMessage());
        }

        return apkInfo;
    }


}
