/*
 * Runs the registration screen, which takes a phone number and a password and requires the
 * agreement box to be ticked. The register button validates the input and asks RegisterPresenter
 * whether the phone number is already taken. reload, a LoadView callback, validates again and
 * opens VerifyCodeActivity for result with the REGISTER type. A RESULT_OK reply with that request
 * code is handed on to this screen's caller, and this screen then finishes. Static fields carry
 * the phone, password and agreement state from the saved Bundle into the views that initViews sets
 * up.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.view.LoadView;
import cn.dradaria.redmagickyi.user.presenter.RegisterPresenter;

/**
 * 注册Activity
 */

public class RegisterActivity extends MvpActivity implements LoadView{

    private EditText phoneEdit;
    private EditText pswEdit;
    private TextView serverProtocolView;
    private TextView privateProtocolView;
    private ImageView showPswView;
    private Button regButton;
    private CheckBox agreeCheck;
    /**
     * Tracks whether the password is shown in plain text; onClick reads it to pick the branch and
     * then flips it.
     */
    private boolean pswVisible = false;
    /**
     * These are static, so one copy is shared by every instance: onCreate fills them from the
     * saved Bundle, or clears them on a fresh start, and initViews copies them into the views.
     */
    private static String savedPhone;
    private static String savedPassword;
    private static boolean savedAgreed;


    /**
     * 验证密码输入
     *
     * @return 密码是否合法
     */
    private boolean isPasswordValid() {
        // If the password is empty.
        String psw = pswEdit.getText().toString();

        if (TextUtils.isEmpty(psw)) {
            ToastHelper.show(RegisterActivity.this, getString(R.string.password_null));
            return false;
        }

        // If the password length is less than 6.
        if (psw.length() < 6) {
            ToastHelper.show(RegisterActivity.this, getString(R.string.password_length_short));
            return false;
        }

        // Only an empty value or fewer than 6 characters is rejected: "abc12" (5) fails and
        // "abc123" (6) passes, with no other character rules.
        return true;
    }

    /**
     * Rejects an empty field, then any text NetworkUtils2.isValidPhone refuses; each failure shows
     * its own toast and returns false.
     */
    private boolean isPhoneValid() {
        String mobile = phoneEdit.getText().toString();

        if (TextUtils.isEmpty(mobile)) {
            ToastHelper.show(RegisterActivity.this, getString(R.string.mobile_phone_empty));
            return false;
        }


        if (!NetworkUtils2.isValidPhone(mobile)) {
            ToastHelper.show(RegisterActivity.this, getString(R.string.mobile_phone_wrong_format));
            return false;
        }
        return true;
    }

    /**
     * Only the phone text goes to the presenter, as the user name; the password is not sent at
     * this step.
     */
    private void doRegister() {
        String userName;
        userName = phoneEdit.getText().toString();

        ((RegisterPresenter) presenter).checkUsernameExists(this, userName);

    }

    /**
     * Checks again, because the fields can change between the register tap and the reload
     * callback; the nickname is passed as an empty string.
     */
    private void goVerify() {
        if (!checkAgreementAndInputs()) {
            return;
        }
        String phone = phoneEdit.getText().toString();
        String psw = pswEdit.getText().toString();
        VerifyCodeActivity.VerifyType verifyType = VerifyCodeActivity.VerifyType.REGISTER;
        // start uses REGISTER.code (100) as the request code, which is the value onActivityResult
        // matches.
        VerifyCodeActivity.start(this, "", psw, phone, verifyType);
    }

    /**
     * The agreement is checked first, so an unticked box blocks everything else, and the && chain
     * makes at most one toast appear per tap.
     */
    private boolean checkAgreementAndInputs() {

        boolean nubiaAgreed = agreeCheck.isChecked();
        if (!nubiaAgreed) {
            ToastHelper.show(RegisterActivity.this, getString(R.string.nubia_authorize));
            return false;
        }
        // The password is only checked once the phone number is valid.
        return isPhoneValid() && isPasswordValid();
    }

    @Override
    protected BasePresenter createPresenter() {
        // Goes through newRegisterPresenter, a protected factory that a subclass can override to
        // supply another presenter.
        return newRegisterPresenter();
    }

    protected RegisterPresenter newRegisterPresenter() {
        return new RegisterPresenter();
    }

