/*
 * Drives the login form: sending an SMS code with a 60-second resend countdown, and logging in by
 * password or by SMS code. Both logins are two-step: the account SDK's fetchDetail first trades
 * the credentials for a code string, then loginByUniqueCode sends that code with a timestamp and
 * signature through Retrofit and, on success, stores the returned account info and token. The
 * loading indicator is shown before the first step and hidden when the first step fails or when
 * the second step's reply arrives.
 */
package cn.dradaria.redmagickyi.user.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.sdk.net.response.StringResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.api.ApiClient;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.model.ApiResponse;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.view.FormView;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;
import io.reactivex.functions.Consumer;

public class LoginPresenter extends BasePresenter<FormView> {
    private final int codeType = 17;
    private final int countdownSeconds = 60;

    /**
     * Replaced on each successful code send; the old one is cancelled first so only one countdown
     * ticks.
     */
    private SmsCountdownTimer countdownTimer;

    /**
     * Converts seconds to milliseconds and ticks every second, e.g. 60 gives a 60000 ms timer with
     * a 1000 ms interval.
     */
    public void startCountdown(int secondsInFuture) {
        countdownTimer = new SmsCountdownTimer(secondsInFuture * 1000L, 1000);
        countdownTimer.start();
    }

    public void sendVerificationCode(final Context context, final String mobile) {
        // Empty or malformed numbers are rejected locally with a toast, before any request is
        // made.
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.makeToast(context, R.string.bind_phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtils2.isValidPhoneNumber(mobile)) {
            ToastUtils.makeToast(context, R.string.section_register_by_mobile_number_error, Toast.LENGTH_SHORT).show();
            return;
        }

        AccountSdk.getClient(context).purge(mobile, new Callback<JsonObjectResponse>() {
            @Override
            public void onResult(JsonObjectResponse jsonObjectResponse) {
                if(jsonObjectResponse == null) {
                    ToastUtils.makeToast(context, R.string.send_ems_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                Context ctx = context;
                Toast toast = null;
                // On success the countdown restarts from 60 and setBusy(false) is called; the
                // timer's onFinish later calls setBusy(true).
                if(jsonObjectResponse.getCode() == 0) {
                    cancelCountdown();
                    startCountdown(countdownSeconds);

                    view.setBusy(false);

                    toast = ToastUtils.makeToast(ctx, R.string.verification_code_success, Toast.LENGTH_SHORT);
                } else {
                    // Code 2015 gets its own account_not_regiest text; other nonzero codes show
                    // the server message.
                    if(jsonObjectResponse.getCode() == 2015) {
                        toast = ToastUtils.makeToast(ctx, R.string.account_not_regiest, Toast.LENGTH_SHORT);
                    } else {
                        toast = ToastUtils.makeToast(ctx, jsonObjectResponse.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
                toast.show();
            }
        });
    }

    public void login(final Context context, String account, String password) {
        view.showLoading();

        // The third argument is where loginByVerificationCode puts the SMS code; both calls leave
        // the fourth empty.
        AccountSdk.getClient(context).fetchDetail(account, password, "", "", new Callback<StringResponse>() {
            @Override
            public void onResult(StringResponse pres) {
                if (pres == null) {
                    view.hideLoading();
                    view.showMessage(context.getString(R.string.user_login_fail));
                    return;
                }

                if (pres.getCode() != 0) {
                    Log.i("LoginPresenter", "ERROE CODE:" + pres.getCode());
                    view.hideLoading();
                    view.showMessage(pres.getMessage());
                    return;
                }
                Log.i("LoginPresenter", "UNI_CODE:" + pres.getResponse());
                // On code 0 the response body is the code string passed on to the second step.
                loginByUniqueCode(context, pres.getResponse());
            }
        });
    }

    public void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    public void loginByUniqueCode(final Context context, String code) {
        // Whole seconds since the epoch, e.g. 12345678 ms becomes "12345"; the same string is
        // signed and sent.
        String second = String.valueOf(System.currentTimeMillis() / 1000);
        String apiUrl = NetConfig.getUrlDomain() + "/user/login_by_code";
        Url url = new Url(apiUrl).addPostParams("time", second).addPostParams("code", code);
        // The sign covers the time and code post parameters after sorting, so the values sent
        // below must match them exactly.
        String sign = NetworkUtils.getSign(NetworkUtils.sortParam(url.getMethodPostParams()).toString());

        // Request errors go to BasePresenter's error handler, which reports showNetworkError.
        subscribe(ApiClient.getInstance().getLoginApi().loginByCode("" + second, code, sign), new Consumer<ApiResponse<AccountInfo>>(){

            @Override
            public void accept(ApiResponse<AccountInfo> accountInfoApiResponse) {
                view.hideLoading();
                Log.i("LoginPresenter", "login by code accept：" + String.valueOf(accountInfoApiResponse.code));
                // A nonzero code shows the generic login-failed message.
                if (accountInfoApiResponse == null || accountInfoApiResponse.code != 0) {
                    view.showMessage(context.getString(R.string.user_login_fail));
                    return;
                }

                // With code 0 and data present, the account info is persisted, made current in
                // AccountManager2 and its token stored, then view.showError is called with an
                // empty string; code 0 with no data does nothing beyond hiding loading.
                if(accountInfoApiResponse.data != null) {
                    AccountInfo info = accountInfoApiResponse.data;

                    info.saveAccountInfo(context);
                    AccountManager2.INSTANCE.setAccountInfo(info);

                    PreferenceHelper.setUserLoginToken(context, info.getToken_id());
                    view.showError("");
                }
            }
        });
    }

    /**
     * Same flow as login, but the SMS code goes in fetchDetail's third slot with an empty
     * password, after checking number and code locally.
     */
    public void loginByVerificationCode(final Context context, final String mobile, String verificationCode) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.makeToast(context, R.string.bind_phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtils2.isValidPhoneNumber(mobile)) {
            ToastUtils.makeToast(context, R.string.section_register_by_mobile_number_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(verificationCode)) {
            ToastUtils.makeToast(context, R.string.verification_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        view.showLoading();

        AccountSdk.getClient(context).fetchDetail(mobile, "", verificationCode, "", new Callback<StringResponse>() {
            @Override
            public void onResult(StringResponse pres) {
                if (pres == null) {
                    view.hideLoading();
                    view.showMessage(context.getString(R.string.user_login_fail));
                    return;
                }
                if(pres.getCode() != 0) {
                    Log.i("LoginPresenter", "SMS ERROE CODE:" + pres.getCode());
                    view.showMessage(pres.getMessage());
                    view.hideLoading();
                    return;
                }
                Log.i("LoginPresenter", "SMS UNI_CODE:" + pres.getResponse());
                loginByUniqueCode(context, pres.getResponse());
            }
        });
    }

    /**
     * Counts down the resend wait: each tick shows the whole seconds left plus a suffix, e.g.
     * 42700 ms shows 42, and onFinish calls setBusy(true).
     */
    class SmsCountdownTimer extends CountDownTimer {

        public SmsCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            view.setBusy(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            view.showHint(millisUntilFinished / 1000 + "秒");
        }
    }
}
