/*
 * Static helpers that turn app-side controls into audio commands for both channels through
 * UnityAudioManager.sendAudioAction, always background first and then voice. They also pass
 * listener registration through to the shared manager. pause, resume and stop act on the given
 * UnityPlayer as well, and do nothing when it is null.
 */
package cn.dradaria.redmagickyi.unity;

import cn.dradaria.redmagickyi.unity.UnityAudioManager.AudioAction;
import cn.dradaria.redmagickyi.unity.UnityAudioManager.OnAudioCallback;
import cn.dradaria.redmagickyi.unity.messages.UAMessagePlay;

import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerScene {

    public static UnityPlayer mUnityPlayer;//unity player
    public static boolean mUnTouchable = false;//判断unity player 是否需要响应

    /**
     * Levels are on the 0..100 scale that UnityAudioManager.adjustVolume maps to gain: 100 gives
     * full volume and 0 gives silence.
     */
    public static void adjustVolume(float backgroundVolume, float somatoVolume) {
        UnityAudioManager.sendAudioAction(AudioAction.TYPE_BGM, AudioAction.ACTION_ADJUST_VOLUME, null, backgroundVolume);
        UnityAudioManager.sendAudioAction(AudioAction.TYPE_VOICE, AudioAction.ACTION_ADJUST_VOLUME, null, somatoVolume);
    }

    /**
     * The booleans are sent as "true" or "false" strings, which muteVolume reads back.
     */
    public static void muteVolume(boolean bgmMute, boolean somatoMute) {
        UnityAudioManager.sendAudioAction(AudioAction.TYPE_BGM, AudioAction.ACTION_MUTE, null, bgmMute);
        UnityAudioManager.sendAudioAction(AudioAction.TYPE_VOICE, AudioAction.ACTION_MUTE, null, somatoMute);
    }

    public static void pause(UnityPlayer player) {
        if (player != null) {
            player.pause();
            // The pause commands run even for a channel with no player, and its listeners then get
            // null.
            UnityAudioManager.sendAudioAction(AudioAction.TYPE_BGM, AudioAction.ACTION_PAUSE, null, null);
            UnityAudioManager.sendAudioAction(AudioAction.TYPE_VOICE, AudioAction.ACTION_PAUSE, null, null);
        }
    }

    public static void registAudioCallback(OnAudioCallback callback) {
        UnityAudioManager.getInstance().registAudioCallback(callback);
    }

    public static void resume(UnityPlayer player) {
        if (player != null) {
            player.resume();
            UnityAudioManager.sendAudioAction(AudioAction.TYPE_BGM, AudioAction.ACTION_RESUME, null, null);
            UnityAudioManager.sendAudioAction(AudioAction.TYPE_VOICE, AudioAction.ACTION_RESUME, null, null);
        }
    }

    /**
     * Sends Unity a DO_PLAY message with type 0 and motion id -1, then pauses the Unity player.
     * Both audio channels are stopped and released rather than paused.
     */
    public static void stop(UnityPlayer player) {
        if (player != null) {
            UAMessagePlay play = new UAMessagePlay();
            play.setMsgID(UAMessageIDS.DO_PLAY);
            play.setType(0);
            play.setMotionId(-1);
            String data = play.toJson();
            UnityUtils.Instance().sendToUnity(data);

            player.pause();

            UnityAudioManager.sendAudioAction(AudioAction.TYPE_BGM, AudioAction.ACTION_STOP, null, null);
            UnityAudioManager.sendAudioAction(AudioAction.TYPE_VOICE, AudioAction.ACTION_STOP, null, null);
        }
    }

    public static void unregistAudioCallback(OnAudioCallback callback) {
        UnityAudioManager.getInstance().unregistAudioCallback(callback);
    }
}
