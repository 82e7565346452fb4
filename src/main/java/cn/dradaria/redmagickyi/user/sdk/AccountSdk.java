package cn.dradaria.redmagickyi.user.sdk;

import android.content.Context;

import cn.dradaria.api.NubiaClient;
import cn.dradaria.redmagickyi.network.NetConfig;

public class AccountSdk {
    public static NubiaClient client;
    public static boolean initialized = false;

    /**
     * Only fills the static client; the created instance is discarded.
     */
    private AccountSdk(Context context) {
        client = NubiaClient.getInstance(context, NetConfig.getAppId(), NetConfig.getAppKey(), null, 2, true, "nubia");
    }

    /**
     * Creates the client on the first call. Later calls return it and ignore context.
     */
    public static NubiaClient getClient(Context context) {
        if (client == null) {
            new AccountSdk(context);
        }
        return client;
    }
}
