/*
 * Drives the change-mobile screen: one request sends a verification code to the new number, and a
 * second submits the number, code and password, both using the stored access token. A successful
 * send restarts a 60-second countdown. Its ticks write the remaining seconds to the view, and its
 * finish restores the view through setChecked(true). A successful change stores the number in
 * shared preferences and the account manager, then closes the calling Activity with result 1000.
 * cancelCountDown lets the owner stop any running timer so that ticks no longer reach the view.
 */
package cn.dradaria.redmagickyi.user.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.util.SharedPrefsHelper;
import cn.dradaria.redmagickyi.user.view.ToggleView;
import cn.dradaria.redmagickyi.util.ToastUtils;

public class ModifyMobilePresenter extends BasePresenter<ToggleView> {

    /**
     * Length of the resend wait in seconds; startCountDown turns it into milliseconds.
     */
    private final int countDownSeconds = 60;

    /**
     * Timer from the latest successful code send; null until the first one, and replaced on each
     * later send after the old one is cancelled.
     */
    private CodeCountDownTimer countDownTimer;

    /**
     * The argument is in seconds despite its name: 60 becomes 60000 ms with a 1000 ms tick, so
     * onTick fires about once a second until onFinish.
     */
    private void startCountDown(int millisInFuture) {
        countDownTimer = new CodeCountDownTimer(1000L * millisInFuture, 1000L);
        countDownTimer.start();
    }

    /**
     * Asks the server to send a code to mobile, authenticated by the current access token and pwd;
     * the outcome arrives only through the callback.
     */
    public void sendVerificationCode(final Context context, String mobile, String pwd) {
        AccountSdk.getClient(context).sendModifyMobileCode(
                AccountManager2.INSTANCE.getAccessToken(), mobile, pwd, new Callback<JsonObjectResponse>() {

                    @Override
                    public void onResult(JsonObjectResponse response) {
                        // A null response is treated as a failed request and reported through the
                        // view.
                        if (response == null) {
                            view.showMessage(context.getString(R.string.update_info_fail));
                            Log.i("ModifyPasswordPresenter", "modifyMobile return null");
                            return;
                        }
                        if (response.getCode() == 0) {
                            ToastUtils.makeToast(context, R.string.verification_code_success, Toast.LENGTH_SHORT).show();
                            // Cancelling first keeps two timers from writing to the view at once
                            // when a code is resent before the previous wait ends.
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            startCountDown(countDownSeconds);
                            // Leaves the view unchecked until the countdown's onFinish sets it
                            // checked again.
                            view.setChecked(false);

                        } else if (response.getCode() == 2102) {
                            // 2102 is handled as an expired session
                            view.onSessionExpired();
                        } else {
                            // Any other nonzero code shows the server's own message.
                            ToastUtils.makeToast(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }
    /**
     * Submits the new number with its code and password; loading is shown here and hidden first in
     * the callback, so every outcome clears it.
     */
    public void modifyMobile(final Context context, final String mobile, String verificationCode,
                             String pwd) {
        view.showLoading();
        AccountSdk.getClient(context).modifyMobile(
                AccountManager2.INSTANCE.getAccessToken(), mobile, verificationCode, pwd,
                new Callback<JsonObjectResponse>() {

                    @Override
                    public void onResult(JsonObjectResponse response) {
                        view.hideLoading();
                        if (response == null) {
                            view.showMessage(context.getString(R.string.update_info_fail));
                            Log.i("ModifyPasswordPresenter", "modifyMobile return null");
                            return;
                        }
                        Toast toast;
                        // On success context is cast to Activity, so this path needs an Activity
                        // context; any other Context throws ClassCastException.
                        if (response.getCode() == 0) {
                            // Persists the new number under def_show_phone and updates the account
                            // manager before the account info is saved.
                            SharedPrefsHelper.put(context, "def_show_phone", mobile);
                            AccountManager2.INSTANCE.setMobile(mobile);
                            AccountManager2.INSTANCE.getAccountInfo().saveAccountInfo(context);
                            // The success toast is only built here; it is shown by the shared
                            // toast.show() below, after the Activity has been told to finish.
                            toast = ToastUtils.makeToast(context, R.string.chagne_uesr_phone_success,
                                    Toast.LENGTH_SHORT);
                            // the account centre waits for 1000 to close, as after a password change
                            ((Activity) context).setResult(1000);
                            ((Activity) context).finish();
                        } else {
                            // An expired session returns early, so no toast is built or shown in
                            // that case.
                            if (response.getCode() == 2102) {
                                view.onSessionExpired();
                                return;
                            }
                            toast = ToastUtils.makeToast(context, response.getMessage(), Toast.LENGTH_SHORT);
                        }
                        // Reached on success and on ordinary errors, the two branches that assign
                        // toast.
                        toast.show();

                    }
                });
    }

    /**
     * A non-static inner class, so its callbacks reach the enclosing presenter's view.
     */
    class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            view.setChecked(true);
        }

        @Override
        public void onTick(long millis) {
            // Integer division floors the seconds: 59400 ms left shows 59.
            view.showText((millis / 1000) + "秒");
        }
    }

    /**
     * Does nothing if no code has been sent yet, since the timer field is still null then.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
