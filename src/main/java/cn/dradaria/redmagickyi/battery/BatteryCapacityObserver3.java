/*
 * Tracks a charging session on Android and turns sysfs battery nodes into a smoothed charge value
 * in hundredths of a percent. A battery-changed receiver and updatePluggedState drive the plug
 * state; while plugged, the run loop on a private HandlerThread re-reads the charger nodes every
 * 500 ms, classifies fast charging and posts changes to the listener through callbackHandler. A
 * separate readNodeTask polls the calculator's node value every 500 ms. The inner calculator keeps
 * a displayed value, tempNodeValue, that each getPrecisionCapacity call moves forward by one unit
 * when a tick counter reaches a threshold built from charge type, current, capacity band and a
 * screen setting. startObserver starts the polling, and stopThread ends the worker thread.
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

/**
 * 充电电量变化的观察者
 */
class BatteryCapacityObserver3 implements CapacityObserver, Runnable{
    private static final String TAG = "BatteryCapacityObserver";
    /**
     * Sent 10 s after a plug reset. Its handler clears needReadChargeNote, which ends the window
     * in which the run loop classifies the charger even while the charge view is hidden.
     */
    private static final int MSG_NEED_READ_CHARGE_NOTE = 1;

    // 快充类型
    private static final int TYPE_NOT_CHARGING = -1;
    /**
     * The order of these values matters: isFastCharging and the listener treat any value >=
     * TYPE_NORMAL as fast charging.
     */
    private static final int TYPE_USB = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_DOUBLE = 2;

    // 插入设备类型
    private static final int PLUGGED_UNKNOWN = 0;
    /**
     * These are derived from the usb_real_type node string and are used here only to build log
     * names.
     */
    private static final int PLUGGED_NORMAL = 1;
    private static final int PLUGGED_WIRELESS = 2;
    private static final int PLUGGED_USB3 = 3;
    private static final int PLUGGED_PDPPS = 4;

    /**
     * The fields below are written both from the worker thread and from the threads that call the
     * public methods or receive the broadcast.
     */
    private Context context;
    private Handler callbackHandler;
    private CapacityListener listener;
    private BatteryManager batteryManager;
    private HandlerThread handlerThread;
    private Handler workHandler;
    private boolean pluggedIn;
    /**
     * Starts at TYPE_USB rather than TYPE_NOT_CHARGING. The first classification that finds no
     * charging therefore still counts as a change and notifies the listener.
     */
    private int fastChargeType = TYPE_USB;
    private int pluggedDeviceType = PLUGGED_UNKNOWN;
    /**
     * Set on each plug reset and consumed once by the calculator's getPrecisionCapacity, which
     * restarts the displayed value from the battery level or from a saved level.
     */
    private boolean resetPending;
    /**
     * The last node value this observer saw. It is separate from the calculator's own field of the
     * same name.
     */
    private int nodeValue;
    private int batteryLevel;
    private boolean observing = false;
    private ChargeCapacityCalculator calculator;
    private boolean showChargeView;
    private boolean needReadChargeNote = false;
    /**
     * Checked once at construction, so a node that only becomes readable later is never read.
     */
    private final boolean usbRealTypeReadable = new File("/sys/class/qcom-battery/usb_real_type").canRead();

    /**
     * Gates the extra logging and the notifyCapacityChanged calls, which here only write a log
     * line.
     */
    private boolean debugLog = true;

    private Runnable readNodeTask = new Runnable() {

        @Override
        public void run() {
            if(workHandler!=null) {
                // Removing itself first means a second post, for example from a repeated
                // startObserver, does not leave two loops running.
                workHandler.removeCallbacks(readNodeTask);
            }
            Log.i(TAG, "readNode");
            if (observing) {
                if (showChargeView) {
                    // Passing true here keeps the calculator from pulling tempNodeValue up to the
                    // node value. Only the raw node value is compared.
                    int newNodeValue = calculator.getSmoothedNodeValue(showChargeView);
                    if (newNodeValue != nodeValue) {
                        nodeValue = newNodeValue;
                        if (debugLog) notifyCapacityChanged();
                    }
                }
            }
            if(workHandler!=null) {
                // The task reschedules whether or not observing is set. It stops only when
                // stopThread clears workHandler and quits the looper.
                workHandler.postDelayed(readNodeTask, 500);
            }
        }
    };

