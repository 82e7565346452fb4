/*
 * Builds a localized label for a date: the month/day string from the alarm_date resource, a space,
 * then the full weekday name from a resource array; formatNow applies it to the current time.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;

import cn.dradaria.redmagickyi.R;

import java.util.Calendar;

public final class AlarmTimeFormatter {

    public static String formatNow(Context context) {
        return format(context, Calendar.getInstance());
    }

    public static String format(Context context, Calendar time) {
        return formatDate(context, time) + " " + formatDayOfWeek(context, time);
    }

    public static String formatDayOfWeek(Context context, Calendar c) {
        CharSequence[] dayOfWeekStrings = context.getResources().
                getTextArray(R.array.alarm_days_of_week_fullname);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the array needs seven entries
        // starting with Sunday.
        return (String) dayOfWeekStrings[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    private static String formatDate(Context context, Calendar time) {
        return context.getResources().getString(
                R.string.alarm_date,
                time.get(Calendar.MONTH) + 1 + "",
                time.get(Calendar.DAY_OF_MONTH) + "");
    }
}
