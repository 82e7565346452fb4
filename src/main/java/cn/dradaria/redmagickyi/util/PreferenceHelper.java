/*
 * Keeps the app's small persistent state in several private SharedPreferences files: account and
 * local ids, login token, app and bundle version flags, scene settings, friendness scores and the
 * last charge level. It also has a few device helpers that read system properties, running process
 * ids and permissions. Each setter opens its file by name and writes one or more keys, and the
 * matching getter supplies the default used when a key is missing. Launch-time checks chain
 * together: initApplicationData detects first use or an upgrade, and checkTodayFirstUse saves
 * today's date and, on a new day, calls resetOfflineFriendness, which clearLocalId also calls.
 */
package cn.dradaria.redmagickyi.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import cn.dradaria.account.AccountUtils;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;

public class PreferenceHelper {
    static final String TAG = "Redmagickyi" + PreferenceHelper.class.getSimpleName();

    /**
     * Mutable static settings shared across the process; none of the methods in this class read or
     * write them.
     */
    public static boolean sVerbose = false;
    public static boolean sDebugEnabled = false;
    public static boolean sTestMode = false;
    public static boolean sForceLogin = false;
    public static int scoreCapA = 100;
    public static int scoreCapB = 100;
    public static int refreshIntervalSec = 60;
    public static String serverPort = "8080";

    /**
     * getSceneFocusLen falls back to the second entry, "2X", when no focus length has been stored.
     */
    public static final String[] SPEED_LABELS = new String[]{
            "1X",
            "2X",
            "5X",
    };

    /**
     * Ascending lower bounds, one per level; getLevelIndex relies on this order to stop at the
     * first bound that is not exceeded.
     */
    public static final int[] LEVEL_THRESHOLDS = new int[]{
            0, 5, 20, 35, 75, 125, 230, 370, 575, 905};


    /**
     * Finds the last threshold strictly below the value. Example: 10 passes 0 and 5 but not 20, so
     * index 1 is returned. Exactly 5 stops at index 1 and yields 0, because a value equal to a
     * bound stays in the lower level. A value of 0 or below gives -1, which is clamped to 0.
     * Anything above 905 never breaks out of the loop, which leaves the last index, 9.
     */
    public static int getLevelIndex(int friendValue) {
        int targetIndex = LEVEL_THRESHOLDS.length - 1;
        for (int i = 0; i < LEVEL_THRESHOLDS.length; i++) {
            if (friendValue > LEVEL_THRESHOLDS[i]) {
                continue;
            }
            targetIndex = i - 1;
            break;
        }
        return Math.max(0, targetIndex);
    }

