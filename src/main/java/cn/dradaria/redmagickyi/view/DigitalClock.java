/*
 * Shows the current time in a child text view, with a separate AM/PM label that appears only in 12
 * hour mode. onFinishInflate builds the label helper, the calendar and the format, so updateTime
 * and updateFormat depend on inflation having finished first. While live, attaching registers a
 * receiver for minute ticks, manual time changes and time zone changes, and every broadcast
 * redraws the text; detaching unregisters it. When live is false no receiver is registered, and
 * the calendar keeps whatever time it already holds.
 */
package cn.dradaria.redmagickyi.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * @description: 电子钟
 **/
public class DigitalClock extends RelativeLayout {
    /**
     * The application context is used for registering, unregistering and reading the 12/24 hour
     * setting, so registration and unregistration always go through the same context.
     */
    private Context context;
    /**
     * @description: 时间文本
     */
    private TextView timeView;
    /**
     * Read by onAttachedToWindow and onDetachedFromWindow, so setLive must be called before attach
     * to decide whether a receiver is registered.
     */
    private boolean live = true;
    private boolean notSetDefaultTime = true; //附加到窗口时是否立即刷新时间
    /**
     * Created on the constructing thread; it is passed to registerReceiver so onReceive runs there
     * and touches views on that thread.
     */
    private final Handler handler = new Handler();
    private Calendar calendar;
    private String format;
    private AmPmHelper amPmHelper;
    /**
     * Keeps a repeated attach or detach from registering or unregistering the receiver a second
     * time.
     */
    private boolean attached;

    public DigitalClock(Context context) {
        this(context, null);
        this.context = context.getApplicationContext();
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
    }

    /**
     * @description: 设置时间文本
     */
    public void updateTime() {
        // Only a live clock reloads the system time; otherwise the calendar's existing value is
        // formatted again.
        if (live) {
            // Compute time.
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        // Example: at 14:05 the pattern "HH:mm" gives "14:05" and "h:mm" gives "2:05", and the
        // label then shows the PM string.
        timeView.setText(DateFormat.format(format, calendar));
        amPmHelper.setAmPmText(calendar.get(Calendar.AM_PM) == Calendar.AM);
    }

    /**
     * @description: 根据系统的 12/24 小时制决定上午/下午标签是否显示
     */
    public void updateFormat() {
        // The user's system setting is read on every call, so calling this again after that
        // setting changes switches the pattern.
        boolean k24Format = DateFormat.is24HourFormat(context);
        String mFormat = k24Format ? "HH:mm" : "h:mm";
        format = mFormat;
        // The label is shown only for the 12 hour pattern, because 24 hour text already tells
        // morning from afternoon.
        amPmHelper.setAmPmVisible(mFormat.equals("h:mm"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.attached) {
            this.attached = true;
            if (this.live) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.TIME_TICK");
                filter.addAction("android.intent.action.TIME_SET");
                filter.addAction("android.intent.action.TIMEZONE_CHANGED");
                // A null permission means senders need no permission; the handler argument picks
                // the thread on which onReceive runs.
                context.registerReceiver(timeReceiver, filter, null, handler);
            }

            // Defaults to true, so the text is filled as soon as the view attaches instead of
            // staying empty until the next minute tick.
            if ( notSetDefaultTime) {
                updateTime();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
            Drawable drawable = getBackground();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }

            if (live) {
                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException; it is caught and ignored so detaching continues.
                    context.unregisterReceiver(timeReceiver);
                } catch (IllegalArgumentException localIllegalArgumentException) {
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must exist among the inflated children, because updateTime and updateFormat use
        // these views without null checks.
        this.timeView = findViewById(R.id.tv_time);
        this.amPmHelper = new AmPmHelper(this);
        // getInstance takes the default time zone at this moment; the receiver replaces the
        // instance when the zone changes.
        this.calendar = Calendar.getInstance();
        updateFormat();
    }

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (live && intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                // A fresh instance picks up the new default zone; keeping the old one would go on
                // formatting in the previous zone.
                calendar = Calendar.getInstance();
            }

            updateTime();
        }
    };

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setNotSetDefaultTime(boolean notSetDefaultTime) {
        this.notSetDefaultTime = notSetDefaultTime;
    }

    private static class AmPmHelper {
        private final TextView amPmView;

        AmPmHelper(View view) {
            this.amPmView = view.findViewById(R.id.tv_am_pm);
        }

        private void setAmPmVisible(boolean visible) {
            this.amPmView.setVisibility(visible ? VISIBLE : GONE);
        }

        private void setAmPmText(boolean isAm) {
            // The strings come from the default locale's symbols, with index 0 for AM and index 1
            // for PM.
            String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
            this.amPmView.setText(isAm ? amPmStrings[0] : amPmStrings[1]);
        }
    }
}
