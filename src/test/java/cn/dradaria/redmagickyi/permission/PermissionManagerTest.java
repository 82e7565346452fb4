/*
 * Drives PermissionManager on a Robolectric activity and records in events which of its three
 * callbacks fire, in order. Each test builds a manager for one permission type, starts a check,
 * feeds results by request code, and idles the main looper before it looks at the explanation
 * dialog. Together the tests pin the request code of each type, that a denial raises a dialog
 * naming the missing permission, that an open dialog blocks new requests, and that cancelling the
 * dialog, unlike a grant or the settings button, reports finished.
 */
package cn.dradaria.redmagickyi.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * Order matters, because the requested permission array is compared element by element with
     * this one.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds one entry per STORAGE permission, matching the grant-results array the platform would
     * pass.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private Activity activity;
    /**
     * Callback labels in the order they were called; JUnit makes a new test instance for each
     * method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
        @Override
        public void onRequesting() {
            events.add("requesting");
        }

        @Override
        public void onAlreadyGranted() {
            events.add("granted");
        }

        @Override
        public void onFinished() {
            events.add("finished");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs what is queued on the main looper; the dialog checks come after it so that posted UI
     * work has already run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageFlowAsksExplainsWhenDeniedAndReportsCancel() {
        PermissionManager manager = new PermissionManager(0, callback);
        manager.startPermissionCheck(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Type 0 asks with code 20000, which is also the code its results must carry.
        assertEquals(20000, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(List.of("requesting"), events);

        manager.onRequestPermissionsResult(activity, 20000, STORAGE, DENIED);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is the permission's description prefixed by a middle dot and a space.
        assertEquals("· " + activity.getString(R.string.permission_require_storage),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // While the explanation is up, a new check asks nothing.
        manager.startPermissionCheck(activity);
        assertEquals(List.of("requesting"), events);

        // button1 opens the app's details page in Settings and reports nothing; the manager keeps
        // waiting, so a later denial shows the dialog again.
        dialog.findViewById(R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
        assertEquals(List.of("requesting"), events);

        manager.onRequestPermissionsResult(activity, 20000, STORAGE, DENIED);
        idle();
        // button2 cancels, so finished is reported once and the dialog is dismissed.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        idle();
        assertEquals(List.of("requesting", "finished"), events);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void grantedPermissionsAreReportedWithoutAsking() {
        // With both storage permissions already held, type 2 has nothing to ask for.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        PermissionManager manager = new PermissionManager(2, callback);
        assertFalse(manager.hasMissingPermissions(activity));
        manager.startPermissionCheck(activity);
        // No platform request was made at all, and onAlreadyGranted is called instead of
        // onRequesting.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("granted"), events);
    }

    @Test
    public void cameraResultsFinishWithoutDialogOnceGrantedAndIgnoreOtherCodes() {
        PermissionManager manager = new PermissionManager(1, callback);
        manager.startPermissionCheck(activity);
        // Type 1 uses code 30000, so the result sent next under 20000 belongs to another manager.
        assertEquals(30000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A result for another checker's code is ignored.
        manager.onRequestPermissionsResult(activity, 20000, STORAGE, DENIED);
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A granted result closes the sequence quietly, with no dialog and no finished callback.
        manager.onRequestPermissionsResult(activity, 30000,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("requesting"), events);

        // The sequence is over, so a new denial asks again and explains the camera.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        manager.startPermissionCheck(activity);
        // The second check's onRequesting is added to events too, but from here on the test only
        // looks at the dialog.
        manager.onRequestPermissionsResult(activity, 30000,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("· " + activity.getString(R.string.permission_require_camera),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
