/*
 * Exercises the birthday picker: the dialog's title and its OK and cancel buttons, the
 * DatePickerView wheels for year, month and day, and LunarCalendar's conversions between solar and
 * lunar dates. spin copies a scroll by setting a wheel and then calling the picker's onValueChange
 * with the old and new values, so the picker sees the same sequence a user would cause. The lunar
 * switch is saved in the datePickerSwitch preferences before a dialog is built. Before each test
 * LunarCalendar's texts are loaded, and after each test the static DatePickerView.minYear goes
 * back to 1970.
 */
package cn.dradaria.redmagickyi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;

import cn.dradaria.redmagickyi.user.widget.DatePickerView;
import cn.dradaria.redmagickyi.user.widget.LunarCalendar;
import cn.dradaria.redmagickyi.user.widget.LunarDatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The birthday picker's wheels and the lunar calendar under them. */
@RunWith(RobolectricTestRunner.class)
public class UserDatePickerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadTexts() {
        // The lunar title and wheel asserts depend on these texts being loaded from the context.
        LunarCalendar.loadStrings(context);
    }

    @After
    public void restoreYearRange() {
        // minYear is static and one test lowers it to 1900, so it is put back here to keep that
        // value from leaking into later tests.
        DatePickerView.minYear = 1970;
    }

    /** Turns a wheel to value as a user's scroll does: the wheel changes, then reports to the picker. */
    static void spin(DatePickerView picker, NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        // old is read before setValue so the callback gets the real previous value.
        picker.onValueChange(wheel, old, value);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(LunarDatePickerDialog dialog) {
        // alertTitle shows the picker's current date as text.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static NumberPicker dayWheel(DatePickerView picker) {
        // The day wheel is child 4 of the picker, so these tests depend on that child order.
        return (NumberPicker) picker.getChildAt(4);
    }

    @Test
    public void birthdayDialogReturnsTheChosenDate() {
        List<String> chosen = new ArrayList<>();
        // Month 1 is 0-based, so the dialog opens on the second month, day 10, and the listener
        // records months 0-based too.
        LunarDatePickerDialog dialog = new LunarDatePickerDialog(activity(), (view, y, m, d) -> chosen.add(y + "-" + m + "-" + d), 2024, 1, 10);
        dialog.setYearRange(1900, 2037);
        dialog.show();
        idle();
        // With the switch off, the title gives the solar date followed by its lunar name.
        assertEquals("2024年2月10日 正月初一", title(dialog));
        DatePickerView picker = dialog.findViewById(R.id.nubia_date_picker_view);
        spin(picker, dayWheel(picker), 29);
        // Day 29 is set first, then year 2023, which is not a leap year, so the day drops to 28
        // when the year changes.
        spin(picker, picker.getYearWheelView(), 2023);
        assertEquals("2023年2月28日 二月初九", title(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.nubia_lunar_date_layout).getVisibility());

        // button1 is the positive button; it reports the shown solar date with the month 0-based,
        // so the second month comes back as 1.
        dialog.findViewById(R.id.button1).performClick();
        idle();
        assertEquals("[2023-1-28]", chosen.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void savedLunarSwitchPicksInLunarAndReturnsTheSolarDate() {
        List<String> chosen = new ArrayList<>();
        LunarDatePickerDialog dialog = showWithLunarSwitchOn(chosen);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nubia_lunar_date_layout).getVisibility());
        DatePickerView picker = dialog.findViewById(R.id.nubia_date_picker_view);
        spin(picker, dayWheel(picker), 11);
        // The wheels now show the lunar date of 2024-02-11: the second day of the first month.
        assertEquals("2024年正月初二", title(dialog));
        // In lunar mode getMonth and getDayOfMonth are 0-based positions on the lunar wheels:
        // month 0 is the first month and day 1 is the second day.
        assertEquals(0, picker.getMonth());
        assertEquals(1, picker.getDayOfMonth());

        // Position 1 on the month wheel is the second lunar month, while the day stays the second
        // day.
        spin(picker, picker.getMonthWheelView(), 1);
        assertEquals("2024年二月初二", title(dialog));
        dialog.findViewById(R.id.button1).performClick();
        idle();
        // Lunar 2024, second month, second day is 2024-03-11; the listener takes a 0-based month.
        assertEquals("[2024-2-11]", chosen.toString());
        // Confirming leaves the switch saved as on.
        assertTrue(context.getSharedPreferences("datePickerSwitch", Context.MODE_PRIVATE).getBoolean("switchState", false));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void savedLunarSwitchReturnsTheShownSolarDateWhenNothingWasTurned() {
        List<String> chosen = new ArrayList<>();
        showWithLunarSwitchOn(chosen).findViewById(R.id.button1).performClick();
        idle();
        // Confirming with no wheel turned returns the date the dialog opened on, month still
        // 0-based.
        assertEquals("[2024-1-10]", chosen.toString());
    }

    /** Shows the dialog on 2024-02-10 with the lunar switch saved on; chosen dates go to chosen. */
    private LunarDatePickerDialog showWithLunarSwitchOn(List<String> chosen) {
        // commit writes synchronously, so the dialog built next already sees the switch on.
        context.getSharedPreferences("datePickerSwitch", Context.MODE_PRIVATE).edit().putBoolean("switchState", true).commit();
        LunarDatePickerDialog dialog = new LunarDatePickerDialog(activity(), (view, y, m, d) -> chosen.add(y + "-" + m + "-" + d), 2024, 1, 10);
        dialog.show();
        idle();
        return dialog;
    }

    @Test
    public void cancelReturnsNothing() {
        List<String> chosen = new ArrayList<>();
        LunarDatePickerDialog dialog = new LunarDatePickerDialog(activity(), (view, y, m, d) -> chosen.add(y + "-" + m + "-" + d), 1990, 4, 20);
        dialog.show();
        idle();
        dialog.findViewById(R.id.button2).performClick();
        idle();
        assertTrue(chosen.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dayWheelFollowsMonthAndLeapYears() {
        DatePickerView picker = new DatePickerView(context, null);
        // Lowered before init so the later spin to 1900 lands on the year wheel.
        DatePickerView.minYear = 1900;
        List<String> changes = new ArrayList<>();
        picker.init(2024, 0, 31, (view, y, m, d) -> changes.add(y + "-" + m + "-" + d));
        // init takes a 0-based month, while getMonth, the month wheel and this listener use
        // 1-based months in solar mode, so month 0 reads back as 1.
        assertEquals(1, picker.getMonth());

        // The second month of 2024 has 29 days, so day 31 is clamped to 29 and the wheel's maximum
        // drops to 29.
        spin(picker, picker.getMonthWheelView(), 2);
        assertEquals(29, dayWheel(picker).getMaxValue());
        assertEquals(29, picker.getDayOfMonth());
        spin(picker, picker.getYearWheelView(), 2023);
        assertEquals(28, picker.getDayOfMonth());
        // 1900 is divisible by 100 but not by 400, so its second month has 28 days; 2000 is
        // divisible by 400, so it has 29.
        spin(picker, picker.getYearWheelView(), 1900);
        assertEquals(28, dayWheel(picker).getMaxValue());
        // The day clamped to 28 is not raised back when the year allows 29.
        spin(picker, picker.getYearWheelView(), 2000);
        assertEquals(29, dayWheel(picker).getMaxValue());
        spin(picker, picker.getMonthWheelView(), 4);
        assertEquals(30, dayWheel(picker).getMaxValue());
        // Each spin reports once, after clamping, giving five entries; the fourth month has 30
        // days.
        assertEquals("[2024-2-29, 2023-2-28, 1900-2-28, 2000-2-28, 2000-4-28]", changes.toString());
    }

    @Test
    public void lunarDatesConvertThroughLeapMonths() {
        // Leap months are given as 1-based month numbers, with 0 when the year has none.
        assertEquals(2, LunarCalendar.getLeapMonth(2023));
        assertEquals(4, LunarCalendar.getLeapMonth(2020));
        assertEquals(0, LunarCalendar.getLeapMonth(2024));
        // convertDate turns a lunar date into a solar one; the flag picks the leap month, so the
        // second month of 2023 lands a month later when flagged.
        assertEquals("20240210", LunarCalendar.convertDate("20240101", false));
        assertEquals("20230322", LunarCalendar.convertDate("20230201", true));
        assertEquals("20230220", LunarCalendar.convertDate("20230201", false));
        // formatLunarDate takes a solar date and names its lunar date: the first day of the leap
        // second month, and the thirtieth day of the twelfth month.
        assertEquals("闰二月初一", LunarCalendar.formatLunarDate("20230322"));
        assertEquals("腊月三十", LunarCalendar.formatLunarDate("20240209"));
        assertEquals(29, LunarCalendar.getLunarMonthDays(2023, 2, true));
    }

    @Test
    public void pickerSwitchesCalendarsWhenAskedAndKeepsItsStateWhenSaved() {
        DatePickerView picker = new DatePickerView(context, null);
        // An array so the listener lambda can switch the mode it sets between spins.
        boolean[] lunar = {true};
        List<String> changes = new ArrayList<>();
        picker.init(2023, 2, 21, (view, y, m, d) -> {
            // Setting lunarMode from inside the callback makes the picker switch calendars and
            // report once more in the new mode.
            view.lunarMode = lunar[0];
            changes.add(y + "-" + m + "-" + d);
        });
        spin(picker, dayWheel(picker), 22);
        // 2023-03-22 is the first day of the leap second month: position 2 of 正月, 二月, 闰二月, ...
        assertEquals("[2023-3-22, 2023-2-0]", changes.toString());
        assertEquals("闰二月", picker.getMonthWheelView().getDisplayedValues()[2]);
        // 2023 has a leap month, so the month wheel holds thirteen names.
        assertEquals(13, picker.getMonthWheelView().getDisplayedValues().length);

        Parcelable state = picker.onSaveInstanceState();
        DatePickerView restored = new DatePickerView(context, null);
        restored.init(1999, 0, 1, null);
        // The saved state carries the lunar mode and positions, so a picker initialised elsewhere
        // returns to year 2023, month position 2 and day 0, with lunar day names on its wheel.
        restored.onRestoreInstanceState(state);
        assertEquals(2023, restored.getYear());
        assertEquals(2, restored.getMonth());
        assertEquals(0, restored.getDayOfMonth());
        assertEquals("初一", dayWheel(restored).getDisplayedValues()[0]);

        lunar[0] = false;
        // Day position 1 is the second day of the leap month; it is reported in lunar form first,
        // then the listener turns lunar off and the picker reports the solar date with plain
        // numeric month labels, hence null displayed values.
        spin(picker, dayWheel(picker), 1);
        assertEquals("[2023-3-22, 2023-2-0, 2023-2-1, 2023-3-23]", changes.toString());
        assertNull(picker.getMonthWheelView().getDisplayedValues());
    }
}