    @Override
    public void showMessage(String msg) {
        ToastHelper.show(RegisterActivity.this, msg);
    }



    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    /**
     * No action is taken here on this screen.
     */
    @Override
    public void onSessionExpired() {
    }

    @Override
    public void showNetworkError() {
        ToastHelper.show(RegisterActivity.this, getString(R.string.network_is_invalid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_register_main;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the REGISTER request code (100) together with RESULT_OK passes the data on; a
        // cancelled verification leaves this screen open.
        if (requestCode == VerifyCodeActivity.VerifyType.REGISTER.code &&
                resultCode == Activity.RESULT_OK) {
            //return result
            setResult(Activity.RESULT_OK, data);
            finish();
        }


    }

    @Override
    public void onClick(View v) {

        // The base class handles the click first, then the switch acts on this screen's own ids.
        super.onClick(v);
        Intent w;
        switch (v.getId()) {


            case R.id.show_psw:
                // When the password is hidden, input type 144 and the "see" icon are set;
                // otherwise 129 and the "hide" icon.
                if (!pswVisible) {
                    pswEdit.setInputType(144);
                    showPswView.setImageResource(R.mipmap.ns_passwd_see);
                } else {
                    pswEdit.setInputType(129);
                    showPswView.setImageResource(R.mipmap.ns_passwd_hide);
                }
                // Moves the cursor after the last character, so typing continues at the end after
                // the type change.
                Editable text = pswEdit.getText();

                if (text != null) {
                    Selection.setSelection(text, text.length());
                }
                pswVisible = !pswVisible;
                break;
            case R.id.reg_btn:
                Log.d("RegisterActivity", " red btn press");
                if (!checkAgreementAndInputs()) {
                    return;
                }

                // Only starts the user-name check; the verification screen opens later, through
                // reload.
                doRegister();
                break;

            case R.id.server_protocol:
                // Both protocol links open PrivacyStatementActivity with the page address in the
                // "url" extra, fade in with in_alpha, and use no exit animation (0).
                w = new Intent(RegisterActivity.this, PrivacyStatementActivity.class);
                w.putExtra("url", "http://account.example/res/html/agreement.html");
                startActivity(w);
                overridePendingTransition(R.anim.in_alpha, 0);
                break;
            case R.id.private_protocol:
                w = new Intent(RegisterActivity.this, PrivacyStatementActivity.class);
                w.putExtra("url", "http://account.example/res/html/privacy.html");
                startActivity(w);
                overridePendingTransition(R.anim.in_alpha, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A fresh screen starts empty rather than with values kept from an earlier instance.
        if (savedInstanceState == null) {
            savedPhone = null;
            savedPassword = null;
            savedAgreed = false;
        }

        // After the base onCreate, any of the keys "name", "mima" and "changer" found in the
        // Bundle replace the static values; a missing key leaves the earlier value.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("name")) {
                savedPhone = savedInstanceState.getString("name");
            }

            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("mima")) {
                    savedPassword = savedInstanceState.getString("mima");
                }
            }
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("changer")) {
                savedAgreed = savedInstanceState.getBoolean("changer");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back.
        outState.putString("name", phoneEdit.getText().toString());
        outState.putString("mima", pswEdit.getText().toString());
        outState.putBoolean("changer", agreeCheck.isChecked());
    }

    @Override
    protected void initViews() {
        setTitle(getString(R.string.user_register));
        phoneEdit = (EditText) findViewById(R.id.phone_email);
        pswEdit = (EditText) findViewById(R.id.psw1);


        showPswView = (ImageView) findViewById(R.id.show_psw);
        showPswView.setOnClickListener(this);

        regButton = (Button) findViewById(R.id.reg_btn);
        regButton.setOnClickListener(this);
        // A null static, as after a fresh start, shows an empty field.
        phoneEdit.setText(savedPhone);
        pswEdit.setText(savedPassword);

        serverProtocolView = (TextView) findViewById(R.id.server_protocol);
        serverProtocolView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        serverProtocolView.setOnClickListener(this);

        privateProtocolView = (TextView) findViewById(R.id.private_protocol);
        privateProtocolView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privateProtocolView.setOnClickListener(this);

        agreeCheck = (CheckBox) findViewById(R.id.read_protocol);
        agreeCheck.setChecked(savedAgreed);
        // The listener passes back the same state it was given, so the box stays where the user
        // left it.
        agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreeCheck.setChecked(isChecked);
            }
        });

    }

    @Override
    public void reload() {
        goVerify();
    }
}
