/*
 * Queues tracking events onto a background handler thread, which binds on demand to a separate
 * data collection service and forwards each event to it through a Messenger. The singleton's init
 * must run first to start the shared worker thread and handler. Each trackEvent then posts an
 * event message plus an unbind message delayed by three seconds. The worker blocks on the
 * workerThread monitor until the service connection callbacks store the Messenger and notify it.
 * The connected, bindPending and messenger fields are read and changed under that same lock.
 */
package cn.dradaria.redmagickyi.commonui.tracking;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import cn.dradaria.redmagickyi.commonui.util.TrackingPolicy;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

/**
 * use this tracker to track events occuring in applications.
 */
public class EventTracker {

    private boolean connected;
    public boolean bindPending;
    private Context context;
    private Messenger messenger;
    /**
     * Handler on the worker thread that sends events to the data collection service.
     */
    static TrackHandler handler;

    /**
     * Static, so every instance shares one thread; this object is also the monitor the worker
     * waits on for connection results.
     */
    static HandlerThread workerThread;

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Connection callbacks arrive on the main thread, not the worker, so each takes the lock and
     * calls notify to wake a worker blocked in wait after bindService.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (workerThread) {
                messenger = new Messenger(service);
                connected = true;

                /**
                 * Notify handler we have connected to remote service
                 */
                workerThread.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (workerThread) {
                messenger = null;
                connected = false;

                /**
                 * Notify handler service disconnect information.
                 */
                workerThread.notify();
            }
        }
    };

    private void bindService() {
        Intent bindIntent = new Intent();
        bindIntent.setComponent(
                new ComponentName("cn.dradaria.owlsystem",
                        "cn.dradaria.applearning.datacollection.DataCollectionService"));
        // bindPending ends up true only when bindService accepted the request; when it is refused
        // or no context is set, the worker skips waiting because no callback will come.
        boolean bound = false;
        if (context != null) {
            bound = context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        }
        bindPending = bound;
    }

    public void init(Context context) {
        this.context = context;
        // Only the first call starts the thread; later calls just replace the context.
        if (handler == null) {
            /**
             * Build a internal worker thread
             */
            workerThread = new HandlerThread("NubiaTrackEvent", Process.THREAD_PRIORITY_BACKGROUND);
            workerThread.start();
            handler = new TrackHandler(workerThread.getLooper());
        }
    }

    final class TrackHandler extends Handler {

        public TrackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageID.EVENT_TRACKER:
                    // obj is cleared before the message is passed on, because a Messenger can only
                    // carry Parcelable objects across processes; the callback still runs locally.
                    EventTracker.Callback cb = null;
                    if (msg.obj != null) {
                        cb = (EventTracker.Callback) msg.obj;
                        msg.obj = null;
                    }
                    // When tracking is off, or a monkey test is running, nothing is sent but the
                    // callback still completes.
                    if (ActivityManager.isUserAMonkey()
                            || TrackingPolicy.isTrackingDisabled(context)) {
                        if (cb != null) {
                            cb.onComplete();
                        }
                        return;
                    }
                    try {
                        synchronized (workerThread) {
                            // bindPending is set before bindService so that its result overwrites
                            // it; wait releases the lock so a connection callback can enter and
                            // notify.
                            if (!connected || messenger == null) {
                                bindPending = true;
                                bindService();
                                if (bindPending) {
                                    workerThread.wait();
                                }
                            }
                            // Checked again after waking, because the wake may come from a
                            // disconnect.
                            if (connected && messenger != null) {
                                messenger.send(msg);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        if (cb != null)
                            cb.onComplete();
                    }

                    break;
                case MessageID.EVENT_UNBIND:
                    synchronized (workerThread) {
                        // Nothing to unbind when no connection exists or is being set up.
                        if (!connected && !bindPending) return;
                        /**
                         * Unbind remote service
                         */
                        messenger = null;
                        connected = false;
                        bindPending = false;
                    }
                    // State is cleared under the lock first so the next event rebinds;
                    // unbindService itself runs outside the lock.
                    if (context != null)
                        context.unbindService(connection);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Any pending unbind is removed and a new one posted, so the service stays bound until three
     * seconds after the latest event; for example, events at 0 s and 1 s give an unbind at 4 s.
     */
    public void trackEvent(String pkgName, Bundle data) {
        data.putString("pkgName", pkgName);
        /**
         * Remove unbind message
         */
        handler.removeMessages(MessageID.EVENT_UNBIND);
        Message msg = handler.obtainMessage(MessageID.EVENT_TRACKER);
        msg.setData(data);
        handler.sendMessage(msg);
        /**
         * Send a unbind service message
         */
        handler.sendMessageDelayed(handler.obtainMessage(MessageID.EVENT_UNBIND), 3000);

        // For a foreign package, a deep copy is tracked again under this app's package with _1
        // appended to the event name. The suffix goes to event_name when a package_name key
        // exists, otherwise to event. The repeat call passes the app's own package, so it recurses
        // only once.
        if (!RedmagickyiApplication.getAppContext().getPackageName().equals(pkgName)) {
            Bundle b = data.deepCopy();
            if (b.getString("package_name") != null) {
                b.putString("package_name", RedmagickyiApplication.getAppContext().getPackageName());
                b.putString("event_name", b.getString("event_name") + "_1");
            } else {
                b.putString("event", b.getString("event") + "_1");
            }
            trackEvent(RedmagickyiApplication.getAppContext().getPackageName(), b);
        }
    }

    /**
     * Same flow as the two-argument form, but the callback rides in obj and completes when the
     * worker is done; the _1 copy below is tracked without a callback.
     */
    public void trackEvent(String pkgName, Bundle data, Callback cb) {
        data.putString("pkgName", pkgName);
        /**
         * Remove unbind message
         */
        handler.removeMessages(MessageID.EVENT_UNBIND);
        Message msg = handler.obtainMessage(MessageID.EVENT_TRACKER);
        msg.setData(data);
        msg.obj = cb;
        handler.sendMessage(msg);
        /**
         * Send a unbind service message
         */
        handler.sendMessageDelayed(handler.obtainMessage(MessageID.EVENT_UNBIND), 3000);

        if (!RedmagickyiApplication.getAppContext().getPackageName().equals(pkgName)) {
            Bundle b = data.deepCopy();
            if (b.getString("package_name") != null) {
                b.putString("package_name", RedmagickyiApplication.getAppContext().getPackageName());
                b.putString("event_name", b.getString("event_name") + "_1");
            } else {
                b.putString("event", b.getString("event") + "_1");
            }
            trackEvent(RedmagickyiApplication.getAppContext().getPackageName(), b);
        }
    }

    public void trackEvent(String pkgName, String event, String tag, String name) {
        // Returns without queuing anything until init has created the handler.
        if (handler == null) {
            //Track lib not inited
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", pkgName);
        bundle.putString("event", event);
        bundle.putString(tag, name);
        /**
         * Remove unbind message
         */
        handler.removeMessages(MessageID.EVENT_UNBIND);
        Message msg = handler.obtainMessage(MessageID.EVENT_TRACKER);
        msg.setData(bundle);
        handler.sendMessage(msg);
        /**
         * Send a unbind service message
         */
        handler.sendMessageDelayed(handler.obtainMessage(MessageID.EVENT_UNBIND), 3000);
        // Mirrors the event under this app's package as event plus _1, so open becomes open_1; the
        // repeat call uses the app's own package, so it stops there.
        if (!RedmagickyiApplication.getAppContext().getPackageName().equals(pkgName)) {
            trackEvent(RedmagickyiApplication.getAppContext().getPackageName(), event + "_1", tag, name);
        }
    }

    private static final class MessageID {
        static final int EVENT_TRACKER = 1;
        static final int EVENT_UNBIND = 2;
    }

    private static class InstanceHolder {
        static EventTracker INSTANCE = new EventTracker();
    }

    public interface Callback {
        public void onComplete();
    }
}
