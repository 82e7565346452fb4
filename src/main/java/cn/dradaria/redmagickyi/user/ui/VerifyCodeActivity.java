/*
 * Runs the code-entry screen for two flows, registration and password reset, chosen by the
 * VerifyType in the launch extras. start packs the phone, password and type and launches for
 * result, using the type's code as the request code; readArguments unpacks them before the base
 * onCreate. A Timer sends message 0 to the handler once a second to run the resend countdown, and
 * each tap on the resend button restarts that countdown and asks the presenter to send a code. The
 * presenter callbacks refresh and showEmptyState post messages 2 and 1, and the handler then
 * returns the phone and an RSA-encrypted password through setResult and finishes.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.util.RsaHelper;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.view.DetailView;
import cn.dradaria.redmagickyi.user.presenter.VerifyCodePresenter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证码
 */

public class VerifyCodeActivity extends MvpActivity implements DetailView {

    /**
     * Two values: the ordinal travels in the "type" extra, and code is the request code, for
     * example REGISTER has ordinal 0 and code 100.
     */
    public enum VerifyType {
        REGISTER(100), //注册
        FORGET_PHONE_PSW(101); //忘记密码


        VerifyType(int code) {
            this.code = code;
        }

        /**
         * Package-private, so RegisterActivity can compare it with its request code.
         */
        int code;
    }

    /**
     * The plain password from the launch extras, used only in the registration flow.
     */
    private String password;
    private String phone;
    private Button confirmButton;
    private Button countDownButton;
    private TextView remindInfo;
    private TextView mailLink;
    private EditText verifyCodeEdit;
    private EditText newPswEdit;
    /**
     * Seconds left before a code can be resent; 0 means the next tick re-enables the button and
     * stops the timer.
     */
    private int countdown = 0;
    private VerifyType verifyType = VerifyType.REGISTER;

    /**
     * Replaced on every countdown start; onDestroy cancels whichever timer is current.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Runs on the thread that created the activity, so the timer thread only posts message numbers
     * here and every view change happens in this handler.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // From 60, the first tick shows 59 and the sixtieth shows 0; the sixty-first
                    // tick re-enables the button, about 61 seconds after the start.
                    if (countdown > 0) {
                        countdown--;
                        countDownButton.setText(getString(R.string.get_countdown) + countdown);
                    } else {
                        countDownButton.setEnabled(true);
                        countDownButton.setText(R.string.get_verification_code);
                        // cancel stops further ticks, and purge drops the cancelled tasks from the
                        // timer's queue.
                        timer.cancel();
                        timer.purge();
                    }
                    break;

                case 1: //忘记密码时修改密码成功！
                    ToastHelper.show(VerifyCodeActivity.this, getString(R.string.reset_pwd_success));
                    Intent i = new Intent();
                    i.putExtra("phone", phone);
                    // The reset flow returns the new password typed on this screen, encrypted by
                    // RsaHelper; the phone is returned as plain text.
                    i.putExtra("psw", RsaHelper.getInstance().encryptString(newPswEdit.getText().toString()));
                    setResult(Activity.RESULT_OK, i);
                    finish();
                    break;

                case 2: //注册成功
                    ToastHelper.show(VerifyCodeActivity.this, getString(R.string.register_success));
                    Intent j = new Intent();
                    j.putExtra("phone", phone);
                    // The registration flow instead encrypts the password received in the launch
                    // extras.
                    j.putExtra("psw", RsaHelper.getInstance().encryptString(password));
                    setResult(Activity.RESULT_OK, j);
                    finish();
                    break;
            }
        }

    };

    /**
     * The first failing check picks the hint, so only one toast shows: the registration flow
     * checks just the code, and the reset flow also needs a non-empty new password that
     * NetworkUtils2.isValidPasswordFormat accepts.
     */
    private boolean isInputValid() {

        String verifyCode = verifyCodeEdit.getText().toString();
        int hintId;

        if (TextUtils.isEmpty(verifyCode)) {
            hintId = R.string.verification_code_empty;
        } else if (verifyType == VerifyType.FORGET_PHONE_PSW &&
                TextUtils.isEmpty(newPswEdit.getText().toString())) {
            hintId = R.string.new_pwd_empty;
        } else if (verifyType == VerifyType.FORGET_PHONE_PSW &&
                !NetworkUtils2.isValidPasswordFormat(newPswEdit.getText().toString())) {
            hintId = R.string.psw_check_two;
        } else {
            return true;
        }
        ToastHelper.show(VerifyCodeActivity.this, getString(hintId));
        return false;
    }

