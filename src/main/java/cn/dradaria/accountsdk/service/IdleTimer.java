/*
 * Polls a ConnectionListener every five seconds on a Timer thread and tells it to disconnect once
 * it reports idle. start replaces any check already scheduled, and a check cancels itself after it
 * disconnects.
 */
package cn.dradaria.accountsdk.service;

import cn.dradaria.sdk.util.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

class IdleTimer {

    private ConnectionListener listener;
    private TimerTask checkTask;
    private Timer timer;

    public IdleTimer(ConnectionListener listener) {
        super();
        this.listener = listener;
        timer = new Timer();
    }

    /**
     * 启动定时任务
     */
    public void start() {
        // Cancelling first means repeated start calls leave only one check scheduled by this
        // object.
        stop();
        checkTask = new IdleCheckTask();
        timer.scheduleAtFixedRate(checkTask,
                5000L,
                5000L);
        DebugLog.debug("start--timer");
    }

    public void stop() {

        if (checkTask != null) {
            checkTask.cancel();
        }
    }

    private class IdleCheckTask extends TimerTask {

        @Override
        public void run() {
            if (listener.isIdle()) {
                DebugLog.debug("disconnect--service");
                listener.onDisconnect();
                cancel();
            }
        }
    }
}
