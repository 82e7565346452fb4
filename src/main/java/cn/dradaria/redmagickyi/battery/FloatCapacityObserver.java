/*
 * Tracks charging state and produces a battery capacity in hundredths of a percent (0 to 10000)
 * that keeps rising smoothly while the device charges. A battery-changed receiver, registered by
 * startObserver, records the whole-percent level and plug transitions; a fresh plug-in resets the
 * calculator and starts run(), which every 500 ms on a private HandlerThread reads the charger
 * nodes, derives the charge type and posts changes to the listener on callbackHandler.
 * readNodeRunnable polls the calculator's node capacity on the same thread, and getCapacity
 * returns the calculator's smoothed value. The constructor picks the single or double calculator
 * once, from the battery_type node. stopObserver saves getCapacity through PreferenceHelper so
 * that a later plug-in at the same whole percent resumes from it, and stopThread ends the worker
 * thread.
 */
package cn.dradaria.redmagickyi.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.redmagickyi.util.PreferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/* package */ class FloatCapacityObserver implements CapacityObserver, Runnable {

    /**
     * Used for registering the receiver, the class loader in getSystemProperty, PreferenceHelper
     * and the screen-rate setting.
     */
    private Context context;

    /**
     * Supplies CURRENT_NOW and STATUS; the code negates CURRENT_NOW everywhere, so a positive
     * value is treated as charging current.
     */
    private BatteryManager batteryManager;

    /* callback invoked when fast charge type changes */
    private CapacityListener listener;

    /* handler to execute the callback function */
    private Handler callbackHandler;

    /**
     * Runs on handlerThread and carries run(), readNodeRunnable, the priority change and the 10 s
     * MSG_NEED_READ_CHARGE_NOTE timer; stopThread sets it to null, so most posting code checks it
     * first.
     */
    private Handler workHandler;

    private HandlerThread handlerThread;

    /**
     * Checked once at construction; when the node is not readable, usb_real_type is never read and
     * usbChargeType stays at its reset value.
     */
    private final boolean usbRealTypeExists;

    /**
     * Calls android.os.SystemProperties.get through reflection; any exception, such as the class
     * or method not being found, leaves defaultValue as the result.
     */
    public String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Gates the run() loop: it is set only by handleBatteryChanged on a plug-in transition and
     * cleared by the receiver on unplug and by stopObserver.
     */
    private boolean pluggedIn;

    /**
     * -1 means not charging, 0 means charging with no fast type, and 1 or 2 come from the
     * calculator; isFastCharging and the listener treat any value of 1 or more as fast.
     * DoubleBatteryCapacity reads it to choose its step speed.
     */
    private int fastChargeType;

    /**
     * Last value returned by the calculator's getCapacity, in hundredths of a percent.
     */
    private int fastBatteryLevel;

    /**
     * Whole percent from the broadcast or the capacity node; both calculators raise node readings
     * to at least batteryLevel * 100.
     */
    private int batteryLevel;

    private boolean debugEnabled;       /* switch for debug log           */

    private boolean resetPluggedIn;     /* when just plugged in           */

    /**
     * True while observing; when false, readNodeRunnable skips polling and run() updates the
     * charge type only during the 10 s window after a plug-in.
     */
    private boolean showChargeView;

    /**
     * Set when the battery_type line contains the character '2'; it also picks which capacity node
     * a calculator reads.
     */
    private boolean doubleBatteryMode;

    /**
     * Values are in hundredths of a percent. getCapacity reads and records the raw node value,
     * getHighPrecisionCapacity moves a smoothed value toward it, reset marks a fresh plug-in, and
     * getChargeType turns the charger class and current into a charge type.
     */
    interface CapacityCalculator {
        int getHighPrecisionCapacity();

        void reset();

        int getChargeType(boolean is120w, int currentNow, boolean isPluggedIn);

        int getCapacity(boolean isShowChargeView);
    }

    /**
     * Fixed in the constructor and never replaced.
     */
    private CapacityCalculator capacityCalculator;

    /* vdm values reported by the charger node */
    private static final String VDM_NONE   = "nubia_none";
    private static final String VDM_65W    = "nubia_65w";
    private static final String VDM_120W    = "nubia_120w";
    /**
     * In updateFastChargeType the 165W value is compared after lowercasing both sides, while the
     * other three must match exactly.
     */
    private static final String VDM_165W    = "nubia_165W";

    /**
     * Mapped to USB_CHARGE_TYPE_* codes in updateFastChargeType; any other string, and a failed
     * read, maps to USB_CHARGE_TYPE_UNKNOWN.
     */
    private static final String USB_REAL_TYPE_PD_PPS = "PD_PPS";
    private static final String USB_REAL_TYPE_SDP = "SDP";
    private static final String USB_REAL_TYPE_BRICK_ID = "BrickID";
    private static final String USB_REAL_TYPE_WIRELESS = "WIRELESS";
    private static final String USB_REAL_TYPE_UNKNOWN= "Unknown";

    private static final int USB_CHARGE_TYPE_UNKNOWN = 0;
    private static final int USB_CHARGE_TYPE_NORMAL = 1;
    private static final int USB_CHARGE_TYPE_WIRELESS = 2;
    private static final int USB_CHARGE_TYPE_USB = 3;
    private static final int USB_CHARGE_TYPE_PD = 4;

    /**
     * Read only by getCurrentPluggedDevice for the log line in updateFastChargeType.
     */
    private int usbChargeType;

    /**
     * Written under synchronized (this) in startObserver and stopObserver, so a second start or
     * stop is ignored; readNodeRunnable reads it without the lock.
     */
    private boolean observing;

    /**
     * True for 10 s after each plug-in, so run() updates the charge type even while showChargeView
     * is false.
     */
    private boolean needReadChargeNote;

    /**
     * Sent with a 10000 ms delay by handleBatteryChanged; its arrival closes the window opened by
     * needReadChargeNote.
     */
    private static final int MSG_NEED_READ_CHARGE_NOTE = 1;

    /**
     * Returns false, so the Handler still passes each message to its own handleMessage.
     */
    private Handler.Callback workCallback;

    private BroadcastReceiver batteryReceiver;

    /**
     * Only builds state and starts the worker thread; nothing is polled or registered until
     * startObserver is called.
     */
    public FloatCapacityObserver(Context context, Handler callbackHandler,
                                 CapacityListener listener) {

        usbRealTypeExists = new File("/sys/class/qcom-battery/usb_real_type").canRead();

        // Turns on all debug logging, including the notifyObserver calls in readNodeRunnable and
        // updateFastChargeType.
        debugEnabled = true;

        // Starts at 0, not -1, so the first update that finds no charging changes it to -1 and
        // notifies the listener.
        fastChargeType = 0;

        usbChargeType = USB_CHARGE_TYPE_UNKNOWN;

        observing = false;

        needReadChargeNote = false;


        // Removes any queued copy of itself first, so repeated posts still leave a single 500 ms
        // loop. Each call to getCapacity also records the node value and a current sample, which
        // getHighPrecisionCapacity depends on.
        readNodeRunnable = new Runnable() {
            @Override
            public void run() {
                if (workHandler != null) {
                    workHandler.removeCallbacks(readNodeRunnable);
                }
                Log.i("BatteryCapacityObserver","readNode");
                if (observing) {
                    if (showChargeView) {
                        int capacity = capacityCalculator.getCapacity(showChargeView);
                        if (capacity != fastBatteryLevel) {
                            fastBatteryLevel = capacity;
                            if (debugEnabled) {
                                notifyObserver();
                            }
                        }
                    }
                }
                // Reschedules whether or not observing is true, so this loop ends only when
                // stopThread removes the handler's callbacks.
                if (workHandler != null) {
                    workHandler.postDelayed(readNodeRunnable, 500L);
                }
            }
        };

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Level is converted to percent: for example, level 90 with scale 200 gives 45.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                batteryLevel = (level * 100) / scale;
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Any nonzero plug source counts as plugged.
                    boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                    if (!pluggedIn && plugged) {
                        // While unplugged, a broadcast reporting a plug source counts as a fresh
                        // plug-in: it resets the calculator, opens the 10 s charge-node window and
                        // starts run(). While plugged in, a broadcast without a plug source clears
                        // pluggedIn; other broadcasts only update batteryLevel.
                        handleBatteryChanged(true, true);
                    } else if (pluggedIn && !plugged) {
                        // pluggedIn is cleared first, so the next run() pass stops the loop
                        // instead of rescheduling it.
                        pluggedIn = false;
                        handleBatteryChanged(false, false);
                    }
                }
            }
        };

        this.workCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_NEED_READ_CHARGE_NOTE:
                        Log.i("BatteryCapacityObserver","MSG_NEED_READ_CHARGE_NOTE : " + needReadChargeNote);
                        // Clears needReadChargeNote when the 10 s message arrives, so run() stops
                        // reading the charger nodes unless showChargeView is set.
                        needReadChargeNote = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        };

        this.context = context;
        this.callbackHandler = callbackHandler;
        this.listener = listener;
        this.batteryManager = context.getSystemService(BatteryManager.class);

        String battery_type = readNodeLine("/sys/class/qcom-battery/battery_type");
        // A failed read returns null and selects the single-battery calculator.
        doubleBatteryMode = battery_type != null && battery_type.contains("2");
        if(doubleBatteryMode){
            this.capacityCalculator = new DoubleBatteryCapacity();
        }else{
            this.capacityCalculator = new SingleBatteryCapacity();
        }

        // All polling, node reads and the 10 s timer run on this thread, away from the caller's
        // and callbackHandler's threads.
        handlerThread = new HandlerThread("CapacityObserver");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper(), workCallback);
        // Posted to the worker so that setThreadPriority, which has no thread id here, applies to
        // the worker thread itself.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            }
        });
    }

    /**
     * The caller always passes true for the plugged-in flag.
     */
    private int readChargeType(boolean is120w ,int currentNow ,boolean ispluggedIn){
        return this.capacityCalculator.getChargeType(is120w,currentNow,ispluggedIn);
    }

    private void logReadNote(String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("time=");
        sb.append(System.currentTimeMillis());
        sb.append(" ");
        sb.append("read note  ");
        sb.append("mFastBatteryLevel=").append(fastBatteryLevel).append("\n");
        Log.i(tag, sb.toString());
    }

    /* read the first line of the system node at path */
    private static String readNodeLine(String path) {
        // Returns the first line without its terminator, or null when the file cannot be opened or
        // is empty; errors are logged rather than thrown.
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            line = reader.readLine();
        } catch (Exception e) {
            Log.e("BatteryCapacityObserver","read node fail", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Only logs the current fast level; nothing is delivered to the listener here.
     */
    private void notifyObserver() {
        logReadNote("BatteryCapacityObserver");
    }

    /**
     * Called from run() on the worker thread. It decides whether the device is charging,
     * classifies the charger from the vdm node, and notifies the listener only when the resulting
     * type differs from fastChargeType.
     */
    private void updateFastChargeType() {
        int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) * -1;
        int status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);

        boolean isCharging = false;
        int chargeType = 0;
        // Charging needs pluggedIn plus a CHARGING or FULL status, or any positive current.
        if (pluggedIn && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL || currentNow > 0)) {
            isCharging = true;
        }
         String vdm = readNodeLine("/sys/class/qcom-battery/charger_vdm");
        // A vdm line matching none of the constants leaves chargeType at 0. With
        // SingleBatteryCapacity both fast branches return 1; with DoubleBatteryCapacity 120W and
        // 165W give 2 and 65W gives 1.
        if (isCharging && vdm != null && vdm.length() > 0) {
            if (TextUtils.equals(VDM_120W, vdm) || TextUtils.equals(VDM_165W.toLowerCase(), vdm.toLowerCase())) {
                chargeType = readChargeType(true,currentNow,true);
            } else if (TextUtils.equals(VDM_65W, vdm)) {
                chargeType = readChargeType(false,currentNow,true);
            } else if (TextUtils.equals(VDM_NONE, vdm)) {
                chargeType = 0;
            }
        }

        if (usbRealTypeExists) {
            String type = readNodeLine("/sys/class/qcom-battery/usb_real_type");
            int usbType;
            // A null read is mapped to an empty string, because a string switch on null would
            // throw; the empty string falls to default.
            switch (type == null ? "" : type) {
                case USB_REAL_TYPE_PD_PPS:
                    usbType = USB_CHARGE_TYPE_PD;
                    break;
                case USB_REAL_TYPE_BRICK_ID:
                    usbType = USB_CHARGE_TYPE_NORMAL;
                    break;
                case USB_REAL_TYPE_SDP:
                    usbType = USB_CHARGE_TYPE_USB;
                    break;
                case USB_REAL_TYPE_WIRELESS:
                    usbType = USB_CHARGE_TYPE_WIRELESS;
                    break;
                case USB_REAL_TYPE_UNKNOWN:
                    usbType = USB_CHARGE_TYPE_UNKNOWN;
                    break;
                default:
                    usbType = USB_CHARGE_TYPE_UNKNOWN;
                    break;
            }
            if (usbType != usbChargeType) {
                usbChargeType = usbType;
            }
        }
        // Not charging always yields -1, whatever the vdm node says.
        int fastType = isCharging ? chargeType : -1;
        Log.d("BatteryCapacityObserver", "on fastChargeType changed, fastChargeType = " + fastType + ", mFastChargeType = " + this.fastChargeType + ", isCharging = " + isCharging + ", vdm = " + vdm);
        if (fastType != fastChargeType) {
            fastChargeType = fastType;
            // The posted task reads fastChargeType when it runs, not when it is posted, so a later
            // change made before it runs is what the listener sees. It also refreshes
            // fastBatteryLevel on the callback thread.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        int capacity = capacityCalculator.getCapacity(showChargeView);
                        fastBatteryLevel = capacity;
                        listener.onFastChargeChanged(fastChargeType >= 1, fastChargeType);
                    }
                }
            });
            if (debugEnabled) {
                notifyObserver();
            }

            Log.i("BatteryCapacityObserver",
                    "fastChargeType= " + getFastChargeTypeName()+ " pluggedInDevice= " + getCurrentPluggedDevice() + " status= " + getStatusName(status) + " vdm= " + vdm + " currentNow= " + currentNow + " isCharging= " + isCharging + " mIsPluggedIn= " + pluggedIn);
        }
    }

    /**
     * Uses elapsedRealtime, which keeps counting during sleep, so the calculators' time deltas
     * include suspended periods.
     */
    private long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Maps the BatteryManager status codes 2 to 5; every other value is "Unknown".
     */
    public String getStatusName(int i) {
        if (i == 2) {
            return "CHARGING";
        }else if (i == 3) {
            return "DISCHARGING";
        }else if (i == 4) {
            return "NOT_CHARGING";
        } else if (i != 5) {
            return "Unknown";
        } else {
            return "FULL";
        }
    }

    /**
     * Names fastChargeType for logging: -1 and values above 2 give "Unknown".
     */
    public String getFastChargeName(int type) {
        if (type == 0) {
            return "AC";
        } else if (type == 1 ) {
            return "65w";
        } else if (type != 2) {
            return "Unknown";
        } else {
            return "120W";
        }
    }

    /**
     * Names the USB_CHARGE_TYPE_* codes for logging; USB_CHARGE_TYPE_UNKNOWN and any other code
     * give "Unknown".
     */
    public String getPluggedDeviceName(int i) {
        if (i == USB_CHARGE_TYPE_NORMAL) {
            return "Normal";
        } else if (i == USB_CHARGE_TYPE_WIRELESS) {
            return "WIRELESS";
        } else if (i == USB_CHARGE_TYPE_USB) {
            return "USB";
        } else if (i != USB_CHARGE_TYPE_PD) {
            return "Unknown";
        } else {
            return "PD";
        }
    }

    /**
     * Refreshes fastBatteryLevel with getCapacity(false): on callbackHandler for the single
     * calculator, and on the caller's thread otherwise. With false, the double calculator lifts
     * its smoothed value up to a changed node value.
     */
    @Override
    public void setShowChargeView(boolean isShow) {
        this.showChargeView = isShow;
        if(this.capacityCalculator != null && this.capacityCalculator instanceof SingleBatteryCapacity
                && callbackHandler != null){
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    fastBatteryLevel = capacityCalculator.getCapacity(false);
                }
            });
        }else{
            fastBatteryLevel = capacityCalculator.getCapacity(false);
        }
    }

    /**
     * Called as (true, true) on plug-in and (false, false) on unplug. A reset restarts the
     * calculator and the 10 s window; the earlier message is removed, so only one is ever pending.
     */
    public void handleBatteryChanged(boolean isRest, boolean isPlugged) {
        if (isRest) {
            resetPluggedIn = true;
            this.capacityCalculator.reset();
            needReadChargeNote = true;
            workHandler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            workHandler.sendEmptyMessageDelayed(MSG_NEED_READ_CHARGE_NOTE, 10000);
        }
        // On unplug the window is closed, both types are cleared, and the listener is told that
        // fast charging is off.
        if (!isPlugged) {
            needReadChargeNote = false;
            workHandler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            fastChargeType = -1;
            usbChargeType = USB_CHARGE_TYPE_UNKNOWN;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFastChargeChanged(false, fastChargeType);
                    }
                }
            });
        } else if (pluggedIn != isPlugged) {
            // The run() loop is restarted only on a real false-to-true change of pluggedIn;
            // removeCallbacks keeps a single loop queued.
            pluggedIn = isPlugged;
            Handler handler = this.workHandler;
            if (handler != null) {
                handler.removeCallbacks(this);
                this.workHandler.postDelayed(this, 500);
            }
        }
    }

    /**
     * True for charge types 1 and 2, false for -1 and 0.
     */
    @Override
    public boolean isFastCharging() {
        return fastChargeType >= 1;
    }

    @Override
    public void startObserver() {
        // Calls made while already observing do nothing.
        synchronized (this) {
            if (!this.observing) {
                this.observing = true;
                this.showChargeView = true;
                // The capacity node read is posted to the worker; onReceive below runs at once on
                // the caller's thread, so this read overwrites the broadcast's level afterwards. A
                // missing or non-numeric line is caught and only logged.
                File file = new File("/sys/class/power_supply/battery/capacity");
                if (file.exists() && file.canRead() && this.workHandler != null) {
                    this.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String readNodeLine = FloatCapacityObserver.readNodeLine("/sys/class/power_supply/battery/capacity");
                                batteryLevel = Integer.valueOf(readNodeLine);
                            } catch (Exception e) {
                                Log.w("BatteryCapacityObserver","mBatteryLevel init err");
                            }
                        }
                    });
                }
                Intent intent = this.context.registerReceiver(batteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // The sticky broadcast returned by registerReceiver is handled at once, so a
                // device already plugged in goes through the plug-in reset without waiting for a
                // new broadcast.
                this.batteryReceiver.onReceive(this.context, intent);
                if (this.workHandler != null) {
                    this.workHandler.post(this.readNodeRunnable);
                }
                Log.i("BatteryCapacityObserver","FloatCapacityObserver startObserver");
            }
        }
    }

    @Override
    public void stopObserver() {
        Log.i("BatteryCapacityObserver","FloatCapacityObserver stopObserver");
        synchronized (this) {
            if (this.observing) {
                this.observing = false;
                this.showChargeView = false;
                this.pluggedIn = false;
                this.fastChargeType = -1;
                this.usbChargeType = USB_CHARGE_TYPE_UNKNOWN;
                // The value saved here is what both calculators reuse at the next plug-in when its
                // whole percent equals batteryLevel; for example, a saved 4567 at level 45 resumes
                // at 4567.
                PreferenceHelper.savePowerChargeInfo(this.context, getCapacity());
                try {
                    this.context.unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Each call may advance the calculator's smoothed value: DoubleBatteryCapacity moves one step
     * every speedWalve calls, so its rise rate depends on how often this is called.
     */
    @Override
    public int getCapacity() {
        return this.capacityCalculator.getHighPrecisionCapacity();
    }

    /**
     * Quits the looper and drops every queued callback and message; afterwards null checks keep
     * run() and readNodeRunnable from rescheduling.
     */
    @Override
    public void stopThread() {
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        Handler handler = this.workHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.handlerThread = null;
        this.workHandler = null;
    }

    public String getCurrentPluggedDevice() {
        return getPluggedDeviceName(usbChargeType);
    }

    public String getFastChargeTypeName() {
        return getFastChargeName(fastChargeType);
    }

    private Runnable readNodeRunnable;

    /**
     * The charge-type loop, repeating every 500 ms while pluggedIn holds. When plugged in but
     * neither showChargeView nor needReadChargeNote is set, it keeps looping without reading the
     * nodes.
     */
    @Override
    public void run() {
        Log.d("BatteryCapacityObserver", "begin loop read charge node, mIsPluggedIn = " + pluggedIn + ", isShowChargeView = " + showChargeView + ", isNeedReadChargeNote = " + needReadChargeNote);
        if (workHandler != null) {
            workHandler.removeCallbacks(this);
        }
        if (pluggedIn) {
            if (showChargeView || needReadChargeNote) {
                updateFastChargeType();
            }
            if (workHandler != null) {
                workHandler.postDelayed(this, 500);
            }
            return;
        }
        // The loop ends here without rescheduling; the next plug-in transition in
        // handleBatteryChanged restarts it.
        fastChargeType = -1;
        usbChargeType = USB_CHARGE_TYPE_UNKNOWN;
    }

    /**
     * Raises a smoothed value, tempNodeValue, toward the float_capacity node at a rate set by
     * elapsed milliseconds times lambda times the average charging current.
     */
    private class SingleBatteryCapacity implements CapacityCalculator {

        /**
         * Defaults that getChargeType replaces when the persist.debug lambda properties hold a
         * parsable value.
         */
        private static final float lambda65w = 0.0010112F;
        private static final float lambda120w = 0.0013553F;

        final File floatCapacityFile;

        /**
         * Ring buffer of the last 8 current samples, in amperes.
         */
        private float currentSamples[];
        private int sampleIndex;

        private float currentLambda;

        /**
         * tempNodeValue is the smoothed output in hundredths of a percent; timeSwitchCapacity is
         * its growth per millisecond, recomputed on each getCapacity call.
         */
        private double tempNodeValue;
        private double timeSwitchCapacity;

        /**
         * sampleCount and currentSum only feed the logged average since the last node change;
         * lastTime is when tempNodeValue last moved.
         */
        private int sampleCount;
        private double currentSum;
        private long lastTime;

        /**
         * Stays 0 until getCapacity first runs, and getHighPrecisionCapacity returns 0 while it
         * does.
         */
        private int lastNodeValue;

        private SingleBatteryCapacity() {
            floatCapacityFile = new File("/sys/class/qcom-battery/float_capacity");
            currentSamples = new float[8];
            sampleIndex = 0;
            currentLambda = lambda65w;
        }

        /**
         * Divides by the full length, so slots not yet written count as zero; for example, a
         * single 4.0 A sample in an empty buffer averages 0.5.
         */
        private float average(float values[]) {
            float total = 0.0f;
            for (int i = 0; i < values.length; i++) {
                total += values[i];
            }
            total = total / values.length;
            return total;
        }

        private float getCurrentAverage() {
            return average(currentSamples);
        }

        /**
         * Reads the node, raises it to at least the level, samples current, recomputes
         * timeSwitchCapacity, and returns the node value. This class is created only when
         * doubleBatteryMode is false, so only the file checks decide the source.
         */
        @Override
        public int getCapacity(boolean isShowChargeView) {
            int capacity;
            //priority #1, get capacity from qcom-battery module
            if (!doubleBatteryMode
                    && floatCapacityFile.isFile() && floatCapacityFile.canRead()) {
                String capacityStr = readNodeLine("/sys/class/qcom-battery/float_capacity");
                // A missing or non-numeric line makes Integer.valueOf throw NumberFormatException
                // out of this method.
                capacity = Integer.valueOf(capacityStr);
            } else {
                //priority #2, get capacity from power_supply module
                capacity = batteryLevel * 100;
            }
            // For example, node 4480 at level 45 becomes 4500.
            if (capacity < (batteryLevel * 100))
                capacity = batteryLevel * 100;
            int speedCorrectionValue = 20;
            // Converts to amperes with the sign flipped: CURRENT_NOW of -3000000 gives 3.0.
            float currentNow = ((float) batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)) / -1000000.0f;
            sampleCount++;
            currentSum += currentNow;
            // Right after a plug-in every slot is filled with the same sample, so the average
            // matches the new current at once instead of mixing in old readings.
            if (resetPluggedIn) {
                for (int i = 0; i < currentSamples.length; i++) {
                    currentSamples[i] = currentNow;
                }
            } else {
                // The index moves before writing, so the oldest slot is overwritten first.
                int index = sampleIndex + 1;
                sampleIndex = index % currentSamples.length;
                currentSamples[sampleIndex] = currentNow;
            }
            float avgCurrent = getCurrentAverage();
            float workCurrent = avgCurrent - speedCorrectionValue/100.0f;
            // For example, a 5.0 A average gives workCurrent 4.8, and with lambda65w
            // timeSwitchCapacity is about 0.00485 per ms. It turns negative when the average is
            // below 0.2 A.
            timeSwitchCapacity = currentLambda * workCurrent;
            if (lastNodeValue != capacity) {
                lastNodeValue = capacity;
                Log.i("BatteryCapacityObserver",
                        "mNodeValue=" + lastNodeValue + " mBatteryLevel=" + batteryLevel
                                + " currentAvg=" + (currentSum /sampleCount)
                                + " mTempNodeValue=" + tempNodeValue
                                + " mTimeSwitchCapacity=" + timeSwitchCapacity
                                + " currentNow=" + currentNow
                                + " workCurrent=" + workCurrent);
                sampleCount = 0;
                currentSum = 0;
            }
            return lastNodeValue;
        }

        /**
         * Sets currentLambda for the following getCapacity calls. A property value is used only if
         * it is longer than three characters and parses as a float: "0.0012" applies, "0.1" is
         * ignored.
         */
        @Override
        public int getChargeType(boolean is120w, int currentNow, boolean isPluggedIn) {
            float lambda = lambda65w;
            Log.i("BatteryCapacityObserver","SingleBattery getChargeType = " + is120w +" " + currentNow);

            int ret = -1;
            if (is120w) {
                lambda = lambda120w;
                String lambda120wStr = getSystemProperty("persist.debug.capacity_120w_lamda", null);
                if (lambda120wStr != null && lambda120wStr.length() > 3) {
                    try {
                        lambda = Float.valueOf(lambda120wStr);
                    } catch (Exception e) {
                        // keep the default lambda
                    }
                }
            } else {
                String lambda65wStr = getSystemProperty("persist.debug.capacity_65w_lamda", null);
                if (lambda65wStr != null && lambda65wStr.length() > 3) {
                    try {
                        lambda = Float.valueOf(lambda65wStr);
                    } catch (Exception e) {
                        // keep the default lambda
                    }
                }
            }

            currentLambda = lambda;

            // The only caller passes true, so this calculator always reports 1 and never 2.
            if (isPluggedIn) {
                ret = 1;
            }else{
                if(currentNow > 0){
                    ret = 0;
                }
            }
            return ret;
        }

        /**
         * Nothing is kept here: the plug-in restart comes through the outer resetPluggedIn flag,
         * read by getCapacity and getHighPrecisionCapacity.
         */
        @Override
        public void reset() {

        }

        /**
         * On the first call after a plug-in it seeds tempNodeValue. Later calls move it forward by
         * elapsed time, slowing it down when it is ahead of the node and speeding it up when it is
         * far behind.
         */
        @Override
        public int getHighPrecisionCapacity() {
            if (lastNodeValue == 0) {
                return 0;
            }
            StringBuilder sb = null;
            if (debugEnabled) {
                sb = new StringBuilder();
                sb.append(" battery=")
                        .append(batteryLevel)
                        .append(" fast=")
                        .append(lastNodeValue);
            }
            // At 100 percent it returns 10000 without moving tempNodeValue or lastTime.
            if (batteryLevel < 100) {
                long time = getElapsedTime();
                if (resetPluggedIn) {
                    resetPluggedIn = false;
                    lastTime = time;

                    // The seed is node+10, kept within the current percent. For example, at level
                    // 45 a node of 4590 gives 4600, while a node of 4700 gives 4710, which is
                    // above 4600 and becomes 4560.
                    tempNodeValue = lastNodeValue + 10;
                    if (debugEnabled) {
                        if (sb != null) {
                            sb.append(" reset").append(" switch=").append(timeSwitchCapacity).append(" temp1=")
                                    .append(tempNodeValue);
                        }
                    }
                    if (tempNodeValue < (batteryLevel * 100))
                        tempNodeValue = batteryLevel * 100;
                    if (tempNodeValue > ((batteryLevel + 1) * 100)) {
                        tempNodeValue = (batteryLevel + 0.6) * 100;
                    }
                    // A saved value whose whole percent equals the level replaces the seed; a
                    // saved 4523 at level 45 gives 4523.
                    Integer lastHighCap = PreferenceHelper.getPowerChargeLevel(context);
                    if (lastHighCap != null && (lastHighCap / 100) == batteryLevel) {
                        tempNodeValue = lastHighCap;
                    }
                    if (debugEnabled) {
                        if (sb != null) {
                            sb.append(" temp2=").append(tempNodeValue);
                        }
                    }
                } else {
                    // top is 2.5 times the average current; for example, 4 A gives top 10, and a
                    // node of 4550 gives max 4560.
                    double top = getCurrentAverage() * 25.0f / 10.0f;

                    double max = lastNodeValue + top;
                    if (debugEnabled) {
                        if (sb != null) {
                            sb.append(" max=").append(max);
                        }
                    }
                    if (tempNodeValue >= max) {
                        // Here ratio is at most 1, so growth slows quadratically: temp 4570, node
                        // 4550 and top 10 give ratio 0.5, a quarter of the elapsed-time growth.
                        double ratio = 1.0 * top / (tempNodeValue - lastNodeValue);
                        double rectify = 1.0 * ratio * ratio * (time - lastTime) * timeSwitchCapacity;
                        tempNodeValue += rectify;
                        if (debugEnabled) {
                            if (sb != null) {
                                sb.append(" #").append("ratio=").append(ratio).append(" up=").append(rectify);
                            }
                        }
                    } else {
                        double minUp = timeSwitchCapacity / 30.0;
                        if (debugEnabled) {
                            if (sb != null) {
                                sb.append(" minUp=").append(minUp).append(" mTimeSwitchCapacity=").append(timeSwitchCapacity);
                            }
                        }
                        // For example, node 4560, temp 4530 and top 10 give ratio 3, so up is
                        // multiplied by 9.
                        double up = (time - lastTime) * timeSwitchCapacity;
                        if ((lastNodeValue - tempNodeValue) > top) {
                            // far behind the node value: speed up quadratically
                            double ratio = (lastNodeValue - tempNodeValue) / top;
                            if (debugEnabled) {
                                if (sb != null) {
                                    sb.append(" *").append("ratio=").append(ratio);
                                }
                            }
                            up *= ratio * ratio;
                        }
                        // Growth is never below timeSwitchCapacity / 30, and the step is capped at
                        // max.
                        if (up < minUp) {
                            up = minUp;
                        }
                        if (debugEnabled) {
                            if (sb != null) {
                                sb.append(" up=").append(up);
                            }
                        }
                        if (max > (tempNodeValue + up)) {
                            tempNodeValue = tempNodeValue + up;
                        } else {
                            tempNodeValue = max;
                        }
                    }
                    lastTime = time;

                }
                // The bound is lastNodeValue * 100 plus about 0.51; for example, a node of 4550
                // gives 455000.51.
                if (tempNodeValue > (lastNodeValue + 0.005098039f) * 100) {
                    tempNodeValue = (lastNodeValue + 0.005098039f) * 100;
                }
                // A value below 0 or at 10000 or above is logged and reset to batteryLevel * 100.
                if (tempNodeValue < 0 || tempNodeValue >= 10000) {
                    Log.e("BatteryCapacityObserver",
                            "mNodeValue= " + lastNodeValue +
                                " mBatteryLevel= " + batteryLevel +
                                " currentAvg= " + (currentSum / sampleCount) +
                                " mTimeSwitchCapacity= " + timeSwitchCapacity +
                                " mTempNodeValue= " + tempNodeValue +
                                " workCurrent= " + getCurrentAverage());
                    tempNodeValue = batteryLevel * 100;
                }

                if (debugEnabled) {
                    if (sb != null) {
                        sb.insert(0, "temp=" + tempNodeValue);
                        Log.i("BatteryCapacityObserver",sb.toString());
                    }
                }
                // The fraction is kept in tempNodeValue and dropped only from the returned value.
                return (int) tempNodeValue;
            } else {
                if (debugEnabled) {
                    if (sb != null) {
                        Log.i("BatteryCapacityObserver",sb.toString());
                    }
                }
                return 10000;
            }
        }

    }

    /**
     * Raises tempNodeValue by exactly 1 each time count reaches a multiple of speedWalve.
     * speedWalve is the number of getHighPrecisionCapacity calls per step; it comes from the
     * charge type, the node band, the current, the screen-rate factor and how far tempNodeValue is
     * from the node.
     */
    private class DoubleBatteryCapacity implements CapacityCalculator {
        final File floatCapacityFile = new File("/sys/class/qcom-battery/two_batt_float_capacity");

        /**
         * Counts calls since the last step, and returns to 0 after each step.
         */
        private int count = 0;
        private boolean resetFlag;
        /**
         * Larger values mean more calls per +1 step, so the display rises more slowly.
         */
        private double speedWalve = 20.0;
        private double tempNodeValue;
        private double 	lastSpeed = 0;
        private long lastTime;
        /**
         * Set by getCapacity: tuningUp adds tuneUpCount to speedWalve, and tuningDown subtracts
         * tuneDownCount.
         */
        private int tuneDownCount = 0;
        private int tuneUpCount = 0;
        private boolean tuningUp;
        private boolean tuningDown;
        /**
         * Last node reading, raised to at least batteryLevel * 100.
         */
        private int nodeValue;

        private double frameTime;//帧数系数
        private double currentNow = 100;//充电电流

        /**
         * Reads Settings.System "db_screen_rate", default 1; values 0 to 4 map to the factors
         * below and anything else to 1.0. For example, 0.75 turns a speed of 8 into round(10.67) =
         * 11.
         */
        private double getScreenRateFactor() {
            int screenRate = Settings.System.getInt(context.getContentResolver(), "db_screen_rate",
                    1);
            double result = 1.0;
            switch (screenRate) {
                case 0:
                    result = 1.455;
                    break;
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = 0.75;
                    break;
                case 3:
                    result = 0.635;
                    break;
                case 4:
                    result = 0.545;
                    break;
            }
            return result;
        }

        private void resetState() {
            tuningUp = false;
            tuningDown = false;
            tuneUpCount = 0;
            tuneDownCount = 0;
        }

        /**
         * Records the node value and updates the tuning state. For example, when tempNodeValue
         * stays more than 10 above it, tuneUpCount climbs to 10; on the next call resetState
         * clears it, and counting starts again from 1.
         */
        @Override
        public int getCapacity(boolean isShowChargeView) {
            //priority #1, get capacity from qcom-battery module
            int capacity;
            if (doubleBatteryMode
                    && floatCapacityFile.isFile() && floatCapacityFile.canRead()) {
                String capacityStr = readNodeLine("/sys/class/qcom-battery/two_batt_float_capacity");
                capacity = Integer.valueOf(capacityStr);
            } else {
                //priority #2, get capacity from power_supply module
                capacity = batteryLevel * 100;
            }
            if (debugEnabled) {
                Log.i("BatteryCapacityObserver","before isShowChargeView : " + isShowChargeView + " mTempNodeValue= " + tempNodeValue + " old nodeValue= " + nodeValue + ", new nodeValue = "
                        + capacity + ", mBatteryLevel = " + batteryLevel);
            }
            // For example, node 4480 at level 45 becomes 4500.
            if ((capacity < batteryLevel * 100)) {
                capacity = batteryLevel * 100;
            }
            if (debugEnabled) {
                Log.i("BatteryCapacityObserver","isShowChargeView : " + isShowChargeView + " mTempNodeValue= " + tempNodeValue + " old nodeValue= " + nodeValue + ", new nodeValue = " + capacity);
            }
            // With isShowChargeView false, a changed node that is ahead lifts tempNodeValue to it;
            // while showing, tempNodeValue is left to catch up step by step.
            if (nodeValue != capacity) {
                nodeValue = capacity;
                if (!(isShowChargeView)) {
                    if (tempNodeValue < nodeValue) {
                        tempNodeValue = nodeValue;
                        Log.i("BatteryCapacityObserver", "mTempNodeValue = mNodeValue >> " + nodeValue);
                    }
                }
            }
            if ((tempNodeValue - nodeValue > 10)
                    && tuneUpCount < 10) {
                tuningUp = true;
                tuningDown = false;
                tuneDownCount = 0;
                tuneUpCount++;
            } else if (nodeValue - tempNodeValue > 10) {
                // Once tuneDownCount reaches 10, the tuning state is cleared instead of increasing
                // further.
                if (tuneDownCount >= 10) {
                    resetState();
                } else {
                    tuningDown = true;
                    tuningUp = false;
                    tuneUpCount = 0;
                    tuneDownCount++;
                }
            } else resetState();
            return nodeValue;
        }

        @Override
        public int getChargeType(boolean is120w, int currentNow, boolean isPluggedIn) {
            // Only positive currents are kept, so the speed calculation uses the last positive
            // reading; it starts at 100.
            if (currentNow > 0) {
                this.currentNow = currentNow;
            }
            if (debugEnabled) {
                Log.i("BatteryCapacityObserver","DoubleBattery getChargeType = " + is120w + " " + currentNow);
            }

            // Returns 2 for the 120W and 165W classes, 1 for 65W, and 0 or -1 only if called with
            // the plugged-in flag false.
            if (is120w && isPluggedIn) {
                return 2;
            } else if (!is120w && isPluggedIn) {
                return 1;
            } else if (currentNow > 0) {
                return 0;
            }
            return -1;
        }

        /**
         * Records resetFlag; tempNodeValue is reseeded when getHighPrecisionCapacity sees the
         * outer resetPluggedIn flag.
         */
        @Override
        public void reset() {
            Log.i("BatteryCapacityObserver","mResetPluggedIn = " + resetPluggedIn + " " + pluggedIn);
            resetFlag = true;
        }

        @Override
        public int getHighPrecisionCapacity() {
            Log.i("BatteryCapacityObserver","getHighPrecisionCapacity， mBatteryLevel= " + batteryLevel + ", mNodeValue = " + nodeValue);

            // At a full level, or once tempNodeValue reaches 10000 until the next reset, this
            // returns 10000 and no state advances.
            if (batteryLevel >= 100 || (tempNodeValue >= 10000 && !resetPluggedIn)) {
                return 10000;
            }

            // lastTime changes only in the reset branch below, so time - lastTime measures time
            // since the last plug-in.
            long time = getElapsedTime();
            if (resetPluggedIn) {
                resetPluggedIn = false;
                resetState();
                lastTime = time;
                frameTime = getScreenRateFactor();
                // Resumes from a saved value with the same whole percent, otherwise from
                // batteryLevel * 100; for example, a saved 4523 at level 45 gives 4523.
                Integer lastHighCap = PreferenceHelper.getPowerChargeLevel(context);
                if (lastHighCap != null && (lastHighCap / 100) == batteryLevel) {
                    tempNodeValue = lastHighCap;
                } else {
                    tempNodeValue = batteryLevel * 100;
                }
                Log.i("BatteryCapacityObserver","mResetPluggedIn= " + tempNodeValue + " " + nodeValue + " mFrameTime= "
                        + frameTime);
            } else {
                count++;
                // For example, a stored current of 10000 gives avgCurrent 10.
                double avgCurrent = this.currentNow / 1000;

                // Within each node band a middle current range gets a fixed speed, and other
                // currents scale it by the inverse of the current. For example, type 2 with node
                // 3000 and avgCurrent 10 gives 8.0, while avgCurrent 22 gives 4.0.
                if (FloatCapacityObserver.this.fastChargeType == 2) {
                    if (nodeValue >= 0 && nodeValue < 4000) {
                        speedWalve =
                                ((avgCurrent > 9 && avgCurrent < 11) ? 8.0 : (8.0 / (avgCurrent / 11)));
                    } else if (4000 <= nodeValue && nodeValue < 6000) {
                        speedWalve =
                                (avgCurrent > 7 && avgCurrent < 9) ? 9.0 : (9.0 / (avgCurrent / 8));
                    } else if (6000 <= nodeValue && nodeValue < 8000) {
                        speedWalve =
                                (avgCurrent > 5 && avgCurrent < 7) ? 11.0 : (11.0 / (avgCurrent / 6));
                    } else if (8000 <= nodeValue && nodeValue < 9000) {
                        speedWalve =
                                (avgCurrent > 4 && avgCurrent < 5) ? 14.0 : (14.0 / (avgCurrent / 5));
                    } else if (9000 <= nodeValue && nodeValue < 9500) {
                        speedWalve =
                                (avgCurrent > 3 && avgCurrent < 4) ? 17.0 : (17.0 / (avgCurrent / 4));
                    } else {
                        speedWalve =
                                (avgCurrent > 1 && avgCurrent < 3) ? 25.0 : (25.0 / (avgCurrent / 2.5));
                    }
                } else if (FloatCapacityObserver.this.fastChargeType == 1) {
                    if (nodeValue >= 0 && nodeValue < 6000) {
                        speedWalve =
                                (avgCurrent > 6 && avgCurrent < 7) ? 11.0 : (11.0 / (avgCurrent / 7));
                    } else if (6000 <= nodeValue && nodeValue < 8000) {
                        speedWalve =
                                (avgCurrent > 5 && avgCurrent < 6) ? 13.0 : (13.0 / (avgCurrent / 6.5));
                    } else if (8000 <= nodeValue && nodeValue < 9000) {
                        speedWalve =
                                (avgCurrent > 4 && avgCurrent < 5) ? 15.0 : (15.0 / (avgCurrent / 5));
                    } else if (9000 <= nodeValue && nodeValue < 9500) {
                        speedWalve =
                                (avgCurrent > 2 && avgCurrent < 4) ? 23.0 : (23.0 / (avgCurrent / 3));
                    } else {
                        speedWalve =
                                (avgCurrent > 1 && avgCurrent < 2) ? 36.0 : (36.0 / (avgCurrent / 2));
                    }
                } else {
                    // Charge types 0 and -1 use a fixed 20 calls per step.
                    speedWalve = 20.0;
                }
                //加入屏幕系数
                if (frameTime > 0) {
                    speedWalve = Math.round(speedWalve / frameTime);//四舍五入
                }
                // shortly after a reset the speed is taken from the current alone
                if (time - lastTime < 5000) {
                    // For the first 5 s after a plug-in only the current counts: avgCurrent 2.5
                    // gives 20, while 8 gives round(5) = 5.
                    speedWalve = (avgCurrent > 1 && avgCurrent < 4) ? 20.0 : (Math.round(20 / (avgCurrent / 2)));
                }

                // Within 50 above the node it steps faster by 2. The second test reduces to
                // tempNodeValue <= nodeValue, which steps slower by 2, and more than 50 above the
                // node leaves the speed unchanged.
                if ((nodeValue < tempNodeValue) && (tempNodeValue < (nodeValue + 50))) {
                    speedWalve -= 2;
                } else if ((tempNodeValue < nodeValue + 50) && (tempNodeValue < nodeValue + 100)) {
                    speedWalve += 2;
                }
                if (tuningUp) {
                    speedWalve += tuneUpCount;
                } else if (tuningDown) {
                    speedWalve -= tuneDownCount;
                }
                // Above (level + 0.95) * 100 the speed is replaced. For example, at level 45 a
                // temp of 4596 with avgCurrent 10 gives 20; above 9500 it gives 300 divided by the
                // screen factor.
                if (tempNodeValue > (batteryLevel + 0.95) * 100) {
                    if (tempNodeValue > 9500) {
                        speedWalve = (frameTime > 0 ? Math.round(300.0 / frameTime) : 300);
                    } else {
                        speedWalve = (avgCurrent > 0 ? Math.round(200.0 / avgCurrent) : 200);
                    }
                    if (count > 0 && (count % speedWalve) == 0) {
                        Log.i("BatteryCapacityObserver","run too fast: mTempNodeValue= " + tempNodeValue + " mNodeValue= " + nodeValue + " mSpeedWalve= " + speedWalve + " mCurrentNow= " + currentNow);
                    }
                }
                // Rounded so the modulo test below matches on whole call counts.
                speedWalve = Math.round(speedWalve);
                if (debugEnabled) {
                    if (speedWalve != lastSpeed) {
                        lastSpeed = speedWalve;
                    }
                }
                Log.i("BatteryCapacityObserver","mCurrentNow= " + currentNow + " mSpeedWalve= " + speedWalve + " mSpeedTuningUp= " + tuneDownCount + " mSpeedTuningDown= " + tuneUpCount + " mCount= " + count);

                // For example, with speedWalve 8 the value rises by 1 on every eighth call, and
                // count goes back to 0.
                if (count > 0 && (count % speedWalve) == 0) {
                    count = 0;
                    tempNodeValue++;
                    if (debugEnabled) {
                        Log.i("BatteryCapacityObserver","mTempNodeValue = " + tempNodeValue + " mNodeValue= " + nodeValue);
                    }
                }
            }
            // The value is truncated to an int; at 10000 the early return above holds it there
            // until the next plug-in.
            return (int) tempNodeValue;
        }

    }
}
