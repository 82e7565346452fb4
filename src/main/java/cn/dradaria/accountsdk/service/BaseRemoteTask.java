/*
 * Runs a single call against an account service binder on an AsyncTask background thread.
 * Subclasses supply the call in process, which receives the first binder passed to execute.
 */
package cn.dradaria.accountsdk.service;

import android.os.AsyncTask;

import cn.dradaria.accountsdk.aidl.IAccountService;
import cn.dradaria.sdk.util.DebugLog;

public abstract class BaseRemoteTask
        extends AsyncTask<IAccountService, Long, Void> {

    BaseRemoteTask() {
    }

    @Override
    protected Void doInBackground(IAccountService... params) {
        return processAll(params);
    }

    protected Void processAll(IAccountService... params) {
        // Once cancelled, the task skips the call and finishes with null.
        if (!this.isCancelled()) {
            try {
                DebugLog.debug("service api processing now!");
                // Only the first element is used; an empty array throws here and is printed, like
                // any failure from process.
                process(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected abstract void process(IAccountService params);
}