    /**
     * Each instance starts its own worker thread at construction and keeps it until stopThread is
     * called.
     */
    public BatteryCapacityObserver3(Context context, Handler callbackHandler, CapacityListener listener) {
        this.context = context;
        this.callbackHandler = callbackHandler;
        this.listener = listener;
        this.batteryManager = context.getSystemService(BatteryManager.class);
        this.calculator = new DefaultChargeCapacityCalculator();
        handlerThread = new HandlerThread("CapacityObserver");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_NEED_READ_CHARGE_NOTE:
                        Log.i(TAG, "MSG_NEED_READ_CHARGE_NOTE : "+needReadChargeNote);
                        // Closes the post-reset window opened by updatePluggedState.
                        needReadChargeNote = false;
                        break;
                }
            }
        };
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted onto the worker so the priority change applies to the handler thread, not
                // to the caller.
                Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
            }
        });
    }

    private void logNodeRead(String logTag) {
        String str = "time=" + System.currentTimeMillis() + " ";
        String logStr = "read note  mFastBatteryLevel=" + nodeValue + "\n";
        Log.i(logTag, str + logStr);
    }

    /**
     * Returns the first line of the file without its line terminator. Any failure, such as a
     * missing or unreadable file, is logged and gives null, so callers must handle null.
     */
    private static String readNodeFile(String fileName) {
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            line = reader.readLine();
        } catch (Exception ex) {
            Log.e(TAG, "read node fail", ex);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        return line;
    }

    private void notifyCapacityChanged() {
        logNodeRead(TAG);
    }

    /**
     * A charge counts as active only when plugged in and the status is charging or full, or when
     * any nonzero current flows. Taking the absolute value makes the sign of the reported current
     * irrelevant.
     */
    private void updateFastChargeType() {
        int status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        int currentNow = Math.abs(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        boolean isCharging = pluggedIn && (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL || currentNow > 0);
        String vdm = readNodeFile("/sys/class/qcom-battery/charger_vdm");
        int _fastChargeType;
        // A null or empty charger_vdm string falls through to TYPE_USB, and so does any string not
        // matched below.
        if (isCharging && vdm != null && vdm.length() > 0) {
            // The first name is compared exactly, while the second is compared ignoring case by
            // lowercasing both sides. Passing true as the last argument means getChargeType
            // returns TYPE_DOUBLE or TYPE_NORMAL here, and it also records the current for the
            // speed calculation.
            if (TextUtils.equals("nubia_120w", vdm) || TextUtils.equals("nubia_165W".toLowerCase(), vdm.toLowerCase())) {
                _fastChargeType = calculator.getChargeType(true,currentNow,true);
            } else if (TextUtils.equals("nubia_65w", vdm)) {
                _fastChargeType = calculator.getChargeType(false,currentNow,true);
            } else if (TextUtils.equals("nubia_none", vdm)) {
                _fastChargeType = TYPE_USB;
            } else {
                _fastChargeType = TYPE_USB;
            }
        } else {
            _fastChargeType = TYPE_USB;
        }

        if (usbRealTypeReadable) {
            int newPluggedDeviceType = PLUGGED_UNKNOWN;
            String usbType = readNodeFile("/sys/class/qcom-battery/usb_real_type");
            // A failed read becomes an empty string, which maps to PLUGGED_UNKNOWN instead of
            // throwing in the switch.
            switch (usbType == null ? "" : usbType) {
                case "SDP":
                    newPluggedDeviceType = PLUGGED_USB3;
                    break;
                case "BrickID":
                    newPluggedDeviceType = PLUGGED_NORMAL;
                    break;
                case "WIRELESS":
                    newPluggedDeviceType = PLUGGED_WIRELESS;
                    break;
                case "PD_PPS":
                    newPluggedDeviceType = PLUGGED_PDPPS;
                    break;
                default:
                    newPluggedDeviceType = PLUGGED_UNKNOWN;
            }
            if (newPluggedDeviceType != pluggedDeviceType) {
                pluggedDeviceType = newPluggedDeviceType;
            }
        }
        // When not charging, the result is TYPE_NOT_CHARGING whatever the charger string said.
        if(!isCharging) {
            _fastChargeType = TYPE_NOT_CHARGING;
        }
        Log.d(TAG, "on fastChargeType changed, fastChargeType = "+_fastChargeType+", mFastChargeType = "+fastChargeType+", isCharging = "+isCharging+", vdm = "+vdm);
        // The listener is notified on callbackHandler only on a change, and nodeValue is refreshed
        // on this thread just before the post.
        if (_fastChargeType != fastChargeType) {
            fastChargeType = _fastChargeType;
            nodeValue = calculator.getSmoothedNodeValue(showChargeView);
            // The posted Runnable reads fastChargeType when it runs, so the listener gets the
            // field's value at that time, which a later change may already have replaced.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFastChargeChanged(fastChargeType >= TYPE_NORMAL, fastChargeType);
                    }
                }
            });
            if(debugLog) notifyCapacityChanged();

            Log.i(TAG, "fastChargeType= " + getCurrentChargeTypeName() + " pluggedInDevice= " + getPluggedDeviceName()
                    + " status= " + statusToString(status) + " vdm= " + vdm + " currentNow= " + currentNow + " isCharging= " + isCharging + " mIsPluggedIn= "
                    + pluggedIn);
        }
    }

    private long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Only four statuses have names. Any other value, such as BATTERY_STATUS_UNKNOWN, returns
     * "Unknown".
     */
    public String statusToString(int status) {
        String ans = "Unknown";
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                ans = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                ans = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                ans = "NOT_CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                ans = "FULL";
                break;
        }
        return ans;
    }

    /**
     * Strategy behind the smoothed value. getSmoothedNodeValue reads the raw node value, and
     * getPrecisionCapacity advances and returns the displayed value in hundredths of a percent.
     * getChargeType maps the charger flag to a TYPE_ constant, and onResetPlugged is told about
     * each plug reset.
     */
    interface ChargeCapacityCalculator {

        public int getPrecisionCapacity();

        public int getChargeType(boolean vdm, int current, boolean isCharging);

        public void onResetPlugged();

        public int getSmoothedNodeValue(boolean showChargeView);
    }

    @Override
    public void setShowChargeView(boolean showChargeView) {
        this.showChargeView = showChargeView;
        // Calling with false lets the calculator raise tempNodeValue to a changed node value, so
        // the displayed value catches up when the view is hidden.
        nodeValue = calculator.getSmoothedNodeValue(false);
    }

    /**
     * resetPluggedIn restarts smoothing and opens a 10 s classification window. isPluggedIn false
     * always clears the state and notifies the listener. isPluggedIn true starts the run loop only
     * on a transition from unplugged.
     */
    public void updatePluggedState(boolean resetPluggedIn, boolean isPluggedIn) {
        if (resetPluggedIn) {
            resetPending = true;
            calculator.onResetPlugged();
            needReadChargeNote = true;
            // Removing the pending message first makes a repeated reset restart the 10 s window
            // instead of adding a second message.
            workHandler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            workHandler.sendEmptyMessageDelayed(MSG_NEED_READ_CHARGE_NOTE, 10000);
        }
        if (!isPluggedIn) {
            pluggedIn = false;
            needReadChargeNote = false;
            workHandler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            // These are TYPE_NOT_CHARGING and PLUGGED_UNKNOWN. The listener is told "not fast" on
            // every unplug call, even when the type was already -1.
            fastChargeType = -1;
            pluggedDeviceType = 0;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onFastChargeChanged(false, fastChargeType);
                }
            });
        } else {
            // A repeated plug-in call returns here, but the reset branch above has already run for
            // it.
            if (pluggedIn == isPluggedIn) {
                return;
            }
            pluggedIn = isPluggedIn;
            if(workHandler!=null) {
                // Remove-then-post keeps a single instance of the 500 ms loop.
                workHandler.removeCallbacks(this);
                workHandler.postDelayed(this, 500);
            }
        }
    }

    @Override
    public boolean isFastCharging() {
        return fastChargeType >= TYPE_NORMAL;
    }

    /**
     * PLUGGED_ values outside the listed cases also return "Unknown".
     */
    public String deviceTypeToName(int deviceType) {
        String name = "Unknown";
        switch (deviceType) {
            case PLUGGED_NORMAL:
                name = "Normal";
                break;
            case PLUGGED_USB3:
                name = "USB";
                break;
            case PLUGGED_WIRELESS:
                name = "WIRELESS";
                break;
            case PLUGGED_PDPPS:
                name = "PD";
                break;
            case PLUGGED_UNKNOWN:
                name = "Unknown";
        }
        return name;
    }

    @Override
    public void startObserver() {
        // Guarded by the same monitor as stopObserver, so a start and a stop do not interleave
        // their field updates.
        synchronized (this) {
            if (observing) return;
            observing = true;
            showChargeView = true;

            File batteryFile = new File("/sys/class/power_supply/battery/capacity");
            if (batteryFile.exists() && batteryFile.canRead()) {
                if(workHandler!=null) {
                    // The initial level is read on the worker thread. A read or parse failure
                    // leaves batteryLevel unchanged, and the receiver sets it again below.
                    workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String batteryLevelStr = readNodeFile("/sys/class/power_supply/battery/capacity");
                                batteryLevel = Integer.valueOf(batteryLevelStr);
                            } catch (Exception e) {
                                Log.w(TAG, "mBatteryLevel init err");
                            }
                        }
                    });
                }
            }
            // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast.
            // Passing it to onReceive right away applies it without waiting for the next battery
            // change.
            Intent intent = context.registerReceiver(chargeReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            chargeReceiver.onReceive(context, intent);
            if(workHandler!=null) {
                workHandler.post(readNodeTask);
            }
            Log.i(TAG, "FloatCapacityObserver startObserver");
        }
    }

    /**
     * TYPE_NOT_CHARGING and any unlisted type return "Unknown".
     */
    public String chargeTypeToName(int type) {
        String name = "Unknown";
        switch (type) {
            case TYPE_USB:
                name = "AC";
                break;
            case TYPE_NORMAL:
                name = "65w";
                break;
            case TYPE_DOUBLE:
                name = "120W";
                break;
        }
        return name;
    }

    @Override
    public void stopObserver() {
        Log.i(TAG, "FloatCapacityObserver stopObserver");
        synchronized (this) {
            // The early return makes a second stop harmless.
            if (!observing) return;
            observing = false;
            showChargeView = false;
            pluggedIn = false;
            fastChargeType = -1;
            pluggedDeviceType = 0;
            // getCapacity runs a full calculator step, so saving may itself advance the value. The
            // saved level is read back by the reset branch of getPrecisionCapacity on the next
            // plug-in.
            PreferenceHelper.savePowerChargeInfo(context, getCapacity());
            try {
                // Failures to unregister, for example when the receiver is not registered, are
                // printed and ignored.
                context.unregisterReceiver(chargeReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public int getCapacity() {
        return calculator.getPrecisionCapacity();
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    private BroadcastReceiver chargeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Converts the level to a percent with integer division. For example, level 45 with
            // scale 100 gives 45, and scale defaults to 100 when the extra is missing.
            batteryLevel = (level * 100) / scale;
            // The plugged extra is not read. Any battery-changed broadcast while pluggedIn is
            // false is treated as a fresh plug-in with a reset.
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action) || (pluggedIn)) {
                return;
            }
            updatePluggedState(true, true);
        }
    };

    @Override
    public void stopThread() {
        // After workHandler is set to null, the null checks in both polling loops stop them from
        // rescheduling.
        if (handlerThread != null) handlerThread.quit();
        if (workHandler != null) workHandler.removeCallbacksAndMessages(null);
        handlerThread = null;
        workHandler = null;
    }

    public String getPluggedDeviceName() {
        return deviceTypeToName(pluggedDeviceType);
    }

    public String getCurrentChargeTypeName() {
        return chargeTypeToName(fastChargeType);
    }

    /**
     * Worker-thread loop started by updatePluggedState. It reschedules itself every 500 ms while
     * plugged in.
     */
    @Override
    public void run() {
        Log.d(TAG,"begin loop read charge node, mIsPluggedIn = "+pluggedIn+", isShowChargeView = "+showChargeView+", isNeedReadChargeNote = "+needReadChargeNote);
        if(workHandler!=null) {
            workHandler.removeCallbacks(this);
        }
        if(pluggedIn) {
            // The charger is classified only while the charge view is shown or during the 10 s
            // window after a reset.
            if (showChargeView || needReadChargeNote) updateFastChargeType();
            if(workHandler!=null) {
                workHandler.postDelayed(this, 500);
            }
        } else {
            // When unplugged, the loop ends here without posting again and clears the type fields.
            fastChargeType = -1;
            pluggedDeviceType = 0;
        }
    }

    /**
     * 默认算法
     *
     */
    private class DefaultChargeCapacityCalculator implements ChargeCapacityCalculator {


        /**
         * Holds the charge in hundredths of a percent when the file exists. Otherwise the battery
         * level times 100 is used.
         */
        final File floatCapacityFile = new File("/sys/class/qcom-battery/float_capacity");
        /**
         * Counts getPrecisionCapacity calls since the last step of tempNodeValue.
         */
        private int count = 0; //计数
        /**
         * Number of calls needed per one-unit step of tempNodeValue. A larger value gives a slower
         * rise.
         */
        private double speedValve = 20; //增长阀值
        private double lastSpeed = 0; //上一次的增长阀值
        /**
         * The displayed value in hundredths of a percent. It rises by 1 per step, and
         * getSmoothedNodeValue can also raise it.
         */
        private double tempNodeValue;   //临时节点值
        private int tuningDownCount = 0;
        private int tuningUpCount = 0;
        /**
         * Updated only by positive currents passed to getChargeType. The speed bands divide it by
         * 1000.
         */
        private double currentNow = 100;
        private long frameTime; //时间戳
        /**
         * Screen-rate factor captured at each reset. It stays 0 until the first reset, which
         * disables the scaling.
         */
        private double frameTimeValue; //时间系数
        private int nodeValue; //节点的info变量
        private boolean tuningUp, tuningDown;
        private boolean resetFlag;

        /**
         * Reads the system setting db_screen_rate, defaulting to 1. Values outside 0 to 4 keep the
         * factor at 1.0. For example, setting 2 gives 0.75, so a threshold of 8 becomes round(8 /
         * 0.75) = 11.
         */
        private double getSpeedFactor() {
            double speedFactor = 1.0;

            int screenRate = Settings.System.getInt(context.getContentResolver(), "db_screen_rate", 1);
            switch (screenRate) {
                case 0:
                    speedFactor = 1.455;
                    break;
                case 1:
                    speedFactor = 1.00;
                    break;
                case 2:
                    speedFactor = 0.750;
                    break;
                case 3:
                    speedFactor = 0.635;
                    break;
                case 4:
                    speedFactor = 0.545;
                    break;
            }

            return speedFactor;
        }

        private void resetTuning() {
            tuningUp = false;
            tuningDown = false;
            tuningUpCount = 0;
            tuningDownCount = 0;
        }


        @Override
        public int getSmoothedNodeValue(boolean showChargeView) {
            int floatCapacity;
            if (floatCapacityFile.isFile() && floatCapacityFile.canRead()) {
                String floatCapacityStr = readNodeFile("/sys/class/qcom-battery/float_capacity");
                floatCapacity = Integer.valueOf(floatCapacityStr);
            } else {
                floatCapacity = batteryLevel * 100;
            }

            if(debugLog) Log.i(TAG, "before isShowChargeView : " + showChargeView + " mTempNodeValue= " + tempNodeValue  +" old nodeValue= "+ nodeValue + ", new nodeValue = "+floatCapacity+", mBatteryLevel = "+batteryLevel);
            // The node value is never allowed below the whole-percent level. For example, level 57
            // with node 5650 gives 5700.
            if (floatCapacity < batteryLevel * 100) {
                floatCapacity = batteryLevel * 100;
            }

            if(debugLog) Log.i(TAG, "isShowChargeView : " + showChargeView + " mTempNodeValue= " + tempNodeValue +" old nodeValue= "+ nodeValue + ", new nodeValue = "+floatCapacity);
            if (nodeValue != floatCapacity) {
                nodeValue = floatCapacity;
                // With the view hidden, tempNodeValue only moves up toward the node value, never
                // down.
                if (!showChargeView) {
                    if (tempNodeValue < floatCapacity) {
                        tempNodeValue = floatCapacity;
                        Log.i(TAG, "mTempNodeValue = mNodeValue >> " + nodeValue);

                    }
                }
            }

            // If tempNodeValue is more than 10 ahead of the node value, tuning up slows later
            // steps by one extra call per count. If it is more than 10 behind, tuning down speeds
            // them up. Each count goes from 1 to 10, then the next call resets it to 0. For
            // example, temp 5030 against node 5000 raises tuningUpCount by one per call.
            if (tempNodeValue - nodeValue > 10 && tuningUpCount < 10) {
                tuningUp = true;
                tuningDown = false;
                tuningDownCount = 0;
                tuningUpCount++;
            } else if ((nodeValue - tempNodeValue) > 10) {
                if(tuningDownCount < 10) {
                    tuningDown = true;
                    tuningUp = false;
                    tuningUpCount = 0;
                    tuningDownCount++;
                } else {
                    resetTuning();
                }
            } else {
                resetTuning();
            }
            return nodeValue;
        }

        @Override
        public int getChargeType(boolean vdm, int current, boolean isCharging) {
            if(current > 0) {
                currentNow = current;
            }
            if (debugLog) Log.i(TAG, "DoubleBattery getChargeType = " + vdm + " "+current);
            if(vdm && isCharging) {
                return TYPE_DOUBLE;
            } else if(!vdm && isCharging) {
                return TYPE_NORMAL;
            }
            return  current > 0 ? TYPE_USB : TYPE_NOT_CHARGING;
        }

        @Override
        public void onResetPlugged() {
            Log.i(TAG, "mResetPluggedIn = " + resetPending + " " +pluggedIn);
            resetFlag = true;
        }

        @Override
        public int getPrecisionCapacity() {
            Log.i(TAG, "getHighPrecisionCapacity， mBatteryLevel= " + batteryLevel + ", mNodeValue = " + nodeValue);
            // A full level, or a shown value reaching 10000 until the next reset, short-circuits to
            // 10000 and skips the reset handling below.
            if (batteryLevel >= 100 || (tempNodeValue >= 10000 && !resetPending)) {
                return 10000;
            }

            long time = getElapsedTime();

            // Restores the saved level only when its whole-percent part matches the current level.
            // For example, saved 5734 with level 57 gives 5734, while level 58 gives 5800. Setting
            // frameTime here starts the 5 s window checked below.
            if (resetPending) {
                resetPending = false;
                resetTuning();
                frameTime = time;
                frameTimeValue = getSpeedFactor();
                Integer chargingLevel = PreferenceHelper.getPowerChargeLevel(context);
                if(chargingLevel != null && chargingLevel/100 == batteryLevel) tempNodeValue = chargingLevel;
                else tempNodeValue = batteryLevel * 100;

                Log.i(TAG, "mResetPluggedIn= " + tempNodeValue + " " + nodeValue + " mFrameTime= " + frameTimeValue);
            } else {
                // Every call that is not short-circuited and not a reset counts one tick.
                count++;

                // speedValve is picked per band of nodeValue. Inside the band's current window it
                // takes the fixed value; outside it, it scales inversely with the current. For
                // TYPE_DOUBLE below 4000, timeValue 10 gives 8 and timeValue 22 gives 8 / (22 /
                // 11) = 4. Other charge types restart speedValve from 20.
                double timeValue = currentNow / 1000d;
                if (fastChargeType == TYPE_DOUBLE) {
                    if (nodeValue >= 0 && nodeValue < 4000) {
                        speedValve = timeValue > 9 && timeValue < 11 ? 8 : 8 / (timeValue / 11);
                    } else if (4000 <= nodeValue && nodeValue < 6000) {
                        speedValve = timeValue > 7 && timeValue < 9 ? 9 : 9 / (timeValue / 8);
                    } else if (6000 <= nodeValue && nodeValue < 8000) {
                        speedValve = timeValue > 5 && timeValue < 7 ? 11 : 11 / (timeValue / 6);
                    } else if (8000 <= nodeValue && nodeValue < 9000) {
                        speedValve = timeValue > 4 && timeValue < 5 ? 14 : 14 / (timeValue / 5);
                    } else if (9000 <= nodeValue && nodeValue < 9500) {
                        speedValve = timeValue > 3 && timeValue < 4 ? 17 : 17 / (timeValue / 4);
                    } else {
                        speedValve = timeValue > 1 && timeValue < 3 ? 25 : 25 / (timeValue / 2.5);
                    }
                } else if (fastChargeType == TYPE_NORMAL) {
                    if (nodeValue >= 0 && nodeValue < 6000) {
                        speedValve = timeValue > 6 && timeValue < 7 ? 11 : 11 / (timeValue / 7);
                    } else if (6000 <= nodeValue && nodeValue < 8000) {
                        speedValve = timeValue > 5 && timeValue < 6 ? 13 : 13 / (timeValue / 6.5);
                    } else if (8000 <= nodeValue && nodeValue < 9000) {
                        speedValve = timeValue > 4 && timeValue < 5 ? 15 : 15 / (timeValue / 5);
                    } else if (9000 <= nodeValue && nodeValue < 9500) {
                        speedValve = timeValue > 2 && timeValue < 4 ? 23 : 23 / (timeValue / 3);
                    } else {
                        speedValve = timeValue > 1 && timeValue < 2 ? 36 : 36 / (timeValue / 2);
                    }
                } else {
                    speedValve = 20;
                }

                // For example, a threshold of 8 with factor 0.545 becomes round(14.68) = 15.
                if (frameTimeValue > 0.0d) {
                    speedValve = Math.round(speedValve / frameTimeValue);
                }

                // For 5 s after a reset, this replaces all the work above. timeValue 2 gives 20,
                // and timeValue 6 gives round(20 / 3) = 7.
                if (time - frameTime < 5000) {
                    speedValve = timeValue > 1 && timeValue < 4 ? 20 : Math.round(20 / (timeValue / 2));
                }

                // If tempNodeValue is 1 to 49 above the node value, the step speeds up by 2. The
                // second test reduces to tempNodeValue < nodeValue + 50, so at or below the node
                // value the threshold rises by 2. From 50 above onward, nothing changes.
                if (nodeValue < tempNodeValue && tempNodeValue < (nodeValue + 50)) {
                    speedValve -= 2;
                } else if ((tempNodeValue < (nodeValue + 50)) && tempNodeValue < (nodeValue + 100)) {
                    speedValve += 2;
                }

                if (tuningUp) {
                    speedValve += tuningUpCount;
                } else if (tuningDown) {
                    speedValve -= tuningDownCount;
                }

                // Once tempNodeValue is more than 95 past the whole-percent level, the threshold
                // is forced high to hold it near the next percent. For example, level 57 with temp
                // 5796 and timeValue 4 gives round(200 / 4) = 50 calls per step. Above 9500, the
                // threshold is 300 scaled by the screen factor instead.
                if (tempNodeValue > (batteryLevel + 0.95) * 100) {
                    if (tempNodeValue > 9500) {
                        speedValve = frameTimeValue > 0.0d ? Math.round(300 / frameTimeValue) : 300;
                    } else {
                        speedValve = timeValue > 0 ? Math.round(200 / timeValue) : 200;
                    }
                    if (count > 0 && count % speedValve == 0.0d) {
                        Log.i(TAG, "run too fast: mTempNodeValue= " + tempNodeValue + " mNodeValue= " + nodeValue
                                + " mSpeedWalve= " + speedValve + " mCurrentNow= " + currentNow);
                    }
                }
                // Rounding keeps the modulo test below meaningful after the fractional band
                // results.
                speedValve = Math.round(speedValve);

                if (debugLog && speedValve != lastSpeed) {
                    lastSpeed = speedValve;
                }

                Log.i(TAG, "mCurrentNow= " + currentNow + " mSpeedWalve= " + speedValve + " mSpeedTuningUp= "
                        + tuningDownCount + " mSpeedTuningDown= " + tuningUpCount + " mCount= " + count);

                // With a threshold of 8, the eighth counted call steps tempNodeValue by 1, which
                // is 0.01 percent, and resets the counter. A threshold of zero makes the modulo
                // NaN, so no step happens on that call.
                if (count > 0 && count % speedValve == 0.0d) {
                    count = 0;
                    tempNodeValue = tempNodeValue + 1;
                    if (debugLog) {
                        Log.i(TAG, "mTempNodeValue = " + tempNodeValue + " mNodeValue= " + nodeValue);
                    }
                }

            }
            // The cast truncates, and tempNodeValue only ever holds whole numbers here.
            return (int) tempNodeValue;
        }
    }


}
