/*
 * Stages an incoming call: a ringing screen with a looping ringtone and a keyguard-style
 * answer/decline control, then, once answered, a camera preview beside a bundled video of the
 * caller. All timing runs through one CallHandler on the main thread: ringtone start and stop, a
 * 50-second unanswered timeout, one-second polling of video progress, and the delayed close after
 * the call ends. The keyguard layout calls onAnswer/onDecline, CameraPreviewController calls back
 * for the permission request and camera state, and the video player's callbacks feed the same
 * handler. Closing goes through finishAndNotify, whose flag decides whether a notification that
 * reopens the main screen is posted, and finish() records the disconnect reason and duration.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.util.CameraPreviewController;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.VideoView;
import cn.dradaria.redmagickyi.view.FloatSurfaceView;
import cn.dradaria.redmagickyi.view.keyguard.NBKeyguardIconsLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class RedmagicCallActivity extends Activity implements View.OnClickListener, CameraPreviewController.CameraPreviewListener, NBKeyguardIconsLayout.OperationCallListener
{
    private static final String TAG = "CallFragment";

    /**
     * Message codes handled by CallHandler; only their distinctness matters, not their values.
     */
    private static final int MSG_CALL_DISCONNECT = 1;
    private static final int MSG_PLAY_VIDEO = 3;

    private static final int MSG_CALL_FINISH = 2;

    private static final int MSG_CALL_END = 4;
    private static final int MSG_RINGTONE = 5;
    /**
     * Created in onCreate before anything posts to it; every other method assumes it is non-null.
     */
    private CallHandler handler;

    private ViewGroup callBeginLayout;
    private VideoView videoView;

    private ImageView hangUpButton;
    private TextView tipsText;

    // 相机视频预览布置
    private ViewStub viewStub; // 用于加载和相机相关的布局
    /**
     * Inflated from viewStub when the call is answered; non-null means answered, which stops
     * ringtone replays in MSG_RINGTONE and onResume.
     */
    private View callView;

    private NBKeyguardIconsLayout keyguardLayout;

    private Bitmap defaultBgBitmap; // 默认背景

    private ImageView defaultBg; // 视频开始前显示默认图片

    private View previewMask; // 相机预览布局背景
    private FloatSurfaceView previewSurface; // 相机预览布局

    /**
     * Owned by the MSG_RINGTONE branch, which stops, releases and nulls it before creating a new
     * one.
     */
    private MediaPlayer ringtonePlayer;

    private PowerManager.WakeLock wakeLock;

    private Vibrator vibrator;

    private CameraPreviewController cameraHelper; // 相机预览控制器

    /**
     * Reported by finish(): stays "reject" unless answering, a hang-up click or the end of the
     * video sets "hang_up" or "finish".
     */
    private String disconnectReason = "reject";
    /**
     * Set only by a hang-up click, so finish() reports the position at the click rather than at
     * close time; null means read the video position then.
     */
    private Integer callDuration = null;

    /**
     * Posts a ringtone message with arg1 1 (stop, then play again); removing earlier ringtone
     * messages first keeps only this one queued, so error retries and onResume calls do not start
     * overlapping players.
     */
    private void scheduleRingtoneReplay(long delayMillis) {
        handler.removeMessages(MSG_RINGTONE);
        Message msg = Message.obtain();
        msg.what = MSG_RINGTONE;
        msg.arg1 = 1; // 标记需要replay
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Shared end of the ringing stage for both keyguard outcomes: the 50-second timeout is
     * cancelled, the ringtone stopped and the listener detached so no second answer or decline
     * arrives.
     */
    private void endCall(boolean cameraPermissionAccept) {
        handler.removeMessages(MSG_CALL_END);
        stopRingtone();
        keyguardLayout.setOperationCallListener(null);
        keyguardLayout.deactivate();
        vibrateBriefly();
        // Answering switches to the camera/video stage; declining posts MSG_CALL_END with arg1 1,
        // so the activity closes at once and posts the reopen notification.
        if (cameraPermissionAccept) {
            disconnectReason = "hang_up";
            showPreview();
        } else {
            disconnectReason = "reject";
            Message msg = Message.obtain();
            msg.what = MSG_CALL_END;
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Repeated calls do nothing once finishing, so back press, onStop and handler messages that
     * race to close the call yield one finish and one notification. A true flag posts a
     * high-importance notification whose tap starts the intent.action.redmagickyi.main action.
     */
    private void finishAndNotify(boolean cameraPermissionAccept) {
        if (isFinishing()) {
            return;
        }
        finish();
        if (cameraPermissionAccept) {
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(NOTIFICATION_SERVICE);
            // The same id is given to the channel and to the builder below, so the notification
            // lands on this channel.
            String channelId = PreferenceHelper.serverPort;
            String channelName = "Redmagic_call";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            createNotificationChannel(notificationManager, channelId, channelName, importance);

            Intent intent = new Intent("intent.action.redmagickyi.main");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Notification id 0 means a later notify replaces this one rather than adding another.
            notificationManager.notify(0,
                    new NotificationCompat.Builder(this, PreferenceHelper.serverPort)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.mipmap.redmagic_call_icon)
                            .setPriority(1)
                            .setDefaults(-1)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.redmagic_call_notification_title))
                            .setContentText(getString(R.string.redmagic_call_notification_content))
                            .build());
        }
    }

    /**
     * NotificationChannel needs API 26; creating a channel whose id already exists does not add a
     * second one.
     */
    private void createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLightColor(0xFF0000FF);
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Turns the screen on and keeps it bright while ringing; acquired without a timeout, so it is
     * held until releaseWakeLock runs from onStop, and ON_AFTER_RELEASE lets the screen stay on
     * briefly after that.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                getClass().getName());
        this.wakeLock.acquire();
    }

    /**
     * Nulling the field makes a second call a no-op, so the same lock is never released twice.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    private void setupCallViews() {
        callBeginLayout = findViewById(R.id.layout_call_begin);
        callBeginLayout.setVisibility(View.VISIBLE);
        keyguardLayout = findViewById(R.id.layout_keyguard);
        keyguardLayout.setOperationCallListener(this);
        keyguardLayout.activate();
        // Decoded now so onPermissionRequest can show the first frame behind the preview before
        // the video starts.
        defaultBgBitmap = getVideoThumbnail();
        acquireWakeLock();
        scheduleRingtoneReplay(0);
        // Unanswered timeout: after 50000 ms, MSG_CALL_END with arg1 1 closes the call and posts
        // the notification, as a decline does.
        handler.removeMessages(MSG_CALL_END);
        Message msg = Message.obtain();
        msg.what = MSG_CALL_END;
        msg.arg1 = 1;
        handler.sendMessageDelayed(msg, 50000);
    }

    /**
     * The callView check keeps the inflation to one run, which a ViewStub allows only once.
     */
    private void showPreview() {
        viewStub = findViewById(R.id.vs);
        if (callView == null) {
            callView = viewStub.inflate();
            defaultBg = findViewById(R.id.view_default_bg);
            hangUpButton = findViewById(R.id.img_hang_up_phone);
            hangUpButton.setOnClickListener(this);
            hangUpButton.setVisibility(View.VISIBLE);
            tipsText = findViewById(R.id.tv_tips);
            tipsText.setVisibility(View.INVISIBLE);
            previewMask = findViewById(R.id.preview_mask);
            previewSurface = findViewById(R.id.preview);
            previewSurface.setMoveable(false);
            previewSurface.setVisibility(View.INVISIBLE);

            // Hiding the ringing layout is what switches the screen to the call stage.
            callBeginLayout.setVisibility(View.GONE);

            // The controller drives the camera and calls back onPermissionRequest and
            // onCameraStateChanged.
            cameraHelper = new CameraPreviewController(this, previewSurface, previewMask, this);
            cameraHelper.updateLayout();
        }
    }

    /**
     * Posts an immediate ringtone message with arg1 0, so the handler releases the player without
     * replaying; removing queued ringtone messages first cancels any pending replay that would
     * restart it.
     */
    private void stopRingtone() {
        handler.removeMessages(MSG_RINGTONE);
        Message msg = Message.obtain();
        msg.what = MSG_RINGTONE;
        msg.arg1 = 0; // 标记无需replay
        handler.sendMessage(msg);
    }

    /**
     * A 30 ms tick; skipped when no vibrator service was returned.
     */
    private void vibrateBriefly() {
        if (vibrator != null) {
            vibrator.vibrate(30);
        }
    }

    /**
     * Tries the system default ringtone first; if none, the internal audio entry whose display
     * name matches getRingtoneName, canonicalized when possible. Returns null when no name is set,
     * no row matches or the query fails; the handler then tries a file path.
     */
    private Uri getRingtoneUri() {
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        Log.i(TAG, "getRingtone by RingtoneManager: " + ringtoneUri);
        if (ringtoneUri == null) {
            String ringtone = getRingtoneName();
            Uri baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            Cursor cursor = ringtone == null ? null : getContentResolver().query(baseUri, new String[]{MediaStore.Audio.Media._ID}, "_display_name=?", new String[]{ringtone}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        Uri uri = ContentUris.withAppendedId(baseUri, cursor.getLong(0));
                        Uri result = getContentResolver().canonicalize(uri);
                        ringtoneUri = result != null ? result : uri;
                        Log.i(TAG, "getRingtone by ContentProvider: " + ringtoneUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    PreferenceHelper.closeCursor(cursor);
                }
            }
        }
        return ringtoneUri;
    }

    /**
     * Reads the ringtone file name from system properties: the theme-specific one when the theme
     * id equals the checked value, otherwise, or if that is empty, the generic one. May return
     * null.
     */
    private String getRingtoneName() {
        String ringtone = null;
        int themeId = PreferenceHelper.getSystemPropertyInt("persist.sys.nubia.theme_devices");
        if (themeId == 0x1a24) {
            ringtone = PreferenceHelper.getSystemProperty("ro.config.ringtone.tencent", ringtone);
        }
        if (TextUtils.isEmpty(ringtone)) {
            ringtone = PreferenceHelper.getSystemProperty("ro.config.ringtone", ringtone);
        }
        Log.i(TAG, "getRingtoneName:" + ringtone);
        return ringtone;
    }

    @Override
    public void onAnswer() {
        Log.i(TAG, "onAnswer");
        endCall(true);
    }

    @Override
    public void onPermissionRequest(int requestCode) {
        Log.i(TAG, "onRequestPermission");
        if (defaultBgBitmap != null) {
            defaultBg.setImageDrawable(new BitmapDrawable(getResources(), defaultBgBitmap));
        }
        if (!(videoView != null)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    @Override
    public void onCameraStateChanged(boolean authorized) {
        Log.i(TAG, "onPermissionOprateComplete");

        // Only the first call builds and starts the video; later calls leave it running. Playback
        // starts whether or not the camera was authorized; that result is only reported to the
        // tracker.
        if (videoView == null) {
            videoView = findViewById(R.id.videoview);
            videoView.initAudioFocus(true, true, false);
            videoView.setVisibility(View.VISIBLE);

            videoView.setOnPlayListener(new VideoView.PlayListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Clearing every message also drops any still-queued timeout or ringtone
                    // message before polling starts.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(MSG_PLAY_VIDEO);
                }

                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                }

                @Override
                public void onInfo(MediaPlayer mp, int what, int extra) {
                    // Any info event from the player hides the thumbnail placeholder.
                    defaultBg.setVisibility(View.GONE);
                }

                @Override
                public void onError(MediaPlayer mp, int what, int extra) {
                }

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Stops polling so a pending MSG_PLAY_VIDEO cannot show the in-call state
                    // after the end tip.
                    handler.removeCallbacksAndMessages(null);
                    disconnectReason = "finish";
                    handler.sendEmptyMessage(MSG_CALL_FINISH);
                }
            });

            videoView.setVideoPath("video/magic_elves_call.mp4");
            videoView.playVideo("video/magic_elves_call.mp4");
            EventTracker.getInstance().trackEvent("cn.dradaria.setupwizard", "Mora_call_camera_permission", "options", authorized ? "accept" : "refuse");
        }
    }

    @Override
    public void onDecline() {
        Log.i(TAG, "onDecline");
        endCall(false);
    }

    /**
     * Takes the frame nearest 1 microsecond (getFrameAtTime works in microseconds) from the
     * bundled video; the asset descriptor's offset and length select the file inside the package.
     * Returns null if the asset cannot be opened, and the retriever is released in the finally
     * block.
     */
    public Bitmap getVideoThumbnail() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try (AssetFileDescriptor afd = getAssets().openFd("video/magic_elves_call.mp4")) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            bitmap = retriever.getFrameAtTime(1);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // 用于全屏幕显示
    public void setFullscreen() {
        // Before API 19 only the decor visibility call runs; from 19 on, sticky immersive mode
        // hides the navigation bar and lays content under transparent system bars.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            int window = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            getWindow().addFlags(window);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void finish() {
        // Example: a hang-up at 12345 ms of video reports "12345ms" even though closing happens
        // 2000 ms later; a decline or timeout before any video reports "0ms".
        int duration;

        if (callDuration != null) {
            duration = callDuration;
        } else {
            duration = videoView != null ? videoView.getCurrentPosition() : 0;
        }

        Bundle eventBundle = new Bundle();
        eventBundle.putString("event", "Mora_call_answer");
        eventBundle.putString("disconnect_reason", disconnectReason);
        eventBundle.putString("duration", duration + "ms");
        EventTracker.getInstance().trackEvent("cn.dradaria.setupwizard", eventBundle);

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The flag is false only when the hang-up button exists and is hidden, which
        // MSG_CALL_FINISH does; so backing out while ringing or in the call posts the
        // notification, and backing out of the end tip does not.
        finishAndNotify(videoView == null || hangUpButton == null || hangUpButton.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_hang_up_phone) {
            vibrateBriefly();
            disconnectReason = "hang_up";
            // Position is read before pausing, and clearing the queue stops polling so only the
            // end sequence runs.
            callDuration = videoView != null ? videoView.getCurrentPosition() : 0;
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(MSG_CALL_FINISH);
            if (videoView != null) {
                videoView.pause();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must precede setContentView, and the handler must exist before
        // setupCallViews posts ringtone and timeout messages.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_redmagic_call);
        handler = new CallHandler(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        setupCallViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before the video exists the queue is left alone, so the unanswered timeout survives a
        // pause; the ringtone is always stopped and onResume restarts it while unanswered.
        if (videoView != null && handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        stopRingtone();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // cameraHelper is set by now, since only the controller triggers the permission request.
        cameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the one-second polling that onPause cleared; on the first resume the ringtone
        // call just replaces the message setupCallViews queued.
        if (videoView != null && handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(MSG_PLAY_VIDEO);
        }
        if (callView == null) {
            scheduleRingtoneReplay(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen always ends the call, so the cleanup below runs on every stop. The
        // queue is cleared before stopRingtone posts its stop message, which would otherwise be
        // removed and leave the player running.
        finishAndNotify(videoView == null || hangUpButton == null || hangUpButton.getVisibility() == View.VISIBLE);
        if (isFinishing()) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (cameraHelper != null) {
                cameraHelper.release();
            }

            if (vibrator != null) {
                vibrator.cancel();
            }

            stopRingtone();
            releaseWakeLock();
        }
    }

    /**
     * Holds the activity weakly so delayed messages such as the 50-second timeout do not keep it
     * reachable; messages after it is collected are dropped. The no-argument constructor binds to
     * the creating thread's looper, the main thread in onCreate, so every case may touch views.
     */
    static class CallHandler extends Handler {
        private final WeakReference<RedmagicCallActivity> activityRef;

        public CallHandler(RedmagicCallActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RedmagicCallActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Shown once playback passes 80%; no further poll is queued here, so the call then
                // ends through onCompletion.
                case MSG_CALL_DISCONNECT: {
                    activity.tipsText.setVisibility(View.VISIBLE);
                    activity.tipsText.setText("对方信号不稳定");
                    activity.hangUpButton.setVisibility(View.VISIBLE);
                    break;
                }
                // Shows the end tip, hides hang-up, then closes after 2000 ms with arg1 0, so a
                // finished or hung-up call posts no notification.
                case MSG_CALL_FINISH: {
                    activity.tipsText.setVisibility(View.VISIBLE);
                    activity.tipsText.setText("通话中断");
                    activity.hangUpButton.setVisibility(View.INVISIBLE);
                    removeMessages(MSG_CALL_END);
                    Message msg2= Message.obtain();
                    msg2.what = MSG_CALL_END;
                    msg2.arg1 = 0;
                    sendMessageDelayed(msg2, 2000);
                    break;
                }
                case MSG_CALL_END: {
                    // arg1 carries the notify flag: 1 from decline and timeout, 0 from the end
                    // sequence.
                    activity.finishAndNotify(msg.arg1 == 1);
                    break;
                }
                case MSG_PLAY_VIDEO: {
                    // Example with a 30000 ms video: from 24000 ms (30000 * 4 / 5) the disconnect
                    // tip appears, exactly 30000 ms ends the call, earlier positions keep the call
                    // screen and queue the next poll in 1000 ms. A duration of 0 or less always
                    // takes the last branch.
                    int videoDuration = activity.videoView.getVideoDuration();
                    removeCallbacksAndMessages(null);
                    if (videoDuration > 0 && activity.videoView.getCurrentPosition() == videoDuration) {
                        activity.disconnectReason = "finish";
                        sendEmptyMessage(MSG_CALL_FINISH);
                    } else if (videoDuration > 0 && activity.videoView.getCurrentPosition() >= videoDuration * 4 / 5) {
                        sendEmptyMessage(MSG_CALL_DISCONNECT);
                    } else {
                        activity.tipsText.setVisibility(View.INVISIBLE);
                        activity.hangUpButton.setVisibility(View.VISIBLE);
                        sendEmptyMessageDelayed(MSG_PLAY_VIDEO, 1000);
                    }
                    break;
                }
                case MSG_RINGTONE: {
                    Log.e(TAG, "stopRingtone begin");
                    // Any current player is released first, so stop and replay share one path and
                    // two players never coexist.
                    if (activity.ringtonePlayer != null) {
                        try {
                            activity.ringtonePlayer.stop();
                            activity.ringtonePlayer.reset();
                            activity.ringtonePlayer.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            activity.ringtonePlayer = null;
                        }
                    }
                    boolean replay = msg.arg1 == 1;
                    Log.e(TAG, "stopRingtone end" + (replay ? ", replay ringtone" : ""));
                    // Plays only while unanswered; a replay message arriving after answering only
                    // stops.
                    if (replay && activity.callView == null) {
                        Log.e(TAG, "playRingtone begin");
                        boolean available = false;
                        String ringtone = null;
                        Uri ringtoneUri = activity.getRingtoneUri();
                        available = ringtoneUri != null;
                        Log.e(TAG, "playRingtone uri = " + ringtoneUri);
                        if (!available) {
                            // Fallback: the system ringtones directory plus the property name,
                            // used only if that file is readable.
                            ringtone = "/system/media/audio/ringtones/" + activity.getRingtoneName();
                            File file = new File(ringtone);
                            available = (file.exists() && file.canRead());
                            Log.e(TAG, "playRingtone path = " + ringtone + ", available = " + available);
                        }
                        if (available) {
                            try {
                                activity.ringtonePlayer = new MediaPlayer();
                                // Errors during playback schedule a replay in 200 ms, and handling
                                // that replay releases this player first.
                                activity.ringtonePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                        Log.e(TAG, "playRingtone onError, mp = " + mediaPlayer + ", what = " + what + ", extra = " + extra);
                                        activity.scheduleRingtoneReplay(200);
                                        return false;
                                    }
                                });
                                // Ring stream and looping make it sound like a phone ringtone
                                // until stopped.
                                activity.ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                activity.ringtonePlayer.setLooping(true);
                                if (ringtoneUri != null) {
                                    activity.ringtonePlayer.setDataSource(activity, ringtoneUri);
                                } else {
                                    activity.ringtonePlayer.setDataSource(ringtone);
                                }
                                activity.ringtonePlayer.prepare();
                                activity.ringtonePlayer.start();
                                Log.e(TAG, "playRingtone success");
                                // Returning skips the retry at the end of this branch.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "playRingtone error = " + e.toString());
                                if (activity.ringtonePlayer != null) {
                                    activity.ringtonePlayer.release();
                                }
                                activity.ringtonePlayer = null;
                            }
                        }
                        // Reached when no source was found or setup failed: retries every 200 ms
                        // while the call stays unanswered.
                        activity.scheduleRingtoneReplay(200);
                    }
                    break;
                }
            }
        }
    }
}
