/*
 * Lazily creates the account SDK client on first request and keeps it in a static field shared by
 * all callers.
 */
package cn.dradaria.redmagickyi.user.sdk;

import android.content.Context;

import cn.dradaria.sdk.api.ApiClient;
import cn.dradaria.redmagickyi.network.NetConfig;

public class AccountSdk {
    public static ApiClient client;
    public static boolean initialized = false;

    private AccountSdk(Context context) {
        client = ApiClient.getInstance(context, NetConfig.getAppId(), NetConfig.getAppKey(), null, 2, true, "nubia");
    }

    /**
     * Constructing the object only fills the static field.
     */
    public static ApiClient getClient(Context context) {
        if (client == null) {
            new AccountSdk(context);
        }
        return client;
    }
}
