/*
 * Tracks battery level and charging state on a private HandlerThread and produces a fine-grained
 * capacity on a 0–10000 scale that rises one unit at a time toward the reported level. The battery
 * broadcast and the sysfs capacity node set batteryLevel. updatePlugState starts a 500 ms run()
 * loop while plugged in, which samples current and status and posts charge-type changes to the
 * listener through the caller's Handler. A second 500 ms loop, readNodeTask, feeds the level into
 * ChargeCalculatorImpl, whose getHighPrecisionCapacity adds 1 after every speed calls. Flags such
 * as pluggedIn, needReadChargeNote and resetPluggedIn are shared between the main thread, callers
 * and the work thread.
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
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The Runnable is the plug-in polling loop: updatePlugState posts run() to workHandler, and run()
 * reposts itself every 500 ms until pluggedIn turns false.
 */
class CapacityObserverImpl implements CapacityObserver, Runnable {
    private static final String TAG = "BatteryCapacityObserver";

    private Context context;
    private Handler callbackHandler;
    private BatteryManager batteryManager;

    private CapacityListener listener;

    private boolean observing;
    private boolean showChargeView;
    private boolean pluggedIn;
    private ChargeCalculator calculator;
    private boolean logEnabled = true;

    /**
     * Percent computed as level*100/scale, written by the broadcast receiver and the startup sysfs
     * read, and read by the calculator on the work thread.
     */
    private int batteryLevel;
    private int fastBatteryLevel;
    /**
     * -1 when not charging, otherwise the value from ChargeCalculator.updateCurrentNow; 1 or more
     * counts as fast charging.
     */
    private int fastChargeType = 0;

    private HandlerThread handlerThread;
    private Handler workHandler;
    /**
     * Set by updatePlugState and consumed by the next getHighPrecisionCapacity call, which then
     * restarts the fine value from batteryLevel*100.
     */
    private boolean resetPluggedIn;
    /**
     * Lets run() sample current for 10 seconds after a reset even while the charge view is hidden;
     * message 1 clears it.
     */
    private boolean needReadChargeNote = false;

