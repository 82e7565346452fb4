/*
 * Full-screen charging screen that hosts a Unity player, shows the battery percentage in gradient
 * text with a clock, and tells Unity the charge type. onCreate gives up at once if the secure
 * setting fullscreen_firing_state is nonzero. Otherwise it builds the views, reads the "index" and
 * binder "client" extras, registers a callback with the remote client, creates the Unity player
 * and starts the battery observer. Unity messages report scene readiness, which triggers the
 * "powercharge" scene request, and model loading, which fades the foreground cover.
 * ChargeUiHandler runs the charge-type, percentage and clock updates. A touch release, a stop
 * broadcast, a remote performAction or the firing setting all close the screen through finish().
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.battery.BatteryCapacityObserverManager;
import cn.dradaria.redmagickyi.battery.CapacityObserver;
import cn.dradaria.redmagickyi.util.SettingsAccess;
import cn.dradaria.charge.aidl.ClientInterface;
import cn.dradaria.charge.aidl.ServiceInterface;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.UAMessagePreParser;
import cn.dradaria.redmagickyi.unity.UnityPlayerScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChangeScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChargeType;

import com.nubia.androidforunity.UnityToAndroidCallback;
import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Android Activity class for Unity Player
 */
public class PowerChargeActivity extends FragmentActivity implements UnityToAndroidCallback,
        IUnityPlayerLifecycleEvents {
    private static final String TAG = "PowerChargeActivity";
    /**
     * Set only when Unity reports SCENE_READY; until then finish() falls back to the plain
     * Activity finish.
     */
    private boolean unityReady;
    private boolean stopped;
    /**
     * Set once finish() begins its teardown; it makes later finish calls no-ops and makes touches,
     * onPause, onStop and onDestroy skip their own work.
     */
    private boolean finishing;
    /**
     * Set on the first finish call, even before Unity is ready; it blocks later scene requests,
     * the cover fade and all handler updates.
     */
    private boolean finishRequested;
    /**
     * Stays -1 until the battery observer reports a type; the handler maps 0, 1 and 2 to icons.
     */
    private int chargeType = -1;
    private UnityPlayer unityPlayer;
    private ViewGroup unityContainer;
    private ViewGroup rootLayout;
    private ImageView chargeTipsIcon;
    private TextView capacityText;
    private TextView timeText;
    private BatteryCapacityObserverManager batteryMonitor;
    private ChargeUiHandler uiHandler;
    private View powerBootForeground;
    /**
     * True once Unity has loaded its model; from then on each focus gain replays the cover fade.
     */
    private boolean tipsShown;
    private FiringStateObserver firingObserver;

    /**
     * Null when the launching intent had no "index"; in that case any stop broadcast or
     * performAction reason closes the screen.
     */
    private Integer startKyiIndex;
    private ClientInterface kyiClient;
    private ServiceInterface kyiCallback;

    /**
     * Does nothing unless the view is VISIBLE. The alpha animation only draws 1 to 0 over period
     * ms; the view is actually hidden by setting it GONE when the animation ends.
     */
    public static void fadeOut(View v, long period) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }

        AlphaAnimation animation = new AlphaAnimation(1,0);
        animation.setDuration(period);
        v.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Reads one top-level JSON object, acts only on its "msgID" key and skips every other key.
     * Malformed input makes the reader throw, and OnUnityMessage catches the exception.
     */
    private void handleUnityMessage(String message) throws IOException {
        // Handle Message
        JsonReader reader = new JsonReader(new StringReader(message));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("msgID")) {
                int msgID = reader.nextInt();
                if (msgID == UAMessageIDS.SCENE_READY) {
                    unityReady = true;
                    if (!finishRequested) {
                        // The scene request is repeated here because one sent from onCreate can
                        // come before Unity has reported ready.
                        sendChangeScene();
                    }
                } else if (msgID == UAMessageIDS.MODEL_LOADED) {
                    if (!finishRequested) {
                        // Posted to the UI thread because it touches views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tipsShown = true;
                                fadeOut(powerBootForeground, 2200);
                            }
                        });
                    }
                }
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Asks Unity to switch to the "powercharge" scene. It is sent from onCreate, from onNewIntent
     * and again on SCENE_READY.
     */
    private void sendChangeScene() {
        UAMessageChangeScene m = new UAMessageChangeScene();
        m.setMsgID(UAMessageIDS.SCENE_SWITCH);
        m.setSceneName("powercharge");
        UnityUtils.Instance().sendToUnity(m.toJson());
    }

    private void initViews() {
        rootLayout = findViewById(R.id.layout_root);
        chargeTipsIcon = rootLayout.findViewById(R.id.img_charge_tips);
        capacityText = rootLayout.findViewById(R.id.tv_battery_capacity);
        capacityText.setTypeface(RedmagickyiApplication.getDigitTypeface());

        // The text's measured height is 0 before layout, so the gradient is built after a layout
        // pass. It runs vertically from the begin color at the top to the end color at the bottom,
        // clamped outside that range.
        capacityText.post(new Runnable() {
            @Override
            public void run() {
                int[] colors = new int[]{
                        getColor(R.color.power_charge_battery_capacity_text_gradient_begin),
                        getColor(R.color.power_charge_battery_capacity_text_gradient_end)};
                float[] positions = new  float[]{0f, 1f};
                LinearGradient shader = new LinearGradient(0, 0, 0,
                        capacityText.getMeasuredHeight(), colors, positions,
                        Shader.TileMode.CLAMP);
                capacityText.getPaint().setShader(shader);
                capacityText.invalidate();
            }
        });
        timeText = rootLayout.findViewById(R.id.tv_time);
        timeText.setTypeface(RedmagickyiApplication.getDigitTypeface());
    }

    /**
     * Restarts the capacity observer (stop, then start) and sends the current chargeType to Unity.
     */
    private void showCharging() {
        rootLayout.setVisibility(View.VISIBLE);
        batteryMonitor.stopObserver();
        batteryMonitor.startObserver();
        sendChargeType();
    }

    private void sendChargeType() {
        UAMessageChargeType m = new UAMessageChargeType();
        m.setMsgID(UAMessageIDS.CHARGE_TYPE);
        m.setType(chargeType);
        UnityUtils.Instance().sendToUnity(m.toJson());

    }

    /**
     * Reads the secure int with a default of 0. Any nonzero value finishes the screen, and the
     * result is returned so onCreate can stop its setup.
     */
    private boolean isFiringNow() {
        boolean firingNow = SettingsAccess.getSecureInt(this, "fullscreen_firing_state", 0) != 0;
        if (firingNow) {
            Log.i(TAG, "firingNow");
            finish();
        }
        return firingNow;
    }

    private void registerFiringObserver() {
        firingObserver = new FiringStateObserver();
        // Watches all of Settings.Secure, descendants included; onChange then filters for the one
        // setting of interest.
        getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, firingObserver);
    }

    private void unregisterFiringObserver() {
        if (firingObserver != null) {
            getContentResolver().unregisterContentObserver(firingObserver);
            firingObserver = null;
        }
    }

    /**
     * Both fields are cleared first, so a new intent without extras drops the values of the
     * previous one. "index" is kept only when present, because getInt would otherwise yield 0.
     */
    private void readIntentExtras() {
        startKyiIndex = null;
        kyiClient = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("index")) {
                startKyiIndex = getIntent().getExtras().getInt("index");
            }

            IBinder client = getIntent().getExtras().getBinder("client");
            if(client != null) {
                kyiClient = ClientInterface.ClientStub.asInterface(client);
            }
        }
        Log.i(TAG, "getAidlClient = " + kyiClient + ", startKyiIndex = " + startKyiIndex);
    }

    /**
     * Created once and reused across onNewIntent. performAction closes the screen when there is no
     * start index or when reason equals it; isEnabled reports true until the screen is stopped.
     */
    private void createKyiCallback() {
        if(kyiCallback == null) {
            kyiCallback = new ServiceInterface.ServiceStub() {
                @Override
                public void performAction(int reason, String reasonStr) {
                    Log.i(TAG, "kyiService:closeKYIWindow reason = " + reason + ", reasonStr = " + reasonStr);
                    if (startKyiIndex == null || startKyiIndex.equals(reason)) {
                        finish();
                    }
                }

                @Override
                public boolean isEnabled() {
                    boolean show = !stopped;
                    Log.i(TAG, "kyiService:isShow = " + show);
                    return show;
                }
            };
        }
        Log.i(TAG, "createAidlService = " + kyiCallback);
    }

    /**
     * The raw Unity message is first unwrapped by the pre-parser. Any failure is logged and
     * dropped, so it never propagates back into the Unity bridge.
     */
    @Override
    public void OnUnityMessage(String message) {
        Log.i(TAG, "OnUnityMessage: "+message);

        try {
            String messageValue = UAMessagePreParser.parseMessageFromUnity(message);
            handleUnityMessage(messageValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "onKey action = " + event.getAction());
        // Only ACTION_MULTIPLE key events go to Unity; all others take the normal dispatch path.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && unityPlayer != null) {
            return unityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouch action = " + event.getAction());
        // While finish teardown runs, every touch is swallowed.
        if (finishing) {
            return true;
        }

        // Any touch release closes the screen; down and move events still reach the views.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, hides the status and navigation bars with sticky immersive
            // mode.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Before Unity is ready, this is an ordinary finish. After that it runs only once: it moves
     * the task back, drops pending handler work, unregisters the receiver, battery observer and
     * firing observer, and stops showing over the lock screen. Whatever fails, the finally block
     * marks the screen stopped and tells the remote client. The method ends by killing this
     * process, so all teardown is done here by hand.
     */
    @Override
    public void finish() {
        Log.i(TAG, "finish begin");
        finishRequested = true;
        if (!unityReady) {
            super.finish();
            return;
        }
        if(finishing) {
            Log.i(TAG, "finishing");
            return;
        }
        Log.i(TAG, "finish begin1");
        finishing = true;
        try {
            moveTaskToBack(true);
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }

            try {
                // Exceptions are ignored here because the receiver may already be gone.
                unregisterReceiver(stopReceiver);
            } catch (Exception e) {
            } finally {
                stopReceiver = null;
            }

            if (batteryMonitor != null) {
                batteryMonitor.stopObserver();
                batteryMonitor.setShowChargeView(false);
                batteryMonitor.stopThread();
            }

            unregisterFiringObserver();

            setShowWhenLocked(false);
        }catch (Exception e){
            Log.e(TAG, "finish error" + e.toString());
        } finally {
            Log.i(TAG, "finish do finally");
            stopped = true;
            notifyKyiHide();
            notifyKyiDestroy();
        }
        Log.i(TAG, "finish end");
        Process.killProcess(Process.myPid());
    }

    @Override
    public File getFilesDir() {
        // Files and preferences go to device-protected storage, which Android makes available
        // before the user first unlocks after boot.
        return createDeviceProtectedStorageContext().getFilesDir();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return createDeviceProtectedStorageContext().getSharedPreferences(name, mode);
    }

    /**
     * Each notify method talks to the remote client only when both client and callback exist, and
     * logs remote failures instead of throwing. This one registers the callback with the client.
     */
    public void notifyKyiCreate() {
        Log.i(TAG, "kyiClient:onCreate, startKyiIndex = " + startKyiIndex);
        if (kyiClient != null && kyiCallback != null) {
            try {
                kyiClient.setServiceCallback(kyiCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyKyiShow() {
        Log.i(TAG, "kyiClient:onShow");
        if (kyiClient != null && kyiCallback != null) {
            try {
                // Showing the screen is reported as onChargeStart.
                kyiClient.onChargeStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyKyiHide() {
        Log.i(TAG, "kyiClient:onHide");
        if (kyiClient != null && kyiCallback != null) {
            try {
                // Hiding or finishing is reported as onChargeStop.
                kyiClient.onChargeStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Teardown is reported through onChargeUpdate; it is called from both finish and onDestroy.
     */
    public void notifyKyiDestroy() {
        Log.i(TAG, "kyiClient:onDistroy");
        if (kyiClient != null && kyiCallback != null) {
            try {
                kyiClient.onChargeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy begin");
        // Cleanup runs here only when finish() has not already done it.
        if (!finishing) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (batteryMonitor != null) {
                batteryMonitor.stopThread();
            }

            try {
                unregisterReceiver(stopReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stopReceiver = null;
            }

            unregisterFiringObserver();

            notifyKyiDestroy();
            if (unityPlayer != null) {
                unityPlayer.destroy();
            }
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy end");
    }

    // Pause Unity
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // While finishing, Unity is not paused and the client gets no hide notice. Otherwise the
        // percentage loop (1) and clock (2) are stopped, and pending charge-type work (0) is left
        // in place.
        if (!finishing) {
            if (unityPlayer != null) {
                UnityPlayerScene.pause(unityPlayer);
            }
            super.onPause();

            notifyKyiHide();
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
        } else {
            super.onPause();
        }
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (unityPlayer != null) {
            UnityPlayerScene.resume(unityPlayer);
        }

        notifyKyiShow();
        // Restarts the percentage loop, whose obj holds the previous tick time, and refreshes the
        // clock at once. onPause removes both loops, so they do not stack.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = System.currentTimeMillis();
        uiHandler.sendMessage(msg);
        uiHandler.sendEmptyMessage(2);
    }

    // Low Memory Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory");
        if (unityPlayer != null) {
            unityPlayer.lowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory " + level);
        // Only the critical trim level is passed to Unity as low memory.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (unityPlayer != null) {
                unityPlayer.lowMemory();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfiguraChanged");
        super.onConfigurationChanged(newConfig);
        if (unityPlayer != null) {
            unityPlayer.configurationChanged(newConfig);
        }
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged focus = " + hasFocus);
        if (tipsShown && hasFocus) {
            // After the model has loaded, every focus gain shows the cover again and fades it out
            // over 2.2 s.
            powerBootForeground.setVisibility(View.VISIBLE);
            fadeOut(powerBootForeground, 2200);
        }
        if (unityPlayer != null){
            unityPlayer.windowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        setShowWhenLocked(true);
        setIntent(intent);
        readIntentExtras();
        createKyiCallback();
        notifyKyiCreate();
        if (unityPlayer != null) {
            unityPlayer.newIntent(intent);
        }
        sendChangeScene();
    }

	@Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When Unity unloads, the task only moves to the back; the Activity is not finished.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        hideSystemUi();

        if (isFiringNow()) {
            // isFiringNow has already called finish, so nothing else is set up.
            return;
        }
        registerFiringObserver();

        setContentView(R.layout.layout_power_charge);
        initViews();
        readIntentExtras();
        createKyiCallback();
        notifyKyiCreate();

        powerBootForeground = findViewById(R.id.power_boot_foreground);

        unityPlayer = new UnityPlayer(this, this);
        unityContainer = findViewById(R.id.unityview);
        unityContainer.addView(unityPlayer.getView());
        if (unityPlayer != null) {
            unityPlayer.requestFocus();
        }

        sendChangeScene();

        uiHandler = new ChargeUiHandler();
        // A type other than -1 replaces any pending message 0, so the icon update and the Unity
        // notice run on the handler.
        batteryMonitor = new BatteryCapacityObserverManager(this, new CapacityObserver.CapacityListener() {
            @Override
            public void onFastChargeChanged(boolean isCharging, int type) {
                Log.i(TAG, "chargeType changed, now is " + type);
                chargeType = type;
                if (type != -1) {
                    uiHandler.removeMessages(0);
                    uiHandler.sendEmptyMessage(0);
                }
            }
        });

        showCharging();

        // Closing on this broadcast is further filtered by the index check in stopReceiver.
        registerReceiver(stopReceiver, new IntentFilter("intent.action.redmagickyi.power.stop"));
        UnityUtils.Instance().setUnityToAndroidListen(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        stopped = false;
        batteryMonitor.setShowChargeView(true);
    }

    @Override
    protected void onStop() {
        // Unless finishing, onStop marks the screen stopped, which makes isEnabled report false,
        // and hides the charge view.
        boolean isFinishing = finishing;
        super.onStop();
        if (!isFinishing) {
            stopped = true;
            batteryMonitor.setShowChargeView(false);
        }
        Log.d(TAG, "onStop");
    }

    /**
     * Created on the main thread with the default constructor, so messages run there. 0 updates
     * the charge type, 1 runs the self-rescheduling percentage loop and 2 runs the per-minute
     * clock. Once a finish is requested, every message is dropped, which also ends both loops.
     */
    class ChargeUiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (finishRequested || finishing) {
                return;
            }

            switch (msg.what) {
                case 0:
                    Log.i(TAG, "update charge type, now chargeType is " + chargeType);
                    // Types outside 0 to 2 leave the icon unchanged but are still sent to Unity.
                    switch (chargeType) {
                        case 0:
                            chargeTipsIcon.setBackground(getDrawable(R.mipmap.power_charge_normal_icon));
                            break;
                        case 1:
                            chargeTipsIcon.setBackground(getDrawable(R.mipmap.power_charge_neo_icon));
                            break;
                        case 2:
                            chargeTipsIcon.setBackground(getDrawable(R.mipmap.power_charge_max_icon));
                            break;
                    }

                    sendChargeType();
                    break;
                case 1:
                    Message newMsg = Message.obtain();
                    newMsg.what = 1;
                    long nextDelayed = 500;
                    String currentTime;
                    if (batteryMonitor.isFastCharging()) {
                        try {
                            // Capacity is divided by 100 as a float: 8537 becomes 85.37 and shows
                            // as "85.37". Any value of 100 or more shows as "100", and an
                            // exception falls back to the integer battery level.
                            float capacity = (float) batteryMonitor.getCapacity() / 100;
                            if (capacity >= 100.f) {
                                currentTime = "100";
                            } else {
                                currentTime = String.format(Locale.ENGLISH, "%.2f", capacity);
                            }
                        } catch (Exception e) {
                            currentTime = batteryMonitor.getBatteryLevel() + "";
                        }
                        long lastCalledTime = (long)msg.obj;
                        long currentCalledTime = System.currentTimeMillis();
                        newMsg.obj = currentCalledTime;
                        // Aims at 16 ms ticks: with a last tick at 1000 and now 1010, the delay is
                        // 6 ms. When not fast charging, the delay stays 500 ms.
                        nextDelayed = 16 + lastCalledTime - currentCalledTime;
                    } else {
                        currentTime = batteryMonitor.getBatteryLevel() + "";
                        newMsg.obj = System.currentTimeMillis();
                    }

                    capacityText.setText(currentTime + "%");

                    // Delays of 3 ms or less, negatives included, run immediately: with now 1014,
                    // 16 + 1000 - 1014 = 2 becomes 0.
                    if (nextDelayed <= 3) {
                        nextDelayed = 0;
                    }

                    sendMessageDelayed(newMsg, nextDelayed);
                    break;
                case 2:
                    Log.i(TAG, "update local time");
                    long now = System.currentTimeMillis();
                    String time = "";
                    SimpleDateFormat simpleDateFormat;
                    boolean is24Hour = DateFormat.is24HourFormat(PowerChargeActivity.this);
                    if (is24Hour) {
                        // Uses the default locale; the 12-hour pattern shows no AM/PM marker.
                        simpleDateFormat = new SimpleDateFormat("HH:mm");
                    } else {
                        simpleDateFormat = new SimpleDateFormat("h:mm");
                    }

                    time = simpleDateFormat.format(new Date(now));

                    timeText.setText(time);

                    // Wakes at the next whole minute: if now % 60000 is 45000, the next update
                    // comes in 15000 ms.
                    long next = 60000 - (now % 60000);
                    sendEmptyMessageDelayed(2, next);
            }
        }
    }

    /**
     * The broadcast's "index" is read only when this screen has a start index. With no start
     * index, any stop broadcast closes it; otherwise the indexes must match, and a broadcast
     * without one never matches.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer receiveKyiIndex = null;
            if (startKyiIndex != null && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("index")) {
                receiveKyiIndex = intent.getExtras().getInt("index");
            }
            Log.i(TAG, "receive stop broadcast, startKyiIndex = " + startKyiIndex + ", receiveKyiIndex = " + receiveKyiIndex);
            if (startKyiIndex == null || startKyiIndex.equals(receiveKyiIndex)) {
                finish();
            }
        }
    };

    /**
     * Its Handler is created on the thread that builds the observer, the main thread in onCreate,
     * so isFiringNow and finish run there.
     */
    private class FiringStateObserver extends ContentObserver {
        public FiringStateObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            List<String> segments = uri.getPathSegments();
            // A secure setting's URI path is "secure/<name>", so the second segment is the setting
            // name checked here.
            if (segments != null && segments.size() > 1 && "fullscreen_firing_state".equals(segments.get(1))) {
                isFiringNow();
            }
        }
    }
}
