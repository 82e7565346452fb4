/*
 * Tracks battery charge and produces a smoothed capacity in hundredths of a percent that creeps
 * toward the reported level, alongside a fast-charge flag read from sysfs charger nodes. A sticky
 * battery-changed receiver feeds batteryLevel and, while pluggedIn is false, calls updateState,
 * which marks a reset and starts the run() loop on a private HandlerThread. That loop polls
 * charging state every 500 ms and posts fast-charge changes to the listener through the caller's
 * handler, while readNodeTask refreshes the node value on the same thread. Callers poll
 * getCapacity(), and each call may advance the estimate by one hundredth. The estimator and
 * observer share batteryLevel, resetPending, fastChargeType and the node values as plain fields.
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

class BatteryCapacityObserver implements CapacityObserver,Runnable {
    private static final String TAG = "BatteryCapacityObserver";

    /**
     * Gates only the extra logging in the estimator and in readNodeTask, not the logic itself.
     */
    private boolean enabled = true;
    private Context context;
    private static final int MSG_NEED_READ_CHARGE_NOTE = 1;
    private static final long NEED_READ_CHARGE_NOTE_CHECK_DELAY_MS = 10000L;
    private Handler callbackHandler;
    private CapacityListener callback;
    private boolean pluggedIn;
    private int fastChargeType = 0;//-1:not charge 0:none fast charge 1:fast charge
    private int batteryLevel;
    private boolean observing = false;
    /**
     * Set by updateState and consumed by the next getHighPrecisionCapacity call, which re-seeds
     * the estimate from it.
     */
    private boolean resetPending;
    private BatteryManager batteryManager;
    /**
     * True for ten seconds after a reset, so run() keeps polling the charge state even while the
     * charge view is hidden.
     */
    private boolean needReadNote = false;
    private boolean showChargeView;
    /**
     * Holds the last value returned by updateNodeValue, that is batteryLevel times 100, and is
     * only read for logging.
     */
    private int fastBatteryLevel;
    private CapacityEstimator estimator;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Runs on the handler thread every 500 ms for as long as the handler exists, even when not
     * observing. It removes pending copies of itself first, so repeated posts from startObserver
     * collapse into a single chain.
     */
    private Runnable readNodeTask = new Runnable() {
        @Override
        public void run() {
            if (null != handler) {
                handler.removeCallbacks(readNodeTask);
            }
            Log.i("BatteryCapacityObserver", "readNode");
            if (observing && showChargeView) {
                int chargeNode = estimator.updateNodeValue(showChargeView);
                if(chargeNode != fastBatteryLevel) {
                    fastBatteryLevel = chargeNode;
                    if (enabled) {
                        logState();
                    }
                }
            }

            if (null != handler) {
                handler.postDelayed(readNodeTask, 500);
            }
        }
    };

    interface CapacityEstimator {
        int queryChargingState(boolean isPluggedIn, int currentFromOs, boolean isChargeView);
        int getHighPrecisionCapacity();
        void resetState();
        int updateNodeValue(boolean isShowChargeView);
    }

    /**
     * Keeps two values in hundredths of a percent: nodeValue follows the integer battery level,
     * while tempNodeValue is the displayed estimate that steps toward it one unit at a time.
     */
    private class CapacityEstimatorImpl implements CapacityEstimator {
        private double screenRateFactor;
        private double lastSpeed = 0.0D;
        private boolean speedingUp;
        private boolean speedingDown;
        private long frameTime;
        private int speedTuningUp = 0;
        private int speedTuningDown = 0;
        private double speed = 20D;
        private int nodeValue;
        private double tempNodeValue;
        private int count = 0;
        private boolean resetRequested;
        private double currentNow = 100;


        private double getScreenRateFactor() {
            double rateFactor = 1.0D;
            // An unrecognised setting value falls through and keeps the factor 1.0, the same as
            // the default setting 1.
            int screenRate = Settings.System.getInt(context.getContentResolver(), "db_screen_rate", 1);
            switch (screenRate) {
                case 0:
                    rateFactor = 1.455D;
                    return rateFactor;
                case 1:
                    rateFactor = 1.0D;
                    return rateFactor;
                case 2:
                    rateFactor = 0.75D;
                    return rateFactor;
                case 3:
                    rateFactor = 0.635D;
                    return rateFactor;
                case 4:
                    rateFactor = 0.545D;
                    return rateFactor;
            }
            return rateFactor;
        }

        /**
         * Clears both tuning directions and their counters, so the next getHighPrecisionCapacity
         * call adds no tuning offset to speed.
         */
        private void resetTuning() {
            speedingUp = false;
            speedingDown = false;
            speedTuningDown = 0;
            speedTuningUp = 0;
        }

        @Override
        public int updateNodeValue(boolean isShowChargeView) {
            // Level 57 becomes 5700. The estimate is raised to match only while the charge view is
            // hidden, so a shown view never jumps forward.
            int newNodeValue = batteryLevel * 100;
            if (nodeValue != newNodeValue) {
                nodeValue = newNodeValue;
                if (enabled) {
                    Log.i(TAG, "isShowChargeView : " + isShowChargeView + " mTempNodeValue= " + tempNodeValue + " mNodeValue= " + nodeValue);
                }
                if (!isShowChargeView) {
                    if (tempNodeValue < nodeValue) {
                        tempNodeValue = nodeValue;
                        Log.i(TAG, "mTempNodeValue = mNodeValue >> " + nodeValue);
                    }
                }
            }
            // Positive d means the estimate is ahead of the level. Each call with a gap over 10
            // adds one to a counter capped at 10; once the cap is reached, or the gap shrinks,
            // tuning resets.
            double d = tempNodeValue - (double) nodeValue;
            if (d > 10D && speedTuningDown < 10) {
                speedingUp = true;
                speedingDown = false;
                speedTuningUp = 0;
                speedTuningDown++;
            } else if ((double) nodeValue - tempNodeValue > 10D) {
                if (speedTuningUp < 10) {
                    speedingDown = true;
                    speedingUp = false;
                    speedTuningDown = 0;
                    speedTuningUp++;
                } else {
                    resetTuning();
                }
            } else {
                resetTuning();
            }
            return nodeValue;
        }

        // Fast charge is reported when either pca9468 charger is enabled and the nubia fast charge node is set.
        @Override
        public int queryChargingState(boolean mayBatteryLevel, int mayReadNodeOfParameterB, boolean mayReadNodeofParameterC) {
            // A non-positive current keeps the previous reading, initially 100, so currentNowInA
            // in the speed calculation stays positive.
            if (mayReadNodeOfParameterB > 0) {
                currentNow = mayReadNodeOfParameterB;
            }
            boolean mainNodeValue = TextUtils.equals("1", readNodeFile(String.format("/sys/class/power_supply/pca9468-%s/charging_enabled", new Object[]{"mains"})));
            boolean subNodeValue = TextUtils.equals("1", readNodeFile(String.format("/sys/class/power_supply/pca9468-%s/charging_enabled", new Object[]{"sub"})));
            boolean isFastCharge = TextUtils.equals("1", readNodeFile("/sys/class/power_supply/pca9468-mains/nubia_fast_charge"));
            if ((mainNodeValue || subNodeValue) && isFastCharge) {
                return 1;
            }
            return 0;
        }

        @Override
        public void resetState() {
            Log.i(TAG, "mResetPluggedIn = " + resetPending + " " + pluggedIn);
            resetRequested = true;
        }


        // Capacity in hundredths of a percent, advanced by one step every `speed` calls.
        @Override
        public int getHighPrecisionCapacity() {
            Log.i(TAG, "getHighPrecisionCapacity， mBatteryLevel= " + batteryLevel + ", mNodeValue = " + nodeValue);
            // A full level, or an estimate already at 100.00% with no reset pending, pins the
            // result at 10000 without touching count.
            if (batteryLevel >= 100 || (tempNodeValue >= 10000D && !resetPending)) {
                return 10000;
            }
            long now = getElapsedRealtime();
            // The reset branch only re-seeds and returns; no step is taken on this call.
            if (resetPending) {
                resetPending = false;
                resetTuning();
                frameTime = now;
                screenRateFactor = getScreenRateFactor();
                Integer nodeNumber = PreferenceHelper.getPowerChargeLevel(context);
                // A saved value is resumed only if it belongs to the same integer percent: saved
                // 5734 at level 57 gives 5734, but at level 58 it gives 5800.
                tempNodeValue = (nodeNumber != null && nodeNumber / 100 == batteryLevel ? nodeNumber : batteryLevel * 100);
                Log.i(TAG, "mResetPluggedIn= " + tempNodeValue + " " + nodeValue + " mFrameTime= " + screenRateFactor);
            } else {
                // count is the number of calls since the last step; speed is how many calls one
                // step of one hundredth takes.
                count++;
                double currentNowInA = currentNow / 1000D;
                // Only fast charging recomputes speed by band. Inside each band's current window
                // the base value applies; outside it the value scales inversely with current.
                // Below 6000 at 14.0 this gives 11/(14/7) = 5.5. Otherwise speed restarts from
                // its initial 20.
                if (fastChargeType == 1) {
                    double speedWalve = 36.0D;
                    if (nodeValue >= 0 && nodeValue < 6000) {
                        if (currentNowInA > 6D && currentNowInA < 7D) {
                            speedWalve = 11D;
                        } else {
                            speedWalve = 11D / (currentNowInA / 7D);
                        }
                    } else if (6000 <= nodeValue && nodeValue < 8000) {
                        if (currentNowInA > 5D && currentNowInA < 6D) {
                            speedWalve = 13D;
                        } else {
                            speedWalve = 13D / (currentNowInA / 6.5D);
                        }
                    } else if (8000 <= nodeValue && nodeValue < 9000) {
                        if (currentNowInA > 4D && currentNowInA < 5D) {
                            speedWalve = 15D;
                        } else {
                            speedWalve = 15D / (currentNowInA / 5D);
                        }
                    } else if (9000 <= nodeValue && nodeValue < 9500) {
                        if (currentNowInA > 2D && currentNowInA < 4D) {
                            speedWalve = 23D;
                        } else {
                            speedWalve = 23D / (currentNowInA / 3D);
                        }
                    } else if (currentNowInA > 1D && currentNowInA < 2D) {
                        speedWalve = 36D;
                    } else {
                        speedWalve = 36D / (currentNowInA / 2D);
                    }
                    speed = speedWalve;
                } else {
                    speed = 20D;
                }
                if (screenRateFactor > 0.0D) {
                    // A factor of 0.75 turns speed 20 into round(26.67) = 27 calls per step.
                    speed = Math.round(speed / screenRateFactor);
                }
                // For the first five seconds after a reset the earlier result is replaced: 20 when
                // the current is between 1 and 4, otherwise scaled, so 8.0 gives round(20 / 4) =
                // 5.
                if (now - frameTime < 5000L) {
                    if (currentNowInA > 1D && currentNowInA < 4D) {
                        speed = 20D;
                    } else {
                        speed = Math.round(20D / (currentNowInA / 2D));
                    }
                }
                // An estimate less than 50 ahead of the level lowers speed by 2. The second branch
                // is reached only when the estimate is at or below nodeValue, and there it raises
                // speed by 2.
                if (nodeValue < tempNodeValue && tempNodeValue < nodeValue + 50) {
                    speed = speed - 2D;
                } else if (tempNodeValue < nodeValue + 50 && tempNodeValue < nodeValue + 100) {
                    speed = speed + 2D;
                }
                // speedingUp is set when the estimate runs more than 10 ahead, so its counter
                // lengthens the step interval; speedingDown shortens it when the estimate lags.
                if (speedingUp) {
                    speed = speed + speedTuningDown;
                } else if (speedingDown) {
                    speed = speed - (double) speedTuningUp;
                }
                // Overrides all earlier adjustments once the estimate passes level plus 0.95: at
                // level 50, above 5095 and with 4.0 from currentNowInA, speed becomes round(200 /
                // 4) = 50 calls per step.
                if (tempNodeValue > (batteryLevel + 0.95D) * 100D) {
                    if (tempNodeValue > 9500D) {
                        if (screenRateFactor > 0.0D) {
                            speed = Math.round(300D / screenRateFactor);
                        } else {
                            speed = 300D;
                        }
                    } else if (currentNowInA > 0.0D) {
                        speed = Math.round(200D / currentNowInA);
                    } else {
                        speed = 200D;
                    }
                    if (count > 0 && (double) count % speed == 0.0D) {
                        Log.i(TAG, "run too fast: mTempNodeValue= " + (double) tempNodeValue + " mNodeValue= " + nodeValue + " mSpeedWalve= " + speed + " mCurrentNow= " + (double) currentNow);
                    }
                }
                speed = Math.round(speed);
                // lastSpeed is only recorded here, not read by the calculation.
                if (enabled && speed != lastSpeed) {
                    lastSpeed = speed;
                }
                Log.i(TAG, "mCurrentNow= " + currentNow + " mSpeedWalve= " + speed + " mSpeedTuningUp= " + speedTuningUp + " mSpeedTuningDown= " + speedTuningDown + " mCount= " + count);
                // Example: with speed 20, count reaches 20 on the twentieth call, the estimate
                // gains one hundredth and count restarts from zero.
                if (count > 0 && (double) count % speed == 0.0D) {
                    tempNodeValue += 1D;
                    count = 0;
                    if (enabled) {
                        Log.i(TAG, "mTempNodeValue = " + tempNodeValue + " mNodeValue= " + nodeValue);
                    }
                }
            }
            return (int) tempNodeValue;
        }
    }

    public BatteryCapacityObserver(Context context, Handler handler, CapacityListener callback) {
        this.estimator = new CapacityEstimatorImpl();
        this.context = context;
        this.callbackHandler = handler;
        this.callback = callback;
        // Read in onFastChargeTypeChanged for current and status.
        batteryManager = (BatteryManager) context.getSystemService(BatteryManager.class);

        // The HandlerThread hosts run(), readNodeTask and the delayed message; it lives until
        // stopThread.
        handlerThread = new HandlerThread("CapacityObserver");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Ends the ten-second window opened by updateState, after which run() polls
                    // only while the charge view is shown.
                    case MSG_NEED_READ_CHARGE_NOTE: {
                        Log.i(TAG, "MSG_NEED_READ_CHARGE_NOTE : " + needReadNote);
                        needReadNote = false;
                        break;
                    }
                }
            }
        };
        // Posted so setThreadPriority, which acts on the calling thread, applies to the handler
        // thread; in Android a value below 0 is above default priority.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(-1);
            }
        });
    }

    private void logNodeRead(String tag) {
        String logContent = "time=" + System.currentTimeMillis() + " ";
        StringBuilder sb=new StringBuilder();
        sb.append(logContent);
        sb.append("read note  mFastBatteryLevel="+fastBatteryLevel+"\n");
        logContent=sb.toString();
        Log.i(tag, logContent);
    }

    /**
     * Returns the first line of the file, or null on any failure. A null fails the
     * TextUtils.equals checks and makes Integer.valueOf throw, which startObserver catches.
     */
    private static String readNodeFile(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (Exception e) {
            Log.e(TAG, "read node fail", e);
            if (reader != null) {
                try {
                    reader.close();
                    return null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    private void logState() {
        logNodeRead(TAG);
    }

    private void onFastChargeTypeChanged() {
        // The sign is flipped so that a positive value is counted as charging in the check below.
        int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) * -1;
        int status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        boolean isCharging = false;
        // Status 2 and 5 are BatteryManager's BATTERY_STATUS_CHARGING and BATTERY_STATUS_FULL; any
        // positive current also counts, but only while pluggedIn is set.
        if (pluggedIn && (status == 2 || status == 5 || currentNow > 0)) {
            isCharging = true;
        }
        // -1 stands for not charging and never reaches queryChargingState.
        int fastChargeType = -1;
        if(isCharging){
            fastChargeType = estimator.queryChargingState(isCharging, currentNow, true);
        }
        Log.d(TAG, "on fastChargeType changed, fastChargeType = " + fastChargeType + ", mFastChargeType = " + this.fastChargeType + ", isCharging = " + isCharging);
        if (fastChargeType != this.fastChargeType) {
            this.fastChargeType = fastChargeType;
            fastBatteryLevel = estimator.updateNodeValue(showChargeView);
            // The listener is called on the caller's handler, reading the field at run time, so a
            // later change may already be visible when it runs.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onFastChargeChanged(BatteryCapacityObserver.this.fastChargeType >= 1, BatteryCapacityObserver.this.fastChargeType);
                    }
                }
            });
            if (enabled) {
                logState();
            }
        }
    }

    /**
     * Registered without a handler, so it runs on the main thread, not the observer's
     * HandlerThread.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int rawLevel = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // Scales the extras to a percent: level 45 of scale 100 gives 45, level 90 of scale
            // 200 also gives 45.
            batteryLevel = (rawLevel * 100) / scale;
            // Every battery-changed broadcast received while pluggedIn is false is handled as a
            // fresh plug-in with a reset.
            if ("android.intent.action.BATTERY_CHANGED".equals(action) && !pluggedIn) {
                updateState(true, true);
            }
        }
    };
    
    private long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void setShowChargeView(boolean show) {
        this.showChargeView = show;
    }

    @Override
    public void stopObserver() {
        Log.i(TAG, "FloatCapacityObserver stopObserver");

        synchronized (this) {
            if (observing) {
                observing = false;
                showChargeView = false;
                pluggedIn = false;
                // getCapacity() runs the estimator one more time, which may advance count, and the
                // saved value seeds the next reset when it is in the same percent.
                PreferenceHelper.savePowerChargeInfo(context, getCapacity());
                try {
                    // Wrapped because unregistering a receiver that is not registered throws
                    // IllegalArgumentException.
                    context.unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public void startObserver() {
        synchronized (this) {
            if (!observing) {
                observing = true;
                showChargeView = true;
                // The sysfs read is posted to the handler thread, so it may overwrite the level
                // set by the receiver call below.
                File file = new File("/sys/class/power_supply/battery/capacity");
                if (file.exists() && file.canRead()) {
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    batteryLevel = Integer.valueOf(readNodeFile("/sys/class/power_supply/battery/capacity"));
                                } catch (Exception e) {
                                    Log.w(TAG, "mBatteryLevel init err");
                                }
                            }
                        });
                    }
                }
                // The returned sticky intent is fed straight to the receiver so batteryLevel is
                // set and updateState runs before any new broadcast arrives.
                Intent intent = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                batteryReceiver.onReceive(context, intent);
                if (null != handler) {
                    handler.post(readNodeTask);
                }
                Log.i(TAG, "FloatCapacityObserver startObserver");
            }
        }
    }

    public void updateState(boolean resetPluggedIn, boolean plugged) {
        if (resetPluggedIn) {
            resetPending = true;
            estimator.resetState();
            needReadNote = true;
            // Restarting the delayed message means a new reset always gets a full ten-second
            // window.
            handler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            handler.sendEmptyMessageDelayed(MSG_NEED_READ_CHARGE_NOTE,NEED_READ_CHARGE_NOTE_CHECK_DELAY_MS);
        }
        // Unplugging reports fastChargeType -1 and clears pluggedIn, which ends the run() loop.
        if (!plugged) {
            pluggedIn = false;
            needReadNote = false;
            handler.removeMessages(MSG_NEED_READ_CHARGE_NOTE);
            fastChargeType = -1;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onFastChargeChanged(false, fastChargeType);
                    }
                }
            });
        } else if (pluggedIn != plugged) {
            // Only a change from unplugged restarts run() after 500 ms; removing pending copies
            // first keeps a single loop.
            pluggedIn = plugged;
            if (null != handler) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 500L);
            }
        }
    }

    @Override
    public boolean isFastCharging() {
        return fastChargeType >= 1 ;
    }

    @Override
    public int getCapacity() {
        // Not a pure getter: each call may advance the estimate and count.
        return estimator.getHighPrecisionCapacity();
    }
    
    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void stopThread(){
        // After this the handler is null, so the null checks in run(), readNodeTask and
        // startObserver skip posting.
        if(handlerThread != null) {
            handlerThread.quit();
        }

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        handlerThread = null;
        handler = null;
    }

    @Override
    public void run() {
        Log.d(TAG, "begin loop read charge node, mIsPluggedIn = " + pluggedIn + ", isShowChargeView = " + showChargeView + "" +
            ", isNeedReadChargeNote = " + needReadNote);
        if(null != handler) {
            handler.removeCallbacks(this);
        }
        if(pluggedIn) {
            // Polls only while the charge view is shown or during the post-reset window, but keeps
            // the loop alive either way.
            if(showChargeView || needReadNote){
                onFastChargeTypeChanged();
            }
            if(null != handler) {
                handler.postDelayed(this, 500);
            }
        }else{
            fastChargeType = -1;
        }
    }
}
