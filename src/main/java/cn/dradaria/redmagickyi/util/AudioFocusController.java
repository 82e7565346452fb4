/*
 * Requests transient media audio focus and reacts to the system's focus changes. requestFocus
 * builds a focus request whose change listener reports full loss, transient loss and a later
 * regain to an AudioFocusListener. On a duckable loss it lowers the music stream itself to at most
 * 3 and registers a receiver for volume broadcasts, so that a user change made during the duck
 * replaces the volume to restore. Regaining focus or calling abandonFocus unregisters that
 * receiver and puts the saved volume back. requestFocus must run first, since it fetches the
 * AudioManager that the listener and the volume restore use.
 */
package cn.dradaria.redmagickyi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Log;

/**
 * Audio focus controller
 */
public class AudioFocusController {

    private final String tag = "AudioFocus";
    private Context context;
    private boolean autoRelease = true;
    private AudioFocusRequest focusRequest;
    private AudioManager audioManager;
    private AudioFocusListener listener;
    /**
     * Music-stream volume to put back after ducking. It is captured when the duck starts and
     * overwritten by volume broadcasts that arrive during the duck.
     */
    private int savedVolume = 5;
    /**
     * Volume this class set while ducking, or -1 when no broadcast caused by that change is
     * pending.
     */
    private int duckedVolume = -1;

    private boolean volumeLowered = false;
    /**
     * lostFocus and transientLoss are set on a full or transient loss. Only a gain that follows
     * one of them reports onFocusGained, so a gain after a duck alone restores the volume without
     * notifying.
     */
    private boolean lostFocus = false;
    private boolean transientLoss = false;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered = false;

    public interface AudioFocusListener {
        /**
         * Focus lost
         */
        void onFocusLost();

        /**
         * Focus transient loss
         */
        void onFocusLossTransient();

        /**
         * Focus gained
         */
        void onFocusGained();
    }

    /**
     * Constructor
     * 
     * @param context Context
     * @param autoRelease true to hold focus until abandonFocus() is called,
     *            false to abandon focus right after requesting it
     * @param listener listener
     */
    public AudioFocusController(Context context, boolean autoRelease,
            AudioFocusListener listener) {
        this.context = context;
        this.autoRelease = autoRelease;
        this.listener = listener;
    }

    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i(tag, "audio onAudioFocusChange = " + focusChange);
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // The receiver is dropped before the restore, so the restore's own broadcast is
                // not recorded as a user change.
                unregisterVolumeReceiver();
                if (volumeLowered) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            savedVolume, 0);
                    volumeLowered = false;
                }
                if (lostFocus || transientLoss) {
                    lostFocus = false;
                    transientLoss = false;
                    if (listener != null) {
                        listener.onFocusGained();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                lostFocus = true;
                if (listener != null) {
                    listener.onFocusLost();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                transientLoss = true;
                if (listener != null) {
                    listener.onFocusLossTransient();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                volumeLowered = true;
                savedVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                // Example: a saved volume of 8 ducks to 3. A saved volume of 2 stays at 2, so
                // nothing changes, no broadcast is expected and duckedVolume becomes -1.
                int ducked = Math.min(3, savedVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        ducked, 0);
                // The broadcast for this lowering arrives later and is skipped once.
                duckedVolume = ducked < savedVolume ? ducked : -1;
                // Registration replaces any earlier one, so a second duck in a row does not
                // register the receiver twice.
                registerVolumeReceiver();
                break;
            }
        }
    };

    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction().equals(
                            "android.media.VOLUME_CHANGED_ACTION")) {
                int volume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                // A broadcast equal to duckedVolume is the echo of the duck itself and only clears
                // the marker. Any other value, such as the user raising the volume from 3 to 6,
                // becomes the level restored on regain.
                if (volume == duckedVolume) {
                    duckedVolume = -1;
                    return;
                }
                savedVolume = volume;
                Log.i(tag, "receive volume changed to " + savedVolume);
            }
        }
    };

    private void registerVolumeReceiver() {
        // Unregistering first keeps at most one registration of volumeReceiver.
        unregisterVolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterVolumeReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(volumeReceiver);
        }
    }

    /**
     * Request audio focus
     */
    public void requestFocus() {
        Log.i(tag, "registAudioFocus");
        if (audioManager == null) {
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        // Delayed gain lets the system grant focus later through the listener.
        // setWillPauseWhenDucked(true) makes the system send duckable losses to the listener
        // instead of ducking automatically, which is why the listener lowers the volume itself.
        focusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType(
                                        AudioAttributes.CONTENT_TYPE_MOVIE)
                                .setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                .build();
        audioManager.requestAudioFocus(focusRequest);
        // With autoRelease false, focus is abandoned at once, so it is held only momentarily and
        // the listener stops receiving changes.
        if (!autoRelease) {
            abandonFocus();
        }
    }

    /**
     * Abandon audio focus
     */
    public void abandonFocus() {
        Log.i(tag, "unregistAudioFocus");
        // The receiver is removed and the volume restored before abandoning, so a duck in progress
        // does not leave the stream lowered.
        unregisterVolumeReceiver();
        if (volumeLowered) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    savedVolume, 0);
            volumeLowered = false;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            // Clearing audioManager makes the next requestFocus fetch it again and makes a
            // repeated abandonFocus skip the abandon call.
            audioManager = null;
        }
    }
}
