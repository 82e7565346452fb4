/*
 * Plays two independent audio channels, a background track and a voice track, each on its own
 * MediaPlayer, driven by JSON commands. handleAudioAction parses a command into an AudioAction and
 * dispatches it to play, stop, pause, resume, volume or mute handling for the channel it names.
 * sendAudioAction builds the same JSON shape and hands it to UnityUtils.sendToAndroid. Per-channel
 * volume levels and mute flags live in the one shared instance and are applied whenever a player
 * is created or adjusted. Registered OnAudioCallback listeners hear each play, stop, pause, resume
 * and completion, and a player that completes is released through the same stop path.
 */
package cn.dradaria.redmagickyi.unity;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.JsonReader;
import android.util.Log;

import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import com.google.gson.Gson;
import com.nubia.androidforunity.UnityUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Vector;

public class UnityAudioManager {
    private static final String TAG = UnityAudioManager.class.getSimpleName();
    private static UnityAudioManager instance;
    /**
     * Current player per channel, or null when nothing is loaded; playAudio replaces it, and
     * stopAudio releases it and sets it back to null.
     */
    private UnityMediaPlayer bgmPlayer;
    private UnityMediaPlayer voicePlayer;
    /**
     * Last gains computed by adjustVolume, used whenever a player for that channel is started;
     * both start at full volume.
     */
    private float bgmVolume = 1;
    private float voiceVolume = 1;
    /**
     * When set, getVolume returns 0 for the channel regardless of the stored level, so unmuting
     * restores the earlier level.
     */
    private boolean bgmMute = false;
    private boolean voiceMute = false;
    /**
     * Duplicates are allowed: a callback registered twice runs twice, and each unregister removes
     * one copy. A callback may unregister itself while the callbacks run (iteration over a snapshot).
     */
    private List<OnAudioCallback> audioCallbacks = new java.util.concurrent.CopyOnWriteArrayList<OnAudioCallback>();

    /**
     * One command for one channel. Gson serializes its fields, msgID included, and
     * parseAudioAction reads back type, action, path and params while skipping msgID.
     */
    public static class AudioAction {

        int msgID = UAMessageIDS.RECEIVED_AUDIO_ACTION;
        int type;
        int action;
        String path;
        String params;

        public static final int TYPE_BGM = 0;
        public static final int TYPE_VOICE = 1;

        public static final int ACTION_PLAY = 0;
        public static final int ACTION_STOP = 1;
        public static final int ACTION_RESUME = 2;
        public static final int ACTION_PAUSE = 3;
        public static final int ACTION_ADJUST_VOLUME = 4; // 调整音量
        public static final int ACTION_MUTE = 5; // 静音

        public AudioAction(int type, int action, String path, String params) {
            this.type = type;
            this.action = action;
            this.path = path;
            this.params = params;

            // Volume and mute commands carry their value in params, so a null there is rejected at
            // construction. sendAudioAction never trips this, because it passes "" + params, which
            // turns null into the string "null".
            if (params == null && (action == ACTION_ADJUST_VOLUME || action == ACTION_MUTE)) {
                throw new NullPointerException("params cannot be NULL when action type is" + action);
            }
        }

        public int getAction() {
            return action;
        }

        public String getParams() {
            return params;
        }

        public String getPath() {
            return path;
        }

        public int getType() {
            return type;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Retention(RetentionPolicy.SOURCE)
        private @interface TYPE {
        }

        @Retention(RetentionPolicy.SOURCE)
        private @interface ACTION {
        }
    }

    private UnityAudioManager() {

    }

