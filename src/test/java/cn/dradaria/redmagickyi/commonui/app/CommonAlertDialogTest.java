/*
 * Builds CommonAlertDialog inside a Robolectric activity, both through its Builder and through its
 * constructor, and checks the views it fills by framework-style ids such as alertTitle and
 * button1. Showing the dialog and clicking its buttons post work to the main looper, so every step
 * is followed by idle() before any assertion. The shared record listener appends "button" plus the
 * button constant to calls, so assertions can see which button fired and in what order.
 */
package cn.dradaria.redmagickyi.commonui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.R;

@RunWith(RobolectricTestRunner.class)
public class CommonAlertDialogTest {

    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    /**
     * which is the button constant, so a positive click records "button-1", negative "button-2"
     * and neutral "button-3".
     */
    private final DialogInterface.OnClickListener record = (dialog, which) -> calls.add("button" + which);

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window that
        // dialogs can attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CommonAlertDialog twoButtonDialog() {
        return new CommonAlertDialog.Builder(activity)
                .setTitle(R.string.permission_guide_title)
                .setMessage("Body text")
                .setPositiveButton(R.string.permission_guide_go_to_setting, record)
                .setNegativeButton(android.R.string.cancel, record)
                .show();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The return type is inferred at each call, so the assertions need no casts.
     */
    private <T extends View> T find(CommonAlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void builderDialogShowsItsContentAndEachButtonCallsItsListener() {
        CommonAlertDialog dialog = twoButtonDialog();
        idle();
        assertTrue(dialog.isShowing());
        // "Permissions needed" is the text of R.string.permission_guide_title, set as the title.
        assertEquals("Permissions needed", ((TextView) find(dialog, R.id.alertTitle)).getText().toString());
        assertEquals("Body text", ((TextView) find(dialog, R.id.message)).getText().toString());
        Button positive = find(dialog, R.id.button1);
        Button negative = find(dialog, R.id.button2);
        assertEquals("Go to settings", positive.getText().toString());
        assertEquals(View.VISIBLE, negative.getVisibility());
        // No neutral button was set, so button3 stays hidden.
        assertEquals(View.GONE, find(dialog, R.id.button3).getVisibility());

        positive.performClick();
        idle();
        assertEquals(List.of("button" + DialogInterface.BUTTON_POSITIVE), calls);
        // Clicking a button dismisses the dialog after its listener has run.
        assertFalse("a button click dismisses", dialog.isShowing());

        CommonAlertDialog second = twoButtonDialog();
        idle();
        ((Button) find(second, R.id.button2)).performClick();
        idle();
        // calls.get(1) is the second dialog's entry, after the positive click from the first
        // dialog.
        assertEquals("button" + DialogInterface.BUTTON_NEGATIVE, calls.get(1));
        assertFalse(second.isShowing());

        List<Integer> picked = new ArrayList<>();
        CommonAlertDialog list = new CommonAlertDialog.Builder(activity)
                .setTitle(R.string.permission_guide_title)
                .setItems(new String[]{"Male", "Female"}, (d, which) -> picked.add(which))
                .show();
        idle();
        // The list view has no id of its own here, so it is found by walking the decor view.
        ListView listView = findList(list.getWindow().getDecorView());
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Female", listView.getAdapter().getItem(1).toString());
        // A list dialog shows its title in the choice title view.
        assertEquals(View.VISIBLE, find(list, R.id.alertChoiceTitle).getVisibility());
        assertEquals(View.GONE, find(list, R.id.alertTitle).getVisibility());
        // performItemClick is given position 1, which reaches the items listener as which = 1
        // ("Female") and closes the dialog.
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        idle();
        assertEquals(List.of(1), picked);
        assertFalse(list.isShowing());
    }

    /**
     * Depth-first search that returns the first ListView under the given view, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bodyViewWithoutTitleOrButtonsHidesThosePanels() {
        TextView body = new TextView(activity);
        // Only a custom view is set: no title, message or buttons.
        CommonAlertDialog dialog = new CommonAlertDialog.Builder(activity).setView(body).show();
        idle();
        assertEquals(View.GONE, find(dialog, R.id.topPanel).getVisibility());
        assertEquals(View.GONE, find(dialog, R.id.contentPanel).getVisibility());
        assertEquals(View.GONE, find(dialog, R.id.buttonPanel).getVisibility());
        assertEquals(View.GONE, find(dialog, R.id.nubia_button_bg).getVisibility());
        // The body is placed inside the custom frame.
        assertSame(find(dialog, R.id.custom), body.getParent());
        assertEquals(View.VISIBLE, find(dialog, R.id.customPanel).getVisibility());
    }

    @Test
    public void notCancelableDialogIgnoresBackAndSubclassButtonsWork() {
        CommonAlertDialog dialog = new CommonAlertDialog.Builder(activity)
                .setMessage(R.string.permission_require_camera)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_guide_go_to_setting, record)
                .create();
        // A width ratio of 1 is set before show, so the window width must equal the full display
        // width.
        dialog.setWidthRatio(1f);
        dialog.show();
        idle();
        // With setCancelable(false), back is ignored and the dialog stays open.
        dialog.onBackPressed();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                dialog.getWindow().getAttributes().width);

        // The constructor path that LunarDatePickerDialog takes: setButton and setTitle directly.
        CommonAlertDialog direct = new CommonAlertDialog(activity, 0);
        direct.setTitle("Direct");
        direct.setButton(DialogInterface.BUTTON_NEUTRAL, "Later", record);
        direct.show();
        idle();
        assertEquals("Direct", ((TextView) find(direct, R.id.alertTitle)).getText().toString());
        ((Button) find(direct, R.id.button3)).performClick();
        idle();
        // This test's calls list is fresh, so its only entry is the neutral click, "button-3".
        assertEquals(List.of("button" + DialogInterface.BUTTON_NEUTRAL), calls);
    }
}
