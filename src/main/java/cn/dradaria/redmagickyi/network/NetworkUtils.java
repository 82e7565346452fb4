/*
 * Static helpers that tie the app's screens to its network layer: email status sync and fetch, the
 * friendliness score online and offline, login token refresh, web resource loading, cache folders,
 * connectivity checks, request signing and an XML motion list. Each request builds a one-off
 * controller subclass whose callbacks write results to local stores through the shared static
 * managers, or post numbered messages to the shared game space handler. The static fields must be
 * assigned before use, because most methods read mContext, mEmailManager or
 * mGameSpaceMessageHandler without a null check. The friendliness methods call each other: a
 * rejected token leads to a login refresh and a new request.
 */
package cn.dradaria.redmagickyi.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.redmagickyi.db.BackgroundMotionDao;
import cn.dradaria.redmagickyi.db.EmailListManager;
import cn.dradaria.redmagickyi.db.NoticeDao;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.network.controller.EmailBatchSyncController;
import cn.dradaria.redmagickyi.network.controller.EmailFetchController;
import cn.dradaria.redmagickyi.network.controller.FriendValueOnlineController;
import cn.dradaria.redmagickyi.network.controller.QueryFriendValueController;
import cn.dradaria.redmagickyi.network.manager.LoginManager;
import cn.dradaria.redmagickyi.network.manager.WebResourceManager;
import cn.dradaria.redmagickyi.network.model.EmailBatchSyncResponse;
import cn.dradaria.redmagickyi.network.model.EmailFetchResponse;
import cn.dradaria.redmagickyi.network.model.FriendValueOnlineResponse;
import cn.dradaria.redmagickyi.network.model.LoginResponse;
import cn.dradaria.redmagickyi.network.model.QueryFriendValueResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.redmagicapp.ContextHolder;
import cn.dradaria.redmagickyi.redmagicapp.GameSpaceFragment;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkUtils {
    /**
     * Only null-checked by updateFriendValueAgain, which will not refresh the token while this is
     * null.
     */
    public static AccountInfo2 mSystemAcctInfo;
    /**
     * Read by the connectivity, preference and friendliness paths. It must be set before any of
     * them run, or they fail with a NullPointerException.
     */
    public static Context mContext;
    static final String TAG = NetworkUtils.class.getSimpleName();
    public static EmailListManager mEmailManager;
    /**
     * Receiver of every message posted here. sendMessage, removeMessages, parseXml and the
     * friendliness callbacks dereference it directly.
     */
    public static GameSpaceFragment.MainMessageHandler mGameSpaceMessageHandler;
    public static NoticeDao mNoticeManager;
    /**
     * Maps an index 0 to 2 to a motion id. Both maps and the volume motion id are filled once,
     * when the class loads.
     */
    public static HashMap<Integer, Integer> mMoodMotionMap = new HashMap<>();
    public static HashMap<Integer, Integer> mAlarmMotionMap = new HashMap<>();
    public static int mSettingDialogAdjustVolumeMotion;

    static {
        // The values are fixed here. Code that reads the maps with a key outside 0 to 2 gets null
        // from HashMap.get.
        NetworkUtils.mMoodMotionMap.put(0, 4003);
        NetworkUtils.mMoodMotionMap.put(1, 4004);
        NetworkUtils.mMoodMotionMap.put(2, 4005);
        NetworkUtils.mAlarmMotionMap.put(0, 4008);
        NetworkUtils.mAlarmMotionMap.put(1, 4009);
        NetworkUtils.mAlarmMotionMap.put(2, 4010);
        NetworkUtils.mSettingDialogAdjustVolumeMotion = 4013;
    }

    /**
     * Stops any load in progress on the shared WebResourceManager instance. updateWebResource
     * calls this first so two loads never overlap.
     */
    public static void cancleUpdateWebResource() {
        WebResourceManager.getInstance().cancel();
    }

    /**
     * Sends a status change for a list of email ids with one retry allowed. Only the main thread
     * callbacks reach the caller, so callback must be non-null. The result is 0 on success, -1 for
     * a server code other than 0, and -1 or -2 on a transport error.
     */
    public static EmailBatchSyncController emailSyncStatus(final EmailBatchSyncController.EmailSyncCallback callback, final int status, final String token, final List<Integer> emailIds) {
        return new EmailBatchSyncController() {
            protected void onError(OKHttpError error) {
                Log.i("NetworkUtils", "onError: error " + error);
            }

            protected void onErrorInMainThread(OKHttpError error) {
                super.onErrorInMainThread(error);
                Log.i("NetworkUtils", "onSuccessInMainThread: batch error");
                EmailBatchSyncController.EmailSyncCallback syncCallback = callback;
                // Error type 6 maps to -2. Any other type, or a null error, maps to -1, so the
                // caller can tell the two cases apart.
                int result = error != null && error.getType() == 6 ? -2 : -1;
                syncCallback.statusSyncCallback(result);
            }

            protected void onSuccess(EmailBatchSyncResponse response) {
            }
            protected void onSuccessInMainThread(EmailBatchSyncResponse response) {
                super.onSuccessInMainThread(response);
                Log.i("NetworkUtils", "onSuccessInMainThread: " + response.getMessage() + ":" + response.getCode());
                // The local store changes only after the server answers with code 0, so a failed
                // sync leaves the cached status as it was.
                if(response.getCode() == 0) {
                    NetworkUtils.mEmailManager.syncStatus(status, emailIds);
                    callback.statusSyncCallback(0);
                }
                else {
                    Log.i("NetworkUtils", "onSuccess: " + response.getMessage() + ":" + response.getCode());
                    callback.statusSyncCallback(-1);
                }
            }

        }.setMaxRetryTime(1).syncStatus(status, token, emailIds);
    }

    /**
     * Fetches one email in full with one retry allowed. On code 0 it rebuilds the row from the
     * response, stores it and hands the bean to the callback. Failures give -1 or -2, the same way
     * as emailSyncStatus, with a null bean.
     */
    public static EmailFetchController fetchEmail(final EmailFetchController.EmailFetchCallback callback, final String token, final int emailId) {
        return new EmailFetchController() {
            @Override
            protected void onError(OKHttpError error) {
                Log.i("NetworkUtils", "onError: error " + error);
            }

            @Override
            protected void onErrorInMainThread(OKHttpError error) {
                super.onErrorInMainThread(error);
                Log.i("NetworkUtils", "onSuccessInMainThread: batch error");
                EmailFetchController.EmailFetchCallback fetchCallback = callback;
                int result = error != null && error.getType() == 6 ? -2 : -1;
                fetchCallback.emailFetchCallback(result, emailId, null);
            }

            @Override
            protected void onSuccess(EmailFetchResponse response) {
            }

            @Override
            protected void onSuccessInMainThread(EmailFetchResponse response) {
                super.onSuccessInMainThread(response);
                Log.i("NetworkUtils", "onSuccessInMainThread: " + response.getMessage() + ":" + response.getCode());
                if(response.getCode() == 0) {
                    EmailFetchResponse.Data data = response.getData();
                    int id = data.getId();
                    String title = data.getTitle();
                    String content = data.getContent();
                    // SimpleDateFormat.format treats the Long as epoch milliseconds and uses the
                    // device's default time zone. The pattern letters give year, month, day,
                    // 24-hour hour and minute, and the escaped characters between them are literal
                    // text.
                    String  publishTime = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH\u65f6mm\u5206").format(Long.valueOf(data.getPublish_time()));
                    String attachmentMd5 = data.getAttachment_file_md5();
                    String attachmentUrl = data.getAttachment_url();
                    String author = data.getAuthor();
                    long attachmentSize = data.getAttachment_file_size();
                    EmailBean bean = new EmailBean(id, title, author, content, publishTime, 1, "", attachmentMd5, attachmentUrl, attachmentSize);
                    // The row is keyed by the requested emailId, not by the id in the response, so
                    // the caller's id always names the updated row.
                    NetworkUtils.mEmailManager.updateEmail(emailId, bean);
                    callback.emailFetchCallback(0, emailId, bean);
                }
                else {
                    Log.i("NetworkUtils", "onSuccess: " + response.getMessage() + ":" + response.getCode());
                    callback.emailFetchCallback(-1, emailId, null);
                }
            }

        }.setMaxRteyTime(1).fetchEmail(token, emailId);
    }

    /**
     * Returns the lowercase hex MD5 of the text's UTF-8 bytes, always 32 characters. It returns
     * null only when MD5 is unavailable.
     */
    public static String getSign(String text) {
        String sign;
        try {
            byte[] bytes;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try {
                // If UTF-8 encoding fails, the stack trace is printed and the digest is taken
                // without the text.
                digest.update(text.getBytes("UTF-8"));
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            bytes = digest.digest();
            StringBuffer buffer = new StringBuffer();
            int index = 0;
            while(index < bytes.length) {
                // Masking with 255 turns a signed byte into 0 to 255. For example, the byte -1
                // becomes 255, which prints as "ff".
                int value = bytes[index] & 255;
                // Pads values below 16 to two digits. For example, 10 becomes "0" plus "a", giving
                // "0a" rather than "a".
                if(value < 16) {
                    buffer.append("0");
                }

                buffer.append(Integer.toHexString(value));
                ++index;
            }

            sign = buffer.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        return sign;
    }

    /**
     * Returns the text of the first child node of the first descendant with this tag. A missing
     * tag or an empty element makes item(0) return null, and the call then throws a
     * NullPointerException.
     */
    private static String getValue(String tagName, Element element) {
        return element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    /**
     * Creates the app's cache and files folders under fixed external storage paths, then each path
     * listed in NetConfig.cacheSubDirs.
     */
    public static void initCacheDir() {
        String[] subDirs;
        if(!new File("/storage/emulated/0/Android/data/cn.dradaria.redmagickyi/cache/").exists()) {
            // mkdir creates only the last level, so its parent must already exist. The boolean
            // result is ignored, so a failure here goes unnoticed.
            new File("/storage/emulated/0/Android/data/cn.dradaria.redmagickyi/cache/").mkdir();
        }

        if(!new File("/storage/emulated/0/Android/data/cn.dradaria.redmagickyi/files/").exists()) {
            new File("/storage/emulated/0/Android/data/cn.dradaria.redmagickyi/files/").mkdir();
        }

        // The entries are taken as absolute paths and created in list order. A nested entry must
        // therefore come after its parent.
        subDirs = NetConfig.cacheSubDirs;
        int count = subDirs.length;
        int index = 0;
        while(true) {
            if(index >= count) {
                break;
            }

            String path = subDirs[index];
            if(!new File(path).exists()) {
                new File(path).mkdir();
            }

            ++index;
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A null or empty array returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo[] allNetworkInfo;
        boolean connected = false;
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        android.net.ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        allNetworkInfo = connectivityManager.getAllNetworkInfo();
        if(allNetworkInfo != null) {
            int index = 0;
            while(index < allNetworkInfo.length) {
                if(allNetworkInfo[index].getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                    break;
                }
                else {
                    ++index;
                }
            }
        }

        return connected;

    }

    /**
     * Returns TRUE for Wi-Fi and FALSE for cellular or any other transport. It returns null when
     * context is null or no active network or capabilities can be read, so callers must not unbox
     * the result without a check.
     */
    public static Boolean isWifiConnected(Context context) {
        if(context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkCapabilities capabilities;
            // API 23 added getActiveNetwork. Older releases fall back to the NetworkInfo type of
            // the active network.
            if(Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if(activeNetwork != null) {
                    capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if(capabilities != null) {
                        // Transport 1 is NetworkCapabilities.TRANSPORT_WIFI and 0 is
                        // TRANSPORT_CELLULAR.
                        if(capabilities.hasTransport(1)) {
                            return Boolean.valueOf(true);
                        }
                        else if(capabilities.hasTransport(0)) {
                            return Boolean.valueOf(false);
                        }
                        return Boolean.valueOf(false);
                    }
                }
            }
            else {
                // Type 1 is ConnectivityManager.TYPE_WIFI and 0 is TYPE_MOBILE.
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if(activeNetworkInfo != null) {
                    if(activeNetworkInfo.getType() == 1) {
                        return Boolean.valueOf(true);
                    }
                    if(activeNetworkInfo.getType() == 0) {
                        return Boolean.valueOf(false);
                    }
                    return Boolean.valueOf(false);
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Parses the Background and Motion entries of an XML stream. It then always posts message
     * 3002, whether or not parsing succeeded.
     */
    public static void parseXml(InputStream stream, BackgroundMotionDao backgroundMotionDao) {
        // A null stream returns before the handler is told anything, so no 3002 message is sent in
        // that case.
        if(stream == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch(ParserConfigurationException e) {
                // not every parser supports this feature
            }
            // Together with the DOCTYPE ban, this keeps entity references unexpanded. If the
            // parser rejects the feature, parsing still goes ahead with this setting alone.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(stream);
            // normalize merges adjacent text nodes, so getValue's first child holds the whole text
            // of each tag.
            document.getDocumentElement().normalize();
            NodeList nodes = document.getElementsByTagName("Background");
            int index;
            for(index = 0; index < nodes.getLength(); ++index) {
                Node node = nodes.item(index);
                // Node type 1 is Node.ELEMENT_NODE, so the cast below holds.
                if(node.getNodeType() == 1 && node.getNodeType() == 1) {
                    Element element = (Element) node;
                    // Each lookup throws if its tag is missing. The exception ends the whole parse
                    // at the catch below, and later entries are skipped.
                    getValue("Id", element);
                    getValue("Type", element);
                    getValue("Name", element);
                    getValue("AssetName", element);
                    getValue("BundlePath", element);
                    getValue("PreviewPath", element);
                }
            }

            nodes = document.getElementsByTagName("Motion");
            for(index = 0; index < nodes.getLength(); ++index) {
                Node node = nodes.item(index);
                if(node.getNodeType() == 1) {
                    Element element = (Element) node;
                    getValue("Id", element);
                    getValue("Name", element);
                    // FriendValue and TimeLen must be numeric. Otherwise the valueOf call throws
                    // NumberFormatException, with the same effect as a missing tag.
                    Integer.valueOf(getValue("FriendValue", element));
                    getValue("Description", element);
                    getValue("Audio", element);
                    getValue("Anim", element);
                    Float.valueOf(getValue("TimeLen", element));
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Posting after the try block means the handler hears of the load even after a parse
        // error.
        NetworkUtils.mGameSpaceMessageHandler.sendEmptyMessage(3002);
    }

    /**
     * Asks the server for the current friendliness and level. On success the data object goes to
     * the handler as message 3012.
     */
    public static void queryFriendliness(final String loginToken) {
        new QueryFriendValueController( loginToken) {
            @Override
            protected void onError(OKHttpError error) {
            }

            @Override
            protected void onSuccess(QueryFriendValueResponse response) {
                Log.d("NetworkUtils", "queryFriendliness onSuccess");
                if(response == null) {
                    return;
                }

                // Code 0 with null data falls through. It is neither posted nor retried.
                if(response.getCode() == 0 && response.getData() != null) {
                    Message message = new Message();
                    message.obj = response.getData();
                    message.what = 3012;
                    NetworkUtils.sendMessage(message);
                    Log.i("NetworkUtils", "queryFriendliness:  " + response.getData().getFriendValue() + ":" + response.getData().getLevel());
                    return;
                }

                // For code 4003 it fetches a new login token and passes it to syncFriendValue.
                // That call queries again when it succeeds, so the query is retried with the fresh
                // token.
                if(response.getCode() == 4003) {
                    Log.i("NetworkUtils", "queryFriendliness: \u65e0\u6548\u7684Token " + response.getData() + ":" + response.getMessage());
                    NetworkUtils.updateLoginToken(new LoginManager.Callback() {
                        @Override
                        public void onError(OKHttpError error) {
                        }

                        @Override
                        public void onSuccess(LoginResponse loginResponse) {
                            if(loginResponse.getData().getToken_id() != null) {
                                Log.i("NetworkUtils", "onSuccess: updateLoginToken getToken_id = " + loginResponse.getData().getToken_id());
                                // The new token is only passed on here, not stored in preferences.
                                NetworkUtils.syncFriendValue(loginResponse.getData().getToken_id());
                            }
                        }
                    });
                }
            }
        }.load();
    }

    /**
     * Cancels pending messages with this what code on the shared handler.
     */
    public static void removeMessages(int what) {
        NetworkUtils.mGameSpaceMessageHandler.removeMessages(what);
    }

    /**
     * Posts to the shared handler. Most callbacks here reach the handler through this method.
     */
    public static void sendMessage(Message message) {
        NetworkUtils.mGameSpaceMessageHandler.sendMessage(message);
    }

    /**
     * Builds a string to sign: the keys are sorted, each pair is appended as key=value with no
     * separator, and the server token goes at the end. For example, {b:"2", a:"1"} gives "a=1b=2"
     * followed by the token.
     */
    public static StringBuffer sortParam(Map<String, String> params) {
        StringBuffer buffer = new StringBuffer();
        // Arrays.sort orders the keys in natural String order, so the result does not depend on
        // the map's iteration order.
        String[] keys = params.keySet().toArray(new String[params.keySet().size()]);
        Arrays.sort(keys);
        String[] sortedKeys = keys;
        int count = sortedKeys.length;
        int index = 0;
        while(true) {
            if(index >= count) {
                break;
            }

            String key = sortedKeys[index];
            // A null value is appended as the text "null" by string concatenation.
            buffer.append(key + "=" + ((String)params.get(key)));
            ++index;
        }

        return buffer.append(NetConfig.getServerToken());
    }


    /**
     * Uploads the stored friendliness (index 0 of the stored values, read when the request is
     * built). Codes 0 and 7004 then refresh the value through queryFriendliness, and 7002 and 7003
     * are only logged.
     */
    public static void syncFriendValue(final String loginToken) {
        new FriendValueOnlineController() {
            @Override
            protected void onError(OKHttpError error) {
            }

            @Override
            protected void onSuccess(FriendValueOnlineResponse response) {
                String tag;
                String message;
                if(response != null) {
                    Log.i("NetworkUtils", "syncFriendValue: code = " + response.getCode() + " " + response.getMessage());
                    // Codes 0 and 7004 both trigger a query, so the local value is refreshed even
                    // when the server reports that the value already exists.
                    if(response.getCode() == 0) {
                        NetworkUtils.queryFriendliness(loginToken);
                        tag = "NetworkUtils";
                        message = "onSuccess: syncFriendValue ok ";
                    }
                    else {
                        if(response.getCode() == 7004) {
                            NetworkUtils.queryFriendliness(loginToken);
                            tag = "NetworkUtils";
                            message = "onSuccess: syncFriendValue ERROR_FIRST_EXISTS ";
                        }
                        else if(response.getCode() == 7002) {
                            tag = "NetworkUtils";
                            message = "onSuccess syncFriendValue: ERROR_PART_LIMIT";
                        }
                        else {
                            // Any code other than 0, 7002, 7003 and 7004 returns here without
                            // logging.
                            if(response.getCode() != 7003) {
                                return;
                            }

                            tag = "NetworkUtils";
                            message = "onSuccess: syncFriendValue ERROR_FIRST_LIMIT";
                        }
                    }

                    Log.i(tag, message);
                }
            }
        }.sync(loginToken, PreferenceHelper.getFriendnessValues(NetworkUtils.mContext)[0]);
    }

    /**
     * Reports a friendliness gain for one part. Code 0 posts message 3005 with the delta, the
     * server total and the level. Codes 4003 and 6001 refresh the token and retry. Codes 7001 and
     * 7002 post the limit message 3014.
     */
    public static void updateFriendValue(final String loginToken, final String partsName, final int value) {
        new FriendValueOnlineController() {
            @Override
            protected void onError(OKHttpError error) {
            }

            @Override
            protected void onSuccess(FriendValueOnlineResponse response) {
                Log.i("NetworkUtils", "updateFriendValue: partsName " + partsName);
                if(response == null) {
                    return;
                }

                Log.i("NetworkUtils", "updateFriendValue: responseCode " + response.getCode() + ":" + response.getData() + ":" + response.getMessage());
                // The bundle keys are the contract with the handler: online is true, value_delta
                // is the delta sent in, and online_total and user_level come from the response.
                if(response.getCode() == 0 && response.getData() != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("online", true);
                    bundle.putInt("value_delta", value);
                    bundle.putInt("online_total", response.getData().getFriendliness_sum());
                    bundle.putInt("user_level", response.getData().getLevel());
                    message.setData(bundle);
                    message.what = 3005;
                    NetworkUtils.sendMessage(message);
                    Log.i("NetworkUtils", "onSuccess: updateFriendValue score: " + response.getData().getFriendliness_sum() + " level: " + response.getData().getLevel() + " value: " + value);
                }

                // Code 0 also reaches this check and returns at the next test, so the success path
                // never posts a limit message.
                if(response.getCode() != 4003 && response.getCode() != 6001) {
                    if(response.getCode() != 7002 && response.getCode() != 7001) {
                        return;
                    }

                    if(response.getCode() == 7002) {
                        Log.i("NetworkUtils", "updateFriendValue: \u90e8\u4f4d\u597d\u611f\u5ea6\u5df2\u8fbe\u6bcf\u65e5\u4e0a\u9650");
                    }
                    else if(NetConfig.shouldDisplayFriendValueDayLimitNotice) {
                        Message noticeMessage = new Message();
                        noticeMessage.what = 3016;
                        NetworkUtils.mGameSpaceMessageHandler.sendMessageDelayed(noticeMessage, 1500);
                        Log.i("NetworkUtils", "updateFriendValue: \u603b\u7684\u597d\u611f\u5ea6\u5df2\u8fbe\u6bcf\u65e5\u4e0a\u9650");
                        NetConfig.shouldDisplayFriendValueDayLimitNotice = false;
                    }

                    // Both limit codes end with message 3014. It carries online=true and no delta.
                    Message limitMessage = new Message();
                    Bundle limitBundle = new Bundle();
                    limitBundle.putBoolean("online", true);
                    limitMessage.what = 3014;
                    limitMessage.setData(limitBundle);
                    NetworkUtils.sendMessage(limitMessage);
                    return;
                }

                Log.i("NetworkUtils", "updateFriendValue: \u65e0\u6548\u7684Token,\u91cd\u65b0\u4e0a\u4f20\u4e00\u6b21\u597d\u611f\u5ea6");
                // Retries through updateFriendValueAgain, which refreshes the token and calls this
                // method again with the same part and value.
                NetworkUtils.updateFriendValueAgain(partsName, value);
            }
        }.update(loginToken, partsName);
    }

    /**
     * Refreshes the login token, stores it, and resends the same update. It does nothing while no
     * system account is set.
     */
    public static void updateFriendValueAgain(final String motionName, final int value) {
        if(NetworkUtils.mSystemAcctInfo == null) {
            return;
        }

        NetworkUtils.updateLoginToken(new LoginManager.Callback() {
            @Override
            public void onError(OKHttpError error) {
            }

            @Override
            public void onSuccess(LoginResponse response) {
                if(response != null &&  response.getCode() == 0 && response.getData() != null && response.getData().getToken_id() != null) {
                    // The new token replaces the stored one before the resend, so later online
                    // updates use it too.
                    PreferenceHelper.setUserLoginToken(NetworkUtils.mContext, response.getData().getToken_id());
                    if(response.getData().getToken_id() != null) {
                        NetworkUtils.updateFriendValue(response.getData().getToken_id(), motionName, value);
                    }
                }
            }
        });
    }

        /**
         * Applies a friendliness change. A preset score from the system property takes the test
         * branch. Otherwise the property must be -1 to go on: offline changes are stored locally
         * up to the first threshold, and online changes go to updateFriendValue. Any other
         * property value does nothing.
         */
        public static void updateFriendnessValue(Context context, boolean online, String partsName, int value, ContextHolder holder) {
            // holder must be a GameSpaceFragment, or the cast throws ClassCastException.
            GameSpaceFragment fragment = (GameSpaceFragment)holder;
            // A value from 0 to 907 selects the test branch. -1 selects the normal path.
            int presetScore = PreferenceHelper.getSystemPropertyInt("magick.score");
            Integer delta = null;
            // a score preset through the system property replaces the stored one for testing
            if(presetScore >= 0 && presetScore <= 907) {
                // The level stored here is one more than the level index of the preset score.
                PreferenceHelper.setFriendness(context, presetScore, 0, PreferenceHelper.getLevelIndex(presetScore) + 1);
                int[] values = PreferenceHelper.getFriendnessValues(context);
                Log.i("NetworkUtils", "updateFriendnessValue: \u6d4b\u8bd5\uff0c\u9884\u8bbe\u597d\u611f\u5ea6: " + presetScore + ":" + values[0] + ":" + values[1] + ":" + values[2]);
                Integer requested = Integer.valueOf(value);
                int current = PreferenceHelper.getFriendnessValues(NetworkUtils.mContext)[0];
                int levelIndex = PreferenceHelper.getLevelIndex(current);
                // A score past the last threshold leaves delta null, so newValue below equals
                // current.
                if(current < PreferenceHelper.LEVEL_THRESHOLDS[PreferenceHelper.LEVEL_THRESHOLDS.length - 1] + 1) {
                    int nextThreshold = PreferenceHelper.LEVEL_THRESHOLDS[levelIndex] + 1;
                    // The delta is raised to at least reach one past the current level's
                    // threshold. For example, if that threshold were 100, with current 90 and
                    // value 5, nextThreshold is 101, 95 < 101 and delta is 11.
                    if(value + current < nextThreshold) {
                        delta = Integer.valueOf(nextThreshold - current);
                    }
                    else {
                        delta = requested;
                    }
                }

                // The test result is only reported to the fragment, not stored. It always goes out
                // with online=false.
                int newValue = current + (delta == null ? 0 : delta.intValue());
                int newLevelIndex = PreferenceHelper.getLevelIndex(newValue);
                Log.i("NetworkUtils", "updateFriendnessValue: \u6d4b\u8bd5\uff0c\u65b0\u597d\u611f\u5ea6: " + newValue + ":" + (newLevelIndex + 1) + ":" + delta);
                // The level passed on is one more than the index of the new score.
                fragment.onFriendnessChanged(false, newValue, newLevelIndex + 1, delta);
                return;
            }

            // -1 is the normal path. Any other value outside 0 to 907 falls past this block and
            // returns with no effect.
            if(presetScore == -1) {
                if(!online) {
                    // Caps for offline updates: 4 per part and 15 per day. Both counters are only
                    // read here.
                    int maxTimesPerPart = 4;
                    int maxTimesPerDay = 15;
                    SharedPreferences preferences = context.getSharedPreferences("pref_friendness_offline_times_today", Context.MODE_PRIVATE);
                    // Once fifteen offline updates are counted for the day, nothing is stored. The
                    // fragment gets the stored values at indexes 0 and 2 and a null delta.
                    if(preferences.getInt("pref_friendness_offline_times_today", 0) >= maxTimesPerDay) {
                        fragment.onFriendnessChanged(online, PreferenceHelper.getFriendnessValues(NetworkUtils.mContext)[0], PreferenceHelper.getFriendnessValues(NetworkUtils.mContext)[2], null);
                        return;
                    }

                    if(partsName == null) {
                        return;
                    }

                    // The part key is the text before the first underscore. For example,
                    // "head_left" reads the counter "pref_friendness_offline_times_today_head".
                    if(preferences.getInt("pref_friendness_offline_times_today_" + partsName.split("_")[0], 0) >= maxTimesPerPart) {
                        return;
                    }

                    int current = PreferenceHelper.getFriendnessValues(NetworkUtils.mContext)[0];
                    int firstThreshold = PreferenceHelper.LEVEL_THRESHOLDS[1];
                    // Offline gains never go past LEVEL_THRESHOLDS[1], and the level stays 1.
                    if(current < firstThreshold) {
                        int newValue = current + value;
                        // A negative value can bring the score below zero, so the total is floored
                        // at 0.
                        if(newValue < 0) {
                            newValue = 0;
                        }

                        // For example, if the threshold were 50 with current 45 and value 10, then
                        // 55 ≥ 50, so 50 is stored and the delta is 5.
                        if(newValue >= firstThreshold) {
                            PreferenceHelper.setFriendness(NetworkUtils.mContext, firstThreshold, 0, 1);
                            fragment.onFriendnessChanged(online, firstThreshold, 1, Integer.valueOf(firstThreshold - current));
                            return;
                        }

                        // The delta reported is the requested value, even when the stored total
                        // was floored at 0.
                        PreferenceHelper.setFriendness(NetworkUtils.mContext, newValue, 0, 1);
                        fragment.onFriendnessChanged(online, newValue, 1, Integer.valueOf(value));
                        return;
                    }

                    // A score already at or past the threshold is reset to the threshold, and the
                    // delta is null.
                    PreferenceHelper.setFriendness(NetworkUtils.mContext, firstThreshold, 0, 1);
                    fragment.onFriendnessChanged(online, firstThreshold, 1, null);
                    return;
                }

                // When no network is connected, message 3015 is posted 1500 ms late and nothing is
                // uploaded.
                if(!NetworkUtils.isNetworkConnected(NetworkUtils.mContext)) {
                    Message message = new Message();
                    message.what = 3015;
                    NetworkUtils.mGameSpaceMessageHandler.sendMessageDelayed(message, 1500);
                    return;
                }

                Log.i("NetworkUtils", "updateFriendnessValue: updateFriendValue " + partsName + ":" + value);
                // Uses the stored login token. A rejected token is handled inside
                // updateFriendValue by a refresh and retry.
                NetworkUtils.updateFriendValue(PreferenceHelper.getUserLoginToken(NetworkUtils.mContext), partsName, value);
                return;
            }
            }

    /**
     * Starts a login request and returns the manager, so the caller can keep a reference to it.
     * Results arrive only through the callback.
     */
    public static LoginManager updateLoginToken(LoginManager.Callback callback) {
        LoginManager manager = new LoginManager(callback);
        manager.load();
        return manager;
    }

    /**
     * A new load starts only when a network is connected, but the cancel always runs. Calling this
     * offline therefore stops any load in progress without starting a new one.
     */
    public static void updateWebResource() {
        NetworkUtils.cancleUpdateWebResource();
        if(NetworkUtils.isNetworkConnected(NetworkUtils.mContext)) {
            WebResourceManager.getInstance().load();
        }
    }
}
