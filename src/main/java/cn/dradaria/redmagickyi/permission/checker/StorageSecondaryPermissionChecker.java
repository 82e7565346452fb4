/*
 * Supplies one request, code 40000, whose single group asks to read and write external storage
 * under the storage message resource, so only results carrying 40000 move this checker forward.
 * The SDK check picks between two branches that build the same request.
 */
package cn.dradaria.redmagickyi.permission.checker;

import android.Manifest;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.permission.PermissionRequest;

public class StorageSecondaryPermissionChecker extends PermissionChecker {

    public StorageSecondaryPermissionChecker(PermissionListener listener) {
        super(listener);
    }

    @Override
    protected PermissionRequest[] createRequests() {
        // S is API level 31; either branch returns a new array holding one request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return new PermissionRequest[]{
                    new PermissionRequest.Builder(40000)
                            .addGroup(R.string.permission_require_storage,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}).build()
            };
        } else {
            return new PermissionRequest[]{
                    new PermissionRequest.Builder(40000)
                            .addGroup(R.string.permission_require_storage,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}).build()
            };
        }
    }
}
