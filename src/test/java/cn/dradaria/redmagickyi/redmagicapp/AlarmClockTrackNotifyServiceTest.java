/*
 * Checks that tracked events reach the data-collection service through EventTracker's bound
 * connection, and that a caller's completion callback still runs when that service cannot be
 * bound. EventTracker is a process-wide singleton, so each test first resets its connected flag
 * and its messenger by reflection; the tracker then binds anew to the component this test
 * registers.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The alarm screen's tracking service hands its event to the data-collection service. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTrackNotifyServiceTest {

    @Test
    public void recordsTheAlarmUseEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tracker is process-wide: make it bind again, to this test's collector.
        for (String name : new String[]{"connected", "messenger"}) {
            Field field = EventTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            // connected becomes false and messenger null, the state the tracker has before any
            // bind.
            field.set(EventTracker.getInstance(), name.equals("connected") ? (Object) false : null);
        }
        // DataCollectionService collects into a static list, so it is emptied before the event is
        // sent.
        List<Bundle> events = DataCollectionService.bundles;
        events.clear();
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());

        AlarmClockTrackNotifyService service = Robolectric.buildService(AlarmClockTrackNotifyService.class).create().get();
        // The intent is handled on the service's worker thread, which waits for the event to go out.
        Thread worker = new Thread(() -> service.onHandleIntent(
                new Intent().putExtra("delay", 2).putExtra("duration", 35)));
        worker.start();
        // Up to 500 rounds of 10 ms each, about five seconds, until the worker has ended and an
        // event has arrived.
        for (int i = 0; i < 500 && (worker.isAlive() || events.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(worker.isAlive());
        Bundle event = events.get(0);
        assertEquals("com.android.settings", event.getString("pkgName"));
        assertEquals("Mora_clock_use", event.getString("event"));
        // The int extras arrive as strings, and duration gains an s suffix, so 35 becomes 35s.
        assertEquals("2", event.getString("delay"));
        assertEquals("35s", event.getString("duration"));
    }

    @Test
    public void anEventStillCompletesWhereTheCollectorCannotBeBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"connected", "messenger"}) {
            Field field = EventTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(EventTracker.getInstance(), name.equals("connected") ? (Object) false : null);
        }
        // Binding this component fails, so the tracker cannot connect.
        shadowOf(app).declareComponentUnbindable(DataCollectionService.COMPONENT);
        CountDownLatch done = new CountDownLatch(1);
        EventTracker.getInstance().trackEvent(app.getPackageName(), new Bundle(), done::countDown);
        // The done callback must still fire within five seconds when no collector can be reached.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
