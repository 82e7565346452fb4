/*
 * Robolectric tests drive the broadcast activity through its two lists and check what its
 * checkboxes write to settings. Each test stubs media playback, builds the activity and drains the
 * main looper before reading rows. The games list is checked against GameConfigs.broadcastConfigs
 * in adapter order. Switch results are read back from Settings.Secure; the plugin flag is set in
 * Settings.Global before the activity is built.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.util.TrackingPolicy;
import cn.dradaria.redmagickyi.util.GameConfigs;
import cn.dradaria.redmagickyi.viewholder.GameItemViewHolder;
import cn.dradaria.redmagickyi.viewholder.SceneViewHolder;

/** The game broadcast screen lists games and scenes and writes each switch. */
@RunWith(RobolectricTestRunner.class)
public class PanelsBroadcastTest {

    /**
     * Scrolling only requests a layout. Idling the main looper lets that layout run, so
     * findViewHolderForAdapterPosition returns a bound holder for a row that starts off screen.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Runs before each test, so each activity is built with tracking already disabled in Secure
     * settings.
     */
    @Before
    public void trackingOff() {
        // Usage tracking is turned off, so the switch reports bind no collector service here.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                TrackingPolicy.KEY_TRACKING_DISABLED, 1);
    }

    @Test
    public void listsGamesAndScenesAndWritesEachSwitch() {
        // Every data source reports a 1000 ms duration and no preparation delay, so any player the
        // screen creates has media info for its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RemadicBroadcast activity = Robolectric.buildActivity(RemadicBroadcast.class).setup().get();
        // Drains work posted to the main looper during setup, so the lists are bound before they
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ContentResolver resolver = activity.getContentResolver();

        RecyclerView games = activity.findViewById(R.id.recycle_view_game);
        // The item count must match broadcastConfigs; the loop then checks every title in order.
        assertEquals(GameConfigs.broadcastConfigs.size(), games.getAdapter().getItemCount());
        for (int i = 0; i < GameConfigs.broadcastConfigs.size(); i++) {
            assertEquals(GameConfigs.broadcastConfigs.get(i).getTitle(),
                    ((GameItemViewHolder) holder(games, i)).gameName.getText().toString());
        }
        // The scenes list is expected to hold the first game's scenes, as the count check on the
        // next lines shows.
        GameConfigs.BroadcastConfig first = GameConfigs.broadcastConfigs.get(0);
        RecyclerView scenes = activity.findViewById(R.id.recycle_view_scene);
        assertEquals(first.getScenes().length, scenes.getAdapter().getItemCount());
        SceneViewHolder scene = (SceneViewHolder) holder(scenes, 0);
        assertEquals(first.getScenes()[0].getTitle(), scene.sceneName.getText().toString());

        // The game switch is off and the scene switch on by default; each tap writes its setting.
        GameItemViewHolder game = (GameItemViewHolder) holder(games, 0);
        game.gameCheckBox.performClick();
        // A default of 0 means an unwritten key fails; only a written 1 passes.
        assertEquals(1, Settings.Secure.getInt(resolver, first.getSettingKey(), 0));
        scene.sceneCheckBox.performClick();
        // The default here is 1, so only a written 0 passes, confirming the tap turned the scene
        // off.
        assertEquals(0, Settings.Secure.getInt(resolver, first.getScenes()[0].getSettingKey(), 1));
    }

    @Test
    public void aGameWhosePluginIsOffRefusesItsSwitch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameConfigs.BroadcastConfig first = GameConfigs.broadcastConfigs.get(0);
        // The plugin flag goes into Settings.Global, not Secure, and is written before the
        // activity is built.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), first.getPluginEnableKey(), 0);
        RemadicBroadcast activity = Robolectric.buildActivity(RemadicBroadcast.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GameItemViewHolder game = (GameItemViewHolder) holder(activity.findViewById(R.id.recycle_view_game), 0);
        // A real down/up touch pair is used instead of performClick, so the refusal is exercised
        // on the touch path; all times, coordinates and meta state are 0.
        game.gameCheckBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        game.gameCheckBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A refused switch stays unchecked, its Secure key stays at 0, and the latest toast
        // carries the plugin-disabled text.
        assertFalse(game.gameCheckBox.isChecked());
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), first.getSettingKey(), 0));
        assertEquals(activity.getString(R.string.redmagic_broadcast_plugin_disable),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