    public static void start(Activity sourceActivity,
                             String nickName, String psw, String phone, VerifyType verifyType) {
        Bundle args = new Bundle();
        args.putString("nickName", nickName);
        args.putString("psw", psw);
        args.putString("phone", phone);
        // The ordinal is stored, and readArguments maps it back with values()[ordinal]; a missing
        // key gives 0, which is REGISTER.
        args.putInt("type", verifyType.ordinal());

        Intent i = new Intent(sourceActivity.getApplicationContext(), VerifyCodeActivity.class);
        i.putExtras(args);
        // The request code is the type's code, so the caller can tell which flow answered.
        sourceActivity.startActivityForResult(i, verifyType.code);
    }

    private void readArguments() {
        Bundle args = getIntent().getExtras();
        password = args.getString("psw");
        phone = args.getString("phone");
        int typeCode = args.getInt("type", 0);
        verifyType = VerifyType.values()[typeCode];
    }

    private void startCountDown() {
        // The timer started by initViews (or an earlier countdown) stops, so only one counts.
        timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // countdown is set to 60 and the first tick comes 1000 ms later, so the button stays
        // disabled until the handler sees 0.
        timerTask = task;
        countdown = 60;
        timer.schedule(task, 1000, 1000);
        countDownButton.setEnabled(false);
    }

    @Override
    public void showMessage(String msg) {
        ToastHelper.show(VerifyCodeActivity.this, msg);
    }
    @Override
    public void showTitle(String title) {
        ToastHelper.show(VerifyCodeActivity.this, title);
    }

    @Override
    public void showSubtitle(String subtitle) {
        ToastHelper.show(VerifyCodeActivity.this, subtitle);
    }

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public void showNetworkError() {
        ToastHelper.show(VerifyCodeActivity.this, getString(R.string.network_is_invalid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_register_verify_code;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.count_down:
                // The countdown restarts before the request is made, whatever the request's
                // outcome.
                startCountDown();
                if (verifyType == VerifyType.REGISTER) {
                    ((VerifyCodePresenter) presenter).sendEmsCode(
                            this, phone);
                } else if (verifyType == VerifyType.FORGET_PHONE_PSW) {
                    ((VerifyCodePresenter) presenter).sendVerifyCode(
                            this, phone);
                }
                break;

            case R.id.confirm_btn:
                if (!isInputValid()) {
                    return;
                }
                // Registration sends the password from the extras with the code, and reset sends
                // the newly typed password with it.
                if (verifyType == VerifyType.REGISTER) {
                    ((VerifyCodePresenter) presenter).verifyRegisterCode(
                            this, phone, password,
                            verifyCodeEdit.getText().toString());
                } else if (verifyType == VerifyType.FORGET_PHONE_PSW) {
                    ((VerifyCodePresenter) presenter).resetPassword(
                            this, phone,
                            newPswEdit.getText().toString(),
                            verifyCodeEdit.getText().toString());
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // verifyType, phone and password are set before the base onCreate runs; initViews and
        // initData both branch on verifyType.
        readArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the timer, then removes queued messages so no pending tick or result reaches the
        // views after the screen is destroyed.
        timer.cancel();
        timer.purge();
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initViews() {
        setTitle(getString(R.string.input_verifycode));
        remindInfo = (TextView) findViewById(R.id.remind_info);
        String tip = getString(R.string.phone_verification_code);
        SpannableString spannableString = new SpannableString(tip);
        remindInfo.setText(spannableString);
        mailLink = (TextView) findViewById(R.id.go_mail2);
        mailLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mailLink.setOnClickListener(this);

        countDownButton = (Button) findViewById(R.id.count_down);
        // Disabled at first; the timer started below re-enables it.
        countDownButton.setEnabled(false);
        countDownButton.setOnClickListener(this);
        String buttonText = getString(R.string.get_verification_code);
        countDownButton.setText(buttonText);

        // With countdown still 0, the first tick after about a second enables the button and stops
        // this timer, unless startCountDown replaces it first.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        timerTask = task;
        timer.schedule(task, 1000, 1000);

        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_et);
        verifyCodeEdit.requestFocus();
        newPswEdit = (EditText) findViewById(R.id.new_password);

        // The new-password field appears only in the reset flow.
        if (verifyType == VerifyType.FORGET_PHONE_PSW) {
            newPswEdit.setVisibility(View.VISIBLE);
        } else {
            newPswEdit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // 忘记密码时进入页面即开始倒计时
        if (verifyType == VerifyType.FORGET_PHONE_PSW) {
            startCountDown();
        }
    }

    @Override
    protected BasePresenter createPresenter() {
        return newPresenter();
    }

    /**
     * Called by the presenter after registration succeeds; message 2 makes the handler build the
     * result and finish.
     */
    @Override
    public void refresh() {
        //手机号注册成功
        handler.sendEmptyMessage(2);
    }

    // 用于手机找密码使用
    @Override
    public void showEmptyState() {
        //密码重设成功
        handler.sendEmptyMessage(1);
    }

    /**
     * A protected factory, so a subclass can supply another presenter.
     */
    protected VerifyCodePresenter newPresenter() {
        return new VerifyCodePresenter();
    }
}
