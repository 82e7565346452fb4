/*
 * Hosts the incoming-call slider: its child views lay out and draw normally, then an
 * AnswerSliderController is drawn on top, and vertical drags become answer or decline callbacks.
 * After each layout it copies the positions of three marker children into the controller as the
 * anchor and the two range ends. A gesture is claimed on ACTION_DOWN near the anchor or below the
 * controller's minimum offset. Moves of the tracked pointer then drag the controller, and the
 * release either calls OperationCallListener or snaps the slider back. A second finger snaps the
 * slider and blocks dispatch until the next DOWN or CANCEL. The controller's callback invalidates
 * the view so that each change is redrawn.
 */
package cn.dradaria.redmagickyi.view.keyguard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.dradaria.redmagickyi.R;

/*
 * @usage 锁屏接听界面布局，主要用于绘制接听和拒绝图标，以及上下滑动的响应
 */
public class NBKeyguardIconsLayout extends RelativeLayout {

    private Paint mPaint;
    /**
     * Holds the slider state and drawing; this view feeds it touch positions and layout anchors.
     */
    private AnswerSliderController mRKGController;
    /**
     * Id of the finger that started the drag, or INVALID_POINTER_ID while nothing is tracked.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * True while the current gesture is claimed. It is returned from onTouchEvent, so false on
     * DOWN means the framework sends no more events of that gesture here.
     */
    private boolean mIsHandleEvent = false;
    private OperationCallListener mOperationCallListener;
    // Is need dispatch.
    private boolean mNeedDispatch = true;

    public NBKeyguardIconsLayout(Context context) {
        super(context);
        init(context);
    }

