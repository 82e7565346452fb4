/*
 * Robolectric tests of VideoPlayerActivity. Given a video path extra, it plays the clip through
 * one shadowed media player and finishes when the clip completes. Without the extra, it finishes
 * during setup. The first test records each shadow player as it is created and gives every data
 * source a fixed 1000 ms length. It then fires the fake surface's creation callbacks by hand so
 * the view opens its asset, and moves the main looper's clock past the end of the clip.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.util.VideoView;

/** The video player plays the asset it is given and closes when the video ends. */
@RunWith(RobolectricTestRunner.class)
public class PanelsVideoPlayerTest {

    @Test
    public void playsTheAssetAndClosesAtTheEnd() {
        // Filled by the create listener, so the test can inspect the player the activity builds
        // without reaching into the view.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every data source reports a 1000 ms duration and no preparation delay, so preparing does
        // not hold up the start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("VIDEO_PATH_KEY", "video/techcenter/magic_power_charge.mp4");
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();

        // The system creates the video's surface; the view opens the asset then.
        VideoView videoView = activity.findViewById(R.id.videoview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(videoView)).getFakeSurfaceHolder();
        // Nothing creates the surface on its own here, so each registered callback is told by hand
        // that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the tasks the surface callback posted, so the player is prepared and started before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(videoView.isPlaying());
        assertFalse(activity.isFinishing());

        // 1100 ms is 100 ms past the 1000 ms duration, so the shadow player's completion has fired
        // and the activity's end-of-video handling has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(videoView.isCompleted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesAtOnceWithoutAPath() {
        // No intent and no path extra, so setup alone must leave the activity finishing.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
