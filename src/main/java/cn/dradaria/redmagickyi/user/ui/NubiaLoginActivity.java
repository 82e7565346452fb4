/*
 * Login screen with two modes chosen by tabs. Account mode sends the typed account and password
 * through LoginPresenter.login, and SMS mode sends the number and a received code through
 * loginByVerificationCode; loginMode records the active tab and decides which path the login
 * button takes. The register and forgot-password links start their screens for a result, and when
 * either returns RESULT_OK, the phone and password extras it carries are filled in and a password
 * login starts at once. The last account used is stored under def_show_phone and pre-filled on the
 * next start, and presenter callbacks arrive through FormView for toasts, the SMS button label and
 * login completion.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.crypto.SafeEncryptor;
import cn.dradaria.redmagickyi.user.model.AccountParams;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.util.RsaHelper;
import cn.dradaria.redmagickyi.user.util.SharedPrefsHelper;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.view.FormView;
import cn.dradaria.redmagickyi.user.presenter.LoginPresenter;

public class NubiaLoginActivity extends MvpActivity implements FormView {

    private Button loginButton;
    private TextView weiboLoginView;
    private TextView weixinLoginView;
    private TextView forgetPasswordView;
    private TextView registerView;
    private TextView accountLoginTab;
    private TextView smsLoginTab;
    private LinearLayout passwordLayout;
    private LinearLayout smsLayout;
    private ImageView showPasswordIcon;
    /**
     * initViews finds this with the same id as passwordInput, so both fields refer to one view;
     * the show/hide toggle works on it through this name.
     */
    private EditText passwordEditText;
    private EditText smsCodeInput;
    private EditText phoneInput;
    private EditText passwordInput;
    /**
     * Tracks whether the password text is currently shown; it is flipped after each toggle click.
     */
    private boolean passwordVisible = false;
    /**
     * Rebuilt on each password login with the account and the password encrypted by SafeEncryptor;
     * this class only writes it.
     */
    private AccountParams accountInfo;
    private int loginMode = 1;//登录类型：1账号登录，2短信登录
    private TextView sendSmsButton;
    /**
     * The last account read from preferences in initViews, or empty when none was stored.
     */
    String savedPhone = "";

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_login_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The register and forgot-password flows share this handler. The request code tells which
        // one it was, and both require RESULT_OK.
        if (resultCode == Activity.RESULT_OK && (requestCode == VerifyCodeActivity.VerifyType.REGISTER.code
                || requestCode == VerifyCodeActivity.VerifyType.FORGET_PHONE_PSW.code)) {
            phoneInput.setText(data.getStringExtra("phone"));
            String password = data.getStringExtra("psw");
            // If decrypting returns the same text as the psw extra, the password field is left
            // empty; otherwise the decrypted text is filled in.
            String re = RsaHelper.getInstance().decryptString(password);
            passwordInput.setText(password.equals(re) ? "" : re);
            // Runs the full password path, so the network check and validation still apply to the
            // filled-in values.
            loginWithPassword();
        }
    }

    private void loginWithSms() {
        // Unlike the password path, SMS login sends the number and code without any local checks;
        // emptiness and format are left to the presenter.
        if (!NetworkUtils2.isNetworkAvailable(this)) {
            showNetworkError();
        } else {
            String account = phoneInput.getText().toString();
            String code = smsCodeInput.getText().toString();
            Log.i("NubiaLoginActivity", "login by sms code");
            // The number is saved before the request is made, so it is pre-filled next time even
            // if this login fails.
            SharedPrefsHelper.put(this, "def_show_phone", account);
            ((LoginPresenter) presenter).loginByVerificationCode(this, account, code);
        }
    }

    private void loginWithPassword() {
        if (!NetworkUtils2.isNetworkAvailable(this)) {
            showNetworkError();
            return;
        }
        if (!validateLoginInputs()) {
            return;
        }
        String account = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        accountInfo = new AccountParams();
        accountInfo.setAccount(account);
        // Only the encrypted copy goes into accountInfo; the presenter receives the plain
        // password.
        accountInfo.setPassword(SafeEncryptor.encryptWithStoredKey(this, password));
        SharedPrefsHelper.put(this, "def_show_phone", account);
        ((LoginPresenter) presenter).login(this, account, password);
    }

    /**
     * Returns true when the inputs may be sent. The order is: empty account, empty password,
     * password under 6 characters, then an account made only of spaces. For example, an account of
     * three spaces with password "123456" passes the first three checks and fails the last.
     */
    private boolean validateLoginInputs() {
        int error;
        if (phoneInput.getText().toString().length() == 0) {
            error = R.string.user_name_empty;
        } else if (passwordInput.getText().toString().length() == 0) {
            error = R.string.password_null;
        } else if (passwordInput.getText().toString().length() < 6 && passwordInput.getText().toString().length() > 0) {
            error = R.string.password_length_short;
        } else if (phoneInput.getText().toString().trim().length() == 0) {
            error = R.string.all_space_invalid;
        } else {
            return true;
        }
        ToastHelper.show(this, getString(error));
        return false;
    }

    @Override
    public void setBusy(boolean busy) {
        // The enabled state follows busy directly. true also resets the label to the next string,
        // while false disables the button and leaves its text unchanged.
        if (busy) {
            sendSmsButton.setText(getString(R.string.next));
        }
        sendSmsButton.setEnabled(busy);
    }

    @Override
    public void showMessage(String msg) {
        ToastHelper.show(this, msg);
    }


    @Override
    public void showError(String unicode) {
        // Logs the received code, toasts a login-success message and closes the screen.
        Log.i("NubiaLoginActivity", "LoginSuccess UNI_CODE:" + unicode);
        ToastHelper.show(this, getString(R.string.user_login_success));
        finish();
    }

    @Override
    public void showHint(String msg) {
        sendSmsButton.setText(msg);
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
        // Hides the loading dialog before toasting, so any dialog still open is dismissed.
        hideLoading();
        ToastHelper.show(this, getString(R.string.network_is_invalid));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.account_login:
                // Account mode: this tab is drawn in opaque red and the other in black, the
                // password area and both links are shown, and the hint allows phone or email.
                loginMode = 1;
                accountLoginTab.setTextColor(0xFFFF0000);
                smsLoginTab.setTextColor(0xFF000000);
                passwordLayout.setVisibility(View.VISIBLE);
                smsLayout.setVisibility(View.GONE);
                forgetPasswordView.setVisibility(View.VISIBLE);
                registerView.setVisibility(View.VISIBLE);
                phoneInput.setHint("手机号 / 邮箱");
                break;
            case R.id.sms_login:
                // SMS mode hides the password area and both links. The shared phone field stays,
                // with a phone-only hint.
                loginMode = 2;
                smsLoginTab.setTextColor(0xFFFF0000);
                accountLoginTab.setTextColor(0xFF000000);
                smsLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.GONE);
                forgetPasswordView.setVisibility(View.GONE);
                registerView.setVisibility(View.GONE);
                phoneInput.setHint("手机号");
                break;
            case R.id.send_sms_code:
                ((LoginPresenter) presenter).sendVerificationCode(this, phoneInput.getText().toString());
                break;
            case R.id.login://登录
                if (loginMode == 1) {
                    loginWithPassword();
                } else {
                    loginWithSms();
                }
                break;
            case R.id.show_psw:
                if (!passwordVisible) {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordIcon.setImageResource(R.mipmap.ns_passwd_see);
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordIcon.setImageResource(R.mipmap.ns_passwd_hide);
                }
                // After the input type changes, the cursor is placed at the end of the text.
                Editable etable = passwordEditText.getText();
                if (etable != null) {
                    Selection.setSelection(etable, etable.length());
                }
                passwordVisible = !passwordVisible;
                break;
            case R.id.register:
                Intent intent = new Intent(this, RegisterActivity.class);
                // The request codes come from VerifyCodeActivity.VerifyType so that
                // onActivityResult can match the returning flow.
                startActivityForResult(intent, VerifyCodeActivity.VerifyType.REGISTER.code);
                break;
            case R.id.tx_forget_password://忘记密码
                Intent intent2 = new Intent(this, ForgetPswActivity.class);
                startActivityForResult(intent2, VerifyCodeActivity.VerifyType.FORGET_PHONE_PSW.code);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // Asks the presenter to stop its countdown once the screen is being destroyed.
        super.onDestroy();
        ((LoginPresenter) presenter).cancelCountdown();
    }

    @Override
    protected void initViews() {
        setTitle(getString(R.string.user_login));
        accountLoginTab = findViewById(R.id.account_login);
        accountLoginTab.setOnClickListener(this);
        smsLoginTab = findViewById(R.id.sms_login);
        smsLoginTab.setOnClickListener(this);
        passwordLayout = findViewById(R.id.password);
        smsLayout = findViewById(R.id.sms);
        phoneInput = findViewById(R.id.user_name);
        // The stored value is cast to String, so def_show_phone must only ever be written as a
        // string, as both login paths do.
        savedPhone = (String) SharedPrefsHelper.get(this, "def_show_phone", "");
        phoneInput.setText(savedPhone);
        passwordInput = findViewById(R.id.user_password);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        smsCodeInput = findViewById(R.id.sms_code);
        sendSmsButton = findViewById(R.id.send_sms_code);
        sendSmsButton.setOnClickListener(this);
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        // The Weibo and WeChat views get this listener, but onClick has no case for their ids, so
        // taps on them fall through to default.
        weiboLoginView = findViewById(R.id.weibologin);
        weiboLoginView.setOnClickListener(this);
        weixinLoginView = findViewById(R.id.weixinlogin);
        weixinLoginView.setOnClickListener(this);
        forgetPasswordView = findViewById(R.id.tx_forget_password);
        forgetPasswordView.setOnClickListener(this);
        registerView = findViewById(R.id.register);
        registerView.setOnClickListener(this);
        passwordEditText = findViewById(R.id.user_password);
        showPasswordIcon = findViewById(R.id.show_psw);
        showPasswordIcon.setOnClickListener(this);
    }

    @Override
    protected BasePresenter createPresenter() {
        return createLoginPresenter();
    }

    protected LoginPresenter createLoginPresenter() {
        return new LoginPresenter();
    }
}
