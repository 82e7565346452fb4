/*
 * Relaunches the main screen and then ends the process: the worker thread waits 300 ms and starts
 * the intent.action.redmagickyi.main activity, and when the service is destroyed after its queue
 * empties, System.exit(0) kills the process.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class RedmagicKyiRestartService extends IntentService {

    public RedmagicKyiRestartService() {
        super("RedmagicKyiRestartService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("RedmagicKyiRestartService", "onHandleIntent");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            Intent intent2 = new Intent("intent.action.redmagickyi.main");
            // Required because the start comes from a service rather than an activity.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2);
        }
    }
}
