/*
 * Runs a full-screen alarm that appears over the lock screen, combining a Unity scene, a looping
 * background tone whose alarm-stream volume is stepped up, a spoken clip and optional vibration.
 * Alarm details arrive as intent extras and are parsed into AlarmInfo, which is sent back as a
 * Bundle through a Messenger to a bound service when binding completes, on a new intent, on snooze
 * or dismiss, and on destroy. Unity drives the scene: a scene-ready message triggers a scene
 * switch, and a model-loaded message removes the boot cover and starts playback and speech. The
 * alarm ends by a tap on the repeat area (snooze), an upward drag past a threshold (dismiss), a
 * volume key or screen-off (chosen by keySettings), or the firing timeout, and each of these goes
 * through finish().
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.UAMessagePreParser;
import cn.dradaria.redmagickyi.unity.UnityPlayerScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChangeScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessagePlay;
import cn.dradaria.redmagickyi.util.AlarmTimeFormatter;
import cn.dradaria.redmagickyi.util.AudioFocusController;
import cn.dradaria.redmagickyi.util.GradientDrawables;

import com.nubia.androidforunity.UnityToAndroidCallback;
import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

/**
 * Receives Unity messages through OnUnityMessage once onCreate registers it with UnityUtils, and
 * Unity lifecycle events because it is passed to the UnityPlayer constructor.
 */
