// Stand-in for the deskclock's alarm messenger service (package cn.dradaria.deskclock.preset) that
// the alarm screen binds and tells what the user did: 1 shown, 2 snoozed, 3 dismissed, 5 a new
// alarm, 6 closed, each with the alarm's extras. It keeps each message as "what:ID" for a test or
// run to read. binder() is what a run hands to the binding (e.g. Robolectric's
// setComponentNameAndServiceForBindService under COMPONENT).
package talletia.com.cn.alarmclock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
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

public class MessengerService extends Service {
    public static final ComponentName COMPONENT = new ComponentName("cn.dradaria.deskclock.preset",
            "talletia.com.cn.alarmclock.MessengerService");

    /** Messages received, oldest first, as "what:ID". */
    public static final List<String> received = new Vector<>();

    private static Messenger messenger;

    /** The service's Messenger binder, without a local interface, so each message is marshalled
     *  as it is between processes. */
    public static synchronized IBinder binder() {
        if (messenger == null) {
            HandlerThread thread = new HandlerThread("AlarmMessengerService");
            thread.start();
            messenger = new Messenger(new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    received.add(msg.what + ":" + msg.getData().getInt("ID"));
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
