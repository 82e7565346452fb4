/*
 * Handles the verification-code steps of registration and password reset. Each of the four public
 * methods follows the same sequence: return with showNetworkError when offline, show loading, make
 * one account-client call, then in the callback hide loading and branch on the response. A null
 * response shows a fixed failure string, and code 0 triggers a success signal of its own for each
 * method. Any other code is mapped to a message, with that same failure string as the fallback. No
 * fields are kept, so ordering between the steps is left to the caller.
 */
package cn.dradaria.redmagickyi.user.presenter;

import android.content.Context;
import android.util.Log;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.account.ErrorMessageMapper;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.view.DetailView;

public class VerifyCodePresenter extends BasePresenter<DetailView> {

    /**
     * Sends a code to mobile; success is shown as the view's title text.
     */
    public void sendEmsCode(final Context context, String mobile) {
        // The offline check returns before showLoading, so this case never leaves a loading
        // indicator showing.
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.showNetworkError();
            return;
        }

        view.showLoading();
        AccountSdk.getClient(context).sendEmsCode(mobile, new Callback<JsonObjectResponse>() {

            @Override
            public void onResult(JsonObjectResponse response) {
                // Loading is hidden before any branch, so every outcome, null included, clears it.
                view.hideLoading();
                if (response == null) {
                    view.showMessage(context.getString(R.string.send_ems_failed));
                } else {
                    int errorCode = response.getCode();
                    Log.i("VerifyCodePresenter", "ERROE CODE:" + errorCode);
                    if (errorCode == 0) {
                        view.showTitle(context.getString(R.string.verification_code_success));
                    } else {
                        // The second argument is the fallback resource, the same string used for a
                        // null response.
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode,
                                R.string.send_ems_failed)));
                    }
                }
            }
        });

    }

    /**
     * Checks the registration code for userName and pwd; success calls refresh and shows no
     * message.
     */
    public void verifyRegisterCode(final Context context, String userName, String pwd, String verifyCode) {
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.showNetworkError();
            return;
        }

        view.showLoading();
        AccountSdk.getClient(context).verifyRegisterCode(userName, pwd, verifyCode, new Callback<JsonObjectResponse>() {

            @Override
            public void onResult(JsonObjectResponse response) {
                view.hideLoading();
                if (response == null) {
                    // A null response reports the registration failure text.
                    view.showMessage(context.getString(R.string.regist_fail_title));
                } else {
                    int errorCode = response.getCode();
                    Log.i("VerifyCodePresenter", "ERROE CODE:" + errorCode);
                    if (errorCode == 0) {
                        view.refresh();
                    } else {
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode,
                                R.string.regist_fail_title)));
                    }

                }
            }
        });
    }

    /**
     * Requests a code for userName rather than a mobile number; success goes to showSubtitle,
     * whereas sendEmsCode uses showTitle.
     */
    public void sendVerifyCode(final Context context, String userName) {
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.showNetworkError();
            return;
        }

        view.showLoading();
        AccountSdk.getClient(context).sendVerifyCode(userName, new Callback<JsonObjectResponse>() {

            @Override
            public void onResult(JsonObjectResponse response) {
                view.hideLoading();
                if (response == null) {
                    view.showMessage(context.getString(R.string.send_ems_failed));
                } else {
                    int errorCode = response.getCode();
                    Log.i("VerifyCodePresenter", "ERROE CODE:" + errorCode);
                    if (errorCode == 0) {
                        view.showSubtitle(context.getString(R.string.verification_code_success));
                    } else {
                        // Nonzero codes fall back to the same send failure string as sendEmsCode.
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode,
                                R.string.send_ems_failed)));
                    }

                }
            }
        });

    }

    /**
     * Sets a new password with the code; success switches the view to its empty state.
     */
    public void resetPassword(final Context context, String userName, String pwd, String verifyCode) {
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.showNetworkError();
            return;
        }

        view.showLoading();
        AccountSdk.getClient(context).resetPassword(userName, pwd, verifyCode, new Callback<JsonObjectResponse>() {

            @Override
            public void onResult(JsonObjectResponse response) {
                view.hideLoading();
                if (response == null) {
                    view.showMessage(context.getString(R.string.reset_pwd_failed));
                } else {
                    int errorCode = response.getCode();
                    Log.i("VerifyCodePresenter", "ERROE CODE:" + errorCode);
                    if (errorCode == 0) {
                        view.showEmptyState();
                    } else {
                        // Failures here fall back to the reset-failure string rather than the send
                        // or registration texts.
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode, R.string.reset_pwd_failed)));
                    }

                }
            }
        });
    }
}
