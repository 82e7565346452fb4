/*
 * Sends a password-reset code in two chained requests: fetchUrl on the account first, then, if
 * that returns code 0, the client's cancel call on the same account. The loading indicator shown
 * by the first step stays up until the second one answers, and each failure after loading starts
 * hides it and shows a message mapped from the error code, falling back to send_ems_failed.
 */
package cn.dradaria.redmagickyi.user.presenter;

import android.content.Context;
import android.util.Log;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.account.ErrorMessageMapper;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.view.MessageView;

public class ForgetPasswordPresenter extends BasePresenter<MessageView> {

    /**
     * Reached only from a successful first step, so the spinner may already be showing; that is
     * why the network failure path hides it before reporting.
     */
    private void sendSmsByUniqueCode(final Context context, final String account) {
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.hideLoading();
            view.showNetworkError();
            return;
        }

        view.showLoading();

        AccountSdk.getClient(context).cancel(account, new Callback<JsonObjectResponse>() {
            @Override
            public void onResult(JsonObjectResponse pres) {
                view.hideLoading();

                if (pres == null) {
                    view.showMessage(context.getString(R.string.send_ems_failed));
                } else {
                    int errorCode = pres.getCode();
                    Log.i("ForgetPswPresenter", "ERROE CODE:" + errorCode);
                    if (errorCode == 0) {
                        // Only this path reports success, through onCodeSent.
                        view.onCodeSent(context.getString(R.string.verification_code_success));
                    } else {
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode, R.string.send_ems_failed)));
                    }
                }
            }
        });
    }

    public void sendPasswordResetCode(final Context context, final String account) {
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.showNetworkError();
            return;
        }

        view.showLoading();

        AccountSdk.getClient(context).fetchUrl(account, new Callback<JsonObjectResponse>() {
            @Override
            public void onResult(JsonObjectResponse pres) {
                if (pres == null) {
                    view.hideLoading();
                    view.showMessage(context.getString(R.string.send_ems_failed));
                } else {
                    int errorCode = pres.getCode();
                    if (errorCode == 0) {
                        // Loading is left showing here; the second step hides it when it answers.
                        sendSmsByUniqueCode(context, account);
                    } else {
                        view.hideLoading();
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode, R.string.send_ems_failed)));
                    }
                    // Logged for both zero and nonzero codes.
                    Log.i("ForgetPswPresenter", "UNI_CODE:" + pres.getObject("unique_code"));
                }
            }
        });
    }
}
