package cn.dradaria.accountsdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IAccountService;
import cn.dradaria.account.util.CapabilityChecker;
import cn.dradaria.sdk.util.DebugLog;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Binds to the account service on demand. Requests submitted while disconnected are queued and
 * sent from onServiceConnected. IdleTimer unbinds once the queue is empty.
 */
public class ServiceConnector
        implements
        ServiceConnection,
        IBinder.DeathRecipient,
        ConnectionListener {

    /**
     * IAccountService binder for communicating with IAccountService
     */
    private IAccountService service;

    private IBinder binder;

    /**
     * True from bindService until onServiceConnected. This stops a second bind from starting while
     * one is pending.
     */
    private boolean bound = false;

    /**
     * Context for working with the system
     */
    private final Context context;

    /**
     * Pending requests waiting for the server connection
     */
    private final ConcurrentLinkedQueue<BaseRemoteTask> pendingTasks;

    private IdleTimer idleTimer;

    public ServiceConnector(Context context) {
        this.context = context;
        pendingTasks = new ConcurrentLinkedQueue<BaseRemoteTask>();
        idleTimer = new IdleTimer(this);
    }

    /**
     * 使用client 向服务端发送请求数据
     */
    private void drainPendingTasks() {
        // Polls until the queue is empty, so tasks offered while draining are also sent.
        while (true) {
            BaseRemoteTask task = pendingTasks.poll();
            if (task == null) {
                break;
            }
            task.execute(service);
        }
    }

    /**
     * binder 跨进程绑定服务，将Intent通过bindService绑定
     */
    private synchronized boolean bindAccountService() {
        if (service == null && !bound) {
            bound = true; // lock
            bound = context.bindService(createServiceIntent(), this, Context.BIND_AUTO_CREATE);
        }
        return bound || service != null;
    }

    private boolean isConnected() {
        return service != null;
    }

    /**
     * 创建服务端Service的Intent
     *
     * @return 远程绑定服务所需要的Intent
     */
    private Intent createServiceIntent() {
        ComponentName cn = new ComponentName("cn.dradaria.accounts",
                "cn.dradaria.accounts.nbaccountservice.NBAccountService");
        String action = "android.intent.action.NBAccountService";

        // The action depends on what the installed service supports. The component name is the
        // same in both cases.
        if (CapabilityChecker.isAccountsServiceActionSupported(context)) {
            action = "cn.dradaria.accounts.NBACCOUNT_SERVICE";
        }

        final Intent intent = new Intent(action);

        intent.setComponent(cn);

        return intent;
    }

    /*
     * ConnectionListener
     */
    public synchronized void onDisconnect() {
        DebugLog.debug("disconnect");
        // Acts only while connected. Unlinking first means a later death of the service process no
        // longer calls binderDied here.
        if (service != null) {
            // clean up
            binder.unlinkToDeath(this, 0);
            context.unbindService(this);

            service = null;
            bound = false;
            pendingTasks.clear();
        }
    }

    /**
     * @param params request params
     * @return false when the service cannot be bound; the task is then dropped
     */
    public synchronized boolean submit(BaseRemoteTask params) {
        // When connected, the task runs at once with the current service. Otherwise it is queued
        // and a bind is requested; a bind already in progress is not repeated.
        if (isConnected()) {
            // if connected, just send the request
            params.execute(service);
        } else {
            // otherwise, queue the request and bind the service;
            // queued requests are sent once the service is connected
            pendingTasks.offer(params);

            if (!bindAccountService()) {
                pendingTasks.remove(params);
                return false;
            }
        }
        return true;
    }

    public boolean isIdle() {
        // Only queued tasks count. A task that is already executing does not keep the connection
        // alive.
        return pendingTasks.isEmpty();
    }

    /*
     * IBinder.DeathRecipient
     * @see android.os.IBinder.DeathRecipient#binderDied()
     */
    public synchronized void binderDied() {
        DebugLog.debug("binderDied");

        // Runs when the service process dies. Clearing this state lets the next submit bind again.
        // Queued tasks are dropped, not retried.
        service = null;
        bound = false;

        // drop any pending tasks
        pendingTasks.clear();
        // stop idle timer
        idleTimer.stop();
    }

    /*
     * ServiceConnection
     */
    public void onServiceConnected(ComponentName className, IBinder binder) {
        synchronized (this) {
            this.binder = binder;
            service = IAccountService.Stub.asInterface(binder);
            // The bind has completed. From here on, a non-null service blocks new binds.
            bound = false;

            try {
                // The death link and idle timer are set before queued tasks are sent. If linking
                // fails, the binder is already dead and binderDied resets the state.
                this.binder.linkToDeath(this, 0);
                idleTimer.start();
                // execute any pending tasks
                drainPendingTasks();
            } catch (RemoteException e) {
                binderDied();
            }
        }
    }

    /*
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    public void onServiceDisconnected(ComponentName className) {
    }
}
