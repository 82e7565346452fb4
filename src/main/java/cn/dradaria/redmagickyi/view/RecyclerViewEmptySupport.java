/*
 * Shows an external empty view in place of the list whenever the adapter holds no items, and shows
 * scrollbars only briefly after each scroll. setAdapter moves one shared observer from the old
 * adapter to the new one and syncs the visibility at once.
 */
package cn.dradaria.redmagickyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewEmptySupport extends RecyclerView {
    private View emptyView;

    /**
     * Only onChanged is overridden, so notifyItemInserted and other range notifications leave the
     * visibility unchanged. With no adapter or no empty view it does nothing.
     */
    private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    RecyclerViewEmptySupport.this.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    RecyclerViewEmptySupport.this.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    @Override
    protected boolean awakenScrollBars() {
        return false;
    }

    @Override
    protected boolean awakenScrollBars(int startDelay, boolean invalidate) {
        return false;
    }

    /**
     * The framework's own scrollbar wake-ups are turned off above. This call shows the scrollbars
     * on each scroll and lets them fade after 750 ms.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        super.awakenScrollBars(750, true);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null && oldAdapter != adapter) {
            try {
                oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            } catch (Exception e) {
                // the observer was not registered on the old adapter
            }
        }
        super.setAdapter(adapter);
        Log.i("RecyclerViewEmptySupport", "setAdapter: adapter::" + adapter);
        if (adapter != null) {
            // Unregistering first keeps the observer from being registered twice, which the
            // adapter's observable rejects with an exception.
            try {
                adapter.unregisterAdapterDataObserver(adapterDataObserver);
            } catch (Exception e) {
                // the observer was not registered yet
            }
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        // Syncs right away, since setting an adapter raises no change notification.
        adapterDataObserver.onChanged();
    }

    /**
     * Does not re-check visibility; the swap waits for the next setAdapter or full data change.
     */
    public void setEmptyView(View view) {
        this.emptyView = view;
    }
}
