/*
 * A ScrollView that can hand its vertical scrollbar to a separate NBScrollBar view. setScrollBar
 * binds the bar to this view, and from then on every request to wake the scroll view's own
 * scrollbars refreshes the bar instead. The bar's compute methods read extent, offset and range
 * through the scroll view's public getters, so the standard View scrollbar drawing inside the bar
 * shows a thumb that mirrors this view's scroll position.
 */
package cn.dradaria.redmagickyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NBScrollView extends ScrollView {

    public NBScrollView(Context context) {
        super(context);
    }

    public NBScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NBScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NBScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private NBScrollBar scrollBar;

    @Override
    protected boolean awakenScrollBars() {
        return super.awakenScrollBars();
    }

    @Override
    protected boolean awakenScrollBars(int startDelay, boolean invalidate) {
        // Once a bar is bound, this view's own scrollbars are never woken, and returning false
        // reports that no animation started here.
        if (scrollBar != null) {
            scrollBar.refresh();
            return false;
        }
        return super.awakenScrollBars(startDelay, invalidate);
    }

    public int getScrollExtent() {
        // These getters expose the protected compute methods so that the bar, a separate view, can
        // read them.
        return computeVerticalScrollExtent();
    }

    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getScrollRange() {
        return computeVerticalScrollRange();
    }

    public void setScrollBar(NBScrollBar scrollBar) {
        // bindTo returns the bar itself, so binding and storing happen in one step.
        this.scrollBar = scrollBar.bindTo(this);

        setVerticalScrollBarEnabled(true);
    }

    public static class NBScrollBar extends View {

        public NBScrollBar(Context context) {
            super(context);
        }

        public NBScrollBar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NBScrollBar(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public NBScrollBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        private NBScrollView scrollView;

        private int scrollExtent;
        private int scrollOffset;
        private int scrollRange;

        public NBScrollBar bindTo(NBScrollView scrollView) {
            this.scrollView = scrollView;
            return this;
        }

        public void refresh() {
            // This calls the bar's own View awakenScrollBars, which fades its scrollbar in and
            // redraws it from the compute methods below.
            awakenScrollBars();
        }

        @Override
        protected int computeVerticalScrollExtent() {
            // The bar must be bound before anything draws its scrollbar, because these methods
            // dereference scrollView without a null check.
            scrollExtent = scrollView.getScrollExtent();
            return scrollExtent;
        }

        @Override
        protected int computeVerticalScrollOffset() {
            scrollOffset = scrollView.getScrollOffset();
            return scrollOffset;
        }

        @Override
        protected int computeVerticalScrollRange() {
            int range = scrollView.getScrollRange();
            // The cached range is updated before refresh is called, so the next compute finds the
            // values equal and does not refresh again. Example: content growing from 2000 to 2600
            // triggers exactly one refresh.
            if (scrollRange != range) {
                scrollRange = range;
                refresh();
            }
            return scrollRange;
        }

        /**
         * The next compute call overwrites values set through these setters, because each compute
         * method reads the scroll view again.
         */
        public void setScrollExtent(int scrollExtent) {
            this.scrollExtent = scrollExtent;
        }

        public void setScrollOffset(int scrollOffset) {
            this.scrollOffset = scrollOffset;
        }

        public void setScrollRange(int scrollRange) {
            this.scrollRange = scrollRange;
        }
    }
}