    /**
     * Turns a 0..100 level from params into a player gain on a log curve and stores it for the
     * channel. While the channel is muted, the player is set to 0 and the stored level is left
     * unchanged.
     */
    private void adjustVolume(AudioAction action) {
        float params = Float.valueOf(action.params);
        boolean isMute = isMute(action);

        Log.d(TAG, "adjustVolume before: type = " + action.type + ", bgmVolume " + bgmVolume + ", voiceVolume = " + voiceVolume + ", volume = " + params + ", mute = " + isMute);
        float volume = 1;
        if (isMute) {
            volume = 0;
        } else {
            if (action.type == AudioAction.TYPE_BGM) {
                // Worked values: params 0 gives 1 - ln 50 / ln 50 = 0; params 50 gives 1 - ln 25 /
                // ln 50 ≈ 0.177; params 100 gives ln 0 = -infinity, so the result is +infinity and
                // is clamped to 1 below.
                volume = (float) (1 - (Math.log(50 - params / 2) / Math.log(50)));
                if (Float.isInfinite(volume)) {
                    volume = 1;
                }
                bgmVolume = volume;
            } else if (action.type == AudioAction.TYPE_VOICE) {
                volume = (float) (1 - (Math.log(50 - params / 2) / Math.log(50)));
                if (Float.isInfinite(volume)) {
                    volume = 1;
                }
                voiceVolume = volume;
            }
        }
        Log.d(TAG, "adjustVolume after: type = " + action.type + ", bgmVolume " + bgmVolume + ", voiceVolume = " + voiceVolume + ", " + volume + ", mute = " + isMute);
        // If the channel has no player yet, only the stored level changes, and it takes effect at
        // the next play.
        UnityMediaPlayer player = getMediaPlayer(action.type);
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Created lazily on first call; all callers share the same volume, mute and player state.
     */
    public static UnityAudioManager getInstance() {
        if (instance == null) {
            instance = new UnityAudioManager();
        }
        return instance;
    }

    private UnityMediaPlayer getMediaPlayer(@AudioAction.TYPE int type) {
        UnityMediaPlayer player = null;
        if (type == AudioAction.TYPE_BGM) {
            player = bgmPlayer;
        } else if (type == AudioAction.TYPE_VOICE) {
            player = voicePlayer;
        }
        return player;
    }

    /**
     * Gain to apply to a channel: 0 when muted, otherwise the stored level, and 1 for an unknown
     * type.
     */
    private float getVolume(AudioAction action) {
        if (isMute(action)) {
            return 0;
        }
        if (action.type == AudioAction.TYPE_BGM) {
            return bgmVolume;
        } else if (action.type == AudioAction.TYPE_VOICE) {
            return voiceVolume;
        }
        return 1;
    }

    private boolean isMute(AudioAction action) {
        if (action.type == AudioAction.TYPE_BGM) {
            return bgmMute;
        } else if (action.type == AudioAction.TYPE_VOICE) {
            return voiceMute;
        }
        return false;
    }

    private void muteVolume(AudioAction action) {
        // Boolean.valueOf is true only for the text "true" in any letter case, so "null" or any
        // other text unmutes.
        boolean params = Boolean.valueOf(action.params);
        Log.d(TAG, "muteVolume: type = " + action.type + ", bgmVolume " + bgmVolume + ", voiceVolume = " + voiceVolume + ", mute = " + params);
        if (action.type == AudioAction.TYPE_BGM) {
            bgmMute = params;
        } else if (action.type == AudioAction.TYPE_VOICE) {
            voiceMute = params;
        }
        // Reapplies the gain at once: 0 on mute, the stored level on unmute.
        UnityMediaPlayer player = getMediaPlayer(action.type);
        if (player != null) {
            float volume = getVolume(action);
            player.setVolume(volume, volume);
        }
    }

    /**
     * Reads one flat JSON object and skips unknown keys. A missing type or action yields null, so
     * the command is ignored; malformed JSON throws from the reader to the caller.
     */
    private AudioAction parseAudioAction(String str) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(str));
        reader.beginObject();
        Integer type = null;
        Integer action = null;
        String src = null;
        String params = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                type = reader.nextInt();
            } else if (name.equals("action")) {
                action = reader.nextInt();
            } else if (name.equals("path")) {
                src = reader.nextString();
            } else if (name.equals("params")) {
                params = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return action != null && type != null ? new AudioAction(type, action, src, params) : null;
    }

