/*
 * Starts OwlSysCvInitService when a broadcast carrying the first-boot-day action arrives, and only
 * logs any other action.
 */
package cn.dradaria.redmagickyi.commonui.owlsysaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class OwlSysCvReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("gcs:OwlSysCvReceiver", "gcs Settings receive Reboot or Update msg.");
        String action = intent.getAction();
        // TextUtils.isEmpty rejects a null action before equals is called on it.
        if (!TextUtils.isEmpty(action) && action.equals("cn.dradaria.owlsystem.firstbootdayaction")) {
            context.startService(new Intent(context.getApplicationContext(),OwlSysCvInitService.class));
        }
    }

}
