/*
 * Checks whether a username is already registered before registration continues. Without a
 * connection it stops at showNetworkError; otherwise it shows loading and calls the account
 * client. The callback hides loading and reports through the view. A zero code with is_exist equal
 * to 0 calls reload; any other is_exist value or error code ends in a message.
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
import cn.dradaria.redmagickyi.user.view.LoadView;

public class RegisterPresenter extends BasePresenter<LoadView> {


    public void checkUsernameExists(final Context context, String username) {
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            view.showNetworkError();
            return;
        }

        view.showLoading();
        AccountSdk.getClient(context).checkUserNameExists(username, new Callback<JsonObjectResponse>() {

            @Override
            public void onResult(JsonObjectResponse response) {
                view.hideLoading();
                // A null response shows the generic registration failure text.
                if (response == null) {
                    view.showMessage(context.getString(R.string.regist_fail_title));
                } else {
                    int errorCode = response.getCode();
                    Log.i("RegisterPresenter", "ERROE CODE:" + response.getCode()
                            + ", is_exist = " + response.getObject("is_exist"));
                    if (errorCode == 0) {
                        // is_exist is read as an Integer, and any nonzero value, such as 1, is
                        // treated as an existing name.
                        Integer isExistState = (Integer) response.getObject("is_exist");
                        if (isExistState == 0) {//不存在
                            view.reload();
                        } else {
                            view.showMessage(context.getString(R.string.user_name_register_already));
                        }
                    } else {
                        // Nonzero codes are mapped to a string resource, with the generic
                        // registration failure text as the fallback.
                        view.showMessage(context.getString(ErrorMessageMapper.getErrorStringRes(errorCode,
                                R.string.regist_fail_title)));
                    }

                    // Logged for every non-null response, whatever the code.
                    Log.i("RegisterPresenter", "UNI_CODE:" + response.getObject("unique_code"));

                }

            }
        });

    }
}
