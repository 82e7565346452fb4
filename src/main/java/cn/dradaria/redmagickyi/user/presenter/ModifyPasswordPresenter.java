/*
 * Changes the account password using the current access token and the old and new passwords,
 * showing loading until the callback arrives. On success it signs the user out locally: it nulls
 * the account info, clears the account manager and empties the stored login token, then shows the
 * view's empty state. Code 2102 goes to onSessionExpired, and other failures show the server
 * message as a long toast.
 */
package cn.dradaria.redmagickyi.user.presenter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.view.EmptyStateView;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;

public class ModifyPasswordPresenter extends BasePresenter<EmptyStateView> {

    public void changePassword(final Context context, String oldPassword, String pwd) {
        view.showLoading();
        AccountSdk.getClient(context).changePassword(
                AccountManager2.INSTANCE.getAccessToken(), oldPassword, pwd, new Callback<JsonObjectResponse>() {

                    @Override
                    public void onResult(JsonObjectResponse response) {
                        view.hideLoading();
                        // A null response means no usable reply, and the local login is left
                        // untouched.
                        if (response == null) {
                            view.showMessage(context.getString(R.string.update_info_fail));
                            Log.i("ModifyPasswordPresenter", "changeUserAvatar return null");
                            return;
                        }
                        if (response.getCode() == 0) {
                            // All three clears run before the toast and showEmpty, so the view
                            // switches only after local credentials are gone.
                            AccountManager2.INSTANCE.setAccountInfo(null);
                            AccountManager2.INSTANCE.clear(context);
                            PreferenceHelper.setUserLoginToken(context, "");
                            ToastUtils.makeToast(context, R.string.change_password_success, Toast.LENGTH_LONG).show();
                            view.showEmpty();
                        } else if (response.getCode() == 2102) {
                            // 2102 is handled as an expired session
                            view.onSessionExpired();
                        } else {
                            ToastUtils.makeToast(context, response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

}
