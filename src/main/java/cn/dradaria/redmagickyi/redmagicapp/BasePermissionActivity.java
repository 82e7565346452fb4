/*
 * A base activity without a title bar that checks permissions each time it resumes, through a
 * PermissionManager. When the manager reports the request finished, a "required permission
 * missing" toast is shown and the activity closes. Permission results are passed to the manager so
 * it can continue or end the check.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.permission.PermissionManager;
import cn.dradaria.redmagickyi.util.ToastUtils;

public class BasePermissionActivity extends FragmentActivity
{
    public PermissionManager permissionHelper;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Closes the activity explicitly after the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The requesting and already-granted callbacks do nothing, so only onFinished has a
        // visible effect.
        this.permissionHelper = new PermissionManager(2,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onRequesting() {

                    }

                    @Override
                    public void onAlreadyGranted() {

                    }

                    // Runs only when the manager ends its check; it tells the user and finishes
                    // the activity.
                    @Override
                    public void onFinished() {
                        ToastUtils.makeToast(BasePermissionActivity.this,R.string.permission_missing_required,Toast.LENGTH_SHORT).show();
                        BasePermissionActivity.this.finish();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        // Forwards the result so the manager can decide whether to ask again or report finished.
        this.permissionHelper.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, including the return from the system permission dialog, so the
        // check is repeated then.
        this.permissionHelper.startPermissionCheck(this);
    }
}
