package cn.dradaria.redmagickyi.commonui.owlsysaction;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by OwlSysCvReceiver on the first-boot-day action: reports every switch state once, on
 * its worker thread, then stops.
 */
public class OwlSysCvInitService extends IntentService {

    public OwlSysCvInitService() {
        super("OwlSysCvInitService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SwitchReporter.getInstance(this).reportAll();
    }
}
