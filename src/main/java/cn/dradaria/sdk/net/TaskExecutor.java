/*
 * Starts a CallbackTask through AsyncTask only when DeviceUtils reports a network connection;
 * otherwise it returns false so the caller reports the failure itself.
 */
package cn.dradaria.sdk.net;

import android.content.Context;

import cn.dradaria.sdk.util.DeviceUtils;

public class TaskExecutor {
    private final Context context;

    public TaskExecutor(Context context) {
        this.context = context;
    }

    private boolean isNetworkAvailable() {
        return DeviceUtils.isNetworkConnected(context);
    }

    public boolean execute(CallbackTask<?> task) {
        if (isNetworkAvailable()) {
            task.execute(new Void[]{null});
            return true;
        }
        return false;
    }
}
