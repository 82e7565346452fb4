/*
 * Screen base that pairs each activity with a presenter it creates and attaches to itself, plus a
 * modal progress dialog. BaseActivity.onCreate calls initData, which builds both, so the null
 * checks in this class's onCreate then find them set and skip. onDestroy detaches the presenter
 * after the base removes the screen from its list. A token-expiry dialog clears the stored account
 * on confirm and moves to the login screen.
 */
package cn.dradaria.redmagickyi.user.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.app.CommonAlertDialog;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.ui.NubiaLoginActivity;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

public abstract class MvpActivity<V extends BaseView, P extends BasePresenter<V>> extends BaseActivity{
    protected P presenter;
    private Dialog loadingDialog;

    protected abstract P createPresenter();

    /**
     * Confirm clears the in-memory and stored account and the login token, starts the login screen
     * and finishes this one; cancel only dismisses the dialog.
     */
    public void showTokenExpiredDialog(final Context context) {
        new CommonAlertDialog.Builder(MvpActivity.this)
                .setMessage(R.string.account_token_expired)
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
                Intent tipIntent = new Intent(MvpActivity.this, NubiaLoginActivity.class);
                startActivity(tipIntent);
                finish();
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData, run from inside super.onCreate, normally builds both first; these checks cover
        // a subclass whose initData does not.
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog();
        }

        if(presenter == null) {
            presenter = createPresenter();
            // The cast assumes the concrete activity implements V.
            presenter.attachView((V) this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, subscriptions made through the presenter are disposed and their results
        // never arrive.
        presenter.detachView();
    }

    @Override
    protected void initData() {
        presenter = createPresenter();
        presenter.attachView((V) this);

        loadingDialog = createLoadingDialog();
    }

    protected Dialog createLoadingDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("请稍等");
        // Back and outside touches do not close it, so callers must pair showLoadingDialog with
        // hideLoadingDialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);

        return dialog;
    }

    /**
     * Posted to the UI thread so worker threads can call it; the isShowing check makes repeated
     * calls harmless.
     */
    public void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void hideLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
