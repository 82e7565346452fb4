/*
 * Holds one user's profile and tokens and moves them between three places: a server JSON response,
 * a private SharedPreferences file, and in-memory getters and setters. getAccountInfo builds an
 * instance from a response, and saveAccountInfo writes every field to the file.
 * reconstructionFromStore(Context) reads the fields back, with empty-string defaults.
 * clearAccountInfo wipes that file along with WebView storage and cookies. Load, save and clear
 * all name the same file and the same keys, so renaming a key or the file in one place breaks the
 * round trip.
 */
package cn.dradaria.redmagickyi.user.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import cn.dradaria.sdk.net.response.JsonObjectResponse;

public class AccountInfo {
    /**
     * Same text as the literal used by clear, load and save, which do not read this constant, so
     * changing it alone does not move where data is stored.
     */
    public static final String ACCOUNT_INFO_FILE = "account_INFO_file";
    private static final String TAG = AccountInfo.class.getSimpleName();
    /**
     * access_token and token_id are only filled from the store or through setters; getAccountInfo
     * leaves them null.
     */
    private String access_token;
    private String avatar;
    private String birthday;
    private String email;
    private String gender;
    private String location;
    private String mobile;
    private String nickname;
    private String open_id;
    private String token_id;

    /**
     * Wipes the account file, all WebStorage data and every cookie, so a later
     * reconstructionFromStore(Context) yields all-empty fields; apply() writes the cleared file to
     * disk asynchronously.
     */
    public static void clearAccountInfo(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("account_INFO_file", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        WebStorage.getInstance().deleteAllData();
        // Before API 21, cookie removal goes through CookieSyncManager, which is created first and
        // then synced to flush the removal; from API 21 on, removeAllCookies runs asynchronously
        // and its result is ignored.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            cookieSyncManager.sync();
        } else {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean removed) {
                    // nothing to do once the cookies are removed
                }
            });
        }
    }
    /**
     * Copies eight profile fields from the response, and the server key "phone" fills mobile. Any
     * exception, such as a non-String value failing the cast, makes the whole call return null
     * rather than a partly filled object.
     */
    public static AccountInfo getAccountInfo(JsonObjectResponse jsonObjectResponse) {
        AccountInfo accountInfo = new AccountInfo();
        try {
            accountInfo.open_id = ((String) jsonObjectResponse.getObject("open_id"));
            accountInfo.nickname = ((String) jsonObjectResponse.getObject("nickname"));
            accountInfo.mobile = ((String) jsonObjectResponse.getObject("phone"));
            accountInfo.email = ((String) jsonObjectResponse.getObject("email"));
            accountInfo.avatar = ((String) jsonObjectResponse.getObject("avatar"));
            accountInfo.location = ((String) jsonObjectResponse.getObject("location"));
            accountInfo.gender = ((String) jsonObjectResponse.getObject("gender"));
            accountInfo.birthday = ((String) jsonObjectResponse.getObject("birthday"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "getAccountInfo error");
            return null;
        }
        return accountInfo;
    }
    /**
     * Despite its name, this overload reads no storage: it returns an instance whose ten fields
     * are all empty strings. AccountManager2 uses it in place of a null account so that isLogin
     * sees an empty open_id.
     */
    public static AccountInfo reconstructionFromStore() {

        AccountInfo accountInfo = new AccountInfo();
        accountInfo.open_id = "";
        accountInfo.nickname = "";
        accountInfo.mobile = "";
        accountInfo.email = "";
        accountInfo.avatar = "";
        accountInfo.location = "";
        accountInfo.gender = "";
        accountInfo.birthday = "";
        accountInfo.token_id = "";
        accountInfo.access_token = "";

        return accountInfo;
    }
    /**
     * Reads each field from the account file under the keys saveAccountInfo writes, so absent keys
     * give empty strings rather than null.
     */
    public static AccountInfo reconstructionFromStore(Context context) {

        // Saves the current StrictMode policy and then permits disk reads, so the
        // SharedPreferences load can run on the main thread without a disk-read violation.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.allowThreadDiskReads();

        SharedPreferences sharedPreferences = context.getSharedPreferences("account_INFO_file", Context.MODE_PRIVATE);
        Log.i(TAG, "get account info from sharePreferences");
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.open_id = (sharedPreferences.getString("open_id", ""));
        accountInfo.nickname = (sharedPreferences.getString("nickname", ""));
        accountInfo.mobile = (sharedPreferences.getString("phone", ""));
        accountInfo.email = (sharedPreferences.getString("email", ""));
        accountInfo.avatar = sharedPreferences.getString("avatar", "");
        Log.i(TAG, " info avatar:" + accountInfo.avatar);
        accountInfo.location = (sharedPreferences.getString("location", ""));
        accountInfo.gender = (sharedPreferences.getString("gender", ""));
        accountInfo.birthday = (sharedPreferences.getString("birthday", ""));
        accountInfo.token_id = (sharedPreferences.getString("token_id", ""));
        accountInfo.access_token = (sharedPreferences.getString("access_token", ""));

        // Restores the saved policy; without this, disk reads would stay permitted for this thread
        // after returning.
        StrictMode.setThreadPolicy(threadPolicy);
        return accountInfo;
    }
    public String getAccess_token() {
        return this.access_token;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGender() {
        return this.gender;
    }

    public String getLocation() {
        return this.location;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getOpen_id() {
        return this.open_id;
    }

    public String getToken_id() {
        return this.token_id;
    }

    /**
     * Writes all ten fields under the keys the loader reads, with mobile stored as "phone";
     * apply() returns before the disk write completes.
     */
    public void saveAccountInfo(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("account_INFO_file", Context.MODE_PRIVATE).edit();
        editor.putString("open_id", this.open_id);
        editor.putString("nickname", this.nickname);
        editor.putString("phone", this.mobile);
        editor.putString("email", this.email);
        editor.putString("avatar", this.avatar);
        editor.putString("location", this.location);
        editor.putString("gender", this.gender);
        editor.putString("birthday", this.birthday);
        editor.putString("token_id", this.token_id);
        editor.putString("access_token", this.access_token);
        editor.apply();
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public void setToken_id(String token_id) {
        this.token_id = token_id;
    }
}
