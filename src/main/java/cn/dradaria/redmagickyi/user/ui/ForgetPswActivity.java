/*
 * Screen for starting a password reset by phone: it checks the typed number, asks
 * ForgetPasswordPresenter to send a reset code, and on the presenter's onCodeSent callback opens
 * VerifyCodeActivity in FORGET_PHONE_PSW mode. The presenter reports back through the MessageView
 * callbacks for toasts, the loading dialog, session expiry and network loss. When a result arrives
 * under the FORGET_PHONE_PSW request code with RESULT_OK, its data is passed up to whoever started
 * this screen and the screen closes. Two text links open WebActivity pages for account appeal and
 * account cancellation.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.view.MessageView;
import cn.dradaria.redmagickyi.user.presenter.ForgetPasswordPresenter;

/**
 * 找回密码的页面
 */
public class ForgetPswActivity extends MvpActivity implements MessageView {

    private EditText phoneInput; //手机号
    private TextView appealView; //申诉
    private Button sendCodeButton; //发送验证码
    private TextView cancellationView; //注销账号

    /**
     * Click gate for the send-code button. Each accepted click clears it, and a posted runnable
     * sets it again 3000 ms later, so taps inside that window are ignored.
     */
    private boolean canSendCode = true;

    @Override
    protected BasePresenter createPresenter() {
        return createForgetPswPresenter();
    }

    /**
     * Factory hook used by createPresenter. onClick casts the base presenter field back to
     * ForgetPasswordPresenter, so an override must return that type or a subclass.
     */
    protected ForgetPasswordPresenter createForgetPswPresenter() {
        return new ForgetPasswordPresenter();
    }

    //手机号码检查，合理性校验
    private boolean checkPhoneInput() {
        // Returns true only for a non-empty number that NetworkUtils2.isValidPhone accepts.
        // Otherwise it toasts the matching message and returns false, and the empty check is
        // reported before the format check.
        String phone = phoneInput.getText().toString();
        int record;
        if (TextUtils.isEmpty(phone)) {
            record = R.string.mobile_phone_empty;
        } else if (!NetworkUtils2.isValidPhone(phone)) {
            record = R.string.please_input_correct_phone;
        } else {
            return true;
        }
        ToastHelper.show(this, getString(record));
        return false;
    }

    @Override
    public void showMessage(String msg) {
        ToastHelper.show(this, msg);
    }

    @Override
    public void onCodeSent(String message) {
        ToastHelper.show(this, getString(R.string.verification_code_success));
        // The number is read from the field when this callback runs, not taken from the value that
        // was sent, so later edits to the field carry over to the verify screen.
        VerifyCodeActivity.start(this, null, null, phoneInput.getText().toString(), VerifyCodeActivity.VerifyType.FORGET_PHONE_PSW);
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
        showTokenExpiredDialog(this);
    }

    @Override
    public void showNetworkError() {
        //没网络
        ToastHelper.show(this, getString(R.string.network_is_invalid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_forget_psw_main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with the FORGET_PHONE_PSW request code and RESULT_OK is forwarded. Any
        // other result leaves this screen open.
        if (requestCode == VerifyCodeActivity.VerifyType.FORGET_PHONE_PSW.code && resultCode == Activity.RESULT_OK) {
            // Forwards data unchanged so the opener can read it; the login screen uses the same
            // request code and reads the phone and psw extras.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent;
        // Both web cases set intent and title, then break to the shared launch at the end. The
        // send-code and default cases return early and never reach it.
        int title;
        switch (view.getId()) {
            case R.id.appeal: // 申诉账号
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("load_url", "https://sdk-account.example/appeal/next_step.do?step=appealAccount01");
                title = R.string.account_appeal;

                break;
            case R.id.send_code_btn: // 发送验证码
                if (!canSendCode) {
                    return;
                }
                // The lockout below starts even when validation fails, so a rejected number also
                // blocks another tap for 3 seconds.
                if (checkPhoneInput()) {
                    ((ForgetPasswordPresenter) presenter).sendPasswordResetCode(this, phoneInput.getText().toString());
                }
                canSendCode = false;
                // Posting on the clicked view runs the reset on the main thread, the same thread
                // where onClick reads canSendCode.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSendCode = true;
                    }
                }, 3000);
                return;
            case R.id.cancellation:// 注销账号
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("load_url", "https://sdk-account.example/appeal/next_step.do?step=cancelAccount01");
                title = R.string.account_cancellation;
                break;
            default:
                return;
        }
        // title holds a string resource id, which is resolved to text here so WebActivity receives
        // a plain string under load_title.
        intent.putExtra("load_title", getString(title));
        startActivity(intent);
    }

    @Override
    protected void initViews() {
        setTitle(getString(R.string.find_passwd));
        // Listeners are set on the three clickable views only, and onClick dispatches on their
        // ids.
        phoneInput = findViewById(R.id.phone_email2);
        appealView = findViewById(R.id.appeal);
        appealView.setOnClickListener(this);
        sendCodeButton = findViewById(R.id.send_code_btn);
        sendCodeButton.setOnClickListener(this);
        cancellationView = findViewById(R.id.cancellation);
        cancellationView.setOnClickListener(this);
    }
}
