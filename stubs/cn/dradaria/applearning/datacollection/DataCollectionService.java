// Stand-in for the system's usage-event collection service (package cn.dradaria.owlsystem) that
// EventTracker binds and sends its events to through a Messenger. It keeps each event's data, as
// "pkgName/event" and as the received Bundle, for a test or run to read. binder() is what a run
// hands to the binding (e.g. Robolectric's setComponentNameAndServiceForBindService under
// COMPONENT).
package cn.dradaria.applearning.datacollection;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataCollectionService extends Service {
    public static final ComponentName COMPONENT = new ComponentName("cn.dradaria.owlsystem",
            "cn.dradaria.applearning.datacollection.DataCollectionService");

    /** Events received, oldest first. */
    public static final List<String> events = new Vector<>();
    /** The events' Bundles as received, oldest first (a test may read it while events come in). */
    public static final List<Bundle> bundles = new CopyOnWriteArrayList<>();

    private static Messenger messenger;

    /** The service's Messenger binder, without a local interface, so each message is marshalled
     *  as it is between processes (a sender may reuse its Message at once). */
    public static synchronized IBinder binder() {
        if (messenger == null) {
            HandlerThread thread = new HandlerThread("DataCollectionService");
            thread.start();
            messenger = new Messenger(new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    bundles.add(data);
                    events.add(data.getString("pkgName") + "/" + data.getString("event"));
                }
            });
        }
        final IBinder target = messenger.getBinder();
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder();
    }
}
