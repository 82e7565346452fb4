/*
 * Runs a fixed list of permission requests supplied by a subclass and reports which permission
 * groups the user has refused for good. checkAndRequest starts at the first request that still
 * lacks a permission. Each system result passed to onRequestPermissionsResult then triggers the
 * next request. The result of the last one makes the checker collect the refused groups and call
 * the listener. The requesting flag spans this whole sequence and blocks a second start until the
 * final report. Each Android call is wrapped so that an exception is printed rather than thrown.
 */
package cn.dradaria.redmagickyi.permission.checker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.dradaria.redmagickyi.permission.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionChecker {

    /**
     * Set when a sequence starts and cleared only after the listener has been called for the last
     * request.
     */
    private boolean requesting = false;
    private PermissionListener listener;
    private PermissionRequest[] requests;

    public PermissionChecker(PermissionListener listener) {
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set and must not read them.
        this.requests = createRequests();
        this.listener = listener;
    }

    protected abstract PermissionRequest[] createRequests();

    private final void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        try {
            // The system answers later through the activity's onRequestPermissionsResult, not
            // here.
            activity.requestPermissions(permissions, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A failed rationale check reports false
    private final boolean shouldShowRationale(Activity activity, String permission) {
        try {
            return activity.shouldShowRequestPermissionRationale(permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // A failed check is treated as granted
    private final boolean hasPermission(Context context, String permission) {
        int res = 0;
        try {
            res = context.checkSelfPermission(permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAllPermissions(Context context, String[] permissions) {
        // Below Android 6.0 permissions are granted at install, so the check passes; an empty
        // array also passes.
        if (isRuntimePermissionSupported()) {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    return false;
                }
            }
        }

        return true;
    }

    private final boolean isRuntimePermissionSupported() {
        // M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ;
    }

    public void checkAndRequest(Activity activity) {
        // Below API 23, or while a sequence is running, the call does nothing.
        if (!isRuntimePermissionSupported() || requesting) {
            return;
        }
        requesting = true;
        for (PermissionRequest request : requests) {
            // Requests that are already fully granted are skipped. Only the first one lacking
            // something is asked here; the rest follow from result callbacks.
            if (!hasAllPermissions(activity, request.getPermissions())) {
                requestPermissions(activity, request.getPermissions(), request.getRequestCode());
                return;
            }
        }
    }

    // Requests the next request in turn; after the last one, reports the groups still denied
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < requests.length; i++) {
            // A result whose code matches no request leaves all state unchanged.
            if (requests[i].getRequestCode() == requestCode) {
                if (i != requests.length - 1) {
                    // Example with requests coded 20000 and 30000: the result for 20000 asks for
                    // 30000, and the result for 30000 ends the sequence.
                    PermissionRequest request = requests[i + 1];
                    requestPermissions(activity, request.getPermissions(), request.getRequestCode());
                } else {
                    List<Integer> deniedDialogMessageIds = null;
                    // The list stays null when nothing is missing, which tells the listener that
                    // everything was granted.
                    if (hasMissingPermissions(activity)) {
                        deniedDialogMessageIds = new ArrayList<>();

                        for (i = 0; i < requests.length; i++) {
                            for (PermissionRequest.PermissionGroup group : requests[i].getGroups()) {
                                for (String permission : group.getPermissions()) {
                                    if (!hasPermission(activity, permission)) {
                                        // A still-denied permission with no rationale to show
                                        // usually means the user chose not to be asked again. Only
                                        // such groups are listed; a group that was refused but can
                                        // still be asked is left out.
                                        if (!shouldShowRationale(activity, permission)) {
                                            // The break adds each group's message at most once,
                                            // even when several of its permissions are refused.
                                            deniedDialogMessageIds.add(group.getRequestCode());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    listener.onDeniedPermissions(activity, deniedDialogMessageIds);
                    requesting = false;
                }
                // Ends the search after the first request whose code matches.
                break;
            }
        }
    }

    /**
     * Returns true as soon as any request lacks a permission, and false below API 23.
     */
    public boolean hasMissingPermissions(Context context) {
        if (isRuntimePermissionSupported()) {
            for (PermissionRequest request : requests) {
                boolean hasAllPermission = hasAllPermissions(context, request.getPermissions());
                Log.i("PermissionBase","checkSelfPermissions result = " + hasAllPermission);
                if (!hasAllPermission) {
                    Log.e("PermissionBase","notHasAllPermissionOfRuntime result = true");

                    return true;
                }
            }
        }
        Log.e("PermissionBase","notHasAllPermissionOfRuntime result = false");

        return false;
    }

    public interface PermissionListener {
        /**
         * messageIds is null when everything is granted, and empty when the refused permissions
         * can still be asked. Otherwise it holds one message per refused group, in request order.
         */
        void onDeniedPermissions(Context context, List<Integer> messageIds);
    }


}