    private void pauseAudio(AudioAction action) {
        Log.d(TAG, "pauseAudio, type = " + action.type);
        UnityMediaPlayer player = getMediaPlayer(action.type);

        if (player != null) {
            player.pause();
        }
        // Listeners are told even when the channel has no player, in which case they receive null.
        for (OnAudioCallback onAudioCallback : audioCallbacks) {
            onAudioCallback.onAudioPlayPause(action.type, player);
        }
    }

    private void playAudio(AudioAction action) {
        UnityMediaPlayer player = null;
        try {
            Log.d(TAG, "playAudio, stop first");
            // Releases any player already on this channel first, so each channel holds at most one
            // player.
            stopAudio(action);
            Log.d(TAG, "playAudio, now type = " + action.type);
            player = new UnityMediaPlayer();
            // The new player is stored before loading, so if loading fails it stays on the channel
            // and the next stop or play releases it.
            setMediaPlayer(player, action.type);
            player.setDataSource(action.path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Only the background track loops. A looping player does not reach onCompletion on its
            // own, so only voice players release themselves at the normal end of playback.
            player.setLooping(action.type == AudioAction.TYPE_BGM);

            float volume = getVolume(action);
            player.setVolume(volume, volume);
            // prepare() blocks until the source is ready, so start() can follow it directly.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when loading or starting failed, so listeners may get an unstarted player,
            // or null if construction itself failed.
            for (OnAudioCallback onAudioCallback : audioCallbacks) {
                onAudioCallback.onAudioPlayBegin(action.type, player);
            }
        }
    }

    private void resumeAudio(AudioAction action) {
        Log.d(TAG, "resumeAudio, type = " + action.type);
        UnityMediaPlayer player = getMediaPlayer(action.type);
        if (player != null) {
            player.start();
        }
        for (OnAudioCallback onAudioCallback : audioCallbacks) {
            onAudioCallback.onAudioPlayResume(action.type, player);
        }
    }

    /**
     * Serializes a command with Gson and sends it through UnityUtils.sendToAndroid. params of any
     * type becomes its string form; for example, 75.0f becomes "75.0" and false becomes "false",
     * which adjustVolume and muteVolume read back with Float.valueOf and Boolean.valueOf. A null
     * path is left out of the JSON, since Gson skips null fields by default.
     */
    public static void sendAudioAction(int type, int action, String path, Object params) {
        AudioAction acion = new AudioAction(type, action, path, "" + params);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(acion);
        UnityUtils.Instance().sendToAndroid(jsonStr);
    }

    private void setMediaPlayer(UnityMediaPlayer player, @AudioAction.TYPE int type) {
        if (type == AudioAction.TYPE_BGM) {
            bgmPlayer = player;
        } else if (type == AudioAction.TYPE_VOICE) {
            voicePlayer = player;
        }
    }

    /**
     * Stops, resets and releases the channel's player, notifies listeners with the released
     * player, then clears the slot. When the channel is empty it does nothing, and no listeners
     * are called.
     */
    private void stopAudio(AudioAction action) {
        Log.d(TAG, "stopAudio, type = " + action.type);
        UnityMediaPlayer player = getMediaPlayer(action.type);
        if (player != null) {
            try {
                try {
                    // stop() throws IllegalStateException when the player never reached a playable
                    // state, such as after a failed load; catching it here still lets reset and
                    // release run.
                    player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                player.reset();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                for (OnAudioCallback onAudioCallback : audioCallbacks) {
                    onAudioCallback.onAudioPlayStop(action.type, player);
                }
                setMediaPlayer(null, action.type);
            }
        }

    }

    /**
     * Entry point for a JSON command; a command that parses to null or carries an unknown action
     * value is ignored.
     */
    public void handleAudioAction(String str) throws IOException {
        AudioAction action = parseAudioAction(str);
        if (action != null) {
            switch (action.action) {
                case AudioAction.ACTION_PLAY:
                    playAudio(action);
                    break;
                case AudioAction.ACTION_STOP:
                    stopAudio(action);
                    break;
                case AudioAction.ACTION_PAUSE:
                    pauseAudio(action);
                    break;
                case AudioAction.ACTION_RESUME:
                    resumeAudio(action);
                    break;
                case AudioAction.ACTION_ADJUST_VOLUME:
                    adjustVolume(action);
                    break;
                case AudioAction.ACTION_MUTE:
                    muteVolume(action);
                    break;
            }
        }
    }

    /**
     * Registers itself as its own error, prepared and completion listener, and can read sources
     * packed in the app's assets as well as plain paths.
     */
    private class UnityMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

        private String path;

        public UnityMediaPlayer() {
            super();
            this.setOnErrorListener(this);
            this.setOnPreparedListener(this);
            this.setOnCompletionListener(this);
        }

        private boolean isDataSourceChanged(String name) {
            Log.d(TAG, "isDataSourceChanged = " + path + ", " + name + ", " + path.equals(name));
            return !path.equals(name);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, mp + " is complete");
            AudioAction action;
            // The player finds its channel by identity, so a player that has already been replaced
            // or stopped does nothing here.
            if (this == bgmPlayer) {
                for (OnAudioCallback onAudioCallback : audioCallbacks) {
                    onAudioCallback.onAudioPlayComplete(AudioAction.TYPE_BGM, this);
                }
                action = new AudioAction(AudioAction.TYPE_BGM, AudioAction.ACTION_STOP, null, null);
            } else if (this == voicePlayer) {
                for (OnAudioCallback onAudioCallback : audioCallbacks) {
                    onAudioCallback.onAudioPlayComplete(AudioAction.TYPE_VOICE, this);
                }
                action = new AudioAction(AudioAction.TYPE_VOICE, AudioAction.ACTION_STOP, null, null);
            } else {
                return;
            }
            // Completion goes through the normal stop path, so listeners get onAudioPlayComplete
            // followed by onAudioPlayStop, and the player is released.
            stopAudio(action);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, mp + " is error (" + what + "," + extra + ")");
            // Returning false makes MediaPlayer call onCompletion next, so an error also ends in
            // the stop path.
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, mp + " is prepared");
        }

        @Override
        public void reset() {
            // Clears the remembered source so that a reset player reports none.
            path = null;
            super.reset();
        }

        @Override
        public void setDataSource(String path) throws IOException {
            // Keeps the path as given; only the local copy is rewritten below.
            this.path = path;
            path = path.replace("jar:", "");
            if (path.contains("/assets/")) {
                path = path.split("/assets/")[1];
                AssetFileDescriptor afd = RedmagickyiApplication.getAppContext().getAssets().openFd(path);
                this.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own copy of the descriptor.
                afd.close();
            } else {
                super.setDataSource(path);
            }
        }
    }


    /**
     * player is the channel's MediaPlayer at the time of the event, or null where the channel had
     * none; after onAudioPlayStop it has been released.
     */
    public interface OnAudioCallback {
        public void onAudioPlayBegin(@AudioAction.TYPE int type, MediaPlayer player);

        public void onAudioPlayStop(@AudioAction.TYPE int type, MediaPlayer player);

        public void onAudioPlayPause(@AudioAction.TYPE int type, MediaPlayer player);

        public void onAudioPlayResume(@AudioAction.TYPE int type, MediaPlayer player);

        public void onAudioPlayComplete(@AudioAction.TYPE int type, MediaPlayer player);
    }

    public void registAudioCallback(OnAudioCallback callback) {
        audioCallbacks.add(callback);
    }

    public void unregistAudioCallback(OnAudioCallback callback) {
        audioCallbacks.remove(callback);
    }

}
