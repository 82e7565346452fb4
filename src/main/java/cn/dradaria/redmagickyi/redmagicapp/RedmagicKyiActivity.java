/*
 * Hosts a Unity player view in a landscape fragment host and reacts to the JSON messages Unity
 * sends through OnUnityMessage. Each message is pre-parsed, then handleUnityMessage routes it by
 * msgID. Screenshot paths go to the media scanner, motion, audio and background lists go into the
 * local database, touch events drive friendliness updates and a head-touch exit sequence, and
 * model and scene events set up the home page, volumes and bundle path. Lifecycle callbacks are
 * forwarded to the shared player held in UnityPlayerScene, which a permission manager pauses and
 * resumes while runtime permissions are requested. Static PreferenceHelper flags carry
 * location-prompt state between the dialog, the permission result and onResume.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.db.BackgroundMotionDao;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.permission.PermissionManager;
import cn.dradaria.redmagickyi.unity.ProxyUnityPlayer;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.UAMessagePreParser;
import cn.dradaria.redmagickyi.unity.UnityAudioManager;
import cn.dradaria.redmagickyi.unity.UnityPlayerScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessageBase;
import cn.dradaria.redmagickyi.unity.messages.UAMessageBundleUpdate;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChangeScene;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.util.ExitEffectManager;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.TouchEffectOverlay;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.WebViewHelper;

import com.nubia.androidforunity.UnityToAndroidCallback;
import com.nubia.androidforunity.UnityUtils;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.talletia.weather.sdk.model.api.GetWeatherWorker;

import java.io.IOException;
import java.io.StringReader;

/**
 * Receives touches on the Unity view, messages from Unity through the callback interface, and
 * Unity player lifecycle events.
 */
