package cn.dradaria.errors;

import cn.dradaria.log.Logger;
import cn.dradaria.sdk.net.UniqueIdHolder;
import cn.dradaria.sdk.net.http.Environment;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.sdk.net.response.StringResponse;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The account SDK's core: its settings (log level, app credentials, common parameters) and the
 * blocking calls to the account server. Each call posts a signed form to {base}/account/... and
 * parses the reply envelope {"code", "message", "response"}; a call that gets no reply parses an
 * empty body, i.e. code -1.
 *
 * The base is the server setting (system property redmagickyi.server) when set, else the
 * environment's host. The sign is the MD5 hex of the parameters sorted by name as "k=v" joined by
 * "&", followed by the app secret.
 */
public final class LogSettings {
    public static final String SERVER_PROPERTY = "redmagickyi.server";
    private static final String RELEASE_HOST = "https://sdk-account.example";
    private static final String TEST_HOST = "https://account-test.vendor.example";

    private static String appId = "";
    private static String appSecret = "";
    private static Environment environment;
    private static final Map<String, String> commonParams = new HashMap<>();

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private LogSettings() {
    }

    /**
     * 0 dev, 1 test, 2 release: below release the SDK's Logger prints debug output.
     */
    public static void setLevel(int level) {
        Logger.enabled = level < 2;
    }

    public static void init(String appId, String appSecret, Environment environment, Map<String, String> common,
                            int gameId, String productId) {
        LogSettings.appId = appId;
        LogSettings.appSecret = appSecret;
        LogSettings.environment = environment;
        commonParams.clear();
        if (common != null) {
            commonParams.putAll(common);
        }
        commonParams.put("game_id", String.valueOf(gameId));
        commonParams.put("product_id", productId == null ? "" : productId);
    }

    static String baseUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        }
        return environment == null || environment == Environment.RELEASE ? RELEASE_HOST : TEST_HOST;
    }

    /** Password login (password set) or SMS login (smsCode set); the response is the unique code. */
    public static StringResponse fetchDetail(String account, String password, String smsCode, String condition) {
        return StringResponse.parseStringResponse(post("/account/login", null,
                "account", account, "password", password, "sms_code", smsCode, "condition", condition));
    }

    /** Sends an SMS login code to a registered mobile. */
    public static JsonObjectResponse purge(String mobile) {
        return json("/account/sms/login", "mobile", mobile);
    }

    /** First step of a password reset: response.unique_code. */
    public static JsonObjectResponse fetchUrl(String account) {
        return json("/account/password/forget", "account", account);
    }

    /** Sends a security code to the account's mobile. */
    public static JsonObjectResponse cancel(String account) {
        return json("/account/sms/security", "account", account);
    }

    /** Changes one profile field: type 1 nick name, 2 gender, 3 birthday. */
    public static JsonObjectResponse fetchPage(String accessToken, String value, int type) {
        return json("/account/profile", "access_token", accessToken, "value", value, "type", String.valueOf(type));
    }

    public static JsonObjectResponse upload(String accessToken, File file) {
        return JsonObjectResponse.parseJsonResponse(post("/account/avatar", file, "access_token", accessToken));
    }

    public static JsonObjectResponse changePassword(String accessToken, String oldPassword, String newPassword) {
        return json("/account/password/change", "access_token", accessToken,
                "old_password", oldPassword, "new_password", newPassword);
    }

    /** response.is_exist: 0 free, 1 taken. */
    public static JsonObjectResponse checkUserNameExists(String userName) {
        return json("/account/exists", "account", userName);
    }

    /** Sends a registration code to a mobile. */
    public static JsonObjectResponse sendEmsCode(String mobile) {
        return json("/account/sms/register", "mobile", mobile);
    }

    /** Registers the mobile with the password when the code is right. */
    public static JsonObjectResponse verifyRegisterCode(String mobile, String password, String code) {
        return json("/account/register", "mobile", mobile, "password", password, "code", code);
    }

    /** Sends a security code; account is a user name or an access token. */
    public static JsonObjectResponse sendVerifyCode(String account) {
        return json("/account/sms/security", "account", account);
    }

    public static JsonObjectResponse resetPassword(String account, String newPassword, String code) {
        return json("/account/password/reset", "account", account, "password", newPassword, "code", code);
    }

    /** Checks a security code; response.verify_code authorises a mobile change. */
    public static JsonObjectResponse checkVerifyCode(String accessToken, String code) {
        return json("/account/security/check", "access_token", accessToken, "code", code);
    }

    /** Sends a code to the new mobile. */
    public static JsonObjectResponse sendModifyMobileCode(String accessToken, String mobile, String verifyCode) {
        return json("/account/sms/mobile", "access_token", accessToken, "mobile", mobile, "verify_code", verifyCode);
    }

    public static JsonObjectResponse modifyMobile(String accessToken, String mobile, String verifyCode, String code) {
        return json("/account/mobile", "access_token", accessToken, "mobile", mobile,
                "verify_code", verifyCode, "code", code);
    }

    public static JsonObjectResponse fetchPair(String schema, String condition) {
        return json("/account/record/pair", "schema", schema, "condition", condition);
    }

    public static JsonObjectResponse modify(String schema, String condition, String data) {
        return json("/account/record/modify", "schema", schema, "condition", condition, "data", data);
    }

    public static JsonObjectResponse replaceRecord(String schema, String identity, String required, String condition) {
        return json("/account/record/replace", "schema", schema, "identity", identity, "required", required,
                "condition", condition);
    }

    public static JsonObjectResponse remove(String oid) {
        return json("/account/record/remove", "oid", oid);
    }

    public static JsonObjectResponse update(String oid, String field, String writeable) {
        return json("/account/record/update", "oid", oid, "field", field, "writeable", writeable);
    }

    public static JsonObjectResponse save(String schema, String required, String condition) {
        return json("/account/record/save", "schema", schema, "required", required, "condition", condition);
    }

    public static JsonObjectResponse fetchList(String identity, int count) {
        return json("/account/record/list", "identity", identity, "count", String.valueOf(count));
    }

    public static JsonObjectResponse append(String oid, String required, String condition) {
        return json("/account/record/append", "oid", oid, "required", required, "condition", condition);
    }

    private static JsonObjectResponse json(String path, String... pairs) {
        return JsonObjectResponse.parseJsonResponse(post(path, null, pairs));
    }

    /**
     * Posts the pairs (null values left out) with the common parameters, app id, time and sign, as
     * a form, or as a multipart form with the file as part "file". Returns the body, or "" when
     * the server cannot be reached.
     */
    private static String post(String path, File file, String... pairs) {
        Map<String, String> params = new TreeMap<>(commonParams);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                params.put(pairs[i], pairs[i + 1]);
            }
        }
        params.put("app_id", appId);
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("sign", sign(params, appSecret));

        RequestBody body;
        if (file == null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.addFormDataPart(e.getKey(), e.getValue());
            }
            form.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            body = form.build();
        }
        Request request = new Request.Builder().url(baseUrl() + path)
                .header("X-NUBIA-UNIQUEID", UniqueIdHolder.getUniqueId())
                .post(body).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            Logger.error("request " + path + " failed: " + e);
            return "";
        }
    }

    /** MD5 hex of the sorted "k=v" pairs (sign itself left out) joined by "&", then the secret. */
    private static String sign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        text.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
