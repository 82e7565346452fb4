/*
 * Exercises BgLocationPermissionDialog with GPS missing, with the permission missing, and with
 * both missing. Each case checks the title the dialog shows for that combination. Every choice the
 * dialog reports goes through one callback into a shared list, which is compared in order at the
 * end.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dradaria.redmagickyi.R;

/** The location prompt names what is missing and reports the choice on dismiss. */
@RunWith(RobolectricTestRunner.class)
public class PanelsLocationPromptTest {

    /**
     * Collects each reported choice in dismissal order. JUnit makes a new instance per test, so
     * the list starts empty.
     */
    private final List<Boolean> choices = new ArrayList<>();

    private BgLocationPermissionDialog show(Activity activity, boolean hasPermission, boolean gpsOn) {
        // choices::add is the listener, so each confirm or cancel appends one Boolean.
        BgLocationPermissionDialog dialog = new BgLocationPermissionDialog(activity, hasPermission, gpsOn, choices::add);
        dialog.show();
        return dialog;
    }

    private String title(BgLocationPermissionDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void showsTheMissingPartAndReportsTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BgLocationPermissionDialog gps = show(activity, true, false);
        assertEquals(activity.getString(R.string.request_bglocation_dialog_title_gps), title(gps));
        gps.findViewById(R.id.btn_update).performClick();
        // Confirming dismisses the dialog as well as reporting true.
        assertFalse(gps.isShowing());

        BgLocationPermissionDialog permission = show(activity, false, true);
        assertEquals(activity.getString(R.string.request_bglocation_dialog_title_fine_location), title(permission));
        permission.findViewById(R.id.btn_cancel).performClick();

        BgLocationPermissionDialog both = show(activity, false, false);
        assertEquals(activity.getString(R.string.request_bglocation_dialog_title_all), title(both));
        // Shown again after a confirmation, a cancel reports false.
        both.findViewById(R.id.btn_update).performClick();
        // The same dialog is shown again after its earlier confirmation, to check that a later
        // cancel still reports false.
        both.show();
        both.findViewById(R.id.btn_cancel).performClick();

        // In order: gps update gives true, permission cancel gives false, then both-missing update
        // gives true and its cancel gives false.
        assertEquals(List.of(true, false, true, false), choices);
    }
}
