/*
 * Tracks battery charge for a charging display by combining the framework's battery broadcasts and
 * properties with kernel sysfs nodes into a charge type, a plug source and a capacity in
 * hundredths of a percent. startObserver registers for battery changes, reads the initial level
 * and starts a 500 ms node-polling task (nodeReader) on a private handler thread. The first
 * battery change seen while unplugged calls onPlugStateChanged, which starts a second 500 ms loop
 * (run) that classifies the charger and posts changes to the listener on the callback handler. The
 * inner tracker turns raw node readings into an estimate that climbs one hundredth at a time,
 * paced by charge type, current and a screen rate setting. stopObserver saves that estimate so the
 * next plug-in can resume from it, and nodeReader keeps rescheduling itself until stopThread
 * clears the work handler.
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
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.redmagickyi.util.PreferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class BatteryCapacityObserver2 implements CapacityObserver, Runnable {
    private static final String TAG = "BatteryCapacityObserver";
    private static final String USB_REAL_TYPE = "/sys/class/qcom-battery/usb_real_type";
    private static final String CHARGER_VDM = "/sys/class/qcom-battery/charger_vdm";
    /**
     * Checked once at construction; when false, checkFastCharge never touches pluggedType, so it
     * stays 0 and reads as "Unknown".
     */
    private final boolean usbRealTypeAvailable = new File(USB_REAL_TYPE).canRead();  //USB连接方式的节点是否存在
    /**
     * Always true here; it gates the extra state logging in the poll loops and the tracker.
     */
    private boolean debugEnabled = true;
    /**
     * Sent 10 s after each reset; its handler clears needReadChargeNote, which ends the window in
     * which run() classifies the charger even while showChargeView is false.
     */
    private static final int MSG_NEED_READ_CHARGE_NOTE = 1;

    public static final int CHARGE_TYPE_AC = 0;
    public static final int CHARGE_TYPE_65W = 1;
    public static final int CHARGE_TYPE_120W = 2;


    private boolean showChargeView;
    private boolean pluggedIn;
    /**
     * Set by onPlugStateChanged when reset is true and consumed once by getHighPrecisionCapacity,
     * which then reseeds its estimate.
     */
    private boolean resetPluggedIn;
    /**
     * -1 when not charging, otherwise one of the CHARGE_TYPE_* values; checkFastCharge compares
     * against it to decide whether the listener is notified.
     */
    private int fastChargeType = 0;
    /**
     * Display code 0 to 4 read by getPluggedTypeName, where 0 means Unknown.
     */
    private int pluggedType = 0;
    /**
     * Outer copy of the tracker's smoothed capacity; the tracker has its own field with the same
     * name, and the tracker's methods use that one instead.
     */
    private int nodeValue;//浮子电量
    private CapacityListener listener;
    private int batteryLevel;
    private BatteryManager batteryManager;
    private boolean observing = false;

    private Handler callbackHandler;
    private Handler workHandler;
    private HandlerThread workThread;
    private CapacityCalculator calculator;
    private Context context;
    private boolean needReadChargeNote = false;

    /**
     * Polls the tracker every 500 ms on the work thread while observing with the charge view
     * shown. The removeCallbacks first leaves a single pending copy if it was posted more than
     * once. It reschedules itself even when it reads nothing, so only stopThread ends it.
     */
    private Runnable nodeReader = new Runnable() {
        @Override
        public void run() {
            if (workHandler != null) {
                workHandler.removeCallbacks(nodeReader);
            }
            Log.i(TAG, "readNode");
            boolean isChange = false;
            //readFloatCapacityNode
            if (observing && showChargeView) {
                // Each call also advances the tracker's tuning counters, so this tick drives the
                // tuning that getHighPrecisionCapacity applies.
                int value = calculator.getSmoothedCapacity(showChargeView);
                if (value != nodeValue) {
                    nodeValue = value;
                    isChange = true;
                }
            }
            if (debugEnabled && isChange) {
                logBatteryState();
            }
            if (workHandler != null) {
                workHandler.postDelayed(nodeReader, 500);
            }
        }
    };

    /**
     * Runs for each sticky ACTION_BATTERY_CHANGED broadcast, and once directly from startObserver.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scales the level to a whole percent with truncating integer division; level 57 with
            // scale 100 gives 57, and level 114 with scale 200 also gives 57.
            batteryLevel = level * 100 / scale;
            // Any battery change seen while pluggedIn is false is handled as a fresh plug-in with
            // a reset, which starts the charger loop in run().
            if (Intent.ACTION_BATTERY_CHANGED.equals(action) && !pluggedIn) {
                onPlugStateChanged(true, true);
            }
        }
    };

    public BatteryCapacityObserver2(Context context, Handler callbackHandler,
                                   CapacityObserver.CapacityListener listener) {
        this.context = context;
        this.callbackHandler = callbackHandler;
        this.listener = listener;
        batteryManager = context.getSystemService(BatteryManager.class);
        calculator = new NodeCapacityTracker();

        // All polling, node reads and the 10 s message run on this one thread, so they never run
        // concurrently with each other.
        workThread = new HandlerThread("CapacityObserver");
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_NEED_READ_CHARGE_NOTE) {
                    Log.i(TAG, "MSG_NEED_READ_CHARGE_NOTE : " + needReadChargeNote);
                    needReadChargeNote = false;
                }
            }
        };
        // Raises the priority from inside the thread, because Process.setThreadPriority without a
        // thread id applies to the calling thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
            }
        });
    }


    /**
     * Returns the first line of the file, or null if the file cannot be opened or read; the reader
     * is closed in finally on both paths.
     */
    private static String readFileLine(String path) {
        String str = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            str = br.readLine();
        } catch (Exception e) {
            Log.e(TAG, "read node fail", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    private void logBatteryState() {
        String time = "time=" + System.currentTimeMillis() + " ";
        String strNodeValue = "read note  mFastBatteryLevel=" + nodeValue + "\n";

        StringBuilder sb = new StringBuilder();
        sb.append(time);
        sb.append(strNodeValue);
        Log.i(TAG, sb.toString());
    }

    /**
     * Called from run() every 500 ms while plugged in. It decides the charge type from status,
     * current and the VDM node, refreshes the plug source, and notifies the listener only when the
     * type changes.
     */
    private void checkFastCharge() {
        int fastChargeType;
        // The absolute value makes a reading count as current flowing whatever its sign; while
        // plugged in, a positive value alone is enough to mark charging.
        int currentNow = Math.abs(
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        int statues = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        boolean isCharging = (pluggedIn && (statues == BatteryManager.BATTERY_STATUS_CHARGING ||
                statues == BatteryManager.BATTERY_STATUS_FULL || currentNow > 0));
        String vdm = readFileLine(CHARGER_VDM);
        // A fast type is chosen only for a non-empty VDM string while charging. The first two
        // names take the 120W path (the second is compared case-insensitively), the third takes
        // 65W, and anything else, including the fourth name, gives AC.
        if (isCharging && vdm != null && vdm.length() > 0) {
            if (TextUtils.equals("nubia_120w", vdm) || TextUtils
                    .equals("nubia_165W".toLowerCase(), vdm.toLowerCase())) {
                // Because hasFastBattery is passed as true, getChargeType returns CHARGE_TYPE_120W
                // here and CHARGE_TYPE_65W below; the call also records currentNow for the
                // tracker's pacing.
                fastChargeType = calculator.getChargeType(true, currentNow, true);
            } else if (TextUtils.equals("nubia_65w", vdm)) {
                fastChargeType = calculator.getChargeType(false, currentNow, true);
            } else if (TextUtils.equals("nubia_none", vdm)) {
                fastChargeType = CHARGE_TYPE_AC;
            } else {
                fastChargeType = CHARGE_TYPE_AC;
            }
        } else {
            fastChargeType = CHARGE_TYPE_AC;
        }
        if (usbRealTypeAvailable) {
            String pludInSource = readFileLine(USB_REAL_TYPE);
            int typeVal = -1;
            // A null read becomes "" because switching on a null String throws
            // NullPointerException; "" and any unlisted string leave typeVal at -1.
            switch (pludInSource == null ? "" : pludInSource) {
                case "SDP":
                    typeVal = 1;
                    break;
                case "BrickID":
                    typeVal = 2;
                    break;
                case "WIRELESS":
                    typeVal = 3;
                    break;
                case "PD_PPS":
                    typeVal = 0;
                    break;
                case "Unknown":
                    typeVal = 4;
                    break;
            }
            // 映射为 getPluggedTypeName 使用的类型值
            switch (typeVal) {
                // Traced mapping: "PD_PPS" goes 0 to 4 ("PD"), "SDP" 1 to 3 ("USB"), "BrickID" 2
                // to 1 ("Normal"), "WIRELESS" 3 to 2, and both "Unknown" (4) and -1 fall to the
                // default 0 ("Unknown").
                case 0:
                    typeVal = 4;
                    break;
                case 1:
                    typeVal = 3;
                    break;
                case 2:
                    typeVal = 1;
                    break;
                case 3:
                    typeVal = 2;
                    break;
                default:
                    typeVal = 0;
                    break;
            }
            if (typeVal != pluggedType) {
                pluggedType = typeVal;
            }
        }
        // Overrides whatever type was chosen above, so not charging is always -1, the same value
        // onPlugStateChanged and run() set on unplug.
        if (!isCharging) {
            fastChargeType = -1;
        }
        Log.d(TAG, "on fastChargeType changed, fastChargeType = " + fastChargeType
                + ", mFastChargeType = " + this.fastChargeType + ", isCharging = " + isCharging
                + ", vdm = " + vdm);
        // The listener is notified only on a change of type, so a steady charger produces a single
        // callback.
        if (fastChargeType != this.fastChargeType) {
            this.fastChargeType = fastChargeType;
            // The posted task reads the field when it runs on the callback thread, so a change
            // made before it runs is what gets reported. It also refreshes the outer nodeValue
            // from the tracker before notifying.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        nodeValue = calculator.getSmoothedCapacity(showChargeView);
                        listener.onFastChargeChanged(
                                BatteryCapacityObserver2.this.fastChargeType >= CHARGE_TYPE_65W,
                                BatteryCapacityObserver2.this.fastChargeType);
                    }
                }
            });
            // These names feed only the log line below.
            String pluggedInDeviceName = getPluggedInDeviceName();
            String chargeStatus = getChargeStatus(statues);
            String fastChargeType1 = getFastChargeType();
            if (debugEnabled) {
                logBatteryState();
            }
            Log.i(TAG, "fastChargeType= " + fastChargeType1
                    + " pluggedInDevice= " + pluggedInDeviceName
                    + " status= " + chargeStatus
                    + " vdm= " + vdm
                    + " currentNow= " + currentNow + " isCharging= " + isCharging
                    + " mIsPluggedIn= " + pluggedIn);
        }
    }

    /**
     * Monotonic time since boot, so wall-clock changes do not disturb the 5 s window after a
     * reset.
     */
    private long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Maps a BatteryManager status code to a log label; any other code gives "Unknown".
     */
    public String getChargeStatus(int status) {
        String statusStr;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusStr = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusStr = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusStr = "NOT_CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusStr = "FULL";
                break;
            default:
                statusStr = "Unknown";
        }
        return statusStr;
    }

    @Override
    public void setShowChargeView(boolean isShowChargeView) {
        // If the node reading has changed since the last call, passing false lets the tracker
        // raise its lagging estimate straight up to that reading.
        this.showChargeView = isShowChargeView;
        nodeValue = calculator.getSmoothedCapacity(false);
    }

    /**
     * A reset marks the tracker, sets resetPluggedIn for the next getHighPrecisionCapacity call,
     * and opens a 10 s window in which run() classifies the charger regardless of showChargeView.
     * The pending message is removed first, so a repeated reset restarts the window instead of
     * ending it early.
     */
    public void onPlugStateChanged(boolean reset, boolean isPluggedIn) {
        if (reset) {
            resetPluggedIn = true;
            calculator.markReset();
            needReadChargeNote = true;
            workHandler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            workHandler.sendEmptyMessageDelayed(MSG_NEED_READ_CHARGE_NOTE, 10 * 1000);
        }
        // Unplugging clears all charge state and always notifies the listener with not-fast and
        // -1, even when already unplugged.
        if (!isPluggedIn) {
            pluggedIn = false;
            needReadChargeNote = false;
            workHandler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            fastChargeType = -1;
            pluggedType = 0;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFastChargeChanged(false, fastChargeType);
                    }
                }
            });
        } else if (pluggedIn != isPluggedIn) {
            // Only a transition into plugged starts the loop; repeated plug-in calls leave a
            // running loop alone. The first check comes 500 ms later.
            this.pluggedIn = isPluggedIn;
            if (workHandler != null) {
                workHandler.removeCallbacks(this);
                workHandler.postDelayed(this, 500);
            }
        }
    }

    @Override
    public boolean isFastCharging() {
        // 65W and 120W count as fast; AC (0) and -1 do not.
        return fastChargeType >= CHARGE_TYPE_65W;
    }

    /**
     * The codes are the ones produced by the second mapping in checkFastCharge.
     */
    public String getPluggedTypeName(int pluggedType) {
        String source = null;
        switch (pluggedType) {
            case 1:
                source = "Normal";
                break;
            case 2:
                source = "WIRELESS";
                break;
            case 3:
                source = "USB";
                break;
            case 4:
                source = "PD";
                break;
            default:
                source = "Unknown";
        }
        return source;
    }

    @Override
    public void startObserver() {
        // Synchronized with stopObserver so a start and a stop cannot interleave; a second start
        // while already observing does nothing.
        synchronized (this) {
            if (!observing) {
                observing = true;
                // The charge view is on by default once observing, so nodeReader starts reading
                // the tracker straight away.
                showChargeView = true;
                File file = new File("/sys/class/power_supply/battery/capacity");
                if (file.exists() && file.canRead()) {
                    if (workHandler != null) {
                        // Reads the initial level from sysfs on the work thread. This may run
                        // before or after the broadcast below sets batteryLevel, and a failed
                        // parse only logs a warning.
                        workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    batteryLevel = Integer.valueOf(readFileLine("/sys/class/power_supply/battery/capacity"));
                                } catch (Exception ex){
                                    Log.w(TAG,"mBatteryLevel init err");
                                }
                            }
                        });
                    }
                }
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // For a sticky broadcast, registerReceiver returns the current intent. Passing it
                // to onReceive sets batteryLevel at once and, while unplugged, triggers the first
                // plug-in reset.
                Intent batteryChangeIntent = context.registerReceiver(batteryReceiver, filter);
                batteryReceiver.onReceive(context, batteryChangeIntent);
                if (workHandler != null) {
                    workHandler.post(nodeReader);
                }
                Log.i(TAG, "FloatCapacityObserver startObserver");

            }
        }
    }

    /**
     * Label for log output; -1 and any other value give "Unknown".
     */
    public String getFastChargeTypeName(int fastChargeType) {
        String type = null;
        switch (fastChargeType) {
            case CHARGE_TYPE_65W:
                type = "65w";
                break;
            case CHARGE_TYPE_AC:
                type = "AC";
                break;
            case CHARGE_TYPE_120W:
                type = "120W";
                break;
            default:
                type = "Unknown";
        }
        return type;
    }

    @Override
    public void stopObserver() {
        Log.i(TAG, "FloatCapacityObserver stopObserver");
        synchronized (this) {
            // Clears the charge state but does not post to the loops. run() ends on its next tick
            // because pluggedIn is now false, while nodeReader keeps ticking without reading.
            if (observing) {
                observing = false;
                showChargeView = false;
                pluggedIn = false;
                fastChargeType = -1;
                pluggedType = 0;
                // getCapacity runs one tracker step, then the result is saved; after the next
                // reset it is restored if its whole percent still matches the battery level.
                PreferenceHelper.savePowerChargeInfo(context, getCapacity());
                try {
                    // Exceptions from unregistering are printed and otherwise ignored.
                    context.unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getCapacity() {
        // Each call is one step of the tracker's counter, so the estimate advances with the rate
        // of calls rather than with elapsed time.
        return calculator.getHighPrecisionCapacity();
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void stopThread() {
        // Quits the looper and drops pending work; setting the handlers to null is what stops
        // nodeReader and run() from rescheduling. onPlugStateChanged uses workHandler directly, so
        // the receiver should be unregistered by stopObserver before this runs.
        if (workThread != null) {
            workThread.quit();
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        workThread = null;
        workHandler = null;
    }

    public String getPluggedInDeviceName() {
        return getPluggedTypeName(pluggedType);
    }

    public String getFastChargeType() {
        return getFastChargeTypeName(fastChargeType);
    }

    @Override
    public void run() {
        Log.d(TAG, "begin loop read charge node, mIsPluggedIn = " + pluggedIn
                + ", isShowChargeView = " + showChargeView
                + ", isNeedReadChargeNote = " + needReadChargeNote);
        if (workHandler != null) {
            workHandler.removeCallbacks(this);
        }
        // Runs every 500 ms only while pluggedIn. The first unplugged tick resets type and source
        // and does not reschedule, so only onPlugStateChanged starts the loop again.
        if (pluggedIn) {
            // Outside the 10 s window after a reset, the charger is classified only while the
            // charge view is shown.
            if (showChargeView || needReadChargeNote) {
                checkFastCharge();
            }
            if (workHandler != null) {
                workHandler.postDelayed(this, 500);
            }
        } else {
            fastChargeType = -1;
            pluggedType = 0;
        }
    }


    /**
     * Contract between the observer and its capacity math; NodeCapacityTracker is the
     * implementation created in the constructor.
     */
    interface CapacityCalculator {

        int getSmoothedCapacity(boolean isShowChargeView);

        int getChargeType(boolean isFast, int currentNow, boolean hasFastBattery);

        void markReset();

        int getHighPrecisionCapacity();
    }

    /**
     * Keeps an estimate in hundredths of a percent. nodeValue is the clamped node reading,
     * tempNodeValue is the estimate that creeps toward it, and count is the number of calls since
     * the last step. Its methods are synchronized because they are called from the work thread and
     * the callback thread.
     */
    private class NodeCapacityTracker implements CapacityCalculator {
        /**
         * Its value is compared with batteryLevel * 100, so it is read in the same hundredths
         * units.
         */
        final File floatCapacityFile = new File("/sys/class/qcom-battery/float_capacity");
        private int count = 0;
        private double tempNodeValue;
        private int nodeValue;
        /**
         * Number of getHighPrecisionCapacity calls per one-hundredth step; it is recomputed on
         * every call.
         */
        private double speedFactor = 20; //20
        private double lastSpeed = 0;
        private boolean tuningDown;
        private boolean tuningUp;
        private int tuningUpCount = 0;
        private int tuningDownCount = 0;
        private long lastResetTime;
        private double frameTime;
        /**
         * Last positive current passed to getChargeType, starting at 100; it is divided by 1000
         * before use.
         */
        private double currentNow = 100;
        private boolean resetMarked;

        /**
         * Reads the "db_screen_rate" system setting (default 1) and maps 0 to 4 to a divisor for
         * speedFactor; other values give 1.0. For example, 0.75 turns a speedFactor of 8 into
         * round(10.67) = 11.
         */
        private double getScreenRateFactor() {
            int dbRat = Settings.System.getInt(context.getContentResolver(), "db_screen_rate", 1);
            double factor = 1.0;
            switch (dbRat) {
                case 0:
                    factor = 1.455;
                    break;
                case 1:
                    factor = 1.0;
                    break;
                case 2:
                    factor = 0.75;
                    break;
                case 3:
                    factor = 0.635;
                    break;
                case 4:
                    factor = 0.545;
                    break;
            }
            return factor;
        }

        public NodeCapacityTracker() {
        }

        private void resetTuning() {
            tuningUp = false;
            tuningDown = false;
            tuningUpCount = 0;
            tuningDownCount = 0;
        }

        @Override
        public synchronized int getSmoothedCapacity(boolean isShowChargeView) {
            int newValue = 0;
            if (floatCapacityFile.isFile() && floatCapacityFile.canRead()) {
                newValue = Integer.valueOf(
                        readFileLine("/sys/class/qcom-battery/float_capacity"));
            } else {
                newValue = (batteryLevel * 100);
            }
            if (debugEnabled) {
                Log.i(TAG, "before isShowChargeView : " + isShowChargeView + " mTempNodeValue= " + tempNodeValue + " old nodeValue= " + nodeValue + ", new nodeValue = " + newValue + ", mBatteryLevel = " + batteryLevel);
            }
            // The reading is never allowed below the whole-percent level; with batteryLevel 57 and
            // a node value of 5680, 5700 is used.
            if (newValue < (batteryLevel * 100)) {//若读出电量低于实际电量取实际电量
                newValue = (batteryLevel * 100);
            }

            if (debugEnabled) {
                Log.i(TAG, "isShowChargeView : " + isShowChargeView + " mTempNodeValue= " + tempNodeValue + " old nodeValue= " + nodeValue + ", new nodeValue = " + newValue);
            }

            if (nodeValue != newValue) {
                nodeValue = newValue;
                // Only while the charge view is hidden does the estimate jump up to the node
                // reading; while it is shown, the estimate moves only through the counting in
                // getHighPrecisionCapacity.
                if (!isShowChargeView && tempNodeValue < newValue) {
                    tempNodeValue = newValue;
                    Log.i(TAG, "mTempNodeValue = mNodeValue >> " + nodeValue);
                }
            }
            // Each call with the estimate more than 10 above the node adds one to tuningUpCount,
            // and each call with it more than 10 below adds one to tuningDownCount. Once a count
            // reaches 10, both conditions fail, resetTuning clears it, and the cycle restarts from
            // 1.
            if (tempNodeValue - nodeValue > 10 && tuningUpCount < 10) {
                tuningUp = true;
                tuningDown = false;
                tuningDownCount = 0;
                tuningUpCount++;
            } else if (nodeValue - tempNodeValue > 10 && tuningDownCount < 10) {
                tuningUp = false;
                tuningDown = true;
                tuningUpCount = 0;
                tuningDownCount++;
            } else {
                resetTuning();
            }
            return nodeValue;
        }

        @Override
        public synchronized int getChargeType(boolean isFast, int currentNow, boolean hasFastBattery) {
            // Records the current only when it is positive, so a zero reading keeps the previous
            // pace. checkFastCharge always passes hasFastBattery as true, so it only ever gets the
            // first two results.
            if (currentNow > 0) {
                this.currentNow = (double) currentNow;
            }
            if (debugEnabled) {
                Log.i(TAG, "DoubleBattery getChargeType = " + isFast + " " + currentNow);
            }
            if (isFast && hasFastBattery) {
                return CHARGE_TYPE_120W;
            } else if (!isFast && hasFastBattery) {
                return CHARGE_TYPE_65W;
            } else if (currentNow > 0) {
                return CHARGE_TYPE_AC;//有充电电流则为普通AC
            }
            return -1;
        }

        @Override
        public synchronized void markReset() {
            Log.i(TAG, "mResetPluggedIn = " + resetPluggedIn + " " + pluggedIn);
            // Only logs and sets resetMarked; the reseed itself is driven by the outer
            // resetPluggedIn flag.
            resetMarked = true;
        }

        // 按充电类型、浮子电量和电流计算每次加一所需的计数，逐步逼近浮子电量
        @Override
        public synchronized int getHighPrecisionCapacity() {
            // While a reset is pending, the 10000 cap applies only when the battery level itself
            // reaches 100; otherwise the reset branch reseeds first.
            Log.i(TAG, "getHighPrecisionCapacity， mBatteryLevel= " + batteryLevel + ", mNodeValue = " + nodeValue);
            //电量100% 或者tempNodeValue达到10000 直接返回10000
            if (batteryLevel >= 100 || (tempNodeValue >= 10000 && !resetPluggedIn)) {
                return 10000;
            }
            long thisCurrentTime = getElapsedTime();
            // Reseeds from the saved value if its whole percent equals the current level. For
            // example, a saved 5734 with level 57 resumes at 5734, but with level 58 it starts at
            // 5800. The screen factor is reloaded and the 5 s window starts here.
            if (resetPluggedIn) {
                resetPluggedIn = false;
                resetTuning();
                lastResetTime = thisCurrentTime;
                frameTime = getScreenRateFactor();
                Integer nodeTemp = PreferenceHelper.getPowerChargeLevel(context);
                if (nodeTemp != null && nodeTemp.intValue() / 100 == batteryLevel) {
                    tempNodeValue = nodeTemp;
                } else {
                    tempNodeValue = batteryLevel * 100;
                }
                Log.i(TAG, "mResetPluggedIn= " + tempNodeValue + " " + nodeValue + " mFrameTime= " + frameTime);
            } else {
                count++;
                double currentNow = this.currentNow / 1000;
                // Only the 120W and 65W types set a new factor. For AC or -1 speedFactor
                // restarts from 20.
                if (fastChargeType == CHARGE_TYPE_120W) {//120W充电
                    // Example for 120W: at node 5000 with quotient 10, which lies outside (7, 9),
                    // the factor is 9 / (10 / 8) = 7.2. Outside each band's window the base is
                    // divided by a current ratio, so a higher current means fewer calls per step.
                    if (nodeValue >= 0 && nodeValue < 4000) { //1~40
                        if (currentNow > 9 && currentNow < 11) {
                            speedFactor = 8;
                        } else {
                            speedFactor = 8 / (currentNow / 11);
                        }
                    } else if (4000 <= nodeValue && nodeValue < 6000) { //40~60
                        if (currentNow > 7 && currentNow < 9) {
                            speedFactor = 9;
                        } else {
                            speedFactor = 9 / (currentNow / 8);
                        }
                    } else if (6000 <= nodeValue && nodeValue < 8000) { //60~80
                        if (currentNow > 5 && currentNow < 7) {
                            speedFactor = 11;
                        } else {
                            speedFactor = 11 / (currentNow / 6);
                        }
                    } else if (8000 <= nodeValue && nodeValue < 9000) { //80~90
                        if (currentNow > 4 && currentNow < 5) {
                            speedFactor = 14;
                        } else {
                            speedFactor = 14 / (currentNow / 5);
                        }
                    } else if (9000 <= nodeValue && nodeValue < 9500) { //90~95
                        if (currentNow > 3 && currentNow < 4) {
                            speedFactor = 17;
                        } else {
                            speedFactor = 17 / (currentNow / 4);
                        }
                    } else { //95~99
                        if (currentNow > 1 && currentNow < 3) {
                            speedFactor = 25;
                        } else {
                            speedFactor = 25 / (currentNow / 2.5);
                        }
                    }
                } else if (fastChargeType == CHARGE_TYPE_65W) {
                    //65W充电
                    if (nodeValue >= 0 && nodeValue < 6000) { //1~60
                        if (currentNow > 6 && currentNow < 7) {
                            speedFactor = 11;
                        } else {
                            speedFactor = 11 / (currentNow / 7);
                        }
                    } else if (6000 <= nodeValue && nodeValue < 8000) { //60~80
                        if (currentNow > 5 && currentNow < 6) {
                            speedFactor = 13;
                        } else {
                            speedFactor = 13 / (currentNow / 6.5);
                        }
                    } else if (8000 <= nodeValue && nodeValue < 9000) { //80~90
                        if (currentNow > 4 && currentNow < 5) {
                            speedFactor = 15;
                        } else {
                            speedFactor = 15 / (currentNow / 5);
                        }
                    } else if (9000 <= nodeValue && nodeValue < 9500) { //90~95
                        if (currentNow > 2 && currentNow < 4) {
                            speedFactor = 23;
                        } else {
                            speedFactor = 23 / (currentNow / 3);
                        }
                    } else { //95~99
                        if (currentNow > 1 && currentNow < 2) {
                            speedFactor = 36;
                        } else {
                            speedFactor = 36 / (currentNow / 2);
                        }
                    }
                } else {
                    speedFactor = 20;
                }
                // frameTime is still 0 only before the first reset, and in that case no scaling is
                // done.
                if (frameTime > 0) {
                    speedFactor = Math.round(speedFactor / frameTime);
                }
                // For 5 s after a reset the factor is replaced; a quotient of 2 gives 20, and a
                // quotient of 10 gives round(20 / 5) = 4.
                if ((thisCurrentTime - lastResetTime) < 5 * 1000) { //插电后5秒内
                    speedFactor = (currentNow > 1 && currentNow < 4) ? 20 : Math.round(20 / (currentNow / 2));
                }
                // An estimate less than 50 above the node takes 2 fewer calls per step; an
                // estimate at or below the node takes 2 more.
                if (nodeValue < tempNodeValue && tempNodeValue < (nodeValue + 50)) {
                    //差值50以内那么调整mSpeedValve
                    speedFactor = speedFactor - 2;
                } else if (tempNodeValue < (nodeValue + 50) && tempNodeValue < (nodeValue + 100)) {
                    speedFactor = speedFactor + 2;
                }
                // Applies the tuning counts from getSmoothedCapacity: tuning up adds calls per
                // step, tuning down removes them.
                if (tuningUp) {
                    speedFactor = speedFactor + tuningUpCount;
                } else if (tuningDown) {
                    speedFactor = speedFactor - tuningDownCount;
                }
                // Applies when the estimate runs ahead of the level; level 57 gives a threshold of
                // 5795. Past 9500 the factor becomes 300 / frameTime, otherwise 200 divided by the
                // quotient, so a quotient of 4 gives 50.
                if (tempNodeValue > (batteryLevel + 0.95) * 100) {
                    speedFactor = tempNodeValue > 9500 ? (frameTime > 0 ? Math.round(300 / frameTime) : 300) : currentNow > 0 ? Math.round(200 / currentNow) : 200;
                    if (count > 0 && count % speedFactor == 0) {
                        Log.i(TAG, "run too fast: mTempNodeValue= " + tempNodeValue + " mNodeValue= " + nodeValue + " mSpeedWalve= " + speedFactor + " mCurrentNow= " + this.currentNow);
                    }
                }
                speedFactor = Math.round(speedFactor);
                if (debugEnabled && speedFactor != lastSpeed) {
                    lastSpeed = speedFactor;
                }

                Log.i(TAG, "mCurrentNow= " + this.currentNow + " mSpeedWalve= " + speedFactor + " mSpeedTuningUp= " + tuningDownCount + " mSpeedTuningDown= " + tuningUpCount + " mCount= " + count);
                // Each speedFactor-th call adds one hundredth and restarts the count, so a factor
                // of 7 gives one step every seven calls. Because the factor is recomputed on every
                // call, a step happens when the count first matches the current factor.
                if (count > 0 && count % speedFactor == 0) {
                    count = 0;
                    tempNodeValue++;
                    if (debugEnabled) {
                        Log.i(TAG, "mTempNodeValue = " + tempNodeValue + " mNodeValue= " + nodeValue);
                    }
                }
            }

            return (int) tempNodeValue;
        }
    }

}