public class RedmagicKyiActivity extends FragmentActivity
        implements View.OnTouchListener, UnityToAndroidCallback, IUnityPlayerLifecycleEvents
{
    private final static String TAG = "RedmagicKyiActivity";
    private ViewGroup unityContainer;
    /**
     * Set only by performFinish; onResume and onStop check it and call finish(), so leaving
     * happens after the task has moved to the back.
     */
    private boolean finishing;
    /**
     * Null until the first model-loaded message calls showHomeFragment. Several methods check for
     * null, but updateFriendness and resolveFragmentManager(false) expect a page to exist already.
     */
    private BaseFragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Shared instance used both to register this activity as the Unity listener and to send JSON
     * back to Unity.
     */
    private UnityUtils unityUtils = UnityUtils.Instance();
    private String fragmentTag;
    /**
     * Created in onCreate with the opened database; the list parsers write one row per parsed item
     * through it.
     */
    private BackgroundMotionDao motionController;
    private String defaultSceneName = "gamespace";
    private PermissionManager permissionHelper;
    /**
     * Number of head touches in a row. A touch on another counted part resets it, and every third
     * head touch arms the exit sequence.
     */
    private int consecutiveHeadTouches = 0;

    /**
     * Builds the dialog on the UI thread because the caller runs while a Unity message is being
     * handled.
     */
    private void showLocationPermissionDialog(Context context, final boolean hasLocationPermission, final boolean isGpsEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BgLocationPermissionDialog dialog = new BgLocationPermissionDialog(RedmagicKyiActivity.this, hasLocationPermission, isGpsEnable, new BgLocationPermissionDialog.OnPermissionDialogListener() {
                    @Override
                    public void onDismissed(boolean needAuth) {
                        // Nothing happens unless the dialog reports that authorisation is needed.
                        if (needAuth) {
                            // When a rationale should be shown, app settings are opened and
                            // sTestMode is set, so onResume re-checks location on return.
                            // Otherwise fine location is requested with code 3001, which
                            // onRequestPermissionsResult handles itself.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                PreferenceHelper.sTestMode = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } else {
                                PreferenceHelper.sTestMode = false;
                                requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                }, 3001);
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Passed as ufType for audio lists, so audio rows are stored with type 0 unless an item's own
     * type is non-zero.
     */
    private final int defaultValue = 0;

    /**
     * A first pass reads only msgID, sceneName and path, and skips every other value; sceneName is
     * only logged. Cases that return end here. SCENE_CAPTURE and BG_LIST break out of the switch
     * and continue to handleBackgroundMessage, which parses the same string again from the start.
     */
    private void handleUnityMessage(String msg) throws IOException {
        UAMessageBase base = new UAMessageBase();
        JsonReader reader = new JsonReader(new StringReader(msg));
        String path = "";
        reader.beginObject();
        // If the message has no msgID key, the switch runs on MESSAGE_DEFAULT.
        int msgID = UAMessageIDS.MESSAGE_DEFAULT;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("msgID")) {
                // A non-numeric msgID makes nextInt throw; the exception reaches OnUnityMessage,
                // which only prints it.
                msgID = reader.nextInt();
                base.setMsgID(msgID);
                Log.i(TAG, "parseMessageFromUnity: msgID " + msgID);

            } else if (name.equals("sceneName")) {
                String scene = reader.nextString();
                Log.i(TAG, "parseMessageFromUnity: sceneName " + scene);

            } else if (name.equals("path")) {
                path = reader.nextString();
                Log.i(TAG, "parseMessageFromUnity: path " + path);

            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        switch (msgID) {
            case UAMessageIDS.SCENE_CAPTURE:
                // Scanning the saved screenshot path makes it visible to the media store. The
                // toast is posted to the UI thread because the scan callback is not guaranteed to
                // run there.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[] {
                                path
                        }, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String photoPath, final Uri uri) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.makeToast(getApplicationContext(),
                                                "截图保存路径为：" + photoPath, Toast.LENGTH_SHORT).show();
                                        Log.i(TAG, "Takeshot.onScanCompleted: " + photoPath + ":" + uri);
                                    }
                                });
                            }
                        });
                break;
            case UAMessageIDS.BG_LIST:
                break;
            case UAMessageIDS.AUDIO_LIST:
                // Audio lists default to row type 0 and motion lists to type 1; in both, an item
                // whose own type is non-zero is stored as type 2.
                this.parseMotionMessage(msg, defaultValue);
                return;
            case UAMessageIDS.MOTION_LIST:
                this.parseMotionMessage(msg, 1);
                return;
            case UAMessageIDS.MODEL_LOADED:
                // currentFragment is replaced synchronously inside showHomeFragment, so onPageLoad
                // below reaches the new page even though its transaction commits later.
                showHomeFragment();
                // Location is prompted only on the first use of the day or while sDebugEnabled is
                // set, and only with a network connection.
                if ((PreferenceHelper.checkTodayFirstUse(this) || PreferenceHelper.sDebugEnabled) &&
                        NetworkUtils.isNetworkConnected(this)) {
                    boolean hasLocationPermission = PreferenceHelper.hasLocationPermission(this);
                    boolean isGpsEnable = isGpsEnabled();

                    // Missing either the permission or GPS shows the dialog. With both present,
                    // sDebugEnabled becomes true, so later model-loaded messages pass the check
                    // above again regardless of the day.
                    if (!hasLocationPermission || !isGpsEnable) {
                        showLocationPermissionDialog(this, hasLocationPermission, isGpsEnable);
                    } else {
                        PreferenceHelper.sTestMode = false;
                        PreferenceHelper.sDebugEnabled = true;
                        Log.i(TAG, "parseMessageFromUnity: 需要播心情动作");
                    }
                }
                currentFragment.onPageLoad();
                return;
            case UAMessageIDS.SCENE_READY:
                // Saved volumes default to 60 for background music and 100 for effects when never
                // stored. Volumes are applied before mute so the mute state is set last.
                float bgmVolume = PreferenceManager.getDefaultSharedPreferences(this).getFloat("unity_bgm_volume", 60);
                float effectVolume = PreferenceManager.getDefaultSharedPreferences(this).getFloat("unity_audio_volume", 100);
                UnityPlayerScene.adjustVolume(bgmVolume, effectVolume);
                boolean isMuteMode = PreferenceHelper.isMuteMode(this);
                UnityPlayerScene.muteVolume(false, isMuteMode);
                // After audio setup, Unity is told to switch to the "gamespace" scene and then
                // given the stored bundle path, in that order.
                UAMessageChangeScene changeScene = new UAMessageChangeScene();
                changeScene.setMsgID(UAMessageIDS.SCENE_SWITCH);
                changeScene.setSceneName("gamespace");
                unityUtils.sendToUnity(changeScene.toJson());

                String path1 = PreferenceHelper.getBundlePath(this);
                UAMessageBundleUpdate update = new UAMessageBundleUpdate();
                update.setBundlePath(path1);
                update.setMsgID(UAMessageIDS.BUNDLE_UPDATE);
                unityUtils.sendToUnity(update.toJson());
                return;
            case UAMessageIDS.TOUCH_MOTION:
                handleTouchMotion(msg);
                return;
            default:
                return;
        }
        // Reached only by the cases that break out of the switch.
        handleBackgroundMessage(msg);
    }

    private void parseMotionMessage(String msg, int ufType) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(msg));
        // Initial id, so a first data item without an "id" key is stored as 3000.
        int id = 3000;
        double len = 0;
        String name = "";
        reader.beginObject();
        int resSubType = 0;
        while (reader.hasNext()) {
            String token = reader.nextName();
            if (token.equals("msgID")) {
                // The top-level msgID and total are read only to be logged.
                Log.i(TAG, "parseMotion: msgID " + reader.nextInt());
            } else if (token.equals("data")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    name = "";
                    len = 0;
                    resSubType = 0;
                    while (reader.hasNext()) {
                        String item = reader.nextName();
                        if (item.equals("name")) {
                            name = reader.nextString();
                            Log.i(TAG, "parseMotion name:" + name);
                        } else if (item.equals("id")) {
                            id = reader.nextInt();
                            Log.i(TAG, "parseMotion id:" + id);
                        } else if (item.equals("length")) {
                            len = reader.nextDouble();
                            Log.i(TAG, "parseMotion length:" + len);
                        } else if (item.equals("type")) {
                            resSubType = reader.nextInt();
                            Log.i(TAG, "parseMotion resSubType:" + resSubType);
                            // Normalises any non-zero type to 1; at insert time only whether it is
                            // zero matters.
                            if (resSubType == 0) {
                                resSubType = 0;
                            } else {
                                resSubType = 1;
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                    // Each item starts with name "", length 0 and type 0; only id carries over
                    // from the previous item. With data [{id:5,type:1},{id:6}], the first row
                    // gets type 2 and the second the caller's ufType.
                    this.motionController.insertMotion(id, (resSubType != 0) ? 2 : ufType, name, len);
                    reader.endObject();
                }
                reader.endArray();
            } else if (token.equals("total")) {
                Log.i(TAG, "parseMotion: total " + reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Missing keys leave soundId 0, friendValue 0, length 0 and part "xiong_001". The page hears
     * about every touch message, but tracking, the head counter and friendliness need the scene to
     * be touchable and a positive length.
     */
    private void handleTouchMotion(String msg) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(msg));
        int touchSoundId = 0;
        int friendValue = 0;
        double len = 0;
        String partName = "xiong_001";
        reader.beginObject();
        while (reader.hasNext()) {
            String token = reader.nextName();
            if (token.equals("touchMotionId")) {
                Log.i(TAG, "parseTouchMotion: touchMotionId " + reader.nextInt());
                continue;
            } else if (token.equals("soundId")) {
                touchSoundId = reader.nextInt();
                Log.i(TAG, "parseTouchMotion: touchSoundId " + touchSoundId);
            } else if (token.equals("partName")) {
                partName = reader.nextString();
                Log.i(TAG, "parseTouchMotion: partName " + partName);
            } else if (token.equals("friendValue")) {
                friendValue = reader.nextInt();
                Log.i(TAG, "parseTouchMotion: friendValue " + friendValue);
            } else if (token.equals("length")) {
                len = reader.nextDouble();
                Log.i(TAG, "parseTouchMotion: length " + len);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Called even when the scene is untouchable or the length is 0.
        if (this.currentFragment != null) {
            this.currentFragment.onPageChanged(touchSoundId);
        }
        // A missing "length" key leaves 0, so such touches change no counters and send no updates.
        if (!UnityPlayerScene.mUnTouchable && len > 0) {
            reportMoraInteraction(partName);
            // Parts with these prefixes are still tracked above but neither change the head streak
            // nor send friendliness, so they do not break a run of head touches.
            if (partName.startsWith("dai_") || partName.startsWith("emo_") || partName.startsWith("nao_") ){
                Log.i(TAG, "parseTouchMotion: 不用显示好感度");
            } else {
                if (partName.startsWith("tou_")) {
                    consecutiveHeadTouches++;
                    Log.i(TAG, "parseTouchMotion: 触摸头部 " + consecutiveHeadTouches);
                    // For example, touches tou, tou, tou reach 3 and arm the exit; tou, tou,
                    // xiong, tou resets at xiong and ends at 1. The counter keeps growing until
                    // onEnd resets it, so a sixth head touch would register a second callback.
                    if (consecutiveHeadTouches % 3 == 0) {
                        Log.i(TAG, "parseTouchMotion: 连续三次触摸头部 " + consecutiveHeadTouches);
                        // Once the current voice line has finished, play the exit effect and leave.
                        final ExitEffectManager effectManager = new ExitEffectManager(this);
                        // The callback removes itself on completion or on stop, so it fires for at
                        // most one playback; a stopped line cancels the exit instead of triggering
                        // it.
                        UnityPlayerScene.registAudioCallback(new UnityAudioManager.OnAudioCallback() {
                            @Override
                            public void onAudioPlayBegin(final int sceneId, MediaPlayer mediaPlayer) {}

                            @Override
                            public void onAudioPlayComplete(int sceneId, MediaPlayer mediaPlayer) {
                                effectManager.play(new ExitEffectManager.ExitEffectListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onEnd() {
                                        // The streak is cleared only once the effect ends, right
                                        // before leaving through performFinish.
                                        consecutiveHeadTouches = 0;
                                        performFinish();
                                    }
                                });

                                // Here this is the anonymous callback, not the activity.
                                UnityPlayerScene.unregistAudioCallback(this);
                            }

                            @Override
                            public void onAudioPlayPause(int sceneId, MediaPlayer mediaPlayer) {

                            }

                            @Override
                            public void onAudioPlayResume(int sceneId, MediaPlayer mediaPlayer) {

                            }

                            @Override
                            public void onAudioPlayStop(int sceneId, MediaPlayer mediaPlayer) {
                            UnityPlayerScene.unregistAudioCallback(this);
                            }
                        });
                    }
                } else {
                    consecutiveHeadTouches = 0;
                    Log.i(TAG, "parseTouchMotion: 非头部动作 " + consecutiveHeadTouches + " touchPartName " + partName);
                }
                // No friendliness value is sent while a bundle or version upgrade is flagged.
                if (!PreferenceHelper.isBundleUpgrade(this) && !PreferenceHelper.isVersionUpgrade(this)) {
                    updateFriendness(partName, friendValue);
                }
            }
        }
    }

    /**
     * Re-parses the whole message, storing one background row per data item.
     */
    private void handleBackgroundMessage(String msg) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(msg));
        int id = 3000;
        String name = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String token = reader.nextName();
            if (token.equals("msgID")) {
                Log.i(TAG, "parseBG: msgID " + reader.nextInt());
            } else if (token.equals("data")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String item = reader.nextName();
                        if (item.equals("name")) {
                            name = reader.nextString();
                            Log.i(TAG, "parseBG name:" + name);
                        } else if (item.equals("id")) {
                            id = reader.nextInt();
                            Log.i(TAG, "parseBG id:" + id);
                        } else {
                            reader.skipValue();
                        }
                    }
                    // A background item without "id" or "name" reuses the previous item's
                    // values, or 3000 and "" for the first item.
                    this.motionController.insertBackground(id, name);
                    reader.endObject();
                }
                reader.endArray();
            } else if (token.equals("total")) {
                Log.i(TAG, "parseBG: total " + reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // After the rows are stored, the page is told the data is ready, but only if it is the
        // home page type.
        if (currentFragment instanceof GameSpaceFragment2) {
            currentFragment.onPageReady();
        }
    }

    /**
     * Maps the text before the first underscore to an event label. For example, "tou_003" gives
     * "tou" and "mora_touch_tou"; unknown prefixes such as "dai" send nothing. A name without an
     * underscore is used whole.
     */
    private void reportMoraInteraction(String touchPartName) {
        if (touchPartName != null) {
            String partName = null;
            String name = touchPartName.split("_")[0];
            switch (name) {
                case "tou":
                    partName = "mora_touch_tou";
                    break;
                case "xiong":
                    partName = "mora_touch_xiong";
                    break;
                case "fu":
                    partName = "mora_touch_fu";
                    break;
                case "shou":
                    partName = "mora_touch_shou";
                    break;
                case "tui":
                    partName = "mora_touch_tui";
                    break;
                default:
                    break;
            }
            if (partName != null) {
                EventTracker.getInstance().trackEvent(getPackageName(), "mora_interaction_action", partName, "yes");
            }
        }
    }

    /**
     * 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; it is applied again in onNewIntent.
     */
    private void setLandscapeOrientation() {
        setRequestedOrientation(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(1);
        // Saved fragments are not restored: the pages are built with this activity and their page
        // switcher, and the home page comes again with Unity's 2007.
        super.onCreate(null);
        // finish() does not return here; the rest of onCreate still runs and the activity closes
        // afterwards.
        if (isInMultiWindowMode()) {
            try {
                // The toast uses the docking-failure text from the system UI package's own
                // resources; if that package is not found, only a log line is written.
                Context context = createPackageContext("com.android.systemui", 3);
                int id = context.getResources().getIdentifier("dock_non_resizeble_failed_to_dock_text", "string",
                        context.getPackageName());
                ToastUtils.makeToast(this, context.getResources().getString(id), Toast.LENGTH_SHORT).show();
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "NameNotfoundException", e);
            }
            finish();
        }
        // The possibly rewritten "unity" extra is put back into the intent before the player is
        // created.
        String filterExtra = filterUnityExtra(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", filterExtra);
        setLandscapeOrientation();
        setContentView(R.layout.app_base);
        unityUtils.setUnityToAndroidListen(this);
        // On first initialisation the stored data is reset, and sDebugEnabled makes the first
        // model load prompt for location whatever the day.
        if (PreferenceHelper.initApplicationData(this)) {
            PreferenceHelper.sDebugEnabled = true;
            DatabaseManager.getInstance().getHelper().resetData();
        }
        // The helper's onCreate runs on every launch against the opened database.
        DatabaseManager.getInstance().getHelper().onCreate(DatabaseManager.getInstance().openDatabase());
        GetWeatherWorker.self().init(this);
        AccountManager2.INSTANCE.loadFromStore(this);
        // The player is stored in a static shared by the lifecycle forwards below, so it must
        // exist before any of them runs.
        UnityPlayerScene.mUnityPlayer = new ProxyUnityPlayer(this, this);
        unityContainer = (ViewGroup) findViewById(R.id.unityview);
        unityContainer.addView(UnityPlayerScene.mUnityPlayer.getView());
        // Touches on the player go to onTouch, which can swallow them.
        UnityPlayerScene.mUnityPlayer.setOnTouchListener(this);
        UnityPlayerScene.mUnityPlayer.requestFocus();
        fragmentManager = getSupportFragmentManager();
        motionController = new BackgroundMotionDao(this, DatabaseManager.getInstance().openDatabase());
        // Unity is paused while permissions are requested and resumed when they are already
        // granted. If the flow finishes without the required permissions, a toast is shown and the
        // activity closes.
        permissionHelper = new PermissionManager(0, new PermissionManager.PermissionCallback() {
            @Override
            public void onRequesting() {
                UnityPlayerScene.pause(UnityPlayerScene.mUnityPlayer);
            }

            @Override
            public void onAlreadyGranted() {
                UnityPlayerScene.resume(UnityPlayerScene.mUnityPlayer);
            }

            @Override
            public void onFinished() {
                ToastUtils.makeToast(RedmagicKyiActivity.this,
                        R.string.permission_missing_required, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        WebViewHelper.preloadWebView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only when the current page is the home page type.
        if (currentFragment != null && currentFragment instanceof GameSpaceFragment2) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + requestCode + ":" + resultCode);
        // Only logs; no state changes on this result.
        if (requestCode == 3000 && resultCode == 0) {
            Log.i(TAG, "onActivityResult: login success");
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // The touch overlay is hidden whenever another activity is started for a result.
        TouchEffectOverlay.getInstance(this).hide();
    }

    /**
     * Code 3001 comes from the location dialog; any other code belongs to the permission manager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3001) {
            // An interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // sTestMode makes the next onResume check GPS now that location is granted.
                PreferenceHelper.sTestMode = true;
            } else if (grantResults.length > 0 &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The system will no longer ask, so the user goes to app settings instead.
                PreferenceHelper.sTestMode = true;
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
        } else {
            permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns the extra unchanged; being protected, a subclass can override it to rewrite the
     * "unity" extra before onCreate stores it back.
     */
    protected String filterUnityExtra(String msg) {
        return msg;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // setIntent makes later getIntent calls see the new intent before it is passed to the
        // player.
        setIntent(intent);
        UnityPlayerScene.mUnityPlayer.newIntent(intent);
        setLandscapeOrientation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume begin");
        super.onResume();
        // finish() does not return early, so the checks below still run once more.
        if (finishing) {
            finish();
        }
        permissionHelper.startPermissionCheck(this);
        Log.d(TAG, "onResume requestPermission done");
        if (!permissionHelper.hasMissingPermissions(this)) {
            Log.d(TAG, "onResume HasAllPermissionOfRuntime");
            UnityPlayerScene.resume(UnityPlayerScene.mUnityPlayer);
            // sTestMode is set by the dialog and permission flows before leaving for settings. On
            // return with location granted, GPS on calls onPagePause on the page, while GPS off
            // opens location settings.
            if (currentFragment != null && PreferenceHelper.sTestMode) {
                PreferenceHelper.sTestMode = false;
                if (PreferenceHelper.hasLocationPermission(this)) {
                    boolean isEnableGPS = isGpsEnabled();
                    if (isEnableGPS) {
                        currentFragment.onPagePause();
                    } else {
                        // promptLocationSettings returns true only the first time, keeping
                        // sTestMode set so the next resume checks again; after that it returns
                        // false and the flag stays cleared.
                        PreferenceHelper.sTestMode = promptLocationSettings();
                    }
                }
            }
        }
        // Unity is told the window has focus on every resume, whether or not permissions are
        // complete.
        UnityPlayerScene.mUnityPlayer.windowFocusChanged(true);
        Log.d(TAG, "onResume end");
    }

    /**
     * Only the GPS provider counts; network-based location is not considered.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean promptLocationSettings() {
        // sForceLogin lets this open the location settings only once while it stays set.
        if (!PreferenceHelper.sForceLogin) {
            PreferenceHelper.sForceLogin = true;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop, isFinishing = " + isFinishing() + ", isPerformFinish = " + finishing);
        // Second place where a pending performFinish turns into a real finish().
        if (finishing) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause begin");
        super.onPause();
        // Saves today's date on every pause, as performFinish also does, before pausing Unity.
        PreferenceHelper.saveTodayDate(this);
        UnityPlayerScene.pause(UnityPlayerScene.mUnityPlayer);
        Log.d(TAG, "onPause end");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL; other trim levels are ignored.
        if (level == 15) {
            UnityPlayerScene.mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        UnityPlayerScene.mUnityPlayer.lowMemory();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy begin");
        // The player is destroyed before the activity's own teardown.
        UnityPlayerScene.mUnityPlayer.destroy();
        super.onDestroy();
        Log.d(TAG, "onDestroy end");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged begin");
        super.onWindowFocusChanged(hasFocus);
        UnityPlayerScene.mUnityPlayer.windowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged end");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events go straight to the player; all others use normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return UnityPlayerScene.mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UnityPlayerScene.mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void OnUnityMessage(final String msg) {
        Log.i(TAG, "OnUnityMessage: " + msg);
        try {
            // Any exception from pre-parsing or handling, including malformed JSON, is caught and
            // printed, so a bad message is dropped without affecting the activity.
            String filterMsg = UAMessagePreParser.parseMessageFromUnity(msg);
            handleUnityMessage(filterMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == UnityPlayerScene.mUnityPlayer) {
            // Returning true while the scene is untouchable consumes the event, so the player view
            // does not handle it.
            return UnityPlayerScene.mUnTouchable;
        }
        return false;
    }

    /**
     * true returns the activity's manager; false returns the current page's child manager and
     * needs a page to exist.
     */
    public FragmentManager resolveFragmentManager(boolean application) {
        if (application) {
            return this.fragmentManager;
        }
        return currentFragment.getChildFragmentManager();
    }

    private void showHomeFragment() {
        // The old page is captured so it can be removed in the same transaction that adds the new
        // one.
        final BaseFragment previous = this.currentFragment;
        currentFragment = new GameSpaceFragment2();
        final BaseFragment home = currentFragment;
        // 2007 arrives on Unity's thread; the transaction runs on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction;
                transaction = fragmentManager.beginTransaction();
                if (previous != null) {
                    transaction.remove(previous);
                }
                transaction.setCustomAnimations(R.anim.in_alpha, R.anim.out_alpha);
                transaction.add(R.id.layout_base, home, fragmentTag);
                transaction.commit();
            }
        });
        // Runs right away on the calling thread, before the posted transaction has committed.
        currentFragment.onPageShown();
    }

    @Override
    public void onBackPressed() {
        // A page can claim the back press; otherwise the activity leaves through performFinish
        // instead of finishing directly.
        if (currentFragment == null || !currentFragment.isBackIntercepted()) {
            Log.d(TAG, "onBackPressed");
            performFinish();
        }
    }

    public void updateFriendness(String partName, int friendValue) {
        // Sends the login state and the current page's contextHolder, so a page must already
        // exist.
        NetworkUtils.updateFriendnessValue(this, PreferenceHelper.isLoggedIn(this), partName, friendValue,
                currentFragment.contextHolder);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (currentFragment != null) {
            // Once a page exists, the overlay sees every touch before normal dispatch; the return
            // value is always the default dispatch result.
            TouchEffectOverlay.getInstance(this).onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onUnityPlayerQuitted() {

    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Unloading the player sends the task to the back without finishing the activity.
        moveTaskToBack(true);
    }

    /**
     * Does not call finish(). It records the date, sets finishing and moves the task back; the
     * resulting onStop, or a later onResume, then finishes the activity.
     */
    private void performFinish() {
        Log.d(TAG, "performFinish");
        PreferenceHelper.saveTodayDate(this);
        finishing = true;
        moveTaskToBack(true);
    }
}
