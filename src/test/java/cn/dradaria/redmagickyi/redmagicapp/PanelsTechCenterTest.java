package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.util.TrackingPolicy;
import cn.dradaria.redmagickyi.util.PageSwitcher;
import cn.dradaria.redmagickyi.viewholder.FunctionViewHolder;
import cn.dradaria.redmagickyi.wallpaper.WallpaperManagerShadow;

/**
 * The tech centre panel, opened from home, lists the device's features, toggles, locks and
 * opens them, and closes on back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class PanelsTechCenterTest {

    private RecyclerView list;

    private FunctionViewHolder item(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (FunctionViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Before
    public void trackingOff() {
        // Usage tracking is turned off, so the switch reports bind no collector service here.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                TrackingPolicy.KEY_TRACKING_DISABLED, 1);
    }

    @Test
    public void listsTogglesLocksAndOpensTheFeatures() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout home = new FrameLayout(activity);
        home.setId(R.id.layout_gamespace);
        View header = new View(activity);
        header.setTag("always_visible");
        home.addView(header);
        root.addView(home);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        root.addView(container);
        activity.setContentView(root);
        ContentResolver resolver = activity.getContentResolver();
        Settings.Secure.putInt(resolver, "magic_alarm_clock", 1);

        // Opened as the home screen opens it: the home views give way while it is shown.
        PageSwitcher switcher = new PageSwitcher(activity, activity.getSupportFragmentManager(), container.getId());
        List<String> events = new ArrayList<>();
        switcher.switchTo(TechnologyCenterDialog.class, null, new AnimatedFragment.FragmentListener() {
            @Override
            public void onBackPressed() {
                events.add("back");
            }

            @Override
            public void onAnimationEvent(boolean enter, boolean end) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        AnimatedFragment panel = switcher.getCurrentPage();
        assertEquals(View.GONE, header.getVisibility());
        list = panel.getView().findViewById(R.id.recycle_view);

        // Power charge, alarm clock, low battery and the interactive wallpaper (first) are allowed
        // on this device; the battery wallpaper is not.
        String[] headers = activity.getResources().getStringArray(R.array.tec_center_header);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(item(i).title.getText().toString());
        }
        assertEquals(Arrays.asList(headers[3], headers[0], headers[1], headers[2]), titles);
        assertTrue(item(2).enableCheckBox.isChecked());

        // A locked feature refuses the touch with the lock toast and keeps its setting.
        FunctionViewHolder charge = item(1);
        assertTrue(charge.enableCheckBox.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(activity.getString(R.string.function_lock_toast),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(charge.enableCheckBox.isChecked());

        // Toggled without a touch (as accessibility does), it writes its Secure setting.
        charge.enableCheckBox.performClick();
        assertEquals(1, Settings.Secure.getInt(resolver, "magic_power_charge", 0));
        charge.enableCheckBox.performClick();
        assertEquals(0, Settings.Secure.getInt(resolver, "magic_power_charge", 1));

        // Its row plays its video.
        charge.itemView.performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("video/techcenter/magic_power_charge.mp4", video.getStringExtra("VIDEO_PATH_KEY"));

        // The wallpaper item opens the wallpaper screen.
        item(0).itemView.performClick();
        assertEquals("cn.dradaria.redmagickyi.wallpaper.WallPaperUnityActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back closes the panel and brings the home views back.
        panel.getView().findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("back"), events);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(View.VISIBLE, header.getVisibility());
    }
}
