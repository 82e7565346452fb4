/*
 * Runs a subclass's load() on an AsyncTask worker and hands its result to a Callback. Cancellation
 * is checked before loading and again before delivery. Nothing is returned to AsyncTask, so
 * results travel only through the callback.
 */
package cn.dradaria.sdk.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public abstract class CallbackTask<T> extends AsyncTask<Void, Void, Void> {
    private final Callback<T> callback;
    private Looper looper;

    public CallbackTask(Callback<T> callback) {
        this.callback = callback;
        // Captured on the constructing thread, so build the task on the thread that should receive
        // onResult. If that thread has no looper, the callback runs on the worker thread.
        this.looper = Looper.myLooper();
    }

    private void dispatchResult(final T result) {
        if (isCancelled()) {
            return;
        }
        // Deliver on the creating thread's looper when there is one
        if (hasLooper()) {
            new Handler(looper).post(new Runnable() {

                @Override
                public void run() {
                    notifyCallback(result);
                }
            });
        } else {
            notifyCallback(result);

        }
    }

    private boolean hasLooper() {
        return looper != null;
    }

    private void notifyCallback(T data) {
        callback.onResult(data);
    }

    protected Void runTask(Void... arg0) {
        if (isCancelled()) {
            return null;
        }
        T result =load();
        dispatchResult(result);
        return null;
    }

    public abstract T load();

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }

}
