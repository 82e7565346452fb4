/*
 * Supplies one request, code 30000, with a single group that asks for the camera permission under
 * the camera message resource, for PermissionChecker to run.
 */
package cn.dradaria.redmagickyi.permission.checker;

import android.Manifest;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.permission.PermissionRequest;

public class CameraPermissionChecker extends PermissionChecker {

    public CameraPermissionChecker(PermissionListener listener) {
        super(listener);
    }

    @Override
    protected PermissionRequest[] createRequests() {
        return new PermissionRequest[] {
                new PermissionRequest.Builder(30000)
                        .addGroup(R.string.permission_require_camera, new String[]{Manifest.permission.CAMERA})
                        .build()
        };
    }

}
