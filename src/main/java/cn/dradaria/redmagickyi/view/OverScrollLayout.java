/*
 * A LinearLayout whose first child, a horizontal RecyclerView, can be pulled past its first or
 * last item and springs back when released. dispatchTouchEvent handles touches that fall inside
 * the child's vertical band. A horizontal drag of more than 10 pixels while the list sits at the
 * matching edge cancels the child's gesture and lays the child out shifted by 30 percent of the
 * drag. Any other event passes to the children and first restores the child if it was shifted.
 * onLayout records the child's normal bounds, which both the shift and the reset use.
 */
package cn.dradaria.redmagickyi.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class OverScrollLayout extends LinearLayout {

    private RecyclerView recyclerView; // 内容控件
    /**
     * These bounds are set by each layout pass and serve as both the reset target and the vertical
     * band in which touches are handled.
     */
    private Rect originalBounds = new Rect(); // 保存内容控件原位置

    private float downX;
    private boolean moved = false;
    /**
     * True when the last MOVE went to the children, so the matching UP is passed to them as well.
     */
    private boolean passThrough = false; // 事件交给子控件处理

    private OnScrollListener scrollListener;

    public OverScrollLayout(Context context) {
        this(context, null);
    }

    public OverScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void dispatchCancel(MotionEvent event) {
        // The event is changed in place to CANCEL, so the children drop the gesture already in
        // progress before the stretch begins.
        event.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(event);
    }

    private void resetPosition() {
        // The layout jumps straight back to the original bounds while the animation draws the
        // child from its old offset back to 0. Example: a child shifted 45 px slides back over 400
        // ms.
        TranslateAnimation anim = new TranslateAnimation(recyclerView.getLeft() - originalBounds.left,
                0, 0, 0);
        anim.setDuration(400);

        recyclerView.startAnimation(anim);
        recyclerView.layout(originalBounds.left, originalBounds.top, originalBounds.right, originalBounds.bottom);

        moved = false;
    }

    private boolean isAtLeftEdge() {
        int firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        // This returns false only when the first visible item is not 0 and the adapter is not
        // empty; an empty adapter falls through to the child check.
        if (firstPosition != 0 && recyclerView.getAdapter().getItemCount() != 0) {
            return false;
        }

        int childLeft = 0;
        if (recyclerView.getChildCount() > 0) {
            childLeft = recyclerView.getChildAt(0).getLeft();
        }

        // With no children, childLeft stays 0 and the list counts as being at the left edge.
        return childLeft >= 0;
    }

    private boolean isAtRightEdge() {
        int count = recyclerView.getAdapter().getItemCount();
        int firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        // firstPosition here holds the last visible position, so this branch runs only when the
        // last item is on screen.
        if (firstPosition >= count - 1) {
            // Subtracting the first visible position turns the adapter position into a child
            // index, capped at the last child.
            int childIndex = Math.min(firstPosition - ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition(), recyclerView.getChildCount() - 1);
            View lastChildView = recyclerView.getChildAt(childIndex);
            // The child's right edge is compared with the RecyclerView's own width, because child
            // coordinates are relative to the RecyclerView.
            return lastChildView != null && lastChildView.getRight() <= recyclerView.getRight() - recyclerView.getLeft();
        }
        return false;
    }

    public boolean isScrollable() {
        return recyclerView.canScrollHorizontally(-1) || recyclerView.canScrollHorizontally(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only touches strictly between the child's top and bottom are handled here; all others
        // pass straight through.
        if (event.getY() < originalBounds.bottom && event.getY() > originalBounds.top) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN falls through to MOVE with a delta of 0, which never stretches, so DOWN
                    // always reaches the children.
                    downX = event.getX();
                    // 按下后继续按移动处理
                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getX() - downX);
                    // Requiring isScrollable keeps a list that fits entirely on screen from
                    // stretching.
                    boolean shouldMove = (deltaX > 10 && isAtLeftEdge() && isScrollable())
                            || (deltaX < -10 && isAtRightEdge() && isScrollable());
                    if (shouldMove) {
                        dispatchCancel(event);
                        // Example: a 50 px drag at the left edge shifts the child 15 px.
                        int offset = (int) (0.3f * deltaX);
                        recyclerView.layout(originalBounds.left + offset, originalBounds.top,
                                originalBounds.right + offset, originalBounds.bottom);

                        if (scrollListener != null)
                            scrollListener.onOverScroll();

                        moved = true;
                        passThrough = false;
                    } else {
                        if (moved)
                            resetPosition();
                        passThrough = true;
                        return super.dispatchTouchEvent(event);
                    }
                    break;
                // getAction keeps the pointer index bits, so this matches only when pointer 0 goes
                // up; other pointers fall to default.
                case MotionEvent.ACTION_POINTER_UP:
                    downX = event.getX();
                    // 继续按抬起处理
                case MotionEvent.ACTION_UP:
                    if (moved)
                        resetPosition();
                    // The event is consumed when the gesture was a stretch or when the children
                    // handled it.
                    if (!passThrough || super.dispatchTouchEvent(event))
                        return true;
                    return false;
                default:
                    // Other actions, such as CANCEL, restore the child and then pass through.
                    if (moved)
                        resetPosition();
                    return super.dispatchTouchEvent(event);
            }
            return true;
        } else {
            if (moved)
                resetPosition();
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = (RecyclerView) getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // super.onLayout has already placed the child at its normal spot, so the recorded bounds
        // are never shifted ones.
        originalBounds.set(recyclerView.getLeft(), recyclerView.getTop(),
                recyclerView.getRight(), recyclerView.getBottom());
    }

    public interface OnScrollListener {
        void onOverScroll();
    }

    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