public class AlarmClockActivity extends FragmentActivity
        implements UnityToAndroidCallback, IUnityPlayerLifecycleEvents {
  private static final String TAG = "AlarmClockActivity";

  /**
   * Registered for screen-off broadcasts in onCreate and unregistered in onDestroy.
   */
  private ScreenOffReceiver screenOffReceiver;
  /**
   * Alarm stream level read in onCreate before any ramp step runs, so it holds the level set
   * before this screen appeared and is the ceiling of the ramp.
   */
  private int mAlarmVolume;
  /**
   * Level last written by the ramp; it starts at 0, so the first ramp step sets the stream to 1
   * whatever level it had before.
   */
  private int mBgmVolume = 0;
  /**
   * Created with the activity, so it posts to the thread that constructed the activity; its
   * handleMessage is empty and it is used only to post ramp steps.
   */
  private BgmHandler mBgmHandler = new BgmHandler();
  private Ringtone mSpeechRingtone;
  private Ringtone mBgmRingtone;
  private Vibrator mVibrator;

  /**
   * Stays null until onServiceConnected runs, and every send checks for null, so messages raised
   * before binding completes are not sent.
   */
  private Messenger mServiceMessenger;

  /**
   * Indexed by the alarm's firing index, with indexes past the end clamped to the last clip in
   * playSpeech.
   */
  private static final int[] speechResIds = {
    R.raw.alarm_speech_001, R.raw.alarm_speech_002, R.raw.alarm_speech_003,
  };

  private ViewGroup mRootLayout;
  private ViewGroup mRepeatLayout;
  private UnityPlayer mUnityPlayer;
  private ViewGroup unityContainer;
  private AlarmInfo mAlarmInfo;
  private ImageView mSlideImage;
  private TextView mTextVoice;
  private TextView mTextRepeat;
  private PowerManager.WakeLock mWakeLock;
  private AudioManager mAudioManager;
  private AudioFocusController mScreenHelper;
  private View mBootForeground;
  /**
   * Set when Unity reports the model loaded, so later onResume calls hide the boot cover again.
   */
  private boolean mForegroundShown;
  /**
   * Used only as the message code sent when the service connects.
   */
  private static final int TRUE = 1;

  /**
   * Pointer id of the first finger down; handleMove prefers it over the second pointer.
   */
  private int mDragPointerId;
  private int mSecondPointerId;
  private boolean mTouchStartInDragView;

  /**
   * Down position of the second finger, used as the origin for its drag distance.
   */
  private final PointF mSecondDownPoint = new PointF();

  private final PointF mDragDownPoint = new PointF();

  /**
   * Scroll offset of the drag view at the first touch; drags are applied relative to it and a
   * release outside the repeat area restores it.
   */
  private int saveScrollX;
  private int saveScrollY;
  /**
   * Runs timeoutRunnable; it is posted in onResume and removed in onPause, dismissAlarm and
   * snoozeAlarm.
   */
  private Handler mainHandler = new Handler();
  /**
   * Set on the first onResume only, and finish() reports whole seconds elapsed since then.
   */
  private long mElapsedRealtime;

  /**
   * On connect it wraps the binder in a Messenger and at once sends the current alarm Bundle, so
   * mAlarmInfo must already be set when binding completes.
   */
  private ServiceConnection mConnection =
          new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
              Log.i(TAG, "onServiceConnected");
              mServiceMessenger = new Messenger(service);

              Message msg = Message.obtain(null, TRUE);
              Bundle b = mAlarmInfo.toBundle();
              msg.setData(b);
              try {
                if (mServiceMessenger != null) {
                  mServiceMessenger.send(msg);
                }
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }

            public void onServiceDisconnected(ComponentName className) {
              Log.i(TAG, "onServiceDisconnected");
            }
          };

  /**
   * Builds an android.resource URI from the resource's package, type and entry names, for example
   * package/raw/alarm_bgm, which RingtoneManager can open like any other sound URI.
   */
  private static Uri resourceUri(Context context, int resId) {
    Resources resources = context.getResources();
    return Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://"
                    + resources.getResourcePackageName(resId)
                    + '/'
                    + resources.getResourceTypeName(resId)
                    + '/'
                    + resources.getResourceEntryName(resId));
  }

  /** Raises the alarm stream volume one step every two seconds up to the saved level. */
  public class BgmVolumeRamp implements Runnable {
    /**
     * Stream control used to write each ramp step.
     */
    private AudioManager audio;
    private Handler handler;

    BgmVolumeRamp(AudioManager audio, Handler handler) {
      this.audio = audio;
      this.handler = handler;
    }

    @Override
    public void run() {
      // Each run raises the alarm stream one step and reposts itself after 2000 ms until
      // mBgmVolume reaches mAlarmVolume. With mAlarmVolume 5 the runs at 0, 2, 4, 6 and 8 s set
      // levels 1 to 5, and the run at 10 s stops; with mAlarmVolume 0 nothing is written.
      Log.i(TAG, "run: mBgmVolume " + mBgmVolume + " ALARM_VOLUME " + mAlarmVolume);
      if (mBgmVolume < mAlarmVolume) {
        mBgmVolume++;
        audio.setStreamVolume(AudioManager.STREAM_ALARM, mBgmVolume, AudioManager.FLAG_PLAY_SOUND);
        handler.postDelayed(this, 2000);
      }
    }
  }

  public class BgmHandler extends Handler {

    public void handleMessage(Message msg) {}
  }

  /**
   * Stops any clip still playing, then plays the clip for this firing once on the alarm stream, so
   * it follows the ramped volume. Index 5 with three clips clamps to index 2; callers pass only
   * non-negative indexes.
   */
  private void playSpeech(int firingIndex) {
    if (mSpeechRingtone != null) {
      mSpeechRingtone.stop();
      mSpeechRingtone = null;
      Log.i(TAG, "playSpeech: mSpeechRingtone.stop");
    }

    Uri speechUri;
    int speechResIndex = firingIndex;
    if (firingIndex >= speechResIds.length) {
      speechResIndex = speechResIds.length - 1;
    }

    speechUri = resourceUri(this, speechResIds[speechResIndex]);
    Log.i(TAG, "playSpeech: mSpeechRingtone.start, speechUri is null? " + (speechUri == null));

    if (speechUri != null) {
      mSpeechRingtone = RingtoneManager.getRingtone(this.getApplicationContext(), speechUri);
      mSpeechRingtone.setLooping(/* looping= */ false);
      mSpeechRingtone.setStreamType(AudioManager.STREAM_ALARM);
      mSpeechRingtone.play();
    }
  }

  @Override
  public void OnUnityMessage(String msg) {
    Log.i(TAG,"OnUnityMessage: " + msg);
    try{
      String json = UAMessagePreParser.parseMessageFromUnity(msg);
      handleUnityJson(json);
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public void onUnityPlayerUnloaded() {
    // Moves the task to the background instead of finishing the activity.
    this.moveTaskToBack(true);
  }

  @Override
  public void onUnityPlayerQuitted() {}

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
      return mUnityPlayer.injectEvent(event);
    if (event.getAction() == KeyEvent.ACTION_DOWN
            && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
            || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      if (mAlarmInfo.keySettings == 0) {
        snoozeAlarm();
      } else {
        dismissAlarm();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Drags with the first pointer while it is still in the event, otherwise with the second. Only
   * upward motion counts: a finger down at y=900 moved to y=600 gives dragBy(300), while moving
   * down to 1000 does nothing.
   */
  private void handleMove(MotionEvent event) {
    float y;
    int pointerDistance;
    int dragPointerIndex = event.findPointerIndex(mDragPointerId);
    if (dragPointerIndex > -1 && dragPointerIndex < event.getPointerCount()) {
      y = event.getY(dragPointerIndex);
      pointerDistance = Math.abs((int) (y - mDragDownPoint.y));
      if (y < mDragDownPoint.y) {
        dragBy(pointerDistance);
      }
    } else {
      int secondPointerIndex = event.findPointerIndex(mSecondPointerId);
      if (secondPointerIndex > -1 && secondPointerIndex < event.getPointerCount()) {
        y = event.getY(secondPointerIndex);
        pointerDistance = Math.abs((int) (y - mSecondDownPoint.y));
        if (y < mSecondDownPoint.y) {
          dragBy(pointerDistance);
        }
      }
    }
  }

  /**
   * Starts a gesture: flags whether the first finger landed in the repeat area, records its id and
   * down point, and saves the drag view's scroll so it can be restored.
   */
  private void handleDown(MotionEvent event, View dragView) {
    if (isInsideDragLayout((int) event.getX(), (int) event.getY())) {
      mTouchStartInDragView = true;
    }
    int dragPointerIndex = event.getActionIndex();
    mDragPointerId = event.getPointerId(dragPointerIndex);
    saveScrollX = dragView.getScrollX();
    saveScrollY = dragView.getScrollY();
    mDragDownPoint.set(event.getX(dragPointerIndex), event.getY(dragPointerIndex));
  }

  /**
   * Does nothing for a view that is not visible; otherwise it disables the view so it stops taking
   * input, starts a one-to-zero alpha animation and sets the view GONE.
   */
  public static void fadeOut(final View view, long duration) {
    if (view.getVisibility() != View.VISIBLE) return;
    view.setEnabled(false);
    AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
    fadeOut.setDuration(duration);
    view.startAnimation(fadeOut);
    view.setVisibility(View.GONE);
  }

  /**
   * Reads only the top-level msgID field and skips every other value, nested ones included.
   * SCENE_READY requests the alarm scene; MODEL_LOADED records that the cover was hidden, then
   * fades the cover and starts playback on the UI thread, because views may only be changed there.
   */
  private void handleUnityJson(String json) throws IOException {
    JsonReader reader = new JsonReader(new StringReader(json));
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("msgID")) {
        switch (reader.nextInt()) {
          case UAMessageIDS.SCENE_READY:
            sendChangeScene();
            break;
          case UAMessageIDS.MODEL_LOADED:
            mForegroundShown = true;
            runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        fadeOut(mBootForeground, 200);
                        sendPlayToUnity();
                      }
                    });
            break;
          default:
            break;
        }
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Hit-tests against the repeat layout's visible rectangle with strict bounds, so a point on the
   * edge is outside. It is always false when snooze is disabled, because initViews assigns
   * mRepeatLayout only in that case.
   */
  private boolean isInsideDragLayout(int actionX, int actionY) {
    boolean isInsideDrag = false;
    if (mRepeatLayout != null) {
      Rect rect = new Rect();
      mRepeatLayout.getGlobalVisibleRect(rect);
      if (actionX > rect.left
              && actionX < rect.right
              && actionY > rect.top
              && actionY < rect.bottom) {
        isInsideDrag = true;
      }
    }
    return isInsideDrag;
  }

  /**
   * Hit-tests pointer index 1 to decide whether the second finger began in the repeat area, and
   * records the id and down point of the pointer that went down.
   */
  private void handlePointerDown(MotionEvent event) {
    if (isInsideDragLayout((int) event.getX(1), (int) event.getY(1))) {
      mTouchStartInDragView = true;
    }
    int dragPointerIndex = event.getActionIndex();
    mSecondPointerId = event.getPointerId(dragPointerIndex);
    mSecondDownPoint.set(event.getX(dragPointerIndex), event.getY(dragPointerIndex));
  }

  /**
   * A gesture that both starts and ends inside the repeat area counts as a tap and snoozes; any
   * other release snaps the drag view back to its saved scroll. The start flag is cleared either
   * way.
   */
  private void handleUp(MotionEvent event, View dragView) {
    if (mTouchStartInDragView
            && isInsideDragLayout((int) event.getX(), (int) event.getY())) {
      snoozeAlarm();
    } else {
      dragView.scrollTo(this.saveScrollX, this.saveScrollY);
      dragView.postInvalidate();
    }
    mTouchStartInDragView = false;
  }

  /**
   * Scrolls the drag view up by the drag distance. The dismiss threshold is 200 px when the view
   * is under 1000 px high and 500 px otherwise, so on a view 1800 px high a 520 px drag dismisses
   * and a 480 px drag does not.
   */
  private void dragBy(int dragBy) {
	View dragView = findViewById(R.id.layout_alarm_drag);
    dragView.scrollTo(this.saveScrollX, this.saveScrollY + dragBy);
    dragView.postInvalidate();
    int dragCancelHeight = isDragLayoutTall() ? 200 : 500;
    if (dragBy > dragCancelHeight) {
      dismissAlarm();
    }
  }

  /**
   * Snoozes when the gesture began in the repeat area and either pointer 0 or pointer 1 is inside
   * it as a finger lifts, then clears the start flag.
   */
  private void handlePointerUp(MotionEvent event) {
    if (mTouchStartInDragView
            && (isInsideDragLayout((int) event.getX(), (int) event.getY())
            || isInsideDragLayout((int) event.getX(1), (int) event.getY(1)))) {
      snoozeAlarm();
    }
    mTouchStartInDragView = false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (isFinishing()) {
      return true;
    }
    int action = event.getActionMasked();
    Log.i(TAG, "dispatchTouchEvent " + action);
	View dragView = findViewById(R.id.layout_alarm_drag);
    switch (action) {
      case MotionEvent.ACTION_POINTER_DOWN:
        handlePointerDown(event);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        handlePointerUp(event);
        break;
      case MotionEvent.ACTION_DOWN:
        handleDown(event, dragView);
        break;
      case MotionEvent.ACTION_MOVE:
        handleMove(event);
        break;
      case MotionEvent.ACTION_UP:
        handleUp(event, dragView);
        break;
      default:
        break;
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * Sets system UI visibility 8 on old platform levels, otherwise adds the fullscreen window flag
   * and sets visibility 4102; enableImmersiveMode later replaces this visibility value.
   */
  public void applyFullscreenFlags() {
    if (Build.VERSION.SDK_INT < 19) {
      getWindow().getDecorView().setSystemUiVisibility(8);
    } else {
      if (Build.VERSION.SDK_INT < 19) {
        return;
      }
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow()
              .getDecorView()
              .setSystemUiVisibility(4102);
    }
  }

  /**
   * Before finishing, starts the tracking service with the firing index as "delay" and whole
   * seconds since the first resume as "duration", e.g. resumed at 100000 ms and finished at 145500
   * ms gives 45. If onResume never ran, mElapsedRealtime is 0 and the duration is the whole time
   * since boot.
   */
  public void finish() {
    Intent service = new Intent(this, AlarmClockTrackNotifyService.class);
    service.putExtra("delay", mAlarmInfo.firingIndex);
    service.putExtra(
            "duration",
            (int) ((SystemClock.elapsedRealtime() - mElapsedRealtime) / 1000));
    startService(service);
    super.finish();
    this.moveTaskToBack(true);
  }

  /**
   * Holds the alarm extras; keys missing from the Bundle read as 0, false or null.
   */
  static class AlarmInfo {
    private int id;
    private int hour;
    private int minute;
    private boolean snoozeEnable;
    private int snoozeDuration;
    private int snoozeCount;
    private int firingIndex;
    private String alarmAlert;
    private String alarmLabel;
    private boolean vibrate;
    private int days;
    private int delay;
    private long setFor;
    private int firingTimeout;
    private int keySettings;
    private boolean volumeUp;
    private boolean ringUnderSilentVibrate;

    public AlarmInfo(Bundle bundle) {
      this.id = bundle.getInt("ID");
      this.hour = bundle.getInt("HOUR");
      this.minute = bundle.getInt("MINUTE");
      this.snoozeEnable = bundle.getBoolean("SNOOZE_ENABLE");
      this.snoozeDuration = bundle.getInt("SNOOZE_DURATION");
      this.snoozeCount = bundle.getInt("SNOOZE_COUNT");
      this.firingIndex = bundle.getInt("FIRING_INDEX");
      this.alarmAlert = bundle.getString("ALARM_ALERT");
      this.alarmLabel = bundle.getString("ALARM_LABEL");
      this.vibrate = bundle.getBoolean("VIBRATE");
      this.days = bundle.getInt("DAYS");
      this.delay = bundle.getInt("DELAY");
      this.setFor = bundle.getLong("SET_FOR");
      this.volumeUp = bundle.getBoolean("VOLUME_UP");
      this.ringUnderSilentVibrate = bundle.getBoolean("RING_UNDER_SILENT_VIBRATE");
      this.firingTimeout = bundle.getInt("FIRING_TIMEOUT");
      this.keySettings = bundle.getInt("KEY_SETTINGS");
      Log.d(
              AlarmClockActivity.TAG,
              "intent: id = "
                      + this.id
                      + ", days = "
                      + this.days
                      + ", hour = "
                      + this.hour
                      + ", minute = "
                      + this.minute
                      + ", bSnoozeEnable = "
                      + this.snoozeEnable
                      + ", snoozeDuration = "
                      + this.snoozeDuration
                      + ", snoozeCount = "
                      + this.snoozeCount
                      + ", alert = "
                      + this.alarmAlert
                      + ", label = "
                      + this.alarmLabel
                      + ", bVibrate = "
                      + this.vibrate
                      + ", delay = "
                      + this.delay
                      + ", setFor = "
                      + this.setFor
                      + ", mFiringDuration = "
                      + this.firingTimeout);
    }

    /**
     * Writes the same keys the constructor reads, except VIBRATE, so the messages sent to the
     * service carry no VIBRATE entry.
     */
    public Bundle toBundle() {
      Bundle bundle = new Bundle();
      bundle.putInt("ID", this.id);
      bundle.putInt("HOUR", this.hour);
      bundle.putInt("MINUTE", this.minute);
      bundle.putBoolean("SNOOZE_ENABLE", this.snoozeEnable);
      bundle.putInt("SNOOZE_DURATION", this.snoozeDuration);
      bundle.putInt("SNOOZE_COUNT", this.snoozeCount);
      bundle.putInt("FIRING_INDEX", this.firingIndex);
      bundle.putString("ALARM_ALERT", this.alarmAlert);
      bundle.putString("ALARM_LABEL", this.alarmLabel);
      bundle.putInt("DAYS", this.days);
      bundle.putInt("DELAY", this.delay);
      bundle.putLong("SET_FOR", this.setFor);
      bundle.putBoolean("VOLUME_UP", this.volumeUp);
      bundle.putBoolean("RING_UNDER_SILENT_VIBRATE", this.ringUnderSilentVibrate);
      bundle.putInt("FIRING_TIMEOUT", this.firingTimeout);
      bundle.putInt("KEY_SETTINGS", this.keySettings);
      return bundle;
    }
  }

  @Override
  public File getFilesDir() {
    return createDeviceProtectedStorageContext().getFilesDir();
  }

  @Override
  public SharedPreferences getSharedPreferences(String str, int i) {
    return createDeviceProtectedStorageContext().getSharedPreferences(str, i);
  }

  public boolean isDragLayoutTall() {
    // Returns true when the drag layout is under 1000 px high, and dragBy then uses the smaller
    // 200 px threshold.
    return findViewById(R.id.layout_alarm_drag).getHeight() < 1000;
  }

  /**
   * Back is ignored, so the alarm can only end through a gesture, a volume key, screen-off or the
   * timeout.
   */
  public void onBackPressed() {}

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.i(TAG, "onNewIntent");
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      mAlarmInfo = new AlarmInfo(bundle);
    } else {
      Log.e(TAG, "no bundle!");
    }

    Message msg = Message.obtain(null, 5);
    msg.setData(mAlarmInfo.toBundle());
    try {
      if (mServiceMessenger != null) {
        mServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    setIntent(intent);
    mUnityPlayer.newIntent(intent);
    sendChangeScene();
    sendPlayToUnity();
  }

  /**
   * Order matters here: AlarmInfo must be parsed before binding and before initViews, which read
   * it, and the alarm volume must be read before startAlarmBgm begins changing it.
   */
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    applyFullscreenFlags();
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      mAlarmInfo = new AlarmInfo(bundle);
    } else {
      Log.e(TAG, "no bundle!");
    }
    // Binds by explicit component name in another package; the connection callback sends the first
    // message.
    Intent serviceIntent = new Intent();
    serviceIntent.setClassName(
            "cn.dradaria.deskclock.preset",
            "talletia.com.cn.alarmclock.MessengerService");
    // The boolean only reports whether the bind was requested; the Messenger is set later in
    // onServiceConnected.
    boolean result = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    Log.d(TAG, "bind service, result = " + result);

    setContentView(R.layout.alarm_clock);
    initViews();

    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    mAlarmVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    mScreenHelper = new AudioFocusController(this, true, null);
    mScreenHelper.requestFocus();

    mBootForeground = findViewById(R.id.alarm_boot_foreground);
    // The Unity view must be added to its container before the Unity scene can show.
    mUnityPlayer = new UnityPlayer(this, this);
    unityContainer = findViewById(R.id.unityview);
    unityContainer.addView(mUnityPlayer.getView());
    mUnityPlayer.requestFocus();

    startAlarmBgm();

    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    setupWindowFlags();
    this.enableImmersiveMode();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenOffReceiver = new ScreenOffReceiver();
    registerReceiver(screenOffReceiver, intentFilter);
    // Registered last, after the Unity player exists, so incoming Unity messages find the player
    // already created.
    UnityUtils.Instance().setUnityToAndroidListen(this);
  }

  /**
   * Fills in the static UI. The voice tip follows the firing index: 1 picks tip2, 2 picks tip3,
   * and 0 or any other value keeps tip1. The repeat area is shown and assigned only when snooze is
   * enabled.
   */
  private void initViews() {
    mRootLayout = findViewById(R.id.layout_root);
    ((TextView) findViewById(R.id.tv_time)).setTypeface(RedmagickyiApplication.getTypeface());
    mSlideImage = findViewById(R.id.img_slide);
    Drawable drawable = mSlideImage.getDrawable();
    if (drawable instanceof Animatable) {
      // Restart the slide hint animation from its first frame
      Animatable animatable = (Animatable) drawable;
      animatable.stop();
      animatable.start();
    }
    ((TextView) findViewById(R.id.tv_date)).setText(AlarmTimeFormatter.formatNow(this));
    ((ImageView) findViewById(R.id.img_mask))
            .setBackground(
                    GradientDrawables.createGradientDrawable(
                            getResources().getColor(R.color.alarm_digital_clock_mask_shadow_gradient_end),
                            1,
                            80));
    mTextVoice = findViewById(R.id.tv_voice);
    String voiceTip = getString(R.string.alarm_voice_tip1);
    if (mAlarmInfo.firingIndex == 1) {
      voiceTip = getString(R.string.alarm_voice_tip2);
    } else if (mAlarmInfo.firingIndex == 2) {
      voiceTip = getString(R.string.alarm_voice_tip3);
    }
    mTextVoice.setText(voiceTip);
    if (mAlarmInfo.snoozeEnable) {
      mTextRepeat = findViewById(R.id.tv_repeat);
      // Fills the repeat tip's format argument with the snooze duration.
      mTextRepeat.setText(
              String.format(getString(R.string.alarm_repeat_tip), mAlarmInfo.snoozeDuration));
      mTextRepeat.setSelected(true);
      mRepeatLayout = findViewById(R.id.layout_repeat);
      mRepeatLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Falls back to the default alarm sound, then the default ringtone, when the bundled tone's URI
   * is null. It plays the tone looping on the alarm stream and posts the first ramp step
   * immediately.
   */
  private void startAlarmBgm() {
    Uri bgmUri = resourceUri(this, R.raw.alarm_bgm);
    if (bgmUri == null) {
      bgmUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
      if (bgmUri == null) {
        bgmUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
      }
    }
    mBgmRingtone = RingtoneManager.getRingtone(this.getApplicationContext(), bgmUri);
    mBgmRingtone.setLooping(true);
    mBgmRingtone.setStreamType(AudioManager.STREAM_ALARM);
    mBgmRingtone.play();
    mBgmHandler.post(new BgmVolumeRamp(mAudioManager, mBgmHandler));
  }

  private void sendPlayToUnity() {
    // Acts only for a firing index inside the motion map; otherwise it plays neither the speech
    // nor the motion.
    if (mAlarmInfo.firingIndex >= 0
            && mAlarmInfo.firingIndex < NetworkUtils.mAlarmMotionMap.size()) {
      playSpeech(mAlarmInfo.firingIndex);
      // Mutes Unity audio before playback, so the spoken clip is the sound heard alongside the
      // looping tone.
      UnityPlayerScene.muteVolume(true, true);
      UAMessagePlay play = new UAMessagePlay();
      play.setMsgID(UAMessageIDS.DO_PLAY);
      play.setType(0);
      // Looks up the motion id for this firing and sends a DO_PLAY message of type 0 with it to
      // Unity as JSON.
      play.setMotionId(NetworkUtils.mAlarmMotionMap.get(mAlarmInfo.firingIndex));
      Log.i(
              TAG,
              "onSceneLoaded: 第"
                      + (mAlarmInfo.firingIndex + 1)
                      + "次闹钟响起，语音ID:"
                      + NetworkUtils.mAlarmMotionMap.get(mAlarmInfo.firingIndex));
      UnityUtils.Instance().sendToUnity(play.toJson());
    }
  }

  /**
   * Asks Unity to switch to the "alarmclock" scene; runs on SCENE_READY and again on each new
   * intent.
   */
  private void sendChangeScene() {
    UAMessageChangeScene changeScene = new UAMessageChangeScene();
    changeScene.setMsgID(UAMessageIDS.SCENE_SWITCH);
    changeScene.setSceneName("alarmclock");
    UnityUtils.Instance().sendToUnity(changeScene.toJson());
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Unity must receive configuration changes to redraw its view.
    mUnityPlayer.configurationChanged(newConfig);
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Forwarded to Unity on every focus change.
    mUnityPlayer.windowFocusChanged(hasFocus);
  }

  /**
   * Sends message 6 with the alarm Bundle, then unregisters the receiver, abandons audio focus and
   * drops the ringtone references before destroying the Unity player.
   */
  protected void onDestroy() {
    Log.d(TAG, "onDestroy");

    Message msg = Message.obtain(null, 6);
    Bundle b = mAlarmInfo.toBundle();
    msg.setData(b);
    try {
      if (mServiceMessenger != null) {
        mServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    this.unregisterReceiver(screenOffReceiver);
    if (mScreenHelper != null) {
      mScreenHelper.abandonFocus();
    }
    if (mBgmRingtone != null) {
      mBgmRingtone = null;
    }
    if (mSpeechRingtone != null) {
      mSpeechRingtone = null;
    }
    mUnityPlayer.destroy();
    super.onDestroy();
  }

  /**
   * Pauses Unity, stops vibration and both sounds, and cancels the timeout, so each resume starts
   * a fresh full timeout. The volume ramp is not stopped here.
   */
  protected void onPause() {
    UnityPlayerScene.pause(mUnityPlayer);
    if (mAlarmInfo.vibrate) {
      mVibrator.cancel();
    }
    if (mBgmRingtone != null && mBgmRingtone.isPlaying()) {
      Log.i(TAG, "onPause: mBgmRingtone.stop");
      mBgmRingtone.stop();
    }
    if (mSpeechRingtone != null && mSpeechRingtone.isPlaying()) {
      Log.i(TAG, "onPause: mSpeechRingtone.stop");
      mSpeechRingtone.stop();
    }
    mainHandler.removeCallbacks(timeoutRunnable);
    Log.d(TAG, "onPause");
    super.onPause();
    Drawable drawable = mSlideImage.getDrawable();
    if (drawable instanceof Animatable) {
      ((Animatable) drawable).stop();
    }
  }

  /**
   * Restarts vibration and the tone, but not the speech.
   */
  protected void onResume() {
    super.onResume();
    if (mAlarmInfo.vibrate) {
      // Waits 1000 ms, vibrates 1200 ms, and with repeat index 0 loops the pattern until
      // cancelled.
      mVibrator.vibrate(new long[] {1000, 1200}, 0);
    }
    if (mBgmRingtone != null && !mBgmRingtone.isPlaying()) {
      Log.i(TAG, "onResume: mBgmRingtone.play");
      mBgmRingtone.play();
    }

    if (this.mElapsedRealtime == 0) {
      this.mElapsedRealtime = SystemClock.elapsedRealtime();
    }
    // Firing timeout is given in minutes
    mainHandler.postDelayed(
            timeoutRunnable, mAlarmInfo.firingTimeout * 60 * 1000);
    UnityPlayerScene.resume(mUnityPlayer);
    // Covers the case where the cover was already hidden before a pause, so it is faded out again
    // on each resume.
    if (mForegroundShown) {
      fadeOut(mBootForeground, 200);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setShowWhenLocked(true);
    }

    Drawable drawable = mSlideImage.getDrawable();
    if (drawable instanceof Animatable) {
      ((Animatable) drawable).start();
    }
  }

  /**
   * Releases the wake lock only when the activity is finishing, not on an ordinary stop.
   */
  protected void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
    if (isFinishing()) {
      releaseWakeLock();
    }
  }

  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Forwards to Unity's lowMemory only for level 15; other levels only reach the superclass.
    if (level == 15) {
      mUnityPlayer.lowMemory();
    }
  }

  public void onLowMemory() {
    super.onLowMemory();
    mUnityPlayer.lowMemory();
  }

  /**
   * Ends the alarm when the screen turns off, the same way a volume key does: snooze when
   * keySettings is 0, dismiss otherwise.
   */
  class ScreenOffReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        int keySettings = mAlarmInfo.keySettings;
        if (keySettings == 0) {
          snoozeAlarm();
        } else {
          dismissAlarm();
        }
      }
    }
  }

  /**
   * Keeps the screen on, shows the activity over the lock screen and turns the screen on. It asks
   * to dismiss the keyguard only when it is not secure, and makes the system bars transparent.
   */
  private void setupWindowFlags() {
    Window window = getWindow();
    window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setShowWhenLocked(true);
    setTurnScreenOn(true);
    KeyguardManager keyguardManager =
            (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if (!keyguardManager.isKeyguardSecure()) keyguardManager.requestDismissKeyguard(this, null);

    window.setStatusBarColor(0x00000000);
    window.setNavigationBarColor(0x00000000);
  }

  /**
   * Sticky immersive mode hides the status and navigation bars, and they hide again after the user
   * swipes them in.
   */
  private void enableImmersiveMode() {
    final Window window = this.getWindow();
    final View decorView = window.getDecorView();
    final int systemUiVisibility =
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    decorView.setSystemUiVisibility(systemUiVisibility);
  }

  /**
   * Clears the field after release so a second call does nothing.
   */
  private void releaseWakeLock() {
    if (mWakeLock != null) {
      mWakeLock.release();
      mWakeLock = null;
    }
  }

  /**
   * The isFinishing guard means a drag that keeps crossing the threshold, or any second trigger,
   * sends only one dismiss. It sends message 3, cancels the timeout and finishes.
   */
  private void dismissAlarm() {
    if (isFinishing()) {
      return;
    }
    Log.d(TAG, "exit");

    if (mServiceMessenger != null) {
      Message msg = Message.obtain(null, 3);
      Bundle b = mAlarmInfo.toBundle();
      msg.setData(b);
      try {
        if (mServiceMessenger != null) {
          mServiceMessenger.send(msg);
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    mainHandler.removeCallbacks(timeoutRunnable);
    finish();
  }

  /**
   * Same flow as dismissAlarm but sends message 2, and guarded the same way against repeat
   * triggers.
   */
  private void snoozeAlarm() {
    if (isFinishing()) {
      return;
    }
    Log.d(TAG, "repeat");

    if (mServiceMessenger != null) {
      Message msg = Message.obtain(null, 2);
      Bundle b = mAlarmInfo.toBundle();
      msg.setData(b);
      try {
        if (mServiceMessenger != null) {
          mServiceMessenger.send(msg);
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    mainHandler.removeCallbacks(timeoutRunnable);
    finish();
  }

  /**
   * When the firing timeout expires, it snoozes while the firing index is below the snooze count
   * and dismisses otherwise; with snoozeCount 3, firings 0 to 2 snooze and firing 3 dismisses.
   */
  private Runnable timeoutRunnable =
          new Runnable() {
            public void run() {
              Log.d(TAG, "time out");
              int firingIndex = mAlarmInfo.firingIndex;
              int snoozeCount = mAlarmInfo.snoozeCount;
              if (firingIndex < snoozeCount) {
                snoozeAlarm();
              } else {
                dismissAlarm();
              }
            }
          };
}
