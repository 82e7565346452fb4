/*
 * Builds three NumberPicker wheels, each followed by its label, and keeps them consistent: every
 * wheel change goes through onValueChange, which refills the wheels by setDate (clamping
 * out-of-range values) and then tells the listener. shownLunar records which calendar the wheels
 * hold; when the listener flips lunarMode, dateChanged converts the shown date through
 * LunarCalendar and calls the listener again with the converted values. Saved state keeps the
 * three values and the shown calendar.
 */
package cn.dradaria.redmagickyi.user.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Year, month and day wheels. Solar mode: the month is 1 to 12 and the day 1 to the month's
 * length (leap years included). Lunar mode (lunarMode, read after each change): the month is the
 * 0-based position in the lunar year's months, leap month included, and the day the 0-based
 * position in the month. init takes a solar date with a 0-based month.
 */
public class DatePickerView extends LinearLayout implements NumberPicker.OnValueChangeListener {
    /**
     * Static, so changing the range affects every picker; it takes effect at the next setDate.
     */
    public static int minYear = 1970;
    public static int maxYear = 2037;

    public boolean lunarMode = false;
    /**
     * The calendar the wheels currently hold, while lunarMode is the one wanted; a difference
     * between the two triggers a conversion.
     */
    private boolean shownLunar = false;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final TextView dayLabel;
    private OnDateChangedListener listener;

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = addWheel(R.string.nubia_date_year_suffix);
        monthPicker = addWheel(R.string.nubia_date_month_suffix);
        dayPicker = addWheel(R.string.nubia_date_day_suffix);
        // addWheel adds each wheel and then its label, so the last child is the day's label.
        dayLabel = (TextView) getChildAt(getChildCount() - 1);
    }

    private NumberPicker addWheel(int labelRes) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener(this);
        addView(wheel);
        TextView label = new TextView(getContext());
        label.setText(labelRes);
        addView(label);
        return wheel;
    }

    /**
     * Resets the wheels to solar; month + 1 turns the 0-based month into the wheel's 1 to 12.
     */
    public void init(int year, int month, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
        listener = onDateChangedListener;
        shownLunar = false;
        setDate(year, month + 1, dayOfMonth);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    public int getMonth() {
        return monthPicker.getValue();
    }

    public int getDayOfMonth() {
        return dayPicker.getValue();
    }

    public NumberPicker getYearWheelView() {
        return yearPicker;
    }

    public NumberPicker getMonthWheelView() {
        return monthPicker;
    }

    public void setDayLabelVisible(boolean visible) {
        dayLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Refilling first re-limits the day: e.g. 31 March with the month turned to 2 in 2023
        // gives a day range of 1 to 28, so the day becomes 28.
        setDate(getYear(), getMonth(), getDayOfMonth());
        dateChanged();
    }

    private void dateChanged() {
        if (listener != null) {
            listener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
        // The recursive call reports the converted date; it stops once shownLunar matches
        // lunarMode.
        if (lunarMode != shownLunar) {
            // The listener switched the mode: show the same day in the other calendar.
            int year = getYear();
            int month = getMonth();
            int day = getDayOfMonth();
            if (lunarMode) {
                int[] lunar = LunarCalendar.solarToLunar(year, month, day);
                int leapMonth = LunarCalendar.getLeapMonth(lunar[0]);
                // The leap month sits right after its namesake and shifts the later months one
                // place: with leap month 4, the leap fourth month is index 4 and the fifth month
                // index 5 instead of 4.
                boolean afterLeap = leapMonth > 0 && (lunar[1] > leapMonth || lunar[2] == 1);
                shownLunar = true;
                setDate(lunar[0], lunar[1] - 1 + (afterLeap ? 1 : 0), lunar[3] - 1);
            } else {
                int leapMonth = LunarCalendar.getLeapMonth(year);
                boolean leap = leapMonth > 0 && month == leapMonth;
                // Inverse of that mapping: with leap month 4, index 3 is month 4, index 4 the leap
                // month 4 and index 5 month 5; the 0-based day gets 1 added.
                int lunarMonth = leapMonth > 0 && month >= leapMonth ? month : month + 1;
                String solar = LunarCalendar.convertDate(LunarCalendar.toDateString(year, lunarMonth, day + 1), leap);
                shownLunar = false;
                setDate(Integer.parseInt(solar.substring(0, 4)), Integer.parseInt(solar.substring(4, 6)),
                        Integer.parseInt(solar.substring(6, 8)));
            }
            dateChanged();
        }
    }

    /** Fills the wheels for the shown calendar; month and day as getMonth/getDayOfMonth give them. */
    private void setDate(int year, int month, int day) {
        setWheel(yearPicker, minYear, maxYear, year, null);
        if (!shownLunar) {
            setWheel(monthPicker, 1, 12, month, null);
            // GregorianCalendar's month is 0-based, hence month - 1; e.g. year 2024, month 2 gives
            // 29 days.
            int days = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            setWheel(dayPicker, 1, days, day, null);
            return;
        }
        int leapMonth = LunarCalendar.getLeapMonth(year);
        List<String> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            months.add(LunarCalendar.getLunarText(m, 1));
            if (m == leapMonth) {
                // The leap month's name is the regular month's name with leapPrefix, inserted
                // right after it.
                months.add(LunarCalendar.leapPrefix + LunarCalendar.getLunarText(m, 1));
            }
        }
        setWheel(monthPicker, 0, months.size() - 1, month, months.toArray(new String[0]));
        // Read back from the wheel because setWheel may have clamped the month.
        int index = getMonth();
        boolean leap = leapMonth > 0 && index == leapMonth;
        int lunarMonth = leapMonth > 0 && index >= leapMonth ? index : index + 1;
        String[] days = new String[LunarCalendar.getLunarMonthDays(year, lunarMonth, leap)];
        for (int d = 0; d < days.length; d++) {
            days[d] = LunarCalendar.getLunarText(d + 1, 2);
        }
        setWheel(dayPicker, 0, days.length - 1, day, days);
    }

    private static void setWheel(NumberPicker wheel, int min, int max, int value, String[] names) {
        // The names are cleared before the range changes and set after it, so the old array, sized
        // for the old range, is never paired with the new one; the value is clamped into min to
        // max.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(Math.max(min, Math.min(max, value)));
        wheel.setDisplayedValues(names);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // The last entry records the shown calendar so that restore can rebuild the same wheels.
        state.putIntArray("date", new int[]{getYear(), getMonth(), getDayOfMonth(), shownLunar ? 1 : 0});
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        int[] date = bundle.getIntArray("date");
        // Set before setDate, which picks solar or lunar wheels by it; the listener is not called
        // here.
        shownLunar = date[3] == 1;
        setDate(date[0], date[1], date[2]);
    }

    public interface OnDateChangedListener {
        void onDateChanged(DatePickerView view, int year, int month, int dayOfMonth);
    }
}
