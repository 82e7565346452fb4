package cn.dradaria.redmagickyi.user.widget;

import android.content.Context;
import android.content.res.Resources;
import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;

import cn.dradaria.redmagickyi.R;

import java.util.Locale;

/**
 * Lunar (Chinese) calendar texts and conversions for the date picker, on
 * android.icu.util.ChineseCalendar. Lunar years are numbered like the solar year in which they
 * begin; months are 1 to 12, with a leap month repeating the number of the month before it.
 * Dates travel as yyyyMMdd strings. loadStrings must run before the texts are read.
 */
public class LunarCalendar {
    /** ChineseCalendar's EXTENDED_YEAR minus the solar year in which the lunar year begins. */
    private static final int EXTENDED_YEAR_OFFSET = 2637;

    public static String leapPrefix;
    public static String yearSuffix;
    public static String monthSuffix;
    public static String daySuffix;
    public static String[] solarMonthNames;
    private static String[] lunarMonthNames;
    private static String[] lunarDayNames;

    public static void loadStrings(Context context) {
        Resources res = context.getResources();
        leapPrefix = res.getString(R.string.nubia_lunar_leap_prefix);
        yearSuffix = res.getString(R.string.nubia_date_year_suffix);
        monthSuffix = res.getString(R.string.nubia_date_month_suffix);
        daySuffix = res.getString(R.string.nubia_date_day_suffix);
        solarMonthNames = res.getStringArray(R.array.nubia_solar_month_names);
        lunarMonthNames = res.getStringArray(R.array.nubia_lunar_month_names);
        lunarDayNames = res.getStringArray(R.array.nubia_lunar_day_names);
    }

    private static ChineseCalendar lunar(int year, int month, boolean leap, int day) {
        ChineseCalendar c = new ChineseCalendar();
        c.clear();
        c.set(Calendar.EXTENDED_YEAR, year + EXTENDED_YEAR_OFFSET);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.IS_LEAP_MONTH, leap ? 1 : 0);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    /** The month the year repeats as a leap month, or 0 when it has none. */
    public static int getLeapMonth(int year) {
        for (int month = 1; month <= 12; month++) {
            ChineseCalendar c = lunar(year, month, true, 1);
            if (c.get(Calendar.IS_LEAP_MONTH) == 1 && c.get(Calendar.MONTH) == month - 1) {
                return month;
            }
        }
        return 0;
    }

    /** Number of days (29 or 30) of a lunar month. */
    public static int getLunarMonthDays(int year, int month, boolean leap) {
        return lunar(year, month, leap, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** kind 1: the name of month n (1 to 12); kind 2: the name of day n (1 to 30). */
    public static String getLunarText(int n, int kind) {
        return kind == 1 ? lunarMonthNames[n - 1] : lunarDayNames[n - 1];
    }

    public static String toDateString(int year, int month, int day) {
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }

    /** {lunar year, month, 1 if leap month else 0, day} of a solar date. */
    public static int[] solarToLunar(int year, int month, int day) {
        GregorianCalendar solar = new GregorianCalendar(year, month - 1, day, 12, 0);
        ChineseCalendar c = new ChineseCalendar();
        c.setTimeInMillis(solar.getTimeInMillis());
        return new int[]{c.get(Calendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.IS_LEAP_MONTH), c.get(Calendar.DAY_OF_MONTH)};
    }

    /** The lunar month and day names of a solar yyyyMMdd date, e.g. "闰四月初五". */
    public static String formatLunarDate(String solarDate) {
        int[] l = solarToLunar(Integer.parseInt(solarDate.substring(0, 4)),
                Integer.parseInt(solarDate.substring(4, 6)), Integer.parseInt(solarDate.substring(6, 8)));
        return (l[2] == 1 ? leapPrefix : "") + getLunarText(l[1], 1) + getLunarText(l[3], 2);
    }

    /** The solar yyyyMMdd date of a lunar yyyyMMdd date (in the leap month when leap is set). */
    public static String convertDate(String lunarDate, boolean leap) {
        ChineseCalendar c = lunar(Integer.parseInt(lunarDate.substring(0, 4)),
                Integer.parseInt(lunarDate.substring(4, 6)), leap, Integer.parseInt(lunarDate.substring(6, 8)));
        c.set(Calendar.HOUR_OF_DAY, 12);
        GregorianCalendar solar = new GregorianCalendar();
        solar.setTimeInMillis(c.getTimeInMillis());
        return toDateString(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH) + 1, solar.get(Calendar.DAY_OF_MONTH));
    }
}
