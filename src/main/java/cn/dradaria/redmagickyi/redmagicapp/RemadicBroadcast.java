/*
 * Shows a screen where each game from GameConfigs.broadcastConfigs has a row of scenes, and each
 * scene has a preview video and its own switches. initGameData builds two lists that share an
 * index: gameItems.get(i) pairs with sceneItems.get(i). Both are filled from Settings.Secure and
 * Settings.Global before any view is built. Choosing a game replaces the scene adapter, and
 * choosing a scene sends PlaybackHandler a "play" message followed by a "poll progress" message.
 * Toggling a switch writes a Secure setting. SettingsObserver picks that write up, and any outside
 * change, and copies the new value back into the lists.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.database.ContentObserver;
import android.graphics.Outline;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.adapter.GameAdapter;
import cn.dradaria.redmagickyi.adapter.SceneAdapter;
import cn.dradaria.redmagickyi.commonui.owlsysaction.SwitchReporter;
import cn.dradaria.redmagickyi.model.DisplayState;
import cn.dradaria.redmagickyi.model.GamePluginState;
import cn.dradaria.redmagickyi.util.GameConfigs;
import cn.dradaria.redmagickyi.util.SettingsAccess;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemadicBroadcast extends BaseActivity implements View.OnClickListener, GameAdapter.OnGameItemListener, SceneAdapter.OnSceneItemListener {
    private TextView modelNameView;
    private TextView effectView;
    private TextView supportedView;

    private ImageView backButton;

    private RecyclerView gameRecycler;
    private RecyclerView sceneRecycler;
    private VideoView videoView;
    private View videoMaskView;
    private ImageView playButton;

    /**
     * Created in initGameData, so it must not be null before a scene can be clicked; it is cleared
     * in onDestroy and paused in onPause.
     */
    private PlaybackHandler playbackHandler;

    /**
     * Index i here and index i in sceneItems belong to the same broadcast config; scene lookups
     * find the owning game by that shared position.
     */
    private List<GamePluginState> gameItems;
    /**
     * The inner lists are found again by identity (==) in the click and touch callbacks, so they
     * must never be replaced with copies.
     */
    private List<List<DisplayState>> sceneItems;

    private GameAdapter gameAdapter;
    private SceneAdapter sceneAdapter;

    /**
     * Remembered so that the play button can replay the last chosen scene by clicking this row
     * again.
     */
    private View selectedSceneView;

    private RemadicBroadcast.SettingsObserver settingsObserver;

    /**
     * Rounds the corners of targetView and clips its content to them; the radius is in pixels.
     */
    private void applyRoundedOutline(View targetView, final float radius) {
        targetView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // The outline uses the size of the visible part of the view, placed at 0,0. For a
                // visible rect from left 100 to right 500 and top 50 to bottom 275, the outline is
                // 400 by 225.
                Rect selfRect = new Rect(0, 0, rect.right - rect.left - 0, rect.bottom - rect.top - 0);
                outline.setRoundRect(selfRect, radius);
            }
        });
        targetView.setClipToOutline(true);
    }

    private void saveFlag(String key, int value) {
        SettingsAccess.putSecureInt(this, key, value);
    }

    private int loadFlag(String key, int defValue) {
        return SettingsAccess.getSecureInt(this, key, defValue);
    }

    /**
     * Unlike loadFlag, this reads the Global table; it is used only for the per-game plugin-enable
     * keys.
     */
    private int loadEnabledFlag(String key, int defValue) {
        return SettingsAccess.getGlobalInt(this, key, defValue);
    }

    /**
     * Must run before initViews and initSceneList, because both read gameItems and sceneItems and
     * use the handler.
     */
    private void initGameData(){
        playbackHandler = new PlaybackHandler(this);

        gameItems = new ArrayList<>();
        sceneItems = new ArrayList<>();

        List<GameConfigs.BroadcastConfig> broadcastConfigs = GameConfigs.broadcastConfigs;
        for (int i = 0; i < broadcastConfigs.size(); i++) {
            GameConfigs.BroadcastConfig broadcastConfig = broadcastConfigs.get(i);
            GamePluginState gamePluginState = new GamePluginState();
            gamePluginState.setGame(broadcastConfig.getTitle());
            gamePluginState.setLabel(broadcastConfig.getPluginEnableKey());
            // A missing Global value counts as enabled (default 1); only an explicit value other
            // than 1 disables the plugin.
            gamePluginState.setPluginEnabled(loadEnabledFlag(gamePluginState.getLabel(), 1) == 1);
            gamePluginState.setDescription(broadcastConfig.getSettingKey());
            // The per-game switch defaults to off: it is checked only when the Secure value is
            // exactly 1.
            gamePluginState.setChecked(loadFlag(gamePluginState.getDescription(), 0) == 1);
            Log.i("RedmagicBroadcast", "[init game params] " + gamePluginState);
            gameItems.add(gamePluginState);

            GameConfigs.BroadcastConfig.BroadcastScene[] scenes = broadcastConfig.getScenes();
            List<DisplayState> displayStateList = new ArrayList<>();
            for (int index = 0; index < scenes.length; index++) {
                GameConfigs.BroadcastConfig.BroadcastScene scene = scenes[index];
                DisplayState displayState = new DisplayState();
                displayState.setKey(scene.getTitle());
                displayState.setName(scene.getSettingKey());
                displayState.setEnabled(loadFlag(displayState.getName(), 1) == 1);  // open by default
                displayState.setAlias(scene.getVideoPath());
                // The scene's isEnabled value is stored as "locked"; it later becomes arg1 of the
                // play message and controls whether the video plays with voice.
                displayState.setLocked(scene.isEnabled());
                displayStateList.add(displayState);
            }
            // Added in the same iteration as the game item, which keeps both lists the same length
            // and aligned by index.
            sceneItems.add(displayStateList);
        }
    }

    /**
     * Observes whole Settings tables, including descendants, so a change to any key fires
     * onChange; the key is filtered there.
     */
    private void registerSettingsObserver() {
        settingsObserver = new RemadicBroadcast.SettingsObserver();
        getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, settingsObserver);
        getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, settingsObserver);
    }

    private void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Called when a game is picked. It swaps in that game's scene list and then selects the first
     * scene.
     */
    @Override
    public void onItemClick(View view, int index, boolean checked) {
        sceneAdapter = new SceneAdapter(this, sceneItems.get(index));
        sceneAdapter.setListener(this);

        sceneRecycler.setAdapter(sceneAdapter);
        // The click must wait until the RecyclerView has laid out its new children, so it is
        // posted rather than run at once.
        sceneRecycler.scrollToPosition(0);
        sceneRecycler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager manager = (LinearLayoutManager)sceneRecycler.getLayoutManager();
                int first = manager.findFirstVisibleItemPosition();
                // When the first visible position is 0, this is child 0, the view for the first
                // scene.
                View child = sceneRecycler.getLayoutManager().getChildAt(0 - first);
                if (child != null) {
                    child.performClick();
                }
            }
        });
    }

    /**
     * Called when a scene is picked: it stops the old playback and polling, then queues the new
     * video and a new progress poll.
     */
    @Override
    public void onItemClick(View view, List<DisplayState> displayStates, int index, boolean checked) {
        selectedSceneView = view;
        if (playbackHandler != null) {
            // Drops any pending play or progress-poll message, so the poll of the previous scene
            // cannot keep updating after the switch.
            playbackHandler.removeCallbacksAndMessages(null);
        }

        int pos = -1;
        // Walks every game's scene list. It finds the game that owns displayStates and marks the
        // scenes of all other games as not visible, which makes their progress polls stop
        // updating.
        for (int i = 0; i < sceneItems.size(); i++) {
            List<DisplayState> items = sceneItems.get(i);
            if (items == displayStates) {
                pos = i;
            } else {
                for (DisplayState ds : items) {
                    ds.setVisible(false);
                }
            }
        }

        DisplayState displayState = displayStates.get(index);
        Message gameScene = Message.obtain();
        gameScene.what = 1;
        // The scene's locked flag travels as arg1 and becomes the handler's haveVoice; for example
        // a locked scene sends 1 and plays with sound.
        gameScene.arg1 = displayState.isLocked() ? 1 : 0;
        gameScene.obj = displayState.getAlias();
        playbackHandler.sendMessage(gameScene);

        // Sent after the play message on the same handler, so polling starts only once the new
        // video path has been set.
        Message sceneProgress = Message.obtain();
        sceneProgress.what = 2;
        sceneProgress.arg1 = index;
        // pos comes from the identity search above; the scene list passed in must be one of the
        // lists in sceneItems.
        sceneProgress.obj = new Object[] { gameItems.get(pos), displayState };
        playbackHandler.sendMessage(sceneProgress);
    }

    @Override
    public boolean isBlinkSuppressed() {
        return videoView != null && videoView.isPaused();
    }

    @Override
    public boolean onItemTouch(View view, int index, MotionEvent event) {
        GamePluginState gamePluginState = gameItems.get(index);
        if (!gamePluginState.isPluginEnabled()) {
            // Only the ACTION_UP of the gesture shows the toast, so one tap gives one message and
            // not one per move event.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ToastUtils.makeToast(this, getString(R.string.redmagic_broadcast_plugin_disable), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemTouch(View view, List<DisplayState> displayStates, int index, MotionEvent event) {
        int pos = -1;
        for (int i = 0; i < sceneItems.size(); i++) {
            List<DisplayState> items = sceneItems.get(i);
            if (items == displayStates) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            return onItemTouch(view, pos, event);
        }

        return false;
    }

    @Override
    public void onItemCheckedChanged(View view, int index, boolean checked) {
        saveFlag(gameItems.get(index).getDescription(), checked ? 1 : 0);
    }

    @Override
    public boolean onItemSelectRequest(View view, List<DisplayState> displayStates, int index, boolean checked) {
        if (videoView.isPlaying()) {
            videoView.pause();
            return false;
        }

        if (videoView.isPaused()) {
            videoView.start();
            return false;
        }

        // Selection goes ahead only when the video is neither playing nor paused, such as before a
        // first play or after completion.
        return true;
    }

    @Override
    public void onItemCheckedChanged(View view, List<DisplayState> items, int index, boolean checked) {
        saveFlag(items.get(index).getName(), checked ? 1 : 0);
    }

    public void initViews() {
        modelNameView = findViewById(R.id.model_name);
        modelNameView.setTypeface(RedmagickyiApplication.getTitleTypeface());
        effectView = findViewById(R.id.tv_game_effect);
        effectView.setTypeface(RedmagickyiApplication.getTitleTypeface());
        supportedView = findViewById(R.id.tv_game_supported);
        supportedView.setTypeface(RedmagickyiApplication.getTitleTypeface());

        backButton = findViewById(R.id.back);
        final ImageView backBg = findViewById(R.id.back_bg);
        // Copies the back button's pressed state onto the separate background image. Returning
        // false lets the click still reach onClick.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                backBg.setPressed(backButton.isPressed());
                return false;
            }
        });
        backButton.setOnClickListener(this);

        gameRecycler = findViewById(R.id.recycle_view_game);
        gameRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // the last game item gets the panel's right margin instead of the divider
                if (gameAdapter != null && parent.getChildPosition(view) == gameAdapter.getItemCount() - 1) {
                    outRect.right = getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_right_panel_margin_right);
                } else {
                    outRect.right = getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_game_item_divider_width);
                }
            }
        });
        LinearLayoutManager linearLayoutManager =new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gameRecycler.setLayoutManager(linearLayoutManager);
        sceneRecycler = findViewById(R.id.recycle_view_scene);
        sceneRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_scene_item_divider_height);
            }
        });
        LinearLayoutManager linearLayoutManager1 =new LinearLayoutManager(this);
        linearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        sceneRecycler.setLayoutManager(linearLayoutManager1);

        playButton = findViewById(R.id.iv_videoview_play);
        playButton.setOnClickListener(this);

        videoMaskView = findViewById(R.id.videoview_mask);
        // The mask and the video get the same corner radius, so the mask covers the video exactly
        // while it loads.
        applyRoundedOutline(videoMaskView, getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_video_corner));

        videoView = findViewById(R.id.videoview);
        videoView.setVisibility(View.VISIBLE);
        applyRoundedOutline(videoView, getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_video_corner));

        videoView.setOnPlayListener(new VideoView.PlayListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playButton.setVisibility(View.GONE);
            }

            @Override
            public void onInfo(MediaPlayer mp, int what, int extra) {
                // Reveals the video by hiding the mask, except while the activity is finishing,
                // because finish() has just shown the mask again.
                if (!isFinishing()) {
                    videoMaskView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { }

            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(MediaPlayer mp, int what, int extra) { }
        });
    }

    /**
     * Needs at least one broadcast config, because it reads index 0 of both lists. The first game
     * is marked visible, and its first scene is then clicked the same way as in the game
     * onItemClick.
     */
    public void initSceneList() {
        GamePluginState firstSelectedPlugin = gameItems.get(0);
        firstSelectedPlugin.setVisible(true);
        gameAdapter = new GameAdapter(this, gameItems);
        gameAdapter.setListener(this);
        gameRecycler.setAdapter(gameAdapter);

        sceneAdapter = new SceneAdapter(this, sceneItems.get(0));
        sceneAdapter.setListener(this);

        sceneRecycler.setAdapter(sceneAdapter);
        sceneRecycler.scrollToPosition(0);
        // Posted for the same reason as in onItemClick: the child views exist only after the next
        // layout pass.
        sceneRecycler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager manager = (LinearLayoutManager)sceneRecycler.getLayoutManager();
                int first = manager.findFirstVisibleItemPosition();
                View child = sceneRecycler.getLayoutManager().getChildAt(0 - first);
                if (child != null) {
                    child.performClick();
                }
            }
        });
    }

    @Override
    public void finish() {
        videoMaskView.setVisibility(View.VISIBLE);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // Replays the last chosen scene by clicking its row again, which runs the scene
            // onItemClick and restarts the video.
            case R.id.iv_videoview_play:
                if (selectedSceneView != null) {
                    selectedSceneView.performClick();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remadic_broadcast);
        initGameData();
        initViews();
        initSceneList();
        registerSettingsObserver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (playbackHandler != null) {
            playbackHandler.removeCallbacksAndMessages(null);
        }
        unregisterSettingsObserver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playbackHandler != null) {
            playbackHandler.removeMessages(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playbackHandler != null) {
            playbackHandler.removeMessages(2);
            int pos = -1;
            GamePluginState selectedPlugin = null;
            DisplayState displayState = null;
            // If no game is visible, selectedPlugin ends as the last game and displayState stays
            // null, and the handler drops the message. If no scene in that game is visible, pos
            // stays -1 and the message is also dropped.
            for (int i = 0; i < sceneItems.size(); i++) {
                selectedPlugin = gameItems.get(i);
                if (gameItems.get(i).isVisible()) {
                    List<DisplayState> displayStates = sceneItems.get(i);
                    for (int j = 0; j < displayStates.size(); j++) {
                        displayState = displayStates.get(j);
                        if (displayState.isVisible()) {
                            pos = j;
                            break;
                        }
                    }
                    break;
                }
            }
            Message sceneProgress = Message.obtain();
            sceneProgress.what = 2;
            sceneProgress.arg1 = pos;
            sceneProgress.obj = new Object[] { selectedPlugin, displayState };
            playbackHandler.sendMessage(sceneProgress);
        }
    }

    // what == 1 starts a scene video, what == 2 polls its playback progress
    static class PlaybackHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed activity alive;
         * handleMessage returns early once it has been cleared.
         */
        private final WeakReference<RemadicBroadcast> broadcastRef;
        private boolean idle = true;
        public PlaybackHandler(RemadicBroadcast broadcast) {
            super();
            broadcastRef = new WeakReference<>(broadcast);
            idle = true;
        }

        @Override
        public void handleMessage(Message msg) {
            final RemadicBroadcast broadcast = broadcastRef.get();
            if (broadcast == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    idle = false;
                    // String concatenation turns msg.obj into its text form, the path that was put
                    // there from getAlias.
                    String videoPath = "" + msg.obj;
                    boolean haveVoice = msg.arg1 == 1;
                    broadcast.videoView.setHaveVoice(haveVoice);
                    broadcast.videoView.setVideoPath(videoPath);
                    broadcast.videoView.playVideo(videoPath);
                    break;
                case 2:
                    // Removes any other queued poll first, so only one chain of progress messages
                    // runs at a time.
                    removeMessages(2);
                    final int index = msg.arg1;
                    final Object[] values = (Object[])msg.obj;
                    final GamePluginState selectedPlugin = (GamePluginState) values[0];
                    final DisplayState selectedScene = (DisplayState) values[1];
                    // A poll with a missing game or scene, or a negative index, ends the chain
                    // without sending another message.
                    if (selectedPlugin == null || selectedScene == null || index < 0) {
                        return;
                    }
                    // The duration is used as the scene's full height. It is 0 or less until the
                    // video knows its length, and the update below is then skipped.
                    final int heightProgress = broadcast.videoView.getVideoDuration();
                    if (broadcast.sceneAdapter != null && heightProgress > 0 && selectedPlugin.isVisible() && selectedScene.isVisible()) {
                        // The duration is stored on the scene only the first time, and the list is
                        // redrawn once so the row can use it.
                        if (selectedScene.getHeight() <= 0) {
                            selectedScene.setHeight(heightProgress);
                            broadcast.sceneAdapter.notifyDataSetChanged();
                        }
                        final int currentProgress = broadcast.videoView.getCurrentPosition();
                        broadcast.sceneAdapter.updateProgress(index, currentProgress, true);
                        // The chain stops when playback reaches the end. For a duration of 15000
                        // and a position of 15000, no further poll is sent.
                        if (currentProgress >= heightProgress) {
                            return;
                        }
                    }
                    // In every other case, including a duration not yet known or a hidden game or
                    // scene, it polls again after 30 ms with the same index and objects.
                    Message message = Message.obtain();
                    message.what = 2;
                    message.arg1 = msg.arg1;
                    message.obj = values;
                    sendMessageDelayed(message, 30);
                    break;
            }
        }
    }

    /**
     * Maps a changed settings key back to the game or scene that uses it and reloads only that
     * value.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            // The Handler takes the looper of the thread that builds the observer (onCreate, on
            // the main thread), so onChange runs where it may touch the adapters.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            List<String>  segments = uri.getPathSegments();
            if (segments == null || segments.size() <= 1) {
                return;
            }

            // The key is matched by name only, so the same name in Secure or Global triggers a
            // reload from the table this code reads for that key.
            String settingKey = segments.get(1);
            if (settingKey == null) {
                return;
            }

            for (int i = 0; i < gameItems.size(); i++) {
                GamePluginState plugin = gameItems.get(i);
                // Only the first game whose plugin-enable key matches is updated; the method
                // returns without checking the scenes.
                if (settingKey.equals(plugin.getLabel())) {
                    boolean pluginEnabled = (loadEnabledFlag(plugin.getLabel(), 1) == 1);
                    plugin.setPluginEnabled(pluginEnabled);
                    gameAdapter.notifyDataSetChanged();
                    return;
                } else if (settingKey.equals(plugin.getDescription())) {
                    boolean pluginChecked = (loadFlag(plugin.getDescription(), 0) == 1);
                    plugin.setChecked(pluginChecked);
                    gameAdapter.notifyDataSetChanged();
                    SwitchReporter.getInstance(RemadicBroadcast.this).reportBroadcastSwitches(gameItems, sceneItems);
                    return;
                }
            }

            // Reached only when no game key matched. Scene switches reload with default 1, and the
            // scan also stops at the first match.
            for (int i = 0; i < sceneItems.size(); i++) {
                List<DisplayState> displayStates = sceneItems.get(i);
                for (int j = 0; j < displayStates.size(); j++) {
                    DisplayState displayState = displayStates.get(j);
                    if (settingKey.equals(displayState.getName())) {
                        boolean sceneChecked = (loadFlag(displayState.getName(), 1) == 1);
                        displayState.setEnabled(sceneChecked);
                        sceneAdapter.notifyDataSetChanged();
                        SwitchReporter.getInstance(RemadicBroadcast.this).reportBroadcastSwitches(gameItems, sceneItems);
                        return;
                    }
                }
            }
        }
    }
}
