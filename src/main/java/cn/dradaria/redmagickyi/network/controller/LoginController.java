/*
 * Logs the user in with a signed POST whose endpoint depends on whether the device has a system
 * account. With one, the request carries that account's token plus an inputs value from
 * fetchSsoInfo: an AES encryption of the token and current time, keyed and seeded by 16-character
 * forms of the token and IV seed. Without one, it carries an access token from AccountManager2.
 * Both paths then add time and finally a sign over all earlier parameters.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.LoginResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.crypto.AesEncryptor;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;

public abstract class LoginController extends OKHttpController<LoginResponse> {

    private static final int AUTH_INFO_LENGTH = 16;
    private static final int AUTH_SUFFIX_CODE = 0;

    /**
     * A value longer than 16 is truncated to its first 16 characters, a shorter one is padded
     * with zeros to 16. Exactly 16 passes through unchanged. Null throws NullPointerException.
     */
    private String formatAuthInfo(String authInfo) {
        int len = authInfo.length();
        if( len > AUTH_INFO_LENGTH ) {
            authInfo = authInfo.substring(0, AUTH_INFO_LENGTH);
        } else if( len < AUTH_INFO_LENGTH ) {
            // Example for "abc" (length 3): the format is "%013dDebug", giving thirteen zeros
            // followed by "Debug"; appended and cut to 16 this becomes "abc" plus 13 zeros, so the
            // "Debug" text never survives.
            authInfo = (authInfo + String.format("%0" + (AUTH_INFO_LENGTH - len) + "dDebug", new Object[]{AUTH_SUFFIX_CODE})).substring(0, AUTH_INFO_LENGTH);
        }
        return authInfo;
    }

    public String fetchSsoInfo(AccountInfo2 accountInfo) {

        String ssoInfo = null;
        // A null account fails this check, so the method returns null without encrypting.
        if( accountInfo instanceof AccountInfo2 ) {

            String aes128Key = formatAuthInfo(accountInfo.getToken());
            String iv = formatAuthInfo(accountInfo.getIvSeed());
            long clientTime = System.currentTimeMillis() / 1000;
            try {
                String token = accountInfo.getToken();
                // The plaintext is "token_id=<token>&time=<seconds>"; any exception from
                // encryption is printed and leaves ssoInfo null.
                ssoInfo = AesEncryptor.getInstance().encrypt("token_id=" + token + "&time=" + clientTime, iv, aes128Key);
            } catch( Exception e ) {
                e.printStackTrace();
            }

            return ssoInfo;
        }
        return ssoInfo;
    }

    @Override
    public LoginController load() {
        return load(false);
    }

    /**
     * The flag is passed to the task before load runs; the no-argument load() uses false.
     */
    public LoginController load(boolean isSyncRequest) {
        Task task = new Task();
        task.setSyncRequest(isSyncRequest);
        task.load(LoginResponse.class);
        return this;
    }

    private class Task extends OKHttpController<LoginResponse>.LoadTask {

        @Override
        protected Url getUrl() {

            String clientTime = (System.currentTimeMillis() / 1000) + "";
            Url url;
            String sign;
            String inputs;

            boolean isTokenAccount =
                    AccountSdk.getClient(RedmagickyiApplication.getAppContext())
                            .hasSystemAccount();
            if( isTokenAccount ) {
                // Both values come from NetworkUtils.mSystemAcctInfo as it stands when the URL is
                // built.
                inputs = fetchSsoInfo(NetworkUtils.mSystemAcctInfo);
                String token = NetworkUtils.mSystemAcctInfo.getToken();
                url = new Url(NetConfig.getUrlDomain() + "/user/login_by_token")
                        .addPostParams("token", token);
                url = url.addPostParams("inputs", inputs);
            } else {
                inputs = AccountManager2.INSTANCE.getAccessToken();
                url = new Url(
                        NetConfig.getUrlDomain() + "/user/login_by_access_token");
                // The key is spelled "Access_token" with a capital A, and that exact spelling is
                // also what enters the signed parameter set.
                url = url.addPostParams("Access_token", inputs);
            }

            url = url.addPostParams("time", clientTime);
            sign = NetworkUtils.sortParam(url.getMethodPostParams()).toString();
            sign = NetworkUtils.getSign(sign);
            return url.addPostParams("sign", sign).post();
        }
    }
}
