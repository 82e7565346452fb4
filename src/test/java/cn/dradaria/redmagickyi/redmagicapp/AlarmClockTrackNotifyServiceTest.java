package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The alarm screen's tracking service hands its event to the data-collection service. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTrackNotifyServiceTest {

    /** The collector across a process line: the message is copied through a Parcel. */
    private static class ParcelingBinder extends Binder {
        private final IBinder target;

        ParcelingBinder(IBinder target) {
            this.target = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void recordsTheAlarmUseEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tracker is process-wide: make it bind again, to this test's collector.
        for (String name : new String[]{"connected", "messenger"}) {
            Field field = EventTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(EventTracker.getInstance(), name.equals("connected") ? (Object) false : null);
        }
        List<Bundle> events = new CopyOnWriteArrayList<>();
        Handler collector = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData());
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.dradaria.owlsystem", "cn.dradaria.applearning.datacollection.DataCollectionService"),
                new ParcelingBinder(new Messenger(collector).getBinder()));

        AlarmClockTrackNotifyService service = Robolectric.buildService(AlarmClockTrackNotifyService.class).create().get();
        // The intent is handled on the service's worker thread, which waits for the event to go out.
        Thread worker = new Thread(() -> service.onHandleIntent(
                new Intent().putExtra("delay", 2).putExtra("duration", 35)));
        worker.start();
        for (int i = 0; i < 500 && (worker.isAlive() || events.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(worker.isAlive());
        Bundle event = events.get(0);
        assertEquals("com.android.settings", event.getString("pkgName"));
        assertEquals("Mora_clock_use", event.getString("event"));
        assertEquals("2", event.getString("delay"));
        assertEquals("35s", event.getString("duration"));
    }
}
