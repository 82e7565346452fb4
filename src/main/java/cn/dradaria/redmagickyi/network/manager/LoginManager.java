/*
 * Runs a LoginController request. When the reply has code 0 and a token id, it stores the token in
 * preferences and passes the response to the Callback. BaseLoadManager's load and cancel run first
 * and maintain isCanceled, which gates every result. A 4102 reply also shows an account-expired
 * toast on the main thread.
 */
package cn.dradaria.redmagickyi.network.manager;

import android.util.Log;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.controller.LoginController;
import cn.dradaria.redmagickyi.network.manager.webresource.BaseLoadManager;
import cn.dradaria.redmagickyi.network.model.LoginResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;

public class LoginManager extends BaseLoadManager {

    private Callback callback;
    /**
     * Kept so that cancel() can stop the request in flight; null until load() is called.
     */
    private LoginController loginController;
    private final String TAG = "LoginManager";

    public interface Callback {
        void onSuccess(LoginResponse response);
        void onError(OKHttpError error);
    }

    public LoginManager(Callback callback){
        super();
        this.callback = callback;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (loginController != null) {
            loginController.cancel();
        }
    }

    @Override
    public void load() {
        super.load();
        loginController = new LoginController() {
            @Override
            protected void onError(OKHttpError okHttpError) {
                Log.e(TAG, "updateLoginToken onError " + okHttpError);
                if (callback != null) {
                    callback.onError(okHttpError);
                }
            }

            @Override
            protected void onSuccess(LoginResponse response) {
                Log.d(TAG, "updateLoginToken onSuccess");
                // Snapshot of isCanceled taken before the callbacks run. If the flag changes while
                // they run, cancel() is invoked afterwards.
                boolean cancel = isCanceled;
                if (!isCanceled && response != null && response.getCode() == 0
                        && response.getData() != null
                        && response.getData().getToken_id()!= null) {
                    PreferenceHelper.setUserLoginToken(RedmagickyiApplication.getAppContext(), response.getData().getToken_id());
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } else if (!isCanceled && callback != null) {
                    // Any other reply, including a null response, a non-zero code or a missing
                    // token, is reported as an error with a null OKHttpError.
                    callback.onError(null);
                }

                if (cancel != isCanceled) {
                    cancel();
                }
            }

            @Override
            protected void onSuccessInMainThread(LoginResponse response) {
                // A toast needs the main thread; onSuccess runs on the request's thread.
                if (!isCanceled && response != null && response.getCode() == 4102) {
                    ToastUtils.makeToast(RedmagickyiApplication.getAppContext(), R.string.acct_expired, Toast.LENGTH_SHORT).show();
                }
            }
        }.load();
    }
}
