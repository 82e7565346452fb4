/*
 * Shows an alert dialog for picking a date, which can show and return either Gregorian or Chinese
 * lunar dates; lunar support is offered only when the device language is Chinese. The constructor
 * inflates the layout, starts the DatePickerView on the given date with a solar title, and wires
 * two inner listeners. DateChangeListener rebuilds the title and sets the picker's lunar flag on
 * every wheel change, and ButtonClickListener saves the lunar switch and reports the choice on
 * confirm. In lunar mode the confirmed wheel values pass through LunarCalendar.convertDate and
 * parseDate before OnDateSetListener is called. The lunar switch is kept in SharedPreferences
 * across dialogs, and the year bounds and locale flag are static, so every instance shares them.
 */
package cn.dradaria.redmagickyi.user.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.app.CommonAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LunarDatePickerDialog extends CommonAlertDialog {

    /**
     * Static, so each new dialog overwrites it for all instances; it is set from the configured
     * language in the constructor.
     */
    private static boolean isChineseLocale;
    /**
     * Year bounds shared by every dialog; setYearRange rewrites these and DatePickerView's own
     * copies.
     */
    public static int minYear = 1970;
    public static int maxYear = 2037;
    private final DatePickerView datePicker;
    private final OnDateSetListener dateSetListener;
    /**
     * Copies of the picker wheels, refreshed by DateChangeListener and by confirmSelection; month
     * and dayOfMonth hold raw wheel values, which are not always calendar numbers.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private String yearSuffix;
    private String monthSuffix;
    private String daySuffix;
    /**
     * Starting date from the caller, with initMonth stored 1-based, so a caller month of 0 becomes
     * 1.
     */
    private int initYear;
    private int initMonth;
    private int initDay;
    private String lunarDate;
    /**
     * Filled by parseDate from the yyyyMMdd string that the lunar-to-solar conversion returns.
     */
    private int parsedYear;
    private int parsedMonth;
    private int parsedDay;
    /**
     * Chooses lunar or solar titles and confirmation; it is loaded from preferences for Chinese
     * locales and saved when the positive button is pressed.
     */
    private boolean lunarMode = false;
    private TextView lunarTextView;
    private View lunarLayout;
    private boolean initialized = false;

    private ButtonClickListener buttonListener;
    private DateChangeListener dateChangeListener;

    public LunarDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        this(context, 0, listener, year, month, day);
    }

    public LunarDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
        super(context, theme);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        dateSetListener = listener;
        Context conText = getContext();

        detectChineseLocale(context);

        LayoutInflater inflater = (LayoutInflater) conText
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nubia_date_picker_dialog, null);
        setView(view);

        lunarLayout = view.findViewById(R.id.nubia_lunar_date_layout);
        datePicker = (DatePickerView) view.findViewById(R.id.nubia_date_picker_view);
         lunarTextView = (TextView) view.findViewById(R.id.nubia_lunar_textview);
        lunarTextView.setText(R.string.nubia_lunar);
        lunarTextView.setVisibility(View.VISIBLE);
        if(!isChineseLocale){
            setLunarLayoutVisible(false);
        }
          lunarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The listener must exist before updateDatePicker hands it to datePicker.init below.
        if (dateChangeListener == null) {
            dateChangeListener = new DateChangeListener();
        }
        // Runs before updateDatePicker builds the first title.
        loadLunarStrings();

        initYear = year;
        initMonth = month + 1;
        initDay = day;

        // lunarMode is still false here, so the picker always starts with the solar title; a saved
        // lunar preference, read below, only shows once a wheel changes.
        updateDatePicker();

        if (buttonListener == null) {
            buttonListener = new ButtonClickListener();
        }
            setButton(DialogInterface.BUTTON_POSITIVE, conText.getText(android.R.string.yes), buttonListener);
            setButton(DialogInterface.BUTTON_NEGATIVE, conText.getText(android.R.string.cancel), buttonListener);

        if(isChineseLocale){
            lunarMode = isLunarModeOn();
        }

    }

    /**
     * month and day are 1-based wheel positions. In a year with a leap month, the wheel holds one
     * extra month right after it, so every later position shifts back by one. Example with
     * leapMonth 4: position 3 is month 3, position 5 is the leap fourth month shown with
     * leapPrefix, and position 6 is month 5.
     */
    private void setLunarTitle(int year, int month, int day) {
        int leapMonth = LunarCalendar.getLeapMonth(year);
        int oldMonth;
        String monthStr;
        if (leapMonth > 0) {
            if (month == leapMonth + 1) {
                oldMonth = month - 1;
                monthStr = LunarCalendar.leapPrefix + LunarCalendar.getLunarText(oldMonth, 1);
            } else if (month > leapMonth + 1) {
                oldMonth = month - 1;
                monthStr = LunarCalendar.getLunarText(oldMonth, 1);
            } else {
                monthStr = LunarCalendar.getLunarText(month, 1);
            }
        } else {
            monthStr = LunarCalendar.getLunarText(month, 1);
        }
        lunarDate = LunarCalendar.toDateString(year, month, day);
        String dateText = LunarCalendar.formatLunarDate(lunarDate);
        String dayStr = LunarCalendar.getLunarText(day, 2);
        setTitle(getContext().getResources().getString(R.string.nubia_date_lunar_title, year, monthStr, dayStr, dateText));
    }

    private void detectChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Any locale whose language is zh enables lunar support, whatever its country.
        isChineseLocale = locale.getLanguage().endsWith("zh");
    }

    /**
     * Expects yyyyMMdd: the first four characters are the year, the next two the month and the
     * next two the day. Shorter or non-numeric input throws, and confirmSelection catches that.
     */
    private void parseDate(final String dateString) {
        parsedYear = Integer.parseInt(dateString.substring(0, 4));
        parsedMonth = Integer.parseInt(dateString.substring(4, 6));
        parsedDay = Integer.parseInt(dateString.substring(6, 8));
    }
    private void setSolarTitle(int year, int month, int day) {
        String solarDate = LunarCalendar.toDateString(year, month, day);
        String lunarDate = LunarCalendar.formatLunarDate(solarDate);
        // month is 1-based here, so month 1 reads solarMonthNames[0].
        String monthStr = LunarCalendar.solarMonthNames[month - 1];
        setTitle(getContext().getResources().getString(R.string.nubia_date_solar_title, year, monthStr, day, lunarDate));
    }

    private void updateDatePicker() {
        //zhongguoyongfa without lunarmode
        if((isChineseLocale && !lunarMode) || !isChineseLocale ){
            setSolarTitle(initYear, initMonth, initDay);
            // The picker takes a 0-based month, so the 1-based initMonth is shifted back.
            datePicker.init(initYear, initMonth - 1, initDay, dateChangeListener);
        }
    }

    /**
     * Reports nothing when no listener is set. Lunar selections are converted to solar first; if
     * the conversion or parsing throws, the method returns without calling the listener.
     */
    private void confirmSelection() {
        if (dateSetListener != null) {
            datePicker.clearFocus();
            // The picker shows lunar values only once a date change has switched it.
            if (datePicker.lunarMode) {
                year = datePicker.getYear();
                month = datePicker.getMonth();
                dayOfMonth = datePicker.getDayOfMonth();
                try {
                    int leapMonth = LunarCalendar.getLeapMonth(year);
                    boolean leapDay = false;
                    boolean hasLeapMonth = leapMonth == 0 ? false : true;
                    String monthDisplay = datePicker.getMonthWheelView().getDisplayedValues()[month];
                    if (monthDisplay.startsWith(LunarCalendar.leapPrefix)) {
                        leapDay = true;
                    }
                    // The wheel index already counts the leap month from it onwards
                    if (!hasLeapMonth || month < leapMonth) {
                        month = month + 1;
                    }
                    // The day wheel is 0-based in lunar mode, hence the +1.
                    lunarDate = LunarCalendar.toDateString(year, month, dayOfMonth + 1);
                    String convertDate = LunarCalendar.convertDate(lunarDate, leapDay);
                    parseDate(convertDate);
                } catch(Exception e) {
                    return;
                }
                // Both branches hand the listener a 0-based month.
                dateSetListener.onDateSet(datePicker, parsedYear, parsedMonth - 1, parsedDay);
            } else {
                dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth() - 1, datePicker.getDayOfMonth());
            }
        }
    }

    /**
     * Saves the switch only for Chinese locales, where isLunarModeOn reads it back when the next
     * dialog is built.
     */
    private void saveLunarSwitch() {
        if(!isChineseLocale){
            return;
        }
        Context context = getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("datePickerSwitch", Context.MODE_PRIVATE).edit();
        editor.putBoolean("switchState", lunarMode);
        editor.apply();
    }

    private void loadLunarStrings() {
        LunarCalendar.loadStrings(getContext());

        yearSuffix = LunarCalendar.yearSuffix;
        monthSuffix = LunarCalendar.monthSuffix;
        daySuffix = LunarCalendar.daySuffix;
    }

    /**
     * Example: start 1990 and end 1992 give the displayed values 1990, 1991 and 1992, with the
     * wheel bounded to that range. The static bounds change for every dialog and picker, not just
     * this one.
     */
    public void setYearRange(int start, int end) {
        List<String> years = new ArrayList<String>();
        for (int i = start; i <= end; i++) {
            years.add("" + i);
        }
        String[] values = years.toArray(new String[0]);
        minYear = start;
        maxYear = end;
        DatePickerView.minYear = start;
        DatePickerView.maxYear = end;
        datePicker.getYearWheelView().setDisplayedValues(values);
        datePicker.getYearWheelView().setMinValue(start);
        datePicker.getYearWheelView().setMaxValue(end);
    }

    /**
     * Only changes the flag: the title and picker switch on the next date change, and the value is
     * saved on confirm.
     */
    public void setLunarMode(boolean lunar) {
        this.lunarMode = lunar;
    }

    public boolean isLunarModeOn() {
        Context context = getContext();
        SharedPreferences sp = context.getSharedPreferences("datePickerSwitch", Context.MODE_PRIVATE);
        // Defaults to solar when nothing has been saved.
        return sp.getBoolean("switchState", false);
    }

    public void setLunarLayoutVisible(boolean isShow) {
        lunarLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the picker state that onSaveInstanceState stored under the same PICKER key.
        datePicker.onRestoreInstanceState(savedInstanceState.getParcelable("PICKER"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putParcelable("PICKER", datePicker.onSaveInstanceState());
        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class ButtonClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Saving first keeps the chosen mode even when confirmSelection returns early
                    // on a failed conversion.
                    saveLunarSwitch();
                    confirmSelection();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    private class DateChangeListener implements DatePickerView.OnDateChangedListener {
        @Override
        public void onDateChanged(DatePickerView view, int newYear, int newMonth, int newDay) {
            year = datePicker.getYear();
            month = datePicker.getMonth();
            dayOfMonth = datePicker.getDayOfMonth();
            if(lunarMode) {
                datePicker.lunarMode = true;
                setLunarTitle(year, month + 1, dayOfMonth + 1);
                datePicker.setDayLabelVisible(false);
            } else if(isChineseLocale) {
                datePicker.lunarMode = false;
                setSolarTitle(year,month,dayOfMonth);
                datePicker.setDayLabelVisible(true);
            } else {
                setSolarTitle(year,month,dayOfMonth);
            }
        }
    }

    /**
     * month is 0-based, as confirmSelection delivers it in both modes.
     */
    public interface OnDateSetListener {
        public void onDateSet(DatePickerView view, final int year, final int month,
                              final int dayOfMonth);
    }
}
