/*
 * Picks one capacity observer implementation from the device model string and forwards every
 * CapacityObserver call to it. The constructor starts a dedicated HandlerThread and gives its
 * Handler to whichever observer it builds, so that observer's posted work runs on this background
 * looper. stopThread tears things down in order: first the delegate, then the thread, then any
 * pending handler messages.
 */
package cn.dradaria.redmagickyi.battery;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.dradaria.redmagickyi.util.DeviceUtils;

public class BatteryCapacityObserverManager implements CapacityObserver{
    private CapacityObserver observer;
    private HandlerThread batteryThread;
    private Handler handler;

    public BatteryCapacityObserverManager(Context context,CapacityObserver.CapacityListener listener){
        batteryThread = new HandlerThread("BatteryCapacityObserverManager");
        batteryThread.start();
        handler = new Handler(batteryThread.getLooper());
        String modelName = DeviceUtils.getDeviceModel();
        // type stays -1 for any model string not listed, which selects the CapacityObserverImpl
        // default below.
        int type = -1;
        switch (modelName) {
            case "659":
                type = 0;
                break;
            case "669":
                type = 1;
                break;
            case "679":
                type = 2;
                break;
            case "709":
                type = 3;
                break;
        }
        switch (type){
            case 0:
                // Every branch receives the same context, handler and listener, so the choice of
                // class is the only difference between models.
                observer = new BatteryCapacityObserver(context,handler,listener);
                break;
            case 1:
                observer = new FloatCapacityObserver(context,handler,listener);
                break;
            case 2:
                observer = new BatteryCapacityObserver2(context,handler,listener);
                break;
            case 3:
                observer = new BatteryCapacityObserver3(context,handler,listener);
                break;
            default:
                observer = new CapacityObserverImpl(context,handler,listener);
                break;
        }
    }
    @Override
    public void setShowChargeView(boolean showChargeView) {
        observer.setShowChargeView(showChargeView);
    }

    @Override
    public boolean isFastCharging() {
        return observer.isFastCharging();
    }

    @Override
    public void startObserver() {
        observer.startObserver();
    }

    @Override
    public void stopObserver() {
        observer.stopObserver();
    }

    @Override
    public int getCapacity() {
        return observer.getCapacity();
    }

    @Override
    public int getBatteryLevel() {
        return observer.getBatteryLevel();
    }

    @Override
    public void stopThread() {
        // The delegate is torn down while the looper behind the handler it was given is still
        // running.
        observer.stopThread();
        if(batteryThread != null){
            batteryThread.quit();
        }
        if(handler != null){
            // A null token makes removeCallbacksAndMessages drop every pending callback and
            // message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
        // With both fields cleared, a second stopThread call skips the quit and message removal,
        // though it still reaches the delegate's stopThread.
        batteryThread = null;
        handler = null;
    }
}
