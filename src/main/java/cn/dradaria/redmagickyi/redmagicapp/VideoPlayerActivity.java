/*
 * Shows the video whose path comes in the VIDEO_PATH_KEY intent extra, full screen in portrait.
 * The activity closes on completion, on a playback error, or on a tap anywhere on the root view.
 * Landscape orientation is requested again just before leaving through back.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.util.VideoView;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Callers put the video path in the intent under this name; without it the activity finishes
     * at once.
     */
    static String videoPathKey = "VIDEO_PATH_KEY";
    private VideoView videoView;
    private String videoPath;

    public void initVideoPlayer() {
        videoView = findViewById(R.id.videoview);
        videoView.setVideoPath(videoPath);
        videoView.setOnPlayListener(new VideoView.PlayListener() {
            @Override
            public void onPrepared(MediaPlayer mp) { }
            @Override
            public void onInfo(MediaPlayer mp, int what, int extra) { }
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { }
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e("VideoPlayerActivity", "onPlayCompletion");
                finish();
            }

            @Override
            public void onError(MediaPlayer mp, int what, int extra) {
                Log.e("VideoPlayerActivity", "onPlayError, what = " + what + ", extra = " + extra);
                finish();
            }
        });
        findViewById(R.id.ll_root).setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        // Landscape is requested before closing, so the screen returns in landscape after the
        // portrait player.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_root) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_video_player);

        if (getIntent() != null) {
            videoPath = getIntent().getStringExtra(videoPathKey);
        }
        // With no path it finishes and never calls initVideoPlayer; the layout is still set, but
        // the video view is left untouched.
        if (videoPath == null) {
            finish();
        }else{
            initVideoPlayer();
        }
    }
}
