/*
 * Static helpers that parse date-time strings in several fixed patterns into Calendar objects,
 * format Calendars and epoch millis back into strings, compute moments offset from now, and read
 * the default locale. Each parsing or formatting method builds its own SimpleDateFormat, so no
 * formatter is shared between calls or threads. The parsers return null on null input, and print
 * the stack trace and return null on unparsable input. The Calendar formatters return an empty
 * string for a null Calendar. Parsing uses the device's default zone and locale, and formatting
 * does too unless a TimeZone is passed.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import com.talletia.mifavor.weather.sdk.logger.LibLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeTools {
    private static final String DATE_FORMAT_MM_DD = "MM/dd";
    private static final String DATE_FORMAT_STRING_UI = "HH:mm";
    private static final String DATE_FORMAT_STRING_YMD = "yyyy-MM-dd";
    private static final String DATE_FORMAT_STRING_YMDHM = "yyyyMMddHHmm";
    private static final String DATE_FORMAT_STRING_YMD_HM = "yyyy-MM-dd HH:mm";
    private static final String DATE_FORMAT_STRING_YMD_HMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Upper-cases only the first character, under the default locale's rules, and keeps the rest:
     * "monday" becomes "Monday". An empty string throws StringIndexOutOfBoundsException from
     * substring(0, 1).
     */
    public static String captureWeekName(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Parses a seconds-precision timestamp and keeps only the clock part, so a time of 14:05:30
     * gives "14:05". A string that fails to parse gives "" rather than null.
     */
    public static String generateHourAndMinuteString(String str) {
        Calendar calendarFromTimeString_YMD_HMS = getCalendarFromTimeString_YMD_HMS(str);
        if (calendarFromTimeString_YMD_HMS != null) {
            return new SimpleDateFormat(DATE_FORMAT_STRING_UI).format(calendarFromTimeString_YMD_HMS.getTime());
        }
        return "";
    }

    /**
     * Only the calendar date is kept, read in the given zone. The same instant can therefore show
     * a different day than it would in the device's zone.
     */
    public static String generateTimeStringFromCalendar(Calendar calendar, TimeZone timeZone) {
        if (calendar != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_YMD);
            simpleDateFormat.setTimeZone(timeZone);
            return simpleDateFormat.format(calendar.getTime());
        }
        return "";
    }

    /**
     * The same as the method above, but it keeps only the 24-hour clock time in the given zone.
     */
    public static String generateTimeStringFromCalendar2(Calendar calendar, TimeZone timeZone) {
        if (calendar != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_UI);
            simpleDateFormat.setTimeZone(timeZone);
            return simpleDateFormat.format(calendar.getTime());
        }
        return "";
    }

    /**
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than fail,
     * for example month 13 becomes January of the next year. parse(String) also accepts trailing
     * text after a match. The result is in the default time zone.
     */
    public static Calendar getCalendarFromTimeString_YMD(String str) {
        if (str != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_YMD);
            try {
                Date parse = simpleDateFormat.parse(str);
                if (parse != null) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(parse);
                    return instance;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects the twelve-digit form with no separators: year, month, day, hour, minute.
     */
    public static Calendar getCalendarFromTimeString_YMDHM(String str) {
        if (str != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_YMDHM);
            try {
                Date parse = simpleDateFormat.parse(str);
                if (parse != null) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(parse);
                    return instance;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects the date and the minutes separated by a single space.
     */
    public static Calendar getCalendarFromTimeString_YMD_HM(String str) {
        if (str != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_YMD_HM);
            try {
                Date parse = simpleDateFormat.parse(str);
                if (parse != null) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(parse);
                    return instance;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This is the pattern that generateHourAndMinuteString relies on.
     */
    public static Calendar getCalendarFromTimeString_YMD_HMS(String str) {
        if (str != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING_YMD_HMS);
            try {
                Date parse = simpleDateFormat.parse(str);
                if (parse != null) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(parse);
                    return instance;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getCurrentTimeString() {
        // Month-day and time to the second in the default zone, with no year.
        return new SimpleDateFormat("MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    /**
     * Returns null for a null input, unlike the Calendar formatters, which return an empty string.
     * Otherwise it gives a two-digit month and day such as "07/04".
     */
    public static String getDateFromTimeMills(Long l) {
        if (l != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(l.longValue());
            return new SimpleDateFormat(DATE_FORMAT_MM_DD).format(instance.getTime());
        }
        return null;
    }

    /**
     * Only the day moves. The time of day stays at the current moment.
     */
    public static Calendar getDayAfter(int i) {
        Calendar instance = Calendar.getInstance();
        // Leniency carries overflow into the next month: day 30 + 3 in a
        // 31-day month gives day 2. A negative i moves backwards.
        instance.set(Calendar.DAY_OF_MONTH, instance.get(Calendar.DAY_OF_MONTH) + i);
        return instance;
    }

    public static String getDisplayNameOfWeek(Calendar calendar) {
        // The full localised day name.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * Returns the weekday name i days from today.
     */
    public static String getForecastWeekName(int i) {
        Calendar instance = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). If today is Friday (6) and i is 3, i2
        // is 9, which wraps to 2, Monday. One subtraction of 7 is enough only while i is at most
        // 7.
        int i2 = i + instance.get(Calendar.DAY_OF_WEEK);
        if (i2 > 7) {
            i2 -= 7;
        }
        // Only the weekday field is set. The name is read from it directly below.
        instance.set(Calendar.DAY_OF_WEEK, i2);
        String displayName = instance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        LibLogger.d("default city is null, update week info: %s", displayName);
        return displayName;
    }

    public static Calendar getHourAfter(int i) {
        Calendar instance = Calendar.getInstance();
        // 23:40 + 2 becomes 01:00 the next day. Seconds and
        // milliseconds keep their current values.
        instance.set(Calendar.HOUR_OF_DAY, instance.get(Calendar.HOUR_OF_DAY) + i);
        instance.set(Calendar.MINUTE, 0);
        return instance;
    }

    /**
     * The hour is 0 to 23, read in the given zone. -1 signals a null zone.
     */
    public static int getHourForCurrent(TimeZone timeZone) {
        if (timeZone != null) {
            Calendar instance = Calendar.getInstance(timeZone);
            instance.setTimeZone(timeZone);
            return instance.get(Calendar.HOUR_OF_DAY);
        }
        return -1;
    }

    /**
     * In 12-hour mode, hours 13 to 23 map to 1 to 11 (15 gives 3). Both 0 and 12 pass through
     * unchanged.
     */
    public static int getHourFormatValue(int i, Context context) {
        if (DateFormat.is24HourFormat(context)) {
            return i;
        }
        return i > 12 ? i - 12 : i;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Gives a string such as "en-US". A locale with no country yields a trailing "-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * The minute is 0 to 59, read in the given zone. -1 signals a null zone.
     */
    public static int getMinuteForCurrent(TimeZone timeZone) {
        if (timeZone != null) {
            Calendar instance = Calendar.getInstance(timeZone);
            instance.setTimeZone(timeZone);
            return instance.get(Calendar.MINUTE);
        }
        return -1;
    }

    /**
     * Returns the full localised weekday name for an epoch-millis instant, or null for a null
     * input.
     */
    public static String getWeekFromTimeMills(Long l) {
        String displayNameOfWeek;
        if (l != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(l.longValue());
            displayNameOfWeek = getDisplayNameOfWeek(instance);
            // The first letter is capitalised only when the default country is RU, matched
            // case-insensitively. Every other locale gets the name exactly as Calendar returns it.
            if ("RU".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                return captureWeekName(displayNameOfWeek);
            }
        } else {
            displayNameOfWeek = null;
            return displayNameOfWeek;
        }
        return displayNameOfWeek;
    }

    public static boolean isChinese() {
        // Matches the language code only, so every "zh" region counts.
        return "zh".equals(getLanguage());
    }
}
