/*
 * Drives the charge AIDL pair through real parcels under Robolectric. The client stub is wrapped
 * in its proxy, and the service stub sits behind a plain Binder that only forwards onTransact, so
 * each call is marshalled, sent and unmarshalled. The first test makes the four client calls in
 * order, then calls back through the service binder that crossed in the first call. The second
 * test sends a service call to a client binder and expects it to be refused.
 */
package cn.dradaria.charge.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargeBinderTest {

    /** The lockscreen's side: what our ServiceInterface says back, seen through a proxy. */
    static class Lockscreen extends ClientInterface.ClientStub {
        /**
         * Records each incoming call by name in arrival order, so the assertion checks the order
         * as well as the calls themselves.
         */
        final List<String> calls = new ArrayList<>();
        ServiceInterface service;

        @Override
        public IBinder asBinder() {
            // The stub serves as its own binder, so asInterface is given the object the test
            // holds.
            return this;
        }

        @Override
        public void setServiceCallback(ServiceInterface binder) {
            // Keeps the service exactly as it came out of the parcel, so later calls on it go back
            // across the binder.
            service = binder;
            calls.add("setServiceCallback");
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
    }

    @Test
    public void callsCrossTheBinderBothWays() throws RemoteException {
        final List<String> actions = new ArrayList<>();
        final ServiceInterface.ServiceStub ours = new ServiceInterface.ServiceStub() {
            @Override
            public void performAction(int action, String packageName) {
                actions.add(action + ":" + packageName);
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
        // a binder with no local interface, as one from another process: calls go through parcels
        IBinder remoteService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every transaction is handed to the real stub, which reads the parcel just as it
                // would for a caller in another process.
                return ours.onTransact(code, data, reply, flags);
            }
        };

        Lockscreen lockscreen = new Lockscreen();
        ClientInterface client = ClientInterface.ClientStub.asInterface(lockscreen);
        // Shows that asInterface wrapped the stub in a proxy instead of returning it, which is
        // what sends the following calls through parcels.
        assertNotSame(lockscreen, client);
        client.setServiceCallback(ServiceInterface.ServiceStub.asInterface(remoteService));
        client.onChargeStart();
        client.onChargeUpdate();
        client.onChargeStop();
        assertEquals(List.of("setServiceCallback", "start", "update", "stop"), lockscreen.calls);

        // This service object was unmarshalled from the first call, so these calls cross in the
        // opposite direction to the ones above.
        assertTrue(lockscreen.service.isEnabled());
        lockscreen.service.performAction(1, "cn.dradaria.redmagickyi");
        // The string "1:package" appears only if both arguments survived the round trip in the
        // right order.
        assertEquals(List.of("1:cn.dradaria.redmagickyi"), actions);
    }

    @Test
    public void aBinderOfAnotherInterfaceIsRefused() {
        Lockscreen lockscreen = new Lockscreen();
        // The proxy writes the service descriptor into the call, but the binder under it is the
        // client stub, so the test expects the receiving side to reject the call with
        // SecurityException or RemoteException.
        ServiceInterface wrong = ServiceInterface.ServiceStub.asInterface(lockscreen);
        try {
            wrong.isEnabled();
            throw new AssertionError("a call under another descriptor must fail");
        } catch (SecurityException | RemoteException expected) {
            // The refused call must not set off any client callback as a side effect.
            assertFalse(lockscreen.calls.contains("start"));
        }
    }
}
