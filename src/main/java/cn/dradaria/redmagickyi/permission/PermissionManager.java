/*
 * Wraps one permission checker, picked by a type code, and turns its result into three callbacks
 * and a settings dialog. startPermissionCheck asks the checker whether anything is missing. If
 * nothing is missing it reports onAlreadyGranted; otherwise it reports onRequesting and starts the
 * checker's request sequence. The activity must pass its permission results through
 * onRequestPermissionsResult so the checker can move on. When the sequence ends, the checker calls
 * onDeniedPermissions, which either shows a non-cancelable dialog listing the refused groups or
 * reports onFinished. The dialog field is shared state: while it is showing, new checks are
 * ignored.
 */
package cn.dradaria.redmagickyi.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.app.CommonAlertDialog;
import cn.dradaria.redmagickyi.permission.checker.CameraPermissionChecker;
import cn.dradaria.redmagickyi.permission.checker.PermissionChecker;
import cn.dradaria.redmagickyi.permission.checker.StoragePermissionChecker;
import cn.dradaria.redmagickyi.permission.checker.StorageSecondaryPermissionChecker;

import java.util.List;

public class PermissionManager implements PermissionChecker.PermissionListener {

    /**
     * Set only for type codes 0, 1 and 2, so callers pass one of these.
     */
    private PermissionChecker checker;
    /**
     * Latest denied-permission dialog, kept so it can be dismissed and so its showing state can
     * block new checks.
     */
    private CommonAlertDialog dialog;
    private PermissionCallback callback;

    public PermissionManager(int type, PermissionCallback callback) {
        this.callback = callback;
        switch(type) {
            case 0:
                this.checker = new StoragePermissionChecker(this);
                break;
            case 1:
                this.checker = new CameraPermissionChecker(this);
                break;
            case 2:
                this.checker = new StorageSecondaryPermissionChecker(this);
                break;
            default:
        }
    }

    /**
     * Reached only from the dialog's Cancel button, where it ends the flow with onFinished.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        callback.onFinished();
    }

    private void showDeniedDialog(final Context context, List<Integer> messageIds) {
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < messageIds.size(); i++) {
            // For two ids the message becomes "· A\n· B": each entry gets a bullet, and only
            // entries before the last get a newline.
            desc.append("· " + context.getString(messageIds.get(i)));
            if (i != messageIds.size() - 1) {
                desc.append("\n");
            }
        }

        dialog = new CommonAlertDialog.Builder(context, R.style.PermissionDialog).setTitle(R.string.permission_guide_title)
                .setMessage(desc.toString())
                .setCancelable(false)
                .setPositiveButton(R.string.permission_guide_go_to_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, where the user can
                        // grant permissions that are no longer prompted for.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                }).create();

        dialog.setWidthRatio(1f);
        dialog.show();
    }

    public void startPermissionCheck(Activity activity) {
        // A dialog still on screen means the last flow is unresolved, so the call is dropped
        // without any callback.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (hasMissingPermissions(activity)) {
            // onRequesting fires before the system prompt is started.
            callback.onRequesting();
            checker.checkAndRequest(activity);
        } else {
            callback.onAlreadyGranted();
        }
    }

    /**
     * Call this from the activity's result handler with the arguments unchanged; the checker
     * ignores request codes it did not issue.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        checker.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onDeniedPermissions(Context context, List<Integer> messageIds) {
        // Clears any earlier dialog so at most one is on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A null list, which the checker sends when nothing is missing after the last result,
        // leads to no callback. An empty list means every refused permission can still be asked
        // again, so the flow just finishes.
        if (messageIds != null) {
            if (messageIds.size() > 0) {
                showDeniedDialog(context, messageIds);
            } else {
                callback.onFinished();
            }
        }
    }

    /**
     * Delegates to the checker, which returns false below Android 6.0, where there are no runtime
     * permissions.
     */
    public boolean hasMissingPermissions(Context context) {
        return checker.hasMissingPermissions(context);
    }

    /**
     * Each accepted startPermissionCheck is followed by exactly one of onRequesting or
     * onAlreadyGranted; onFinished comes from Cancel or from an empty denied list.
     */
    public interface PermissionCallback {
        void onRequesting();
        void onAlreadyGranted();
        void onFinished();
    }

}
