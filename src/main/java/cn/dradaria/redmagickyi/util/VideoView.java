/*
 * Plays a video from the app's assets on a SurfaceView. The player opens when the surface is
 * created and is released when the surface is destroyed, and a reopened video resumes from its
 * saved position. openVideo wires MediaPlayer callbacks that drive playState and forward events to
 * a PlayListener, while an AudioFocusController requests focus when sound is on, and a regain of
 * focus resumes a paused video. On completion the last frame is captured with PixelCopy, or
 * decoded with MediaMetadataRetriever if the copy fails, and shown as the foreground until
 * playback starts again. onMeasure fits the view to the video's aspect ratio.
 */
package cn.dradaria.redmagickyi.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoView extends SurfaceView implements PixelCopy.OnPixelCopyFinishedListener,
        AudioFocusController.AudioFocusListener {
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private String videoPath = null;
    private SurfaceHolder surfaceHolder = null;
    private int playState = 0; // not started : 0 playing : 3 paused : 4
                               // completed : 5
    private MediaMetadataRetriever metadataRetriever = null;
    private MediaPlayer mediaPlayer = null;
    private int videoDuration;
    private PlayListener playListener = null;
    private AudioFocusController audioFocusController = null;
    private boolean haveVoice = true;
    /**
     * Whether this view manages the completion-frame foreground. A call to setForeground from
     * outside clears it, after which the foreground is no longer replaced.
     */
    private boolean foregroundEnabled = true;
    /**
     * foregroundBitmap is the bitmap currently shown as the foreground, or null when there is
     * none. frameBitmap is allocated once at the view's size and reused for every copy.
     */
    private Bitmap foregroundBitmap = null;
    private Bitmap frameBitmap = null;
    Context context;
    /**
     * Bound to the looper of the thread that constructs the view; PixelCopy results are delivered
     * on that thread.
     */
    private Handler handler = new Handler();

    /**
     * This constructor does not run init or initAudioFocus and leaves the context field unset, so
     * no surface callback or audio controller is installed.
     */
    public VideoView(Context context) {
        super(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // By default ducking is handled, focus is held until abandoned, and this view receives the
        // focus callbacks.
        initAudioFocus(true, true, true);
        init();
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // State kept across a surface destroy and recreate, so playback can resume where it was.
        private boolean pausedOnDestroy = false;
        private boolean completedOnDestroy = false;
        private int savedPosition = 0;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            // A completed video is not reopened, so its completion frame stays. A paused one
            // reopens and pauses again once prepared.
            if (!completedOnDestroy) {
                openVideo(videoPath, savedPosition, pausedOnDestroy);
            }
            pausedOnDestroy = false;
            completedOnDestroy = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            pausedOnDestroy = false;
            completedOnDestroy = false;
            // While the activity is finishing, neither flag is set, so a later surface creation
            // reopens the video playing. The context must be an Activity here.
            if (!((Activity) context).isFinishing()) {
                if (isPaused()) {
                    pausedOnDestroy = true;
                } else if (isCompleted()) {
                    completedOnDestroy = true;
                }
            }
            // The position is read before releasePlayer clears the player. For a completed video
            // it is the duration.
            savedPosition = getCurrentPosition();
            surfaceHolder = null;
            releasePlayer();
        }
    };

    private void openVideo(String path, final int seekPosition,
            final boolean pauseOnPrepared) {
        Log.d("videoview", "videoview =" + path);
        if (path == null) {
            return;
        }
        // Releasing the previous player also abandons audio focus, which is then requested again
        // below.
        releasePlayer();

        videoDuration = 0;
        // Focus is skipped when the video opens only to stay paused or when sound is off.
        if (audioFocusController != null && haveVoice && !pauseOnPrepared) {
            audioFocusController.requestFocus();
        }
        AssetManager am = context.getAssets();
        AssetFileDescriptor afd;
        try {
            if (metadataRetriever != null) {
                metadataRetriever.release();
            }
            metadataRetriever = new MediaMetadataRetriever();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d("videoview", "onInfo");
                    if (playListener != null)
                        playListener.onInfo(mp, what, extra);
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("videoview", "onPrepared");
                    videoDuration = mediaPlayer.getDuration();
                    // Playback starts before the seek and the state becomes 3. With
                    // pauseOnPrepared the pause follows right after, so a restored paused video
                    // ends up at its saved position and paused.
                    mediaPlayer.start();
                    seekTo(seekPosition);
                    playState = 3;
                    if (foregroundEnabled) {
                        setForgroundWhenPlayComplete(true);
                    }
                    if (playListener != null) {
                        playListener.onPrepared(mp);
                    }
                    if (pauseOnPrepared) {
                        pause();
                    }
                }
            });
            mediaPlayer
                    .setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp,
                                int width, int height) {
                            videoWidth = mp.getVideoWidth();
                            videoHeight = mp.getVideoHeight();
                            // Layout is requested only once both dimensions are known, so
                            // onMeasure can apply the aspect ratio.
                            if (videoWidth != 0 && videoHeight != 0) {
                                requestLayout();
                            }
                            if (playListener != null) {
                                playListener.onVideoSizeChanged(mp, width,
                                        height);
                            }
                            Log.d("videoview", "videosize =" + videoWidth + "x"
                                    + videoHeight);
                        }
                    });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("videoview", "play complete");
                    playState = 5;
                    if (audioFocusController != null) {
                        audioFocusController.abandonFocus();
                    }
                    if (foregroundEnabled) {
                        setForgroundWhenPlayComplete(false);
                    }
                    if (playListener != null) {
                        playListener.onCompletion(mp);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("videoview", "play error");
                    // -1 marks an error; it matches none of isPlaying, isPaused or isCompleted.
                    playState = -1;
                    if (playListener != null) {
                        playListener.onError(mp, what, extra);
                    }
                    return false;
                }
            });
            // The path is an asset name, and AssetManager.openFd works only for uncompressed
            // assets; otherwise it throws an IOException, which is handled below. The retriever
            // and the player read the same descriptor range.
            afd = am.openFd(path);
            metadataRetriever.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // 2 marks preparation in progress until onPrepared sets 3.
            playState = 2;
        } catch (IOException | IllegalArgumentException ex) {
            Log.d("videoview", "open error", ex);
            if (playListener != null) {
                playListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_IO);
            }
            releasePlayer();
            // releasePlayer sets the state to 0 here, and -1 then overrides it.
            playState = -1;
        }
    }

    private void init() {
        resetState();
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private void resetState() {
        videoWidth = 0;
        videoHeight = 0;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException in states where it is not allowed; that
                // exception is ignored so that reset and release still run.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioFocusController != null) {
            audioFocusController.abandonFocus();
        }
        // The completed state survives a release, so getCurrentPosition keeps returning the
        // duration and surfaceDestroyed can still detect completion.
        if (!isCompleted()) {
            playState = 0;
        }
    }

    /**
     * true clears the completion frame and false shows it. The copy is asynchronous: after a
     * successful request the method returns, and onPixelCopyFinished applies the bitmap later. An
     * already shown bitmap is reapplied at once with result 0, PixelCopy.SUCCESS. If the request
     * throws, the error result sends onPixelCopyFinished straight to the retriever.
     */
    private void setForgroundWhenPlayComplete(boolean open) {
        if (open) {
            foregroundBitmap = null;
            super.setForeground(null);
        } else {
            if (frameBitmap == null) {
                // Sized from the view at the first completion and not resized afterwards.
                frameBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
            int result;
            if (foregroundBitmap == null) {
                foregroundBitmap = frameBitmap;
                result = 4; // PixelCopy.ERROR_SOURCE_INVALID
                try {
                    PixelCopy.request(this, foregroundBitmap, this, handler);
                    foregroundEnabled = true;
                    return;
                } catch (Exception e) {
                }
            } else {
                result = 0;
            }
            onPixelCopyFinished(result);
        }
        foregroundEnabled = true;
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            // SEEK_CLOSEST lands on the frame nearest msec rather than only on a sync frame.
            mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        }
    }

    public void playVideo(String localPath) {
        videoPath = localPath;
        openVideo(localPath, 0, false);
    }

    /**
     * canDuck false removes the controller, so no focus is requested at all. callback false
     * creates the controller without a listener, so a regain of focus does not restart playback.
     */
    public void initAudioFocus(boolean canDuck, boolean autoRelease,
            boolean callback) {
        if (canDuck) {
            audioFocusController = new AudioFocusController(getContext(),
                    autoRelease, callback ? (AudioFocusController.AudioFocusListener) this : null);
        } else {
            audioFocusController = null;
        }
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public void onFocusLossTransient() {
    }

    @Override
    public void onFocusGained() {
        // Only a paused video resumes when focus comes back.
        if (isPaused()) {
            start();
        }
    }

    public void pause() {
        // Focus is abandoned and the state becomes 4 even when no player exists.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (audioFocusController != null) {
            audioFocusController.abandonFocus();
        }
        playState = 4;
    }

    public void start() {
        // Focus is requested again on every start, so a pause and start cycle re-acquires it. The
        // state becomes 3 even without a player.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (foregroundEnabled) {
            setForgroundWhenPlayComplete(true);
        }
        if (audioFocusController != null && haveVoice) {
            audioFocusController.requestFocus();
        }
        playState = 3;
    }

    public boolean isPlaying() {
        return playState == 3;
    }

    public boolean isPaused() {
        return playState == 4;
    }

    public int getCurrentPosition() {
        if (isCompleted()) {
            return getVideoDuration();
        }
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public boolean isCompleted() {
        return playState == 5;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        // Until the video size is known, the view measures 1×1 px.
        if (videoWidth == 0 && videoHeight == 0) {
            width = 1;
            height = 1;
        } else {
            width = getDefaultSize(videoWidth, widthMeasureSpec);
            height = getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0) {

                // Cross-multiplying compares the aspect ratios without division, and the dimension
                // that is too large shrinks. Example: a 1920×1080 video in a 1000×1000 space gets
                // height 1000 × 1080 / 1920 = 562.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPixelCopyFinished(int result) {
        // A result that arrives after start has cleared the foreground is ignored.
        if (foregroundBitmap != null) {
            if (result == PixelCopy.SUCCESS) {
                super.setForeground(new BitmapDrawable(foregroundBitmap));
            } else {
                // On a failed copy, the frame is decoded from the asset at the current position,
                // converted from ms to µs; for a completed video this is the duration.
                foregroundBitmap = metadataRetriever.getFrameAtTime(
                        getCurrentPosition() * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                super.setForeground(new BitmapDrawable(foregroundBitmap));
            }
        }
    }

    @Override
    public void setForeground(Drawable foreground) {
        // Any foreground set from outside turns off the automatic completion frame. Internal
        // updates call super.setForeground so that they do not clear the flag.
        super.setForeground(foreground);
        foregroundEnabled = false;
    }

    public void setHaveVoice(boolean hasVoice) {
        haveVoice = hasVoice;
    }

    public void setOnPlayListener(PlayListener listener) {
        playListener = listener;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public interface PlayListener {
        void onCompletion(MediaPlayer mp);

        void onPrepared(MediaPlayer mp);

        void onVideoSizeChanged(MediaPlayer mp, int width, int height);

        void onInfo(MediaPlayer mp, int what, int extra);

        void onError(MediaPlayer mp, int what, int extra);
    }
}
