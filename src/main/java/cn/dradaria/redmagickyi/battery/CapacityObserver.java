/*
 * Contract for an observer that tracks battery level, a fine-grained capacity and fast-charge
 * state, and notifies a listener of changes.
 */
package cn.dradaria.redmagickyi.battery;

public interface CapacityObserver {
    void setShowChargeView(boolean showChargeView);

    boolean isFastCharging();

    void startObserver();

    void stopObserver();

    int getCapacity();

    int getBatteryLevel();

    void stopThread();


    interface CapacityListener {
        void onFastChargeChanged(boolean isFastCharging, int fastChargeType);
    }

}