    public NBKeyguardIconsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NBKeyguardIconsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mRKGController = new AnswerSliderController(context);
        mRKGController.setListener(new InvalidateCallback());
    }

    private boolean handleTouchEvent(MotionEvent eventMotion) {
        switch (eventMotion.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (handleTouchDown(eventMotion)) {
                    mIsHandleEvent = true;
                } else {
                    mIsHandleEvent = false;
                }
                Log.i("NBKeyguardIconsLayout", "handleTouchEvent()...ACTION_DOWN, mIsHandleEvent = " + mIsHandleEvent + " eventX = " + eventMotion.getX(0) + " eventY = " + eventMotion.getY(0));
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.i("NBKeyguardIconsLayout", "handleTouchEvent()...ACTION_POINTER_DOWN");
                // From here until the next DOWN or CANCEL, dispatchTouchEvent returns false, so
                // the rest of this gesture never reaches handleTouchEvent.
                mNeedDispatch = false;
                // getY() reads pointer index 0, the first finger, not the one just pressed.
                final int upY = (int) eventMotion.getY();
                mRKGController.snapTo(upY);
                break;

            case MotionEvent.ACTION_MOVE:
                Log.i("NBKeyguardIconsLayout", "handleTouchEvent()...ACTION_MOVE");
                if (mIsHandleEvent) {
                    handleTouchMove(eventMotion);
                }
                break;

            // A pointer going up is handled like the final UP; handleTouchUp ignores it unless it
            // is the tracked pointer.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                Log.i("NBKeyguardIconsLayout", "handleTouchEvent()...ACTION_UP, eventX = " + eventMotion.getX(0) + " eventY = " + eventMotion.getY(0));
                if (mIsHandleEvent) {
                    handleTouchUp(eventMotion);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Resets the slider and the followed pointer. dispatchTouchEvent has already
                // re-enabled dispatch.
                Log.i("NBKeyguardIconsLayout", "handleTouchEvent()...ACTION_CANCEL");
                if (mIsHandleEvent) {
                    mRKGController.requestReset();
                }
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                mIsHandleEvent = false;
                break;

            default:
                break;
        }
        return mIsHandleEvent;
    }

    private boolean handleTouchDown(MotionEvent event) {
        // Only an anchor hit records a pointer id. A touch claimed by the y test below records
        // none, so handleTouchMove and handleTouchUp find no match for it.
        if (isAttachCenterPoint(event)) {
            mActivePointerId = event.getPointerId(0);
            mRKGController.endDrag();
        } else {
            Log.i("NBKeyguardIconsLayout", "handleTouchDown()...not isAttachCenterPoint");
            float eventX = event.getX();
            float eventY = event.getY();
            // Touches below the controller's minimum offset are claimed even when they miss the
            // anchor.
            if (eventY > mRKGController.getMinOffset()) {
                Log.i("NBKeyguardIconsLayout", "handleTouchDown()...not isAttachCenterPoint but y > mRKGController.getDeclineY()");
            } else {
                return false;
            }
        }
        return true;
    }

    private void invalidateView() {
        invalidate();
    }

    private void handleTouchMove(MotionEvent eventMotion) {
        final int pointerIndex = findActivePointerIndex(eventMotion);
        // An index of -1 means the tracked finger is not in this event, so the move is ignored.
        if (pointerIndex != -1) {
            final int eventY = (int) eventMotion.getY(pointerIndex);
            mRKGController.onDragTo(eventY);
        }
    }

    private void handleTouchUp(MotionEvent eventMotion) {
        final int upIndex = eventMotion.getActionIndex();
        final int upId = eventMotion.getPointerId(upIndex);
        // Lifting any other finger leaves tracking as it is.
        if (upId == mActivePointerId) {
            final int upY = (int) eventMotion.getY(upIndex);
            // If no callback fired, the slider snaps using the release position.
            if (!dispatchSwipe(eventMotion)) {
                mRKGController.snapTo(upY);
            }
            // Clearing both fields ends the gesture, so later moves are ignored until a new DOWN
            // claims one.
            mActivePointerId = MotionEvent.INVALID_POINTER_ID;
            mIsHandleEvent = false;
        }
    }

    private int findActivePointerIndex(MotionEvent eventMotion) {
        final int count = eventMotion.getPointerCount();
        int index = -1;
        // Pointer ids are unique within an event, so at most one index matches.
        for (int i = 0; i < count; i++) {
            if (eventMotion.getPointerId(i) == mActivePointerId) {
                index = i;
            }
        }
        return index;
    }

    private boolean isAttachCenterPoint(MotionEvent eventMotion) {
        final int eventX = (int) eventMotion.getX(0);
        final int eventY = (int) eventMotion.getY(0);
        Log.i("NBKeyguardIconsLayout", "isAttachCenterPoint()...eventX =" + eventX + " eventY =" + eventY);
        // The dimension serves as a half-width: the hit area is a square 2 × diameter wide around
        // the anchor, tested on the first pointer only. Example: diameter 40 and anchor (200, 800)
        // accept x from 161 to 239 and y from 761 to 839.
        int diameter = getResources().getDimensionPixelSize(R.dimen.redmagic_call_keygaurd_target_point_touch_area);
        return Math.abs(eventX - mRKGController.getAnchorX()) < diameter
                && Math.abs(eventY - mRKGController.getAnchorY()) < diameter;
    }

    private boolean dispatchSwipe(MotionEvent eventMotion) {
        // Releasing below the anchor calls onAnswer and above it calls onDecline, both only when
        // the controller reports isAnswered. On the anchor's own y, with no listener, or when it
        // is not answered, false is returned and the caller snaps back.
        if (isBelowTarget(eventMotion)) {
            if (mOperationCallListener != null) {
                mOperationCallListener.onAnswer();
                return true;
            }
        }
        if (isAboveTarget(eventMotion)) {
            if (mOperationCallListener != null) {
                mOperationCallListener.onDecline();
                return true;
            }
        }
        return false;
    }

    private boolean isBelowTarget(MotionEvent eventMotion) {
        // getY() reads the first pointer, which may not be the pointer that was lifted.
        final float doubleTapMotionY = eventMotion.getY();
        final float allowanceY = mRKGController.getAnchorY();
        return doubleTapMotionY > allowanceY && mRKGController.isAnswered();
    }

    private boolean isAboveTarget(MotionEvent eventMotion) {
        final float doubleTapMotionY = eventMotion.getY();
        final float allowanceY = mRKGController.getAnchorY();
        return doubleTapMotionY < allowanceY && mRKGController.isAnswered();
    }

    public void deactivate() {
        // Stops the controller's animations; activate resets the slider.
        mRKGController.cancelAnimations();
    }

    public void activate() {
        mRKGController.requestReset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the slider appears above them.
        super.dispatchDraw(canvas);
        mRKGController.draw(canvas, mPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent eventMotion) {
        // A new gesture or a cancel turns dispatch back on after a second finger turned it off.
        if (eventMotion.getActionMasked() == MotionEvent.ACTION_DOWN
                || eventMotion.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mNeedDispatch = true;
        }
        if (!mNeedDispatch) {
            Log.i("NBKeyguardIconsLayout", "dispatchTouchEvent()...mNeedDispatch = " + mNeedDispatch);
        }
        // While dispatch is off, returning false keeps the event from both onTouchEvent and the
        // children.
        return !mNeedDispatch ? false : super.dispatchTouchEvent(eventMotion);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The three marker views must exist in the layout, because findViewById returns null
        // otherwise. Their getX and getY give top-left positions including translation and are
        // passed to the controller as integers.
        View anchor = findViewById(R.id.view_target_point);
        mRKGController.setAnchor((int) anchor.getX(), (int) anchor.getY());
        View answerAnchor = findViewById(R.id.view_answer_point);
        mRKGController.setUpperRange((int) answerAnchor.getX(), (int) answerAnchor.getY());
        View declinceAnchor = findViewById(R.id.view_decline_point);
        mRKGController.setLowerRange((int) declinceAnchor.getX(), (int) declinceAnchor.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent eventMotion) {
        return handleTouchEvent(eventMotion);
    }

    /**
     * Turns the controller's change notices into a redraw of this view.
     */
    private class InvalidateCallback implements AnswerSliderController.AnswerCallback {
        @Override
        public void onAnswered() {
            invalidateView();
        }
    }

    public void setOperationCallListener(OperationCallListener listener) {
        this.mOperationCallListener = listener;
    }

    public interface OperationCallListener {
        void onAnswer();

        void onDecline();
    }
}
