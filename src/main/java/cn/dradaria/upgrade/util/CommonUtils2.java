/*
 * Static and instance helpers for the upgrade client. The static helpers read device facts: the
 * ROM id and model through reflection on SystemProperties, and a VAID from a content provider
 * through DeviceIdClient. The instance methods, reached through the lazily built singleton, sign
 * request parameters and flatten them into a query string. They also check free storage and verify
 * a downloaded APK against its expected digest. The rest report Wi-Fi or mobile connectivity and
 * choose the directory where upgrade files are kept.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;

import cn.dradaria.upgrade.deviceid.DeviceIdClient;
import cn.dradaria.upgrade.download.UpgradeTask;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.util.interceptor.InterceptorClientException;
import cn.dradaria.upgrade.util.interceptor.signer.DefaultRequestSigner;
import cn.dradaria.upgrade.util.interceptor.signer.RequestSigner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class CommonUtils2 {
    /**
     * Declared volatile so that double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile CommonUtils2 instance;
    /**
     * Read only by the log lines in getDeviceId; nothing in this class assigns it.
     */
    public static String deviceId;

    public static CommonUtils2 getInstance() {
        if (instance == null)
            synchronized (CommonUtils2.class) {
                if (instance == null)
                    instance = new CommonUtils2();
            }
        return instance;
    }


    // The device id is no longer collected; an empty string is always returned.
    public static String getDeviceId(Context context) {
        Logger.debug("CommonUtils", "getDeviceId=" +deviceId);
        Logger.debug("CommonUtils", "getDeviceId1=" + deviceId);
        return "";
    }

    /**
     * Close errors are logged rather than thrown, so the caller's finally block can still close
     * the next resource and destroy the process.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.error("CommonUtils", "closeSilently error: e = " + e.getMessage());
            }
        }
    }

    /**
     * 执行系统命令
     * @param  commands  命令
     * @return String 命令执行的结果
     */
    public static String execCommand(String[] commands) {
        // The result starts with a newline, and each output line gets "\n", followed by
        // "result=<exit code>". A command that prints "ok" and exits 0 gives "\nok\nresult=0\n".
        // On IOException the message is appended instead; on interrupt, the partial output is
        // returned.
        StringBuilder result = new StringBuilder("\n");
        ProcessBuilder builder = new ProcessBuilder(commands);
        // Merging stderr into stdout leaves the error stream empty, so the second loop normally
        // reads nothing. Draining stdout before waitFor keeps the child from blocking on a full
        // pipe.
        builder.redirectErrorStream(true);
        Process process = null;
        BufferedReader inBR = null;
        BufferedReader errBR = null;
        try {
            process = builder.start();
            inBR = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errBR = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = inBR.readLine()) != null) {
                result.append(line).append("\n");
            }
            while ((line = errBR.readLine()) != null) {
                result.append(line).append("\n");
            }
            Logger.debug("CommonUtils", "command->wait for");
            int exitcode = process.waitFor();
            result.append("result=").append(exitcode).append("\n");
            Logger.debug("CommonUtils", "doExec result = " + result.toString());
        } catch (IOException e) {
            Logger.error("CommonUtils", "IOException e = " + e.getMessage());
            result.append(e.getMessage());
        } catch (InterruptedException e) {
            Logger.error("CommonUtils", "InterruptedException e = " + e.getMessage());
            // Restores the interrupt flag so code higher up can still see the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        } finally {
            closeQuietly(inBR);
            closeQuietly(errBR);
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    Logger.error("CommonUtils", "process destroy Exception e = " + e.getMessage());
                }
            }
        }

        return result.toString();
    }

    public static String getRomId() {
        String rom = null;
        try {
            // SystemProperties is not public API, so get is found by reflection. Because get is
            // static, the receiver passed to invoke is ignored. Any failure falls through to the
            // fallback below.
            Class<?> classType =
                    Class.forName("android.os.SystemProperties");
            Method getMethodName = classType.getMethod("get", String.class);
            rom = (String) getMethodName.invoke(classType, "ro.build.rom.internal.id");
        } catch (Exception e) {
            Logger.error("CommonUtils", "get rom error:" + e.getMessage());
        }
        // Both null and empty become "rom_unknown", so callers always get a non-empty value.
        return TextUtils.isEmpty(rom) ? "rom_unknown" : rom;
    }

    public static String getVaid(Context context) {
        // A new DeviceIdClient is built and initialised on every call with this provider URI. An
        // empty answer becomes "unknown".
        String uri = "content://cn.dradaria.provider.deviceid.dataid/grndid?altoaid";

        DeviceIdClient client =
                new DeviceIdClient(uri, 1);
        client.init(context, true);
        String vaid = client.getVaid();
        if (TextUtils.isEmpty(vaid)) vaid = "unknown";
        Logger.info("CommonUtils", "VAID=" + vaid);
        return vaid;
    }

    public static String getMobileType() {
        String mobileType = null;
        try {
            Class<?> classType =
                    Class.forName("android.os.SystemProperties");
            Method getMethodName = classType.getMethod("get", String.class);
            mobileType = (String) getMethodName.invoke(classType, "ro.product.model");
        } catch (Exception e) {
            Logger.error("CommonUtils", "get mobile type error:" + e.getMessage());
        }
        return TextUtils.isEmpty(mobileType) ? "mobile_type_unknown" : mobileType;
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The version_name key carries info.getChannel(), which InfoCollect fills from the package
     * versionName. The signer receives the map before the query is built, so anything it puts in
     * the map appears in the output. The output is not URL-encoded, and because the map is a
     * HashMap the order of pairs is unspecified.
     */
    public String buildRequestParams(PostApkInfo info, String token, String secret)
            throws InterceptorClientException, UnsupportedEncodingException {
        RequestSigner signer = new DefaultRequestSigner();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("version_code", info.getVersionCode());
        params.put("version_name", info.getChannel());
        params.put("check_sum", info.getCheckSum());
        params.put("unique_key", info.getUniqueKey());
        params.put("patch_value", info.getPatchValue());
        params.put("auth_token_id", token);
        signer.sign(params, secret, token);
        return buildQuery(false, params);
    }

    /**
     * Null or empty url returns null. A signing failure prints the stack trace and returns "".
     * This overload takes token before secret, unlike the map-based calls.
     */
    public String signUrl(String url, String secret, String token) {
        if (url == null || TextUtils.isEmpty(url))
            return null;
        RequestSigner signer = new DefaultRequestSigner();
        String param = "";
        try {
            param = signer.sign(url, token, secret);
        } catch (InterceptorClientException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The caller's map is changed in place: auth_token_id is added and the signer works on the
     * same map.
     */
    public String buildSignedParams(Map<String, Object> params, String token,
                                    String secret) throws InterceptorClientException, UnsupportedEncodingException {
        RequestSigner signer = new DefaultRequestSigner();
        params.put("auth_token_id", token);
        signer.sign(params, secret, token);
        return buildQuery(false, params);
    }

    /**
     * A collection value is turned into an array, and each element becomes its own key=value pair.
     * For example, {"a":[1,2],"b":"x"} gives "a=1&a=2&b=x", with pair order following the map.
     * With urlEncoded false, values are appended raw.
     */
    private String buildQuery(boolean urlEncoded, Map<String, Object> params)
            throws UnsupportedEncodingException {
        String charSet = "utf-8";
        StringBuffer query = new StringBuffer();
        if (params == null)
            return query.toString();

        Iterator<Map.Entry<String, Object>> paramIterator = params.entrySet()
                .iterator();
        while (paramIterator.hasNext()) {
            Map.Entry<String, Object> param = paramIterator.next();
            String key = param.getKey();
            Object valueObj = param.getValue();
            if (valueObj instanceof Collection) {
                Collection<?> listValue = (Collection<?>) valueObj;
                valueObj = listValue.toArray();
            }
            if (valueObj.getClass().isArray()) {
                Object[] values = (Object[]) valueObj;
                for (int i = 0; i < values.length; i++) {
                    String value = values[i].toString();
                    if (urlEncoded)
                        value = URLEncoder.encode(value, charSet);
                    query.append(key).append("=").append(value);
                    if ((i + 1) < values.length)
                        query.append("&");
                }
            } else {
                if (urlEncoded)
                    valueObj = URLEncoder.encode(valueObj.toString(), charSet);
                query.append(key).append("=").append(valueObj);
            }
            if (paramIterator.hasNext())
                query.append("&");
        }
        return query.toString();
    }

    public boolean isStorageEnough(long need_size) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        // Disk reads are allowed for the free-space query, and the old StrictMode policy is put
        // back before returning.
        StrictMode.allowThreadDiskReads();
        File sdcardDir = Environment.getExternalStorageDirectory();
        // Integer division gives whole MiB, and more than need_size + 100 MiB is required. With
        // 600 MiB free and need_size 500, 600 > 600 is false, so the answer is no.
        long aviableSize = sdcardDir.getFreeSpace() / (1024 * 1024);
        Logger.info("CommonUtils",
                "isStorageEnough aviableSize: " + aviableSize + " need size: " + need_size);
        StrictMode.setThreadPolicy(oldPolicy);
        if (aviableSize > need_size + 100) {// 控制在100M以上
            return true;
        }
        return false;
    }

    public boolean isFileValid(UpgradeTask task) {
        if (task == null)
            return false;
        // Directory and file name are joined without a separator, so the directory must end with
        // one, as getUpgradeDirectory's paths do.
        String file = task.getDirectory() + task.getApkFile();

        String calcCheckSum;
        if (fileExists(file)) {
            // The file's digest is compared case-insensitively with task.getApkName(). A mismatch
            // deletes the file so the next attempt starts fresh. A missing file or a null digest
            // returns false without deleting anything.
            if ((calcCheckSum = FileDigest.digest(file)) == null)
                return false;
            if (calcCheckSum.equalsIgnoreCase(task.getApkName()))
                return true;
            else {
                new File(file).delete();
            }
        }
        return false;
    }

    public boolean fileExists(String fileName) {
        if (fileName == null || TextUtils.isEmpty(fileName))
            return false;
        return new File(fileName).exists();
    }

    public boolean isWifiConnected(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // An active Ethernet connection also counts as true here.
        return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public boolean isMobileConnected(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.isConnected();
        return connected;
    }


    public String getUpgradeDirectory(Context context) {
        String path;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.allowThreadDiskReads();
        // Prefers the app's external files directory when storage is mounted and the directory is
        // available; otherwise it uses the internal cache directory. Both paths end in "Upgrade"
        // plus a trailing separator.
        if (isExternalStorageMounted() && context.getExternalFilesDir("") != null) {
            path = Objects.requireNonNull(context.getExternalFilesDir("")).getPath()
                    + File.separator + "Upgrade" + File.separator;
        } else {
            path = context.getCacheDir().getPath()
                    + File.separator + "Upgrade" + File.separator;
        }
        if (TextUtils.isEmpty(path)) {
            Logger.warn("CommonUtils", "Get Default Path Error!!!");
        }
        StrictMode.setThreadPolicy(oldPolicy);
        return path;
    }
}
