package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.view.keyguard.NBKeyguardIconsLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;

/** The call screen: slide down to answer (the call clip plays), up to decline, or let it ring out. */
@RunWith(RobolectricTestRunner.class)
public class RedmagicCallTest {
    private RedmagicCallActivity activity;

    @Before
    public void setUp() throws Exception {
        // The tracker is process-wide and its worker ended with the last test: a new worker, bound
        // again, to this test's collector.
        for (String name : new String[]{"handler", "connected", "messenger"}) {
            Field field = EventTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(EventTracker.getInstance(), name.equals("connected") ? (Object) false : null);
        }
        EventTracker.getInstance().init(RuntimeEnvironment.getApplication());
        DataCollectionService.bundles.clear();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                DataCollectionService.COMPONENT, DataCollectionService.binder());
        // The system's ringtone name; there is no ringtone file here, so ringing keeps retrying.
        ShadowSystemProperties.override("ro.config.ringtone", "ring.ogg");
        // The slider's idle animation never ends: frames must not move the clock on their own.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(RedmagicCallActivity.class).setup().get();
        // A few frames: the screen is laid out and the slider knows where its centre is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Bundle awaitEvent(String name) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Bundle event : DataCollectionService.bundles) {
                if (name.equals(event.getString("event"))) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + DataCollectionService.bundles);
    }

    private NBKeyguardIconsLayout slider() {
        return activity.findViewById(R.id.layout_keyguard);
    }

    /** Drags the slider from its centre by dy pixels and lets go. */
    private void slide(int dy) {
        View target = activity.findViewById(R.id.view_target_point);
        float x = target.getX(), y = target.getY();
        long t = android.os.SystemClock.uptimeMillis();
        slider().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            slider().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        slider().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run in steps of 100 ms, so the player's own events come in time. */
    private static void play(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void answerPlaysTheCallClipToItsEndWithTheCameraPreview() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        slide(200);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_call_begin).getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_hang_up_phone).getVisibility());
        assertFalse(activity.isFinishing());

        // the clip plays: at four fifths the signal tip, at its end the call closes by itself
        play(8_500);
        assertEquals("对方信号不稳定", ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
        play(4_000);
        assertTrue(activity.isFinishing());
        Bundle event = awaitEvent("Mora_call_answer");
        assertEquals("finish", event.getString("disconnect_reason"));
        assertEquals("10000ms", event.getString("duration"));
    }

    @Test
    public void answerWithAnInterruptedCameraRequestStillPlaysTheClip() {
        slide(200);
        // An interrupted request comes back with empty arrays.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoview).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void declineEndsTheCallWithTheMissedCallNotification() throws Exception {
        slide(-200);
        assertTrue(activity.isFinishing());
        // Declined: the camera preview never opens.
        assertNull(activity.findViewById(R.id.videoview));
        assertEquals("reject", awaitEvent("Mora_call_answer").getString("disconnect_reason"));
        Notification posted = shadowOf(notifications()).getNotification(0);
        assertEquals("8080", posted.getChannelId());
        assertEquals(activity.getString(R.string.redmagic_call_notification_title), shadowOf(posted).getContentTitle());
    }

    @Test
    public void unansweredCallTimesOutAfterFiftySeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(notifications()).size());
    }
}
