package cn.dradaria.upgrade.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the SDK's downloads and installs (UpgradeWorker) for the requests ServiceStarter hands it,
 * and stops itself when the worker is done.
 */
public class DownloadService extends Service {

    private UpgradeWorker worker;
    private int lastStartId;

    /**
     * The callback a caller hands to the service as a binder. The worker's onCancel (download
     * resumed after a reconnect) arrives as onResume.
     */
    public static abstract class DownloadCallback extends RemoteCallback.Stub {

        public abstract void onResume();

        @Override
        public void onCancel() {
            onResume();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new UpgradeWorker();
        worker.init(this, getApplicationInfo().processName);
        // Stops only if no later request came in meanwhile.
        worker.setOnFinishListener(() -> stopSelf(lastStartId));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        worker.handleIntent(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
