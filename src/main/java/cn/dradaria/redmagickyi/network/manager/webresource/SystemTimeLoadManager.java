/*
 * Requests the server time and stores it in preferences. This happens only when the load was not
 * canceled, the response has code 0 and data is present; errors are ignored. next() is never
 * called, so chained managers only receive cancel().
 */
package cn.dradaria.redmagickyi.network.manager.webresource;

import android.util.Log;

import cn.dradaria.redmagickyi.network.controller.SystemTimeLoadController;
import cn.dradaria.redmagickyi.network.model.SystemTimeResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

/**
 * 系统时间加载管理类
 */
public class SystemTimeLoadManager extends BaseLoadManager {
    private SystemTimeLoadController systemTimeLoadController;

    public SystemTimeLoadManager(BaseLoadManager... managers) {
        super(managers);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (systemTimeLoadController != null) {
            systemTimeLoadController.cancel();
        }
    }

    @Override
    public void load() {
        super.load();
        // Each load() replaces the stored controller, so cancel() reaches only the newest request.
        systemTimeLoadController = new SystemTimeLoadController() {

            @Override
            protected void onSuccess(SystemTimeResponse response) {
                // A canceled load drops the result, and so does a failing code or missing data,
                // leaving the stored time unchanged.
                if (!SystemTimeLoadManager.this.isCanceled && response != null
                        && response.getCode() == 0
                        && response.getData() != null) {

                    Log.i("SystemTimeLoadManager", "onSuccess: " + response.getData().getServer_time());
                    PreferenceHelper.setServerTime(RedmagickyiApplication.getAppContext(), response
                            .getData().getServer_time());
                }
            }

            @Override
            protected void onError(OKHttpError error) {
            }
        }.load();
    }
}
