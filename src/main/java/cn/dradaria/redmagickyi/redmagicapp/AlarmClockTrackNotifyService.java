/*
 * Sends one tracking event for each delivered intent, carrying its "delay" and "duration" ints as
 * strings, and holds the worker thread until the tracker calls back or five seconds pass.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AlarmClockTrackNotifyService extends IntentService {

    public AlarmClockTrackNotifyService() {
        super("AlarmClockTrackNotifyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService destroys itself once its queue is empty, so the whole process exits after
        // every queued event has been tracked or has timed out.
        System.exit(0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Missing extras default to -1, which is sent as "-1" and "-1s".
        int delay = intent.getIntExtra("delay", -1);
        int duration = intent.getIntExtra("duration", -1);

        Bundle bundle = new Bundle();
        bundle.putString("event", "Mora_clock_use");
        bundle.putString("delay", delay + "");
        bundle.putString("duration", duration + "s");
        EventTracker.getInstance().trackEvent("com.android.settings", bundle, new EventTracker.Callback() {
            @Override
            public void onComplete() {
                latch.countDown();
            }
        });

        try {
            // Waits at most 5 s either way. This keeps onHandleIntent from returning, and the
            // service from being destroyed and the process ended, before the tracker reports
            // completion.
            latch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
