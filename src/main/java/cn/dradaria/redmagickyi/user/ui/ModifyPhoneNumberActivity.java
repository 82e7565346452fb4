/*
 * Screen for binding a new mobile number. The get-code button asks ModifyMobilePresenter to send a
 * code to the typed number, and confirm submits the number, the code and an account verification
 * code taken from the launching intent. Both paths first check that the number is 11 characters
 * long, and submit also requires a non-empty code and a ticked authorization box. The presenter
 * drives the get-code button through the ToggleView callbacks setChecked and showText, and
 * onDestroy asks it to cancel its countdown. Two text links open PrivacyStatementActivity on the
 * user agreement and privacy policy pages.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.view.ToggleView;
import cn.dradaria.redmagickyi.user.presenter.ModifyMobilePresenter;
import cn.dradaria.redmagickyi.util.ToastUtils;

public class ModifyPhoneNumberActivity extends MvpActivity implements ToggleView {

    private Button cancelButton;
    private Button confirmButton;
    private CheckBox authorizeBox;
    private EditText codeInput;
    private EditText phoneInput;
    private Button getCodeButton;

    private TextView userProtocolView;//用户协议
    private TextView privacyPolicyView;//隐私条款
    /**
     * Starts empty and is replaced in initData by the account_verify_code intent extra, which is
     * null when that extra is absent. The value is sent with both the code request and the final
     * submit.
     */
    private String accountVerifyCode = "";

    @Override
    protected BasePresenter createPresenter() {
        return createModifyPhonePresenter();
    }

    protected ModifyMobilePresenter createModifyPhonePresenter() {
        return new ModifyMobilePresenter();
    }

    /**
     * Only the length is checked here, not whether the characters are digits. For example, a
     * 10-character entry toasts the number error and sends nothing.
     */
    private void requestCode() {
        String account = phoneInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.makeToast(this, R.string.bind_phone_hint, Toast.LENGTH_SHORT).show();
        } else if (phoneInput.getText().toString().length() != 11) {
            ToastUtils.makeToast(this, R.string.section_register_by_mobile_number_error, Toast.LENGTH_SHORT).show();
        } else {
            ((ModifyMobilePresenter) presenter).sendVerificationCode(this, phoneInput.getText().toString(), accountVerifyCode);
        }
    }

    /**
     * Any exception thrown while starting the activity is swallowed, so a failed launch leaves the
     * user on this screen with no message.
     */
    private void openUserAgreement() {
        try {
            final Intent intent = new Intent(this, PrivacyStatementActivity.class);
            intent.putExtra("url", "https://account.example/res/html/agreement.html");
            startActivity(intent);
            // Fades the new screen in and plays no exit animation here; PrivacyStatementActivity
            // plays its own fade-out when it finishes.
            overridePendingTransition(R.anim.in_alpha, 0);
        } catch (Exception e) {
        }
    }

    private void openPrivacyPolicy() {
        try {
            final Intent intent = new Intent(this, PrivacyStatementActivity.class);
            intent.putExtra("url", "https://account.example/res/html/privacy.html");
            startActivity(intent);
            overridePendingTransition(R.anim.in_alpha, 0);
        } catch (Exception e) {
        }
    }

    private void submit() {
        // validateInputs returns true on error, so a true result means nothing is submitted.
        if (validateInputs()) {
            return;
        }
        ((ModifyMobilePresenter) presenter).modifyMobile(this, phoneInput.getText().toString(), accountVerifyCode, codeInput.getText().toString());
    }

    /**
     * The checks run in order (number empty, number length, code empty, then the authorization
     * box), and only the first failing check is toasted.
     */
    private boolean validateInputs() {
        String account = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        int toast;
        if (TextUtils.isEmpty(account)) {
            toast = R.string.bind_phone_hint;
            //手机号位数不正确
        } else if (phoneInput.getText().toString().length() != 11) {
            toast = R.string.section_register_by_mobile_number_error;
        } else if (TextUtils.isEmpty(code)) {
            toast = R.string.verification_code_empty;
        } else if (!authorizeBox.isChecked()) {
            toast = R.string.nubia_authorize;
        } else {
            return false;
        }
        ToastUtils.makeToast(this, toast, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void setChecked(boolean check) {
        // The button is enabled only when check is true, and false leaves its enabled state as it
        // was. The label is reset to the next string in both cases.
        if (check) {
            getCodeButton.setEnabled(true);
        }
        getCodeButton.setText(R.string.next);
    }

    @Override
    public void showMessage(String msg) {
        ToastHelper.show(this, msg);
    }

    @Override
    public void showText(String msg) {
        // Replaces the get-code button label with text supplied by the presenter.
        getCodeButton.setText(msg);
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
        // 目前未处理
    }

    @Override
    public void showNetworkError() {
        //网络不给力呀
        ToastHelper.show(this, getString(R.string.network_is_invalid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.modify_phone_number;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.get_identifying_code://获取验证码
                // Exceptions from the request path here, and from the submit path below, are
                // swallowed, so a failure shows nothing to the user.
                try {
                    requestCode();
                } catch (Exception e) {
                }
                break;
            case R.id.btn_confirm://确认
                try {
                    submit();
                } catch (Exception e) {
                }
                break;
            case R.id.btn_cancel://取消
                finish();
                break;
            case R.id.user_protocol:
                openUserAgreement();
                break;
            case R.id.privacy_policy:
                openPrivacyPolicy();
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        getCodeButton = null;
        ((ModifyMobilePresenter) presenter).cancelCountDown();
    }

    @Override
    protected void initViews() {
        setTitle(getString(R.string.chagne_uesr_phone));

        phoneInput = findViewById(R.id.input_phone_number);
        codeInput = findViewById(R.id.input_identifying_code);
        userProtocolView = findViewById(R.id.user_protocol);
        userProtocolView.setOnClickListener(this);
        privacyPolicyView = findViewById(R.id.privacy_policy);
        privacyPolicyView.setOnClickListener(this);
        getCodeButton = findViewById(R.id.get_identifying_code);
        getCodeButton.setOnClickListener(this);

        // The authorization box gets no click listener; validateInputs only reads its checked
        // state at submit time.
        authorizeBox = findViewById(R.id.authorize);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        accountVerifyCode = getIntent().getStringExtra("account_verify_code");
    }
}
