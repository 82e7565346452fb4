/*
 * Robolectric test of the support activity. It builds the activity and drains the main looper. It
 * then checks the game list titles against GameConfigs.aidConfigs in adapter order. Finally it
 * clicks the level radio buttons and the show-text row, reading the first config's Secure keys
 * after each click.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.util.TrackingPolicy;
import cn.dradaria.redmagickyi.util.GameConfigs;
import cn.dradaria.redmagickyi.viewholder.GameListViewHolder;

/** The game support screen lists games; the level and show-text controls write settings. */
@RunWith(RobolectricTestRunner.class)
public class PanelsSupportTest {

    /**
     * Runs before each test, so the activity is built with tracking already disabled.
     */
    @Before
    public void trackingOff() {
        // Usage tracking is turned off, so the switch reports bind no collector service here.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                TrackingPolicy.KEY_TRACKING_DISABLED, 1);
    }

    @Test
    public void listsGamesAndWritesLevelAndShowText() {
        // Every data source reports a 1000 ms duration and no preparation delay, so any player the
        // screen creates has media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RedmagicSupport activity = Robolectric.buildActivity(RedmagicSupport.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ContentResolver resolver = activity.getContentResolver();

        RecyclerView games = activity.findViewById(R.id.recycle_view_game);
        assertEquals(GameConfigs.aidConfigs.size(), games.getAdapter().getItemCount());
        for (int i = 0; i < GameConfigs.aidConfigs.size(); i++) {
            // Scrolling plus idling lets the row bind, so the holder lookup below does not return
            // null.
            games.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(GameConfigs.aidConfigs.get(i).getTitle(), ((GameListViewHolder)
                    games.findViewHolderForAdapterPosition(i)).gameName.getText().toString());
        }

        // The first game is selected; its level (1 = low) and text effect (on by default) follow
        // the controls.
        GameConfigs.AidConfig first = GameConfigs.aidConfigs.get(0);
        activity.findViewById(R.id.radio_level_low).performClick();
        // A default of 0 means only a written 1 passes.
        assertEquals(1, Settings.Secure.getInt(resolver, first.getLevelSettingKey(), 0));
        activity.findViewById(R.id.radio_level_high).performClick();
        // Choosing high writes 0; the default of 1 makes an unwritten key fail.
        assertEquals(0, Settings.Secure.getInt(resolver, first.getLevelSettingKey(), 1));
        activity.findViewById(R.id.show_text_layout).performClick();
        // Tapping the row turns the text effect off from its default on, so 0 must be written; the
        // default of 1 catches a missing write.
        assertEquals(0, Settings.Secure.getInt(resolver, first.getTextEffectSettingKey(), 1));
    }
}