    /**
     * 获取系统属性参数
     */
    public static int getSystemPropertyInt(String key) {
        // Runs the getprop shell command and keeps only its first output line. A missing or empty
        // line, or an IOException, leaves the "-1" default, so the method returns -1. Output that
        // is not a plain integer makes Integer.parseInt throw NumberFormatException out of this
        // method.
        String value = "-1";
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            value = reader.readLine();
            if ((null == value) || value.equals("")) {
                value = "-1";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return Integer.parseInt(value);
    }

    /**
     * 获取账号ID，如果未登录，则返回本地生成的ID
     */
    public static synchronized String getAccountId(Context context) {
        boolean isLogin = isLoggedIn(context);

        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        String accoutId = "";
        // Logged-out path: the local id is android_id plus ":" plus the current epoch seconds. It
        // is created once, saved with a synchronous commit and then reused, and only its last five
        // characters are returned. Example: a stored id ending in ":1234567890" yields "67890".
        if (!isLogin) {
            String localId = pref.getString("pref_local_id", null);
            if (localId == null || localId.equals("")) {
                ContentResolver cr = context.getContentResolver();
                Editor editor = pref.edit();
                localId = Settings.Secure.getString(cr, "android_id") + ":" + System.currentTimeMillis() / 1000;
                editor.putString("pref_local_id", localId);
                editor.commit();
                accoutId = localId.substring(localId.length() - 5);
            } else {
                accoutId = localId.substring(localId.length() - 5);
            }
        } else {
            // Logged-in path returns the stored account id unchanged. If that key was never
            // written, it returns the full local id without trimming, which is null when no local
            // id exists either. An empty string, as left by the account-clearing method below, is
            // returned as is.
            String acctId = pref.getString("pref_nubia_acct", null);
            if (acctId == null) {
                pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
                accoutId = pref.getString("pref_local_id", null);
            } else {
                accoutId = acctId;
            }
        }
        return accoutId;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String, String) through reflection; any
     * exception is printed and leaves def as the result.
     */
    public static String getSystemProperty(String key, String def) {
        String ret = def;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            ret = (String) (get.invoke(null, key, def));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the hard-coded version code 1012 as a string when isCode is true, otherwise a fixed
     * display name. The same 1012 is the value initApplicationData records and compares against.
     */
    public static String getVersionName(boolean isCode) {
        String versionName;
        if (isCode) {
            versionName = String.valueOf(1012);
        } else {
            versionName = "neovision 10.0 V12.1.12";
        }
        return versionName;
    }

    /**
     * Saved with apply, so the disk write is asynchronous, but later reads in this process see the
     * new value at once.
     */
    public static void setAppVersion(Context context, int versionCode) {
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        pref.edit()
            .putInt("pref_app_version", versionCode)
            .apply();

    }

    public static int getAppVersion(Context context) {
        // 10000 is the fallback when no version was ever stored. It is above 1012, so
        // initApplicationData's upgrade check does not fire when the key is missing.
        int version = 10000;//初始版本
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        version = pref.getInt("pref_app_version", version);
        return version;
    }

    public static void setFriendness(Context context, int friendnessLocal, int friendnessOnline, int friendnessLevel) {
        Log.i(TAG, "setFriendness: 本地: " + friendnessLocal
                + " 在线: " + friendnessOnline + " 等级: " + friendnessLevel);
        // All three numbers go into one edit, so getFriendnessValues reads back a matching set.
        SharedPreferences pref = context.getSharedPreferences("pref_friendness_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("pref_friendness_local", friendnessLocal);
        editor.putInt("pref_friendness_online", friendnessOnline);
        editor.putInt("pref_friendness_level", friendnessLevel);
        editor.apply();

    }

    public static void setDontRemindTimestamp(Context context, long dontRemindMeTodayTimestamp) {

        // The file name and the key are the same string; getDontRemindTimestamp must use this
        // exact spelling to find the value.
        SharedPreferences pref = context.getSharedPreferences("pref_dont_remind_me_tody_timestamp",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong("pref_dont_remind_me_tody_timestamp", dontRemindMeTodayTimestamp);
        editor.commit();

    }


    public static void setNubiaAcctUserName(Context context, String userName) {

        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_nubia_acct_user_name", userName);
        editor.commit();

    }

    /**
     * 保存静音模式
     */
    public static void setMuteMode(Context context, boolean isMuteMode) {

        Log.i(TAG, "setMuteMode: " + isMuteMode );

        // This file also holds the scene background index and the focus length.
        SharedPreferences pref =
                context.getSharedPreferences("pref_scene_gamespace", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("pref_scene_mute_mode", isMuteMode);
        editor.apply();
    }

    /**
     * Accepts null and logs instead of throwing on a close failure, so cleanup code can call it
     * without checks.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
                Log.w(TAG, "fail to close", e);
            }
        }
    }

    /**
     * 是否有定位权限
     */
    public static boolean hasLocationPermission(Activity activity) {
        // Checks only fine location, so a grant of coarse location alone returns false.
        return activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * version1 < version2 返回负数 <br>
     * version1 = version2 返回0 <br>
     * version1 > version2 返回正数 <br>
     *
     * @throws Exception 参数为null时
     */
    public static int compareVersion(String version1, String version2) throws Exception {
        if (version1 == null || version2 == null) {
            throw new Exception("compareVersion error:illegal params.");
        }
        String[] versionArr1 = version1.split("\\.");
        String[] versionArr2 = version2.split("\\.");
        // Segments are compared as strings, first by length and then lexicographically. This
        // orders numeric segments numerically when they have no leading zeros. Example: for "1.10"
        // against "1.9", the second segments differ in length, 2 - 1, so the result is 1. When all
        // shared segments match, the segment count decides: "1.2" against "1.2.0" gives -1.
        int idx = 0;
        int minLength = Math.min(versionArr1.length, versionArr2.length);
        int diff = 0;
        while (idx < minLength
                && (diff = versionArr1[idx].length() - versionArr2[idx].length()) == 0
                && (diff = versionArr1[idx].compareTo(versionArr2[idx])) == 0) {
            idx++;
        }
        // diff is zero here only when every compared segment matched, because the loop stops as
        // soon as either assignment in its condition is non-zero.
        diff = (diff != 0) ? diff : versionArr1.length - versionArr2.length;
        return diff;
    }

    public static String getNubiaAcctUserName(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        return pref.getString("pref_nubia_acct_user_name", "");
    }

    /**
     * 存储情景空间的背景索引
     */
    public static void setSceneBgIndex(Context context, int sceneBgIndex) {

        SharedPreferences pref =
                context.getSharedPreferences("pref_scene_gamespace", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("pref_scene_bg_index", sceneBgIndex);
        editor.commit();

    }

    /**
     * 保存服务器端的时间
     */
    public static void setServerTime(Context context, long serverTime) {
        // getServerTime falls back to the device clock when this value was never saved.
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong("pref_server_time", serverTime);
        editor.commit();
    }


    /**
     * 保存焦点长度
     */
    public static void setSceneFocusLen(Context context, String focusLen) {

        SharedPreferences pref =
                context.getSharedPreferences("pref_scene_gamespace", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_scene_focus_len", focusLen);
        editor.apply();


    }

    /**
     * 保存bundle是否升级的标志
     */
    public static void setBundleUpgrade(Context context, boolean isUpgrade) {
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("pref_app_bundle_upgrade", isUpgrade);
        editor.commit();
    }

    /**
     * 保存电量充电变化信息
     */
    public static void savePowerChargeInfo(Context context, int powerChargeLevel) {
        // Saves the level together with the current elapsed realtime and the battery id;
        // getPowerChargeLevel checks both before it trusts the level.
        SharedPreferences pref =
                context.getSharedPreferences("pref_powercharge_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("pref_powercharge_battery_level", powerChargeLevel);
        editor.putLong("pref_powercharge_battery_uptime", SystemClock.elapsedRealtime());
        // getBatteryId can return null. In that case the stored id is null and a later
        // getPowerChargeLevel can never match it.
        editor.putString("pref_powercharge_battery_id", getBatteryId(context));
        editor.commit();

    }

    /**
     * 返回用于识别电池的id
     */
    public static String getBatteryId(Context context) {
        // Builds an id from the process ids of the "system" and "com.android.systemui" processes,
        // for example "1234_5678". Either id changes when its process restarts, so a match shows
        // neither process restarted since the id was saved. Returns null if either process is
        // absent from the list.
        Integer systemPid = null;
        Integer systemUiPid = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if ("system".equals(procInfo.processName)) {
                systemPid = procInfo.pid;
            } else if ("com.android.systemui".equals(procInfo.processName)) {
                systemUiPid = procInfo.pid;
            }
        }
        if (systemPid != null && systemUiPid != null) {
            return systemPid + "_" + systemUiPid;
        }
        return null;
    }

    public static void setUserLoginToken(Context context, String token) {

        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_user_login_token", token);
        editor.commit();

    }

    /**
     * 保存应用版本是否升级了
     */
    public static void setVersionUpgrade(Context context, boolean isUpgrade) {


        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("pref_app_version_upgrade", isUpgrade);
        editor.commit();

    }


    /**
     * 清除本地生成的ID
     */
    public static boolean clearLocalId(Context context) {
        // Blanks the local id with an empty string instead of removing it; getAccountId treats
        // empty as absent and creates a new id on its next logged-out call. The offline friendness
        // counters are reset only when a non-empty id was actually cleared, and the return value
        // reports whether that happened.
        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        String localId = pref.getString("pref_local_id", null);

        if (localId != null && !localId.equals("")) {
            editor.putString("pref_local_id", "");
            editor.commit();
            resetOfflineFriendness(context);

            return true;
        } else {
            return false;
        }

    }

    public static void setBundleVersion(Context context, String version) {

        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_app_bundle_version", version);
        editor.commit();

    }

    /**
     * 清除保存的账号及用户名
     */
    public static boolean clearNubiaAcct(Context context) {
        // Follows the same pattern for the account id. The account id and the stored user name are
        // set to empty strings, and false is returned when there was no non-empty account to
        // clear.
        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        String nubiaAcct = pref.getString("pref_nubia_acct", null);
        if (nubiaAcct != null && !nubiaAcct.equals("")) {
            editor.putString("pref_nubia_acct", "");
            editor.commit();
            PreferenceHelper.setNubiaAcctUserName(context, "");

            return true;
        } else {
            return false;
        }

    }

    public static void setBundlePath(Context context, String path) {

        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_app_bundle_path", path);
        editor.commit();

    }

    public static boolean isLoggedIn(Context context) {
        // && binds tighter than ||, so this is true when the SDK client is logged in and a system
        // account exists, or when AccountManager2 alone reports a login.
        return AccountSdk.getClient(context).isLogin() && AccountUtils.hasSystemAccount(context.getApplicationContext()) ||
                AccountManager2.INSTANCE.isLogin();
    }

    public static void resetOfflineFriendness(Context context) {
        // Touches two separate files. The day's offline friendness float is set to 0, and the
        // second file is cleared entirely before its counter is set to 0. Both use apply, so
        // callers do not wait for disk.
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref_friendness_offline_today", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("pref_friendness_offline_today", 0.0f);
        editor.apply();

        SharedPreferences sharedPreferences1 = context.getSharedPreferences("pref_friendness_offline_times_today", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = sharedPreferences1.edit();
        editor1.clear();
        editor1.putInt("pref_friendness_offline_times_today", 0);
        editor1.apply();
    }

    public static boolean checkTodayFirstUse(Context context) {
        // Compares the last saved local date, in yyyy-MM-dd form, with today's date. The fixed
        // default date string normally differs from today, so the first call counts as a new day.
        // On a new day, it saves today's date and resets the offline counters, so this path resets
        // them only once per calendar day.
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        String lastTodayStr = pref.getString("pref_app_last_exit_today", "2021-09-01");
        Date nowDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowStr = simpleDateFormat.format(nowDate);
        if (lastTodayStr.equals(nowStr)) {
            Log.i(TAG, "checkTodayFirstUse: 同一天");
            return false;
        }
        Log.i(TAG, "checkTodayFirstUse: 新的一天");
        saveTodayDate(context);
        PreferenceHelper.resetOfflineFriendness(context);
        return true;

    }

    public static void saveTodayDate(Context context) {
        Date nowDate = new Date();
        // SimpleDateFormat uses the device's default time zone, so a new day starts at local
        // midnight.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowStr = simpleDateFormat.format(nowDate);
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_app_last_exit_today", nowStr);
        editor.apply();

    }

    public static boolean initApplicationData(Context context) {
        // Returns true on first use or after an upgrade. First use stores version 1012 and clears
        // the first-use flag. Later launches compare the stored version with 1012. Example: a
        // stored 1005 is below 1012, so 1012 is saved and true is returned; a stored 1012 returns
        // false.
        boolean isUpgradeOrFirst = false;
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        if (PreferenceHelper.isFirstTimeUse(context)) {
            Log.i(TAG, "initApplicationData: 首次使用");
            //设置当前版本
            PreferenceHelper.setAppVersion(context, 1012);
            // This editor commits the flag synchronously, while setAppVersion applied the version
            // through its own editor on the same file.
            editor.putBoolean("pref_app_first_time_use", false);
            editor.commit();
            //首次使用
            isUpgradeOrFirst = true;

        } else {
            Log.i(TAG, "initApplicationData: 非首次使用");
            if (PreferenceHelper.getAppVersion(context) < 1012) {
                Log.i(TAG, "initApplicationData: 应用升级了 " + PreferenceHelper.getAppVersion(context) + ":" + 1012);
                //设置当前版本
                PreferenceHelper.setAppVersion(context, 1012);
                //应用升级了
                isUpgradeOrFirst = true;
            }
        }
        return isUpgradeOrFirst;
    }

    public static boolean isFirstTimeUse(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        return pref.getBoolean("pref_app_first_time_use", true);

    }

    /**
     * 获取是否静音
     */
    public static boolean isMuteMode(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences("pref_scene_gamespace", Context.MODE_PRIVATE);
        return pref.getBoolean("pref_scene_mute_mode", false);
    }

    /**
     * 获取焦点长度的提示文字
     *
     * @param context 上下文对象
     * @return 返回文字标注
     */
    public static String getSceneFocusLen(Context context) {

        SharedPreferences pref =
                context.getSharedPreferences("pref_scene_gamespace", Context.MODE_PRIVATE);
        return pref.getString("pref_scene_focus_len", SPEED_LABELS[1]);

    }


    /**
     * 今天不再提醒的时间
     */
    public static long getDontRemindTimestamp(Context context) {

        SharedPreferences pref =
                context.getSharedPreferences("pref_dont_remind_me_tody_timestamp",
                        Context.MODE_PRIVATE);
        // 0 means no "don't remind" time has been saved.
        return pref.getLong("pref_dont_remind_me_tody_timestamp", 0l);
    }


    public static String getUserLoginToken(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_acct_info", Context.MODE_PRIVATE);
        return pref.getString("pref_user_login_token", "");
    }

    public static boolean isBundleUpgrade(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        return pref.getBoolean("pref_app_bundle_upgrade", false);
    }


    public static boolean isVersionUpgrade(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        return pref.getBoolean("pref_app_version_upgrade", false);
    }

    public static String getBundleVersion(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        return pref.getString("pref_app_bundle_version", "");
    }


    public static String getBundlePath(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        return pref.getString("pref_app_bundle_path", "");
    }


    public static long getServerTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_app_info", Context.MODE_PRIVATE);
        return pref.getLong("pref_server_time", System.currentTimeMillis());
    }


    public static int getSceneBgIndex(Context context) {

        SharedPreferences pref =
                context.getSharedPreferences("pref_scene_gamespace", Context.MODE_PRIVATE);
        return pref.getInt("pref_scene_bg_index", 0);


    }


    public static int[] getFriendnessValues(Context context) {
        // Returns [local, online, level]. A missing local or online value defaults to 0, and a
        // missing level defaults to 1.
        int[] friendnessArray = new int[3];
        friendnessArray[0] =
                context.getSharedPreferences("pref_friendness_info", Context.MODE_PRIVATE)
                        .getInt("pref_friendness_local", 0);
        friendnessArray[1] =
                context.getSharedPreferences("pref_friendness_info", Context.MODE_PRIVATE)
                        .getInt("pref_friendness_online", 0);
        friendnessArray[2] =
                context.getSharedPreferences("pref_friendness_info", Context.MODE_PRIVATE)
                        .getInt("pref_friendness_level", 1);
        return friendnessArray;
    }

    /**
     * 获取电量变化信息
     */
    public static Integer getPowerChargeLevel(Context context) {
        // Returns the saved level only when every check passes: the current battery id equals the
        // saved one, the saved elapsed realtime is non-zero and within 30000 ms of now, and the
        // level is above 0. Example: saved at 100000 ms and read at 120000 ms gives 20000 < 30000,
        // so the level is returned. If any check fails, all three keys are reset and null is
        // returned, and later calls also return null until savePowerChargeInfo runs again.
        SharedPreferences pref =
                context.getSharedPreferences("pref_powercharge_info", Context.MODE_PRIVATE);
        String oldBatteryId = pref.getString("pref_powercharge_battery_id", null);
        String currentBatteryId = PreferenceHelper.getBatteryId(context);
        if (currentBatteryId != null && currentBatteryId.equals(oldBatteryId)) {
            long powerChargeUptime = pref.getLong("pref_powercharge_battery_uptime", 0L);
            long currentUptime = SystemClock.elapsedRealtime();
            if (powerChargeUptime != 0L
                    && Math.abs(currentUptime - powerChargeUptime) < 30000L) {
                int chargeLevel = pref.getInt("pref_powercharge_battery_level", 0);
                if (chargeLevel > 0) {
                    return chargeLevel;
                }
            }
        }
        Editor editor = pref.edit();
        editor.putInt("pref_powercharge_battery_level", 0);
        editor.putLong("pref_powercharge_battery_uptime", 0L);
        // Putting a null string removes the key, which matches the missing-id state that
        // getString(..., null) reads back.
        editor.putString("pref_powercharge_battery_id", null);
        editor.apply();
        return null;
    }
}