    public CapacityObserverImpl(Context context, Handler handler, CapacityListener listener) {
        this.observing = false;
        this.context = context;
        this.callbackHandler = handler;
        this.listener = listener;
        batteryManager = context.getSystemService(BatteryManager.class);
        calculator = new ChargeCalculatorImpl();
        handlerThread = new HandlerThread("CapacityObserver");
        handlerThread.start();
        // Message 1 is the 10-second timeout scheduled by updatePlugState; it ends the window in
        // which run() samples without a visible charge view.
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Log.i(TAG, "MSG_NEED_READ_CHARGE_NOTE : " + needReadChargeNote);
                    needReadChargeNote = false;

                }
            }
        };
        // Raises the work thread's priority one step above the default of 0 before any other
        // queued work runs.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(-1);
            }
        });
    }


    private void logChargeNote(String tag) {
        String time = "time=" + System.currentTimeMillis() + " ";
        String note = "read note  mFastBatteryLevel=" + fastBatteryLevel + "\n";
        Log.i(tag, time + note);
    }

    /**
     * Returns the first line of the file, or null if opening or reading fails; the reader is
     * closed whenever it was opened.
     */
    private static String readNode(String node) {
        BufferedReader bufferedReader = null;
        String result = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(node));
            result = bufferedReader.readLine();
        } catch (Exception e) {
            Log.e(TAG, "read node fail", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }


    private void logChargeInfo() {
        logChargeNote(TAG);
    }

    /**
     * Samples current and status, derives a charge type and, only when the type changes, refreshes
     * fastBatteryLevel and posts the change to the listener on callbackHandler.
     */
    private void updateFastChargeType() {
        int fastCharge;

        // Negated so that a positive value means current into the battery under this code's sign
        // convention; a reading of -3000 becomes 3000.
        int currentNow = -1 * batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        int status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        // Needs a plug plus any one of status CHARGING, status FULL or positive current, so a
        // full, plugged battery still counts as charging.
        boolean isCharging = pluggedIn && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL || currentNow > 0);
        if (isCharging) {
            // ChargeCalculatorImpl.updateCurrentNow stores the current and returns 0, so with it a
            // charging device yields type 0 and a non-charging one -1.
            fastCharge = calculator.updateCurrentNow(true, currentNow, true);
        } else {
            fastCharge = -1;
        }
        Log.d(TAG, "on fastChargeType changed, fastChargeType = " + fastCharge + ", mFastChargeType = " + this.fastChargeType + ", isCharging = " + isCharging);
        // Comparing with the stored type keeps the repeated 500 ms samples from flooding the
        // listener; only transitions such as -1 to 0 are posted.
        if (fastCharge != this.fastChargeType) {
            this.fastChargeType = fastCharge;
            fastBatteryLevel = calculator.updateNodeValue(showChargeView);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The runnable reads the field when it runs on callbackHandler, not when
                        // it is posted, so the listener sees any later change made before
                        // delivery.
                        listener.onFastChargeChanged(fastChargeType >= 1, fastChargeType);
                    }
                }
            });
            if (logEnabled) {
                logChargeInfo();
            }
        }

    }

    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void setShowChargeView(boolean show) {
        this.showChargeView = show;
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer division truncates: level 45 of scale 100 gives 45, level 9 of scale 10
            // gives 90, level 2 of scale 3 gives 66.
            batteryLevel = level * 100 / scale;
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Whenever pluggedIn is false, a battery broadcast calls updatePlugState(true,
                // true), which resets the calculator and starts the run() loop.
                if (!pluggedIn)
                    updatePlugState(true, true);
            }
        }
    };

    /**
     * resetPluggedIn restarts the fine value and opens a 10-second sampling window; mPluggedIn
     * false ends charging and notifies the listener, true starts run() only on a false-to-true
     * transition.
     */
    public void updatePlugState(boolean resetPluggedIn, boolean mPluggedIn) {
        if (resetPluggedIn) {
            this.resetPluggedIn = true;
            calculator.resetState();
            needReadChargeNote = true;
            // Removing any pending message 1 first means back-to-back resets keep the window open
            // until 10 seconds after the latest one.
            workHandler.removeMessages(1);
            workHandler.sendEmptyMessageDelayed(1, 10000);


        }
        if (!mPluggedIn) {
            this.pluggedIn = false;
            needReadChargeNote = false;
            workHandler.removeMessages(1);
            // Set before posting so both isFastCharging() and the posted callback see -1.
            fastChargeType = -1;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFastChargeChanged(false, fastChargeType);
                    }
                }
            });
        } else {
            // Only a change starts the loop, so repeated true calls don't stack run() posts;
            // removeCallbacks also drops any pending copy.
            if (this.pluggedIn != mPluggedIn) {
                this.pluggedIn = mPluggedIn;
                if (workHandler != null) {
                    workHandler.removeCallbacks(this);
                    workHandler.postDelayed(this, 500);
                }
            }
        }
    }


    @Override
    public boolean isFastCharging() {
        return fastChargeType >= 1;
    }

    @Override
    public void startObserver() {
        // Synchronized so two concurrent calls can't both register the receiver; observing makes
        // repeat calls no-ops.
        synchronized (this) {
            if (!observing) {
                observing = true;
                showChargeView = true;
                // The sysfs node gives an early level on the work thread; if parsing fails, for
                // example because readNode returned null, batteryLevel keeps its previous value.
                File file = new File("/sys/class/power_supply/battery/capacity");
                if (file.exists() && file.canRead()) {
                    if (workHandler != null) {
                        workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    batteryLevel = Integer.valueOf(readNode("/sys/class/power_supply/battery/capacity"));
                                } catch (Exception e) {
                                    Log.w(TAG, "mBatteryLevel init err");
                                }
                            }
                        });

                    }
                }
                // registerReceiver returns the current sticky battery intent; feeding it to
                // onReceive sets batteryLevel at once, and the sysfs read posted above may
                // overwrite it later on the work thread.
                Intent intent = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                batteryReceiver.onReceive(context, intent);
                if (workHandler != null) {
                    // Starts the 500 ms node loop; stopObserver does not end it, stopThread does.
                    workHandler.post(readNodeTask);
                }
                Log.i(TAG, "FloatCapacityObserver startObserver");

            }

        }
    }

    private Runnable readNodeTask = new Runnable() {
        @Override
        public void run() {
            // Removing its own pending post first means a restart after stopObserver does not
            // leave two interleaved loops running.
            if (workHandler != null)
                workHandler.removeCallbacks(readNodeTask);
            Log.i(TAG, "readNode");
            // When not observing or the charge view is hidden, the loop keeps rescheduling but
            // does no work.
            if (observing && showChargeView) {
                int mValue = calculator.updateNodeValue(showChargeView);
                if (mValue != fastBatteryLevel) {
                    fastBatteryLevel = mValue;
                    if (logEnabled) {
                        logChargeInfo();
                    }
                }
            }
            if (workHandler != null)
                workHandler.postDelayed(readNodeTask, 500);
        }

    };


    @Override
    public void stopObserver() {
        Log.i(TAG, "FloatCapacityObserver stopObserver");


        // Clearing pluggedIn makes the next run() pass set fastChargeType to -1 and stop
        // reposting; the listener is not called from here.
        synchronized (this) {
            if (observing) {
                observing = false;
                showChargeView = false;
                pluggedIn = false;
                try {
                    // unregisterReceiver throws if the receiver isn't registered; the exception is
                    // printed and ignored.
                    context.unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public int getCapacity() {
        // Each call also advances the calculator's counter, so how often callers ask sets how fast
        // the value rises.
        return calculator.getHighPrecisionCapacity();
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void stopThread() {
        // Pending runnables and message 1 are dropped, and the nulled workHandler makes the
        // null-checked paths in run() and readNodeTask skip reposting.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        handlerThread = null;
        workHandler = null;
    }


    /**
     * 插电期间循环检测充电状态, 判定快充类型
     */
    @Override
    public void run() {
        Log.d(TAG, "begin loop read charge node, mIsPluggedIn = " + pluggedIn + ", isShowChargeView = " + showChargeView + ", isNeedReadChargeNote = " + needReadChargeNote);
        // Dropping pending copies before reposting keeps at most one copy of this runnable queued
        // even if run() was posted twice.
        if (workHandler != null)
            workHandler.removeCallbacks(this);
        if (!pluggedIn) {
            fastChargeType = -1;
            return;
        }

        // Samples only with the charge view shown or within the 10-second window after a reset,
        // but the loop keeps polling either way.
        if (showChargeView || needReadChargeNote) {
            updateFastChargeType();
        }
        if (workHandler != null) {
            workHandler.postDelayed(this, 500);
        }

    }

    /**
     * Separates the smoothing math from the observer; the implementation reads observer fields
     * such as batteryLevel, fastChargeType and resetPluggedIn directly.
     */
    interface ChargeCalculator {
        /**
         * 更新读取到的节点数值.
         *
         * @param showChargeView 是否可见充电界面
         * @return 返回节点数值
         */
        int updateNodeValue(boolean showChargeView);

        int updateCurrentNow(boolean isCharging, int currentNow, boolean isFast);

        void resetState();

        /**
         * 高精度百分比, 取值范围0~10000
         *
         * @return 高精度百分比
         */
        int getHighPrecisionCapacity();
    }


    private class ChargeCalculatorImpl implements ChargeCalculator {
        /**
         * Number of getHighPrecisionCapacity calls per +1 step of tempNodeValue; larger means
         * slower.
         */
        private double speed = 20;
        /**
         * Factor from getScreenRateFactor, set on each reset; it stays 0 until the first reset,
         * and while it is 0 the divisions by it are skipped.
         */
        private double frameTime;
        private boolean speedTuningDown;
        private boolean speedTuningUp;
        /**
         * elapsedRealtime at the last reset; within 5 s of it a current-based speed overrides the
         * other rules.
         */
        private long lastFrameTime;
        private double mSmoothSpeed = 0;
        private int count = 0;
        private boolean resetPending;
        /**
         * Last positive current passed to updateCurrentNow; non-positive readings are ignored, so
         * the last positive value is kept.
         */
        private double currentNow = 100;
        /**
         * Count consecutive updateNodeValue calls with the fine value more than 10 units above
         * (up) or below (down) nodeValue, cycling from 1 to 10.
         */
        private int tuningDownCount = 0;
        private int tuningUpCount = 0;
        private int nodeValue;
        /**
         * Displayed fine value: rises by 1 per step, is set to batteryLevel*100 on reset, and
         * updateNodeValue only ever raises it.
         */
        private double tempNodeValue;


        /**
         * Maps the system setting db_screen_rate (default 1) to a divisor for speed, and unknown
         * modes give 1; mode 0 turns speed 20 into round(20/1.455) = 14.
         */
        private double getScreenRateFactor() {
            int mode = Settings.System.getInt(context.getContentResolver(), "db_screen_rate", 1);
            double rateFactor = 1;
            switch (mode) {
                case 0:
                    rateFactor = 1.455;
                    break;
                case 1:
                    rateFactor = 1;
                    break;
                case 2:
                    rateFactor = 0.750;
                    break;
                case 3:
                    rateFactor = 0.635;
                    break;
                case 4:
                    rateFactor = 0.545;
                    break;
                default:
                    break;
            }
            return rateFactor;
        }

        private void resetSpeedState() {
            speedTuningUp = false;
            speedTuningDown = false;
            tuningDownCount = 0;
            tuningUpCount = 0;

        }

        @Override
        public int updateNodeValue(boolean isShowChargeView) {
            // batteryLevel 57 gives 5700.
            int value = batteryLevel * 100;
            if (nodeValue != value) {
                nodeValue = value;
                if (logEnabled) {
                    Log.i(TAG, "isShowChargeView : " + isShowChargeView + " mTempNodeValue= " + tempNodeValue + " mNodeValue= " + nodeValue);
                }
                // While the charge view is hidden, the fine value is pulled up to the new level at
                // once; while it is shown, it catches up through the speed tuning.
                if (!isShowChargeView) {
                    if (tempNodeValue < nodeValue) {
                        tempNodeValue = nodeValue;
                        Log.i(TAG, "mTempNodeValue = mNodeValue >> " + nodeValue);
                    }
                }
            }
            // With tempNodeValue 5712 and nodeValue 5700 (12 ahead), tuning up increments
            // tuningUpCount; after 10 such calls the else branch resets both counts and the cycle
            // restarts at 1.
            if (tempNodeValue - nodeValue > 10 && (tuningUpCount < 10)) {
                speedTuningUp = true;
                speedTuningDown = false;
                tuningDownCount = 0;
                ++tuningUpCount;
            } else if ((nodeValue - tempNodeValue) > 10 && (tuningDownCount < 10)) {
                speedTuningDown = true;
                speedTuningUp = false;
                tuningUpCount = 0;
                ++tuningDownCount;
            } else {
                resetSpeedState();
            }
            return nodeValue;
        }

        @Override
        public int updateCurrentNow(boolean pluggedIn, int currentNow, boolean quickCharge) {
            if (currentNow > 0) {
                this.currentNow = currentNow;
            }
            return 0;
        }

        @Override
        public void resetState() {
            Log.i(TAG, "mResetPluggedIn = " + resetPluggedIn + " " + pluggedIn);
            // The restart itself happens through the observer's resetPluggedIn flag in
            // getHighPrecisionCapacity.
            resetPending = true;
        }

        @Override
        public int getHighPrecisionCapacity() {
            Log.i(TAG, "getHighPrecisionCapacity， mBatteryLevel= " + batteryLevel + ", mNodeValue = " + nodeValue);
            // At level 100, or once the displayed value reaches 10000 until the next reset, the
            // result is pinned at 10000.
            if (batteryLevel < 100 && !(tempNodeValue >= 10000 && !resetPluggedIn)) {
                long frameTime = elapsedRealtime();
                double currentNowToCharge = this.currentNow/1000.0;
                // The first call after a reset restarts from batteryLevel*100 (57 gives 5700) and
                // returns without counting.
                if (resetPluggedIn) {
                    resetPluggedIn = false;
                    resetSpeedState();
                    lastFrameTime = frameTime;
                    this.frameTime = getScreenRateFactor();
                    tempNodeValue = batteryLevel * 100;
                    Log.i(TAG, "mResetPluggedIn= " + tempNodeValue + " " + nodeValue + " mFrameTime= " + this.frameTime);
                    return (int) tempNodeValue;
                }
                ++count;

                // speed 为计数阈值: 每累计 speed 次调用, 高精度值加 1
                if (fastChargeType == 1) {
                    if (nodeValue >= 0 && nodeValue < 6000) {
                        if (currentNowToCharge <= 6 || currentNowToCharge >= 7) {
                            speed = 11 / (currentNowToCharge / 7);
                        } else {
                            speed = 11;
                        }
                    } else if (6000 <= nodeValue && nodeValue < 8000) {
                        if (currentNowToCharge <= 5 || currentNowToCharge >= 6) {
                            speed = 13 / (currentNowToCharge / 6.5);
                        } else {
                            speed = 13;
                        }
                    } else if (8000 <= nodeValue && nodeValue < 9000) {
                        if (currentNowToCharge <= 4 || currentNowToCharge >= 5) {
                            speed = 15 / (currentNowToCharge / 5);
                        } else {
                            speed = 15;
                        }
                    } else if (9000 <= nodeValue && nodeValue < 9500) {
                        if (currentNowToCharge <= 2 || currentNowToCharge >= 4) {
                            speed = 23 / (currentNowToCharge / 3);
                        } else {
                            speed = 23;
                        }
                    } else {
                        if (currentNowToCharge <= 1 || currentNowToCharge >= 2) {
                            speed = 36 / (currentNowToCharge / 2);
                        } else {
                            speed = 36;
                        }
                    }
                } else {
                    speed = 20;
                }
                // Scaled by the screen-rate factor: with 0.75, speed 20 becomes round(26.67) = 27.
                if (this.frameTime > 0.0d) {
                    speed = Math.round(this.speed / this.frameTime);
                }
                // For the first 5 s after a reset this replaces the speed worked out above:
                // current 4 gives round(20/2) = 10, and a current strictly between 1 and 4 gives
                // 20.
                if (((double) (frameTime - lastFrameTime)) < 5000.0d) {
                    if (currentNowToCharge <= 1 || currentNowToCharge >= 4) {
                        speed = Math.round(20 / (currentNowToCharge / 2));
                    } else {
                        speed = 20;
                    }
                }
                // With nodeValue 5700, a temp of 5720 steps 2 calls sooner, a temp at or below
                // 5700 steps 2 calls later, and a temp 50 or more ahead is unchanged.
                if (((double) nodeValue) < tempNodeValue && tempNodeValue < ((double) (nodeValue + 50))) {
                    speed -= 2;
                } else if (tempNodeValue < ((double) (nodeValue + 50)) && tempNodeValue < ((double) (nodeValue + 100))) {
                    speed += 2;
                }
                if (speedTuningUp) {
                    speed += tuningUpCount;
                } else if (speedTuningDown) {
                    speed -= tuningDownCount;
                }
                // Past level + 0.95 (5795 at level 57) the value is slowed hard: 300/frameTime
                // above 9500, otherwise 200/current, or 200 with no current.
                if (tempNodeValue > ((double) batteryLevel + 0.95d) * 100) {
                    if (tempNodeValue > 9500) {
                        if (this.frameTime > 0) {
                            speed = Math.round(300 / this.frameTime);
                        } else {
                            speed = 300.0;
                        }
                    } else if (currentNowToCharge > 0) {
                        speed = Math.round(200 / currentNowToCharge);
                    } else {
                        speed = 200;
                    }
                    if (count > 0 && count % speed == 0) {
                        Log.i(TAG, "run too fast: mTempNodeValue= " + tempNodeValue + " mNodeValue= " + nodeValue + " mSpeedWalve= " + speed + " mCurrentNow= " + currentNow);
                    }
                }
                // Rounding makes speed a whole number, so the modulo test below fires on exact
                // multiples of it.
                speed = Math.round(speed);
                if (logEnabled) {
                    if (speed != mSmoothSpeed) {
                        mSmoothSpeed = speed;
                    }
                }
                Log.i(TAG, "mCurrentNow= " + this.currentNow + " mSpeedWalve= " + speed + " mSpeedTuningUp= " + tuningDownCount + " mSpeedTuningDown= " + tuningUpCount + " mCount= " + count);
                // Every speed-th call (the 20th at speed 20) adds 1 and restarts the count; 100
                // such steps make one whole percent.
                if (count > 0 && count % speed == 0) {
                    count = 0;
                    tempNodeValue = tempNodeValue + 1;
                    if (logEnabled) {
                        Log.i(TAG, "mTempNodeValue = " + tempNodeValue + " mNodeValue= " + nodeValue);
                    }
                }
                return (int) tempNodeValue;
            }
            return 10000;

        }
    }



}
