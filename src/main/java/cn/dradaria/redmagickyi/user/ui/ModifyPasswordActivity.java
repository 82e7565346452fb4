/*
 * Change-password screen. The confirm button runs a chain of local checks on the old, new and
 * confirmation fields, and only if all of them pass does it hand the old and new passwords to
 * ModifyPasswordPresenter.changePassword. Results come back through the EmptyStateView callbacks:
 * showEmpty sets result code 1000 and closes the screen, while the other callbacks show toasts,
 * the loading dialog or the session-expired dialog. Cancel simply closes the screen.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.view.EmptyStateView;
import cn.dradaria.redmagickyi.user.presenter.ModifyPasswordPresenter;
import cn.dradaria.redmagickyi.util.ToastUtils;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends MvpActivity implements EmptyStateView {

    private EditText confirmPasswordInput;  //确认密码
    private EditText oldPasswordInput;  //旧密码
    private EditText newPasswordInput; //新密码
    private Button confirmButton;
    private Button cancelButton;

    @Override
    protected BasePresenter createPresenter() {
        return createModifyPasswordPresenter();
    }

    /**
     * Factory hook used by createPresenter. submit casts the presenter back to
     * ModifyPasswordPresenter, so an override must return that type or a subclass.
     */
    protected ModifyPasswordPresenter createModifyPasswordPresenter() {
        return new ModifyPasswordPresenter();
    }

    //提交修改
    private void submit() {
        // validateInputs returns true when it has found and toasted an error, so a true result
        // stops the submit.
        if (validateInputs()) {
            return;
        }
        ((ModifyPasswordPresenter) presenter).changePassword(this, oldPasswordInput.getText().toString(), newPasswordInput.getText().toString());
    }

    //校验输入
    private boolean validateInputs() {
        // Checks run in the numbered order and only the first failure is reported. For example, an
        // old password of "abc" fails at step 2 with old_pwd_length before any new-password check
        // runs. The format check runs only on the confirmation, but step 8 then requires the new
        // password to equal it, so a new password that gets through has passed the same format
        // check.
        int error;
        //1. 旧密码为空
        if (TextUtils.isEmpty(oldPasswordInput.getText().toString())) {
            error = R.string.old_pwd_empty;
            //2. 旧密码长度不够
        } else if (oldPasswordInput.getText().toString().length() < 6) {
            error = R.string.old_pwd_length;
            //3. 新密码为空
        } else if (TextUtils.isEmpty(newPasswordInput.getText().toString())) {
            error = R.string.new_pwd_empty;
            //4. 新密码长度不够
        } else if (newPasswordInput.getText().toString().length() < 6) {
            error = R.string.new_pwd_length;
            //5. 确认密码为空
        } else if (TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
            error = R.string.confirm_pwd_empty;
            //6. 确认密码长度不够
        } else if (confirmPasswordInput.getText().toString().length() < 6) {
            error = R.string.confirm_pwd_length;
            //7. 确认密码格式错误
        } else if (!NetworkUtils2.isValidPassword(confirmPasswordInput.getText().toString())) {
            error = R.string.psw_check_two;
            //8. 两次密码不一样
        } else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            error = R.string.psw_not_same;
        } else {
            return false;
        }
        // Shows a long toast for the chosen resource id, then returns true so submit aborts.
        ToastUtils.makeToast(this, error, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void showMessage(String msg) {
        ToastHelper.show(this, msg);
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
        //网络不给力
        ToastHelper.show(this, getString(R.string.network_is_invalid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.modify_password_activity;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm://确认
                submit();
                break;
            case R.id.btn_cancel://取消
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    protected void initViews() {

        setTitle(getString(R.string.change_password));

        oldPasswordInput = findViewById(R.id.input_old_password);
        newPasswordInput = findViewById(R.id.input_new_password);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void showEmpty() {
        // The caller receives result code 1000 with no data intent once the presenter signals this
        // state.
        setResult(1000);
        finish();
    }
}
