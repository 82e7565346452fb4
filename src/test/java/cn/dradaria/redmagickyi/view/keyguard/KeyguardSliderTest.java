package cn.dradaria.redmagickyi.view.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.R;

@RunWith(RobolectricTestRunner.class)
public class KeyguardSliderTest {

    // Anchor at y 500, the decline point above it at 200 and the answer point below it at 800.
    private static final int X = 200;
    private static final int ANCHOR = 500;

    private NBKeyguardIconsLayout layout;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // The intro and guide-dot animations loop forever: frames run only when a test asks.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new NBKeyguardIconsLayout(activity);
        addPoint(activity, R.id.view_target_point, ANCHOR);
        addPoint(activity, R.id.view_answer_point, 800);
        addPoint(activity, R.id.view_decline_point, 200);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 1000);
        layout.setOperationCallListener(new NBKeyguardIconsLayout.OperationCallListener() {
            @Override
            public void onAnswer() {
                calls.add("answer");
            }

            @Override
            public void onDecline() {
                calls.add("decline");
            }
        });
        layout.activate();
    }

    private void addPoint(Activity activity, int id, int y) {
        View point = new View(activity);
        point.setId(id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
        params.leftMargin = X;
        params.topMargin = y;
        layout.addView(point, params);
    }

    private boolean touch(int action, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, X, y, 0);
        boolean handled = layout.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private void drag(int toY) {
        assertTrue(touch(MotionEvent.ACTION_DOWN, ANCHOR));
        touch(MotionEvent.ACTION_MOVE, toY);
        touch(MotionEvent.ACTION_UP, toY);
    }

    @Test
    public void dragOntoAnswerTargetAnswersAndOntoDeclineTargetDeclines() {
        drag(800);
        assertEquals(List.of("answer"), calls);
        drag(200);
        assertEquals(List.of("answer", "decline"), calls);

        // The icons draw without a fault after the drags.
        Bitmap bitmap = Bitmap.createBitmap(400, 1000, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        layout.deactivate();
    }

    @Test
    public void dragsThatStopShortSnapBackUnlessTheyReachTheAdsorbBand() {
        // 30 px is below the 60 px adsorb threshold: nothing fires.
        drag(ANCHOR + 30);
        assertTrue(calls.isEmpty());
        // 80 px is inside the band between threshold and answer distance: it snaps and answers.
        drag(ANCHOR + 80);
        assertEquals(List.of("answer"), calls);
        drag(ANCHOR - 80);
        assertEquals(List.of("answer", "decline"), calls);
    }

    @Test
    public void touchesAwayFromTheAnchorStartNoDrag() {
        // Above the decline point nothing is claimed.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 100));
        // Below it the touch is claimed but, not starting on the anchor, drives no slider.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 700));
        touch(MotionEvent.ACTION_MOVE, 800);
        touch(MotionEvent.ACTION_UP, 800);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aCancelledDragLeavesNothingForTheNextTouch() {
        assertTrue(touch(MotionEvent.ACTION_DOWN, ANCHOR));
        touch(MotionEvent.ACTION_MOVE, ANCHOR + 30);
        touch(MotionEvent.ACTION_CANCEL, ANCHOR + 30);
        // A later touch away from the anchor must not drive the cancelled drag's slider.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 700));
        touch(MotionEvent.ACTION_MOVE, 800);
        touch(MotionEvent.ACTION_UP, 800);
        assertTrue(calls.isEmpty());
    }
}
