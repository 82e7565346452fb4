/*
 * Robolectric tests of the audio side of the Unity bridge. JSON messages with msgID 2009 pass
 * through UAMessagePreParser to UnityAudioManager, which starts a MediaPlayer per audio type. The
 * UnityPlayerScene helpers then change volume, mute, pause, resume and stop the players. A
 * callback registered in setUp keeps each player by its type and appends every event to a shared
 * log, whose final order the first test checks. The second test sends a wrong msgID, a missing
 * msgID, truncated JSON, non-JSON text and a volume command without a level, and expects none of
 * them to start a player.
 */
package cn.dradaria.redmagickyi.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;


import com.nubia.androidforunity.UnityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/** Unity-driven audio: the 2009 messages and the app's own commands through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class UnityAudioTest {
    /**
     * Keyed by audio type, 0 for the background track and 1 for the voice in these tests. A later
     * begin for the same type replaces the entry.
     */
    final Map<Integer, MediaPlayer> players = new HashMap<>();
    /**
     * Each event appends its name, its type and a space, so the whole sequence can be compared as
     * one string.
     */
    final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() {
        // Durations of 60 s and 2 s. The clock is never advanced in these tests, so no complete
        // event reaches the log.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/bgm.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/voice.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        UnityAudioManager.getInstance().registAudioCallback(new UnityAudioManager.OnAudioCallback() {
            public void onAudioPlayBegin(int type, MediaPlayer p) { players.put(type, p); calls.append("begin" + type + " "); }
            public void onAudioPlayStop(int type, MediaPlayer p) { calls.append("stop" + type + " "); }
            public void onAudioPlayPause(int type, MediaPlayer p) { calls.append("pause" + type + " "); }
            public void onAudioPlayResume(int type, MediaPlayer p) { calls.append("resume" + type + " "); }
            public void onAudioPlayComplete(int type, MediaPlayer p) { calls.append("complete" + type + " "); }
        });
        // The app's own audio commands come back through the bridge to the listener.
        UnityUtils.Instance().setUnityToAndroidListen(UAMessagePreParser::parseMessageFromUnity);
    }

    @Test
    public void audioMessagesPlayPauseMuteAndSetVolumes() {
        // Type 0 with action 0 and a path starts the background track, which the test expects to
        // loop. Type 1 plays the voice once.
        UAMessagePreParser.parseMessageFromUnity("{\"msgID\":2009,\"type\":0,\"action\":0,\"path\":\"/data/bgm.ogg\"}");
        UAMessagePreParser.parseMessageFromUnity("{\"msgID\":2009,\"type\":1,\"action\":0,\"path\":\"/data/voice.ogg\"}");
        MediaPlayer bgm = players.get(0);
        MediaPlayer voice = players.get(1);
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());
        assertFalse(voice.isLooping());

        // The test expects the background track's left volume to be 1 - ln 25 / ln 50, which is 1
        // - 3.2189 / 3.9120, or about 0.177. The voice stays at 1.
        UnityPlayerScene.adjustVolume(50, 100);
        assertEquals(1 - Math.log(25) / Math.log(50), shadowOf(bgm).getLeftVolume(), 1e-4);
        assertEquals(1f, shadowOf(voice).getLeftVolume(), 1e-4);
        // Muting the second channel sets the voice to 0 at once.
        UnityPlayerScene.muteVolume(false, true);
        assertEquals(0f, shadowOf(voice).getLeftVolume(), 0);
        // A volume change while muted must not make the voice audible.
        UnityPlayerScene.adjustVolume(50, 40);
        // While muted the voice stays silent and keeps its level for the unmute.
        assertEquals(0f, shadowOf(voice).getLeftVolume(), 0);
        // After unmuting, the voice is expected back at full volume 1.
        UnityPlayerScene.muteVolume(false, false);
        assertEquals(1f, shadowOf(voice).getLeftVolume(), 1e-4);

        // A player instance just to pass to the scene helpers.
        com.unity3d.player.UnityPlayer player = new com.unity3d.player.UnityPlayer(RuntimeEnvironment.getApplication());
        UnityPlayerScene.pause(player);
        assertFalse(bgm.isPlaying());
        UnityPlayerScene.resume(player);
        assertTrue(bgm.isPlaying());
        UnityPlayerScene.stop(player);
        // The events for both types come in the same order, with type 0 before type 1 at each
        // step.
        assertEquals("begin0 begin1 pause0 pause1 resume0 resume1 stop0 stop1 ", calls.toString());
        // Stopping also sends Unity a play message with motionId -1 and msgID 1000.
        assertTrue(UnityUtils.Instance().takeSentToUnity().contains("{\"type\":0,\"motionId\":-1,\"msgID\":1000}"));
    }

    @Test
    public void preParserRoutesOnlyAudioAndSurvivesBadInput() {
        String msg = "{\"msgID\":2009,\"type\":0,\"action\":0,\"path\":\"/data/bgm.ogg\"}";
        // assertSame: an audio message is routed and its very same string is handed back.
        assertSame(msg, UAMessagePreParser.parseMessageFromUnity(msg));
        assertTrue(players.containsKey(0));
        // Emptied so the checks below see only players started by the bad inputs.
        players.clear();
        // The wrong msgID, then no msgID, then truncated JSON: none of these reaches the audio
        // manager.
        UAMessagePreParser.parseMessageFromUnity("{\"msgID\":2001,\"type\":0,\"action\":0,\"path\":\"/data/bgm.ogg\"}");
        UAMessagePreParser.parseMessageFromUnity("{\"type\":0,\"action\":0,\"path\":\"/data/bgm.ogg\"}");
        UAMessagePreParser.parseMessageFromUnity("{\"msgID\":2009,\"type\":0,");
        // Text that is not JSON comes back unchanged instead of throwing.
        assertEquals("not-json", UAMessagePreParser.parseMessageFromUnity("not-json"));
        // A volume command without its level is refused instead of reaching the player.
        UAMessagePreParser.parseMessageFromUnity("{\"msgID\":2009,\"type\":0,\"action\":4}");
        // None of the bad inputs started a player.
        assertTrue(players.isEmpty());
    }
}
