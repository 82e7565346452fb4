/*
 * Checks that BasePermissionActivity asks for both storage permissions when it starts, and that a
 * refusal leads to a guide dialog rather than a second request. Its second button then closes the
 * screen with a toast.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The permission base of the wallpaper screens: it asks on resume and closes when refused. */
@RunWith(RobolectricTestRunner.class)
public class BasePermissionActivityTest {

    @Test
    public void asksForStorageOnResumeAndClosesWhenRefused() {
        // setup() runs create, start and resume, so the storage request has already been made when
        // the first check runs.
        ActivityController<BasePermissionActivity> controller = Robolectric.buildActivity(BasePermissionActivity.class).setup();
        BasePermissionActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must use code 40000, and the same code is passed back below.
        assertEquals(40000, request.requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, request.requestedPermissions);

        // Both results are -1, which is PackageManager.PERMISSION_DENIED, so both permissions are
        // refused.
        activity.onRequestPermissionsResult(40000, storage, new int[]{-1, -1});
        // The guide dialog is up: coming back to the screen does not ask again beneath it.
        controller.pause().resume();
        // The last request is still the same object, so pausing and resuming made no new one.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        // Tapping button2 in the latest dialog, the guide, is what closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // Drains the main looper so the work posted by the click has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_missing_required),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
