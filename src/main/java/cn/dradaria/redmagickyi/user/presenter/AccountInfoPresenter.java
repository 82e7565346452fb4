/*
 * Presenter for account-profile actions: logging out through a confirmation dialog, changing a
 * profile field, and uploading a new avatar. Each server call goes through the shared AccountSdk
 * client with the current access token and reports back through the UserActionView callbacks or a
 * long toast. A null reply counts as failure and shows a generic update-failed message, while code
 * 0 counts as success.
 */
package cn.dradaria.redmagickyi.user.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.app.CommonAlertDialog;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.view.UserActionView;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;

import java.io.File;

public class AccountInfoPresenter extends BasePresenter<UserActionView> {

    /**
     * Confirm clears the account info, stored account data and login token, then calls
     * onLoggedOut on the view. Cancel just closes the dialog.
     */
    public void showLogoutDialog(final Context context) {
        new CommonAlertDialog.Builder(context)
                .setMessage(R.string.sure_to_logout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                AccountManager2.INSTANCE.setAccountInfo(null);
                AccountManager2.INSTANCE.clear(context);
                PreferenceHelper.setUserLoginToken(context, "");
                view.onLoggedOut();
            }
        }).show();
    }

    /**
     * type and value go to the server unchanged and are handed back to view.onResult only on code
     * 0, so the screen updates just the field that changed.
     */
    public void updateUserInfo(final Context context, final int type, final String value) {
        // fetchPage receives the access token, the new value and the field type, in that order.
        AccountSdk.getClient(context).fetchPage(AccountManager2.INSTANCE.getAccessToken(),
                value, type, new Callback<JsonObjectResponse>() {
                    @Override
                    public void onResult(JsonObjectResponse jsonObjectResponse) {
                        Context ctx = context;
                        // Null means no usable reply, so the generic failure text is shown through
                        // the view instead of a toast.
                        if (jsonObjectResponse == null) {
                            Log.i("AccountUserCenterPresenter", "changeInfoByAccessToken return null");
                            view.showMessage(ctx.getString(R.string.update_info_fail));
                            return;
                        }
                        Toast toast = null;
                        if (jsonObjectResponse.getCode() == 0) {
                            view.onResult(type, value);
                            toast = ToastUtils.makeToast(context, R.string.update_info_success, Toast.LENGTH_LONG);
                        } else {
                            // Any nonzero code shows the server's own message.
                            toast = ToastUtils.makeToast(context, jsonObjectResponse.getMessage(), Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                });
    }

    public void updateAvatar(final Context context, final File avatarFile) {
        // A null file or an empty device id ends the call quietly, with no request and no message.
        if (avatarFile == null) {
            return;
        }
        if (TextUtils.isEmpty(AccountManager2.INSTANCE.getDeviceId())) {
            return;
        }
        AccountSdk.getClient(context).upload(AccountManager2.INSTANCE.getAccessToken(), avatarFile, new Callback<JsonObjectResponse>() {
            @Override
            public void onResult(JsonObjectResponse jsonObjectResponse) {
                Context ctx = context;
                if (jsonObjectResponse == null) {
                    view.showMessage(ctx.getString(R.string.update_info_fail));
                    Log.i("AccountUserCenterPresenter", "changeUserAvatar return null");
                    return;
                }

                Toast toast = null;
                if (jsonObjectResponse.getCode() == 0) {
                    view.showAvatar();

                    // The local file is deleted once the upload succeeds; a failure to delete is
                    // only logged.
                    try {
                        if (avatarFile.isFile() && avatarFile.exists()) {
                            avatarFile.delete();
                        }
                    } catch (Exception e) {
                        Log.i("AccountUserCenterPresenter", "delete fail");
                        e.printStackTrace();
                    }
                    toast = ToastUtils.makeToast(context, R.string.update_avatar_success, Toast.LENGTH_LONG);
                } else if (jsonObjectResponse.getCode() == 2102) {
                    view.onSessionExpired();
                    return;
                } else {
                    toast = ToastUtils.makeToast(context, jsonObjectResponse.getMessage(), Toast.LENGTH_LONG);
                }
                toast.show();
            }
        });
    }
}
