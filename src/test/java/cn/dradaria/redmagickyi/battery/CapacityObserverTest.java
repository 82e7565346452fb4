/*
 * Checks the charge screen's capacity estimate by sending a sticky ACTION_BATTERY_CHANGED
 * broadcast to the Robolectric application and starting an observer whose callbacks are posted to
 * a main-looper Handler. Capacity is read in hundredths of a percent and polled until it moves,
 * while looper idling delivers the plug-state and battery-change callbacks. Each test ends by
 * calling stopObserver and then stopThread.
 */
package cn.dradaria.redmagickyi.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The charge screen's capacity on a device without the vendor's charge nodes. */
@RunWith(RobolectricTestRunner.class)
public class CapacityObserverTest {

    /**
     * The broadcast is sticky, so an observer that registers later still receives it; a scale of
     * 100 makes the level a plain percent.
     */
    private static void battery(Application app, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(intent);
    }

    @Test
    public void capacityStartsAtTheLevelAndClimbsOneHundredthAtATime() {
        Application app = RuntimeEnvironment.getApplication();
        battery(app, 57);
        List<Integer> types = new ArrayList<>();
        CapacityObserverImpl observer = new CapacityObserverImpl(app, new Handler(Looper.getMainLooper()),
                (fast, type) -> types.add(type));
        observer.startObserver();
        assertEquals(57, observer.getBatteryLevel());
        // The first reading after plugging in is the level itself, in hundredths.
        assertEquals(5700, observer.getCapacity());
        int capacity = 5700;
        // getCapacity is polled up to 5000 times until it leaves 5700; the estimate is expected to
        // rise by a single hundredth, to 5701.
        for (int i = 0; i < 5000 && capacity == 5700; i++) {
            capacity = observer.getCapacity();
        }
        assertEquals(5701, capacity);
        assertFalse(observer.isFastCharging());

        // Unplugged: the screen is told there is no charge type.
        observer.updatePlugState(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-1), types.get(types.size() - 1));

        // A full battery reads 10000 whatever the estimate.
        battery(app, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, observer.getCapacity());
        observer.stopObserver();
        observer.stopThread();
    }

    @Test
    public void capacityKeepsClimbingPastTheFirstSecondsOfCharging() {
        Application app = RuntimeEnvironment.getApplication();
        battery(app, 57);
        CapacityObserverImpl observer = new CapacityObserverImpl(app, new Handler(Looper.getMainLooper()),
                (fast, type) -> { });
        observer.startObserver();
        int start = observer.getCapacity();
        // After the first 5 s, normal charging still steps the estimate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int capacity = start;
        for (int i = 0; i < 5000 && capacity == start; i++) {
            capacity = observer.getCapacity();
        }
        assertEquals(start + 1, capacity);
        observer.stopObserver();
        observer.stopThread();
    }

    @Test
    public void twoBatteryObserverStartsWithoutItsNodes() {
        Application app = RuntimeEnvironment.getApplication();
        battery(app, 57);
        // Only the level is checked here, because the observer is expected to start even when its
        // nodes are absent.
        FloatCapacityObserver observer = new FloatCapacityObserver(app, new Handler(Looper.getMainLooper()),
                (fast, type) -> { });
        observer.startObserver();
        assertEquals(57, observer.getBatteryLevel());
        observer.stopObserver();
        observer.stopThread();
    }
}
