package cn.dradaria.redmagickyi.user.base;

import android.util.Log;

import b.a.e_2;

import java.lang.ref.WeakReference;

/**
 * Holds the view both strongly, in view, and weakly, in viewRef. Subscriptions are collected so
 * detachView can dispose of them.
 */
public class BasePresenter<V extends BaseView> {
    protected V view;
    private WeakReference<V> viewRef;

    private b.a.b.a_2 disposables;

    /**
     * After disposal the container is set to null, so subscribe needs attachView to run again
     * first.
     */
    public void detachView() {
        viewRef = null;

        if(!disposables.b()) {
            disposables.a();
            disposables = null;
        }
    }

    /**
     * Errors are logged, and showNetworkError is sent to the view if it is still referenced.
     */
    public <T> void subscribe(e_2<T> observable, b.a.d.d_2<T> consumer) {
        disposables.a(observable
                .b(b.a.g.a_2.a())
                .a(b.a.a.b.a_2.a())
                .a(consumer, new b.a.d.d_2<Throwable>() {
                    @Override
                    public void a(Throwable throwable) {
                        Log.e("http", "throwable: " + throwable.getMessage());
                        V view = viewRef.get();
                        if (view != null) {
                            view.showNetworkError();
                        }
                    }
                }));
    }

    public void attachView(V view) {
        // viewRef is set only on the first attach after creation or detach, while view is replaced
        // on every call.
        if (viewRef == null) {
            viewRef = new WeakReference<>(view);
        }

        this.view = view;

        // rxjava
        if(disposables == null) {
            disposables = new b.a.b.a_2();
        }
    }
}
