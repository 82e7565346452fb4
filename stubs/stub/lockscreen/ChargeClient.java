// Stand-in for the system lock screen's side of the charge screen link: the client binder the lock
// screen hands PowerChargeActivity in its "client" extra. It keeps each call the screen makes and
// the screen's service callback, through which the lock screen closes the screen or asks whether it
// shows.
package stub.lockscreen;

import android.os.RemoteException;

import cn.dradaria.charge.aidl.ClientInterface;
import cn.dradaria.charge.aidl.ServiceInterface;

import java.util.List;
import java.util.Vector;

public class ChargeClient extends ClientInterface.ClientStub {
    /** "start", "update" and "stop", in the order the screen reported them. */
    public final List<String> calls = new Vector<>();
    private volatile ServiceInterface service;

    public ChargeClient() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public void setServiceCallback(ServiceInterface binder) {
        service = binder;
    }

    @Override
    public void onChargeStart() {
        calls.add("start");
    }

    @Override
    public void onChargeStop() {
        calls.add("stop");
    }

    @Override
    public void onChargeUpdate() {
        calls.add("update");
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    /** The lock screen asks the screen to close for the given reason (its start index). */
    public void close(int reason) throws RemoteException {
        service.performAction(reason, "com.android.systemui");
    }

    public boolean isShowing() throws RemoteException {
        return service != null && service.isEnabled();
    }
}
