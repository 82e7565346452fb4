/*
 * A SurfaceView that the user drags around inside its parent by rewriting its margin layout
 * params, and that slides to the nearer side edge when released. After the first layout, a posted
 * task records the parent's right and bottom, takes the right margin as the gap to keep from every
 * edge, and places the view against the right edge. onTouch shifts the view by each raw finger
 * delta, clamped to the parent minus that gap. On release it either animates the left margin
 * toward a side or, for a tap, returns false so onTouchEvent can report the click to the listener.
 */
package cn.dradaria.redmagickyi.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class FloatSurfaceView extends SurfaceView implements View.OnTouchListener {
    /**
     * Captured once, in the task posted by initLayout, and used as the drag bounds; a later resize
     * of the parent does not update them.
     */
    private int parentRight, parentBottom;
    /**
     * The drag code and the snap animation edit this one object in place and reapply it through
     * setLayoutParams.
     */
    private ViewGroup.MarginLayoutParams layoutParams;

    /**
     * The last raw position seen; it is advanced after every MOVE, so each step adds only the
     * newest delta.
     */
    private int downX, downY;
    /**
     * Raw position at ACTION_DOWN, kept to tell a tap from a drag on release.
     */
    private int pressX, pressY;
    private int upX;

    /**
     * Becomes true once the finger leaves the 5 pixel box around the press point, and stays true
     * until the next DOWN.
     */
    private boolean moving = false;
    /**
     * The clamped position from the last MOVE; UP reads viewLeft to choose the snap side.
     */
    private int viewLeft, viewTop;
    /**
     * The gap kept from every parent edge, copied from the initial right margin.
     */
    private int margin;

    private boolean autoStickEdge = true;//获取设置拖动是否支持黏着在边缘
    private boolean moveable = true;//获取设置拖动是否支持移动位置
    private OnDragViewClickListener dragClickListener; //拖动类点击事件
    private Context context;

    public FloatSurfaceView(Context context) {
        this(context, null);
    }

    public FloatSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    private void animateMargin(int start, int end, boolean toLeft) {
        // The animator's values are never read; only its fraction, from 0 to 1 over 300 ms, drives
        // the margin.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end).setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float distance = (float) animation.getAnimatedFraction();// 0,1
                if (toLeft) { //向左移动
                    // Moving left, the margin shrinks from margin + start down to margin. Example:
                    // start 200, margin 20 gives 220 at the start, 120 halfway and 20 at the end.
                    layoutParams.leftMargin = margin + (int) (start * (1 - distance));
                } else { //向右移动
                    // Moving right, the margin grows from start + margin to parentRight - width -
                    // margin. Example: parentRight 1080, width 200, margin 20, start 100 gives 120
                    // at the start and 860 at the end.
                    layoutParams.leftMargin = (int) (start + margin + (parentRight - start - getWidth() - margin * 2) * distance);

                }
                setLayoutParams(layoutParams);
            }

        });
        valueAnimator.start();
    }

    private void initLayout() {
        setOnTouchListener(this);
        // Posting waits until after layout, so the parent, its edges and the measured width all
        // have values.
        post(new Runnable() {
            @Override
            public void run() {
                parentRight = ((ViewGroup) getParent()).getRight();
                parentBottom = ((ViewGroup) getParent()).getBottom();

                layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                margin = layoutParams.rightMargin;
                // Example: parent right 1080, width 200, right margin 20 gives a left margin of
                // 860, which puts the right edge at 1060.
                layoutParams.leftMargin = parentRight - getMeasuredWidth() - margin;
                setLayoutParams(layoutParams);
            }
        });
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // The platform dimen is looked up by name, and the method returns 0 when no such resource
        // exists.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public boolean isMoveable() {
        return moveable;
    }

    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true still consumes the event, so a view that cannot move never reaches
        // onTouchEvent or the click listener.
        if (!moveable) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                pressX = downX;
                pressY = downY;
                moving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The 5 pixel threshold is measured from the press point, not from the last MOVE,
                // so many small steps still add up to a drag.
                if (Math.abs((int) event.getRawX() - pressX) >= 5 || Math.abs((int) event.getRawY() - pressY) >= 5) {
                    moving = true;
                }
                int moveX = (int) event.getRawX() - downX;
                int moveY = (int) event.getRawY() - downY;
                viewLeft = v.getLeft() + moveX;
                viewTop = v.getTop() + moveY;
                int viewRight = v.getRight() + moveX;
                int viewBottom = v.getBottom() + moveY;
                // The left and top clamps pin the view to the gap and then recompute the far edge,
                // so the right and bottom checks that follow use the clamped position.
                if (viewLeft < margin) {
                    viewLeft = margin;
                    viewRight = viewLeft + v.getWidth();
                }
                // When both horizontal clamps fire, this one runs last and wins: the view ends up
                // flush with parentRight - margin.
                if (viewRight > parentRight - margin) {
                    viewLeft = parentRight - margin - v.getWidth();
                }
                if (viewTop < margin) {
                    viewTop = margin;
                    viewBottom = viewTop + v.getHeight();
                }
                if (viewBottom > parentBottom - margin) {
                    viewTop = parentBottom - margin - v.getHeight();
                }
                // The position is written as margins, so the parent must place this child from its
                // left and top margins.
                layoutParams.leftMargin = viewLeft;
                layoutParams.topMargin = viewTop;
                setLayoutParams(layoutParams);

                // Moving the baseline here makes the next MOVE delta relative to this event rather
                // than to the press point.
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // With sticking off, UP is consumed without any tap check, so taps never reach the
                // listener.
                if (!autoStickEdge) {
                    break;
                }
                if (moving) { //滑动过的抬起，松开它的纵坐标
                    layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    layoutParams.topMargin = viewTop;
                    setLayoutParams(layoutParams);
                }
                upX = (int) event.getRawX();
                // Never leaving a 5 px box around the press point counts as a tap. Returning false
                // lets the event reach onTouchEvent.
                if (!moving) return false; // 移动距离很小视为点击，不消费事件
                // The side is chosen by comparing the view's center with the parent's center.
                // Example: parentRight 1080, viewLeft 400, width 200 puts the center at 500, which
                // is below 540, so the view snaps left.
                if (viewLeft + v.getWidth() / 2 < parentRight / 2) { //位于左半边，吸附到左边缘
                    // Both branches pass the same end value, because animateMargin reads only
                    // start, margin and the fraction.
                    animateMargin(viewLeft - margin, parentRight / 2 - margin, true);
                } else { //位于右半边，吸附到右边缘
                    animateMargin(viewLeft - margin, parentRight / 2 - margin, false);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouch returns false only for a release that never left the tap box, so this runs once
        // for each such tap.
        if (dragClickListener != null) { //有拖动类对象点击
            dragClickListener.onDragViewClick();
        }
        return super.onTouchEvent(event);
    }

    public interface OnDragViewClickListener {
        void onDragViewClick();
    }

    // ==============================getter/setter===========================

    public void setEnableAutoStickEdge(boolean autoStickEdge) {
        this.autoStickEdge = autoStickEdge;
    }


    public void setMoveable(boolean moveable) {
        this.moveable = moveable;
    }

    public void setOnDragViewClickListener(OnDragViewClickListener dragClickListener) {
        this.dragClickListener = dragClickListener;
    }
}
