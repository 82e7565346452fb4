/*
 * Base presenter holding the attached view and a CompositeDisposable for Rx subscriptions.
 * attachView must run before subscribe, since it creates the container; detachView disposes it,
 * cancelling every pending request.
 */
package cn.dradaria.redmagickyi.user.base;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public class BasePresenter<V extends BaseView> {
    protected V view;
    private WeakReference<V> viewRef;

    private CompositeDisposable disposables;

    public void detachView() {
        viewRef = null;

        if(!disposables.isDisposed()) {
            disposables.dispose();
            disposables = null;
        }
    }

    /**
     * Runs the source on the IO scheduler and delivers results on the main thread; errors are
     * logged and, while the view is still reachable, reported through showNetworkError.
     */
    public <T> void subscribe(Observable<T> observable, Consumer<T> consumer) {
        disposables.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e("http", "throwable: " + throwable.getMessage());
                        V view = viewRef.get();
                        if (view != null) {
                            view.showNetworkError();
                        }
                    }
                }));
    }

    /**
     * The weak reference is what the error path reads, while the plain view field is what
     * subclasses call.
     */
    public void attachView(V view) {
        if (viewRef == null) {
            viewRef = new WeakReference<>(view);
        }

        this.view = view;

        // rxjava
        if(disposables == null) {
            disposables = new CompositeDisposable();
        }
    }
}
