/*
 * Shows a screen of per-game effect settings: a horizontal list of games built from GameConfigs, a
 * pair of level radio buttons, a show-text checkbox and a preview video. Each game's switches live
 * in Android secure and global settings; the list entries cache their values, and every control
 * change is written back through SettingsAccess. Selecting an item syncs the controls to that
 * entry and posts its video path to SupportHandler, which plays it. A ContentObserver on both
 * settings tables reloads any changed key and refreshes the list or the controls. onCreate must
 * run loadGames, initViews, setupGameList and observer registration in that order.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.adapter.GameAdapter2;
import cn.dradaria.redmagickyi.commonui.owlsysaction.SwitchReporter;
import cn.dradaria.redmagickyi.model.NotificationSettings;
import cn.dradaria.redmagickyi.util.GameConfigs;
import cn.dradaria.redmagickyi.util.SettingsAccess;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RedmagicSupport extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, GameAdapter2.GameItemListener {

    private ImageView backButton;

    private TextView modelName, supportedText, effectText, showText, levelText;
    private RadioButton lowLevelButton, highLevelButton;
    private RadioGroup levelGroup;
    private View showTextLayout;
    private CheckBox showTextCheck;

    private VideoView videoView;
    private ImageView playButton;
    private View videoMask;

    private RecyclerView gameList;
    private GameAdapter2 gameAdapter;
    private List<NotificationSettings> games;

    private SupportHandler handler;
    private SettingsObserver observer;
    private View currentItemView;

    /**
     * Clips the view to a rounded rectangle. The outline size comes from the view's visible
     * rectangle on screen, so it matches the visible width and height; a view partly off screen
     * gets an outline of only its visible part.
     */
    private void applyRoundCorners(View view, final float cornerRadius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);

                Rect outRect = new Rect(0, 0, rect.right - rect.left - 0, rect.bottom - rect.top - 0);
                outline.setRoundRect(outRect, cornerRadius);
            }
        });
        // Without clipping, the outline would only shape the shadow, and the content would still
        // draw square corners.
        view.setClipToOutline(true);
    }

    /**
     * Per-game switches are written only as secure settings; the plugin-enable flag is only read,
     * from global settings.
     */
    private void saveSetting(String name, int value) {
        SettingsAccess.putSecureInt(this, name, value);
    }

    private int loadSetting(String key, int defaultValue) {
        return SettingsAccess.getSecureInt(this, key, defaultValue);
    }

    private int loadGlobalSetting(String key, int defaultValue) {
        return SettingsAccess.getGlobalInt(this, key, defaultValue);
    }
    /**
     * Builds one NotificationSettings per entry of GameConfigs.aidConfigs, in list order. Its
     * fields serve as slots: summary, ringtone, icon and badge hold setting key names, channel
     * holds the video path, and muted, vibrate, sound and lights hold each key's current value,
     * where 1 means true. A missing plugin-enable or text-effect key reads as on, the other two as
     * off. The handler is created here so it exists before any selection sends it a message.
     */
    private void loadGames() {
        handler =  new SupportHandler(this);
        games = new ArrayList<>();
        List<GameConfigs.AidConfig> configs = GameConfigs.aidConfigs;
        for (int i = 0; i < configs.size(); i++) {
            GameConfigs.AidConfig aid = configs.get(i);
            NotificationSettings game = new NotificationSettings();
            game.setName(aid.getTitle());
            game.setSummary(aid.getPluginEnableKey());
            game.setMuted(loadGlobalSetting(game.getSummary(), 1) == 1);
            game.setRingtone(aid.getSettingKey());
            game.setVibrate(loadSetting(game.getRingtone(), 0) == 1);
            game.setIcon(aid.getLevelSettingKey());
            game.setSound(loadSetting(game.getIcon(), 0) == 1);
            game.setBadge(aid.getTextEffectSettingKey());
            game.setLights(loadSetting(game.getBadge(), 1) == 1);
            game.setChannel(aid.getVideoPath());
            games.add(game);
        }
    }

    /**
     * Returns the first pinned entry, or null when none is pinned; the pinned flag is the only
     * record of the current selection, so the controls act on whichever entry it marks.
     */
    private NotificationSettings findSelectedGame() {
        for (NotificationSettings game : games) {
            if (game.isPinned()) {
                return game;
            }
        }
        return null;
    }

    /**
     * Same search as findSelectedGame, but yields the index, or -1 when nothing is pinned.
     */
    private int findSelectedIndex() {
        for (int i = 0; i < games.size(); i++) {
            if (games.get(i).isPinned()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Watches the whole secure and global tables, descendants included, so writes from this screen
     * and from elsewhere both reach SettingsObserver.onChange.
     */
    private void registerSettingsObserver() {
        observer = new SettingsObserver();
        getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, observer);
    }

    private void unregisterSettingsObserver() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Needs setContentView to have run first, since every control is looked up by id.
     */
    public void initViews() {
        modelName = (TextView) findViewById(R.id.model_name);
        modelName.setTypeface(RedmagickyiApplication.getTitleTypeface());

        effectText = (TextView) findViewById(R.id.tv_game_effect);
        effectText.setTypeface(RedmagickyiApplication.getTitleTypeface());

        supportedText = (TextView) findViewById(R.id.tv_game_supported);
        supportedText.setTypeface(RedmagickyiApplication.getTitleTypeface());

        levelText = (TextView) findViewById(R.id.tv_support_level);
        levelText.setTypeface(RedmagickyiApplication.getTitleTypeface());

        backButton = (ImageView) findViewById(R.id.back);
        final ImageView backBg = (ImageView) findViewById(R.id.back_bg);
        // Mirrors the back button's pressed state onto its background image; returning false
        // leaves the event to the button, so its click listener still fires.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                backBg.setPressed(backButton.isPressed());

                return false;
            }
        });
        backButton.setOnClickListener(this);

        lowLevelButton = (RadioButton) findViewById(R.id.radio_level_low);
        lowLevelButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        // The level buttons, the show-text row and its checkbox all send touches to onTouch, which
        // blocks them with a toast while the selected game's plugin flag is off.
        lowLevelButton.setOnTouchListener(this);
        highLevelButton = (RadioButton) findViewById(R.id.radio_level_high);
        highLevelButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        highLevelButton.setOnTouchListener(this);
        levelGroup = (RadioGroup) findViewById(R.id.radio_group_level);
        levelGroup.setOnCheckedChangeListener(this);

        showTextLayout = findViewById(R.id.show_text_layout);
        showTextLayout.setOnClickListener(this);
        showTextLayout.setOnTouchListener(this);
        showText = (TextView) findViewById(R.id.tv_show_text);
        showText.setSelected(true);
        showTextCheck = (CheckBox) findViewById(R.id.cb_show_text);
        showTextCheck.setOnCheckedChangeListener(this);
        showTextCheck.setOnTouchListener(this);

        gameList = (RecyclerView) findViewById(R.id.recycle_view_game);
        gameList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                // The last item's right offset uses the panel margin dimension, and every other
                // item uses the divider width; the null check covers layout passes before
                // setupGameList assigns gameAdapter.
                boolean isLastIndex = gameAdapter != null
                        && parent.getChildPosition(view) == gameAdapter.getItemCount() - 1;
                if (isLastIndex) {
                    rect.right = getResources().getDimensionPixelSize(
                            R.dimen.redmagic_broadcast_right_panel_margin_right);
                } else {
                    rect.right = getResources().getDimensionPixelSize(
                            R.dimen.redmagic_broadcast_game_item_divider_width);
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // 0 is LinearLayoutManager.HORIZONTAL, so the games scroll sideways.
        linearLayoutManager.setOrientation(0);
        gameList.setLayoutManager(linearLayoutManager);

        playButton = (ImageView) findViewById(R.id.iv_videoview_play);
        playButton.setOnClickListener(this);
        videoMask = findViewById(R.id.videoview_mask);
        // The mask and the video use the same corner radius, so their rounded edges match.
        applyRoundCorners(videoMask, getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_video_corner));

        videoView = (VideoView) findViewById(R.id.videoview);
        videoView.initAudioFocus(true, true, false);
        videoView.setVisibility(View.VISIBLE);
        applyRoundCorners(videoView, getResources().getDimensionPixelSize(R.dimen.redmagic_broadcast_video_corner));
        // onInfo hides the mask, but the isFinishing check keeps it visible once finish() has
        // shown it again. Prepared hides the play button and completion shows it, so onClick can
        // replay.
        videoView.setOnPlayListener(new VideoView.PlayListener() {

            @Override
            public void onInfo(MediaPlayer mp, int what, int extra) {
                if (!RedmagicSupport.this.isFinishing()) {
                    videoMask.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(MediaPlayer mp, int what, int extra) {
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                playButton.setVisibility(View.GONE);
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onItemTouch(View view, int position, MotionEvent event) {
        // The touch passes on (false) only while the entry's global plugin flag reads 1. Otherwise
        // the event is consumed, and the toast appears once, on ACTION_UP, rather than on every
        // down and move event.
        if(games.get(position).isMuted()) {
            return false;
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ToastUtils.makeToast(this,
                        getString(R.string.redmagic_support_plugin_disable), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    @Override
    public boolean onItemClick(View view, int position, boolean pinned) {
        // Returns true only when the video is neither playing nor paused.
        if (videoView.isPlaying()) {
            return false;
        } else {
            return !videoView.isPaused();
        }
    }

    @Override
    public void onItemSelected(View view, int position, boolean pinned) {
        // Kept so the play button can replay this entry by clicking the same view again.
        currentItemView = view;

        if (handler != null) {
            // Drops any play message still queued from an earlier selection, so quick successive
            // selections play only the last video.
            handler.removeCallbacksAndMessages(null);
        }

        NotificationSettings game = games.get(position);
        // These setChecked calls fire this activity's change listeners when the state changes, and
        // those listeners write the value back to settings for whichever game is pinned.
        showTextCheck.setChecked(game.isLights());
        if(game.isSound()) {
            lowLevelButton.setChecked(true);
            // Clearing the selection before setting it makes View.setSelected see a change even
            // when the button was already selected, so its drawable state is refreshed.
            lowLevelButton.setSelected(false);
            lowLevelButton.setSelected(true);
            highLevelButton.setSelected(false);
        } else {
            highLevelButton.setChecked(true);
            highLevelButton.setSelected(false);
            highLevelButton.setSelected(true);
            lowLevelButton.setSelected(false);
        }

        // The path travels as msg.obj with what = 1, the only code SupportHandler acts on; sending
        // it through the handler defers playback to a later pass of the main loop.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = game.getChannel();
        handler.sendMessage(msg);
    }

    /**
     * Requires a non-empty games list, since entry 0 is read unconditionally. Entry 0 stays pinned
     * while the adapter is attached. After the first layout, the posted task unpins it and clicks
     * its view, so the first selection takes the same click path as a tap.
     */
    public void setupGameList() {
        games.get(0).setPinned(true);
        gameAdapter = new GameAdapter2(this, games);
        gameAdapter.setListener(this);
        gameList.setAdapter(gameAdapter);
        gameList.scrollToPosition(0);

        gameList.post(new Runnable() {
            @Override
            public void run() {
                // After scrollToPosition(0) the first visible position is normally 0, so the child
                // index is 0 - 0 = 0, the view of entry 0; childView is null when no view sits at
                // that index.
                int firstVisiableItemPosition = ((LinearLayoutManager) gameList.getLayoutManager()).findFirstVisibleItemPosition();
                View childView = gameList.getLayoutManager().getChildAt(0 - firstVisiableItemPosition);
                if (childView != null) {
                    games.get(0).setPinned(false);
                    childView.performClick();
                }
            }

        });
    }

    @Override
    public void onItemChecked(View view, int position, boolean checked) {
        // Stores the item's switch under its ringtone key as 1 or 0; SettingsObserver then reloads
        // it into the entry's vibrate flag.
        saveSetting(games.get(position).getRingtone(), checked ? 1 : 0);
    }

    /**
     * Showing the mask before finishing covers the video, and onInfo will not hide it again.
     */
    @Override
    public void finish() {
        videoMask.setVisibility(View.VISIBLE);
        super.finish();
    }

    /**
     * Fires for showTextCheck on user taps and on setChecked calls from onItemSelected and
     * SettingsObserver, but only when the state actually changes. Writes to the pinned game's
     * badge key and does nothing when no game is pinned.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        NotificationSettings game = findSelectedGame();
        if (game != null) {
            saveSetting(game.getBadge(), checked ? 1 : 0);
        }
    }

    /**
     * Only the low button is tested: when it is checked, 1 goes into the pinned game's icon key
     * and its sound flag; any other checked id stores 0.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        NotificationSettings game = findSelectedGame();
        if (game != null) {
            if(lowLevelButton.isChecked()) {
                game.setSound(true);
                saveSetting(game.getIcon(), 1);
                lowLevelButton.setSelected(false);
                lowLevelButton.setSelected(true);
                highLevelButton.setSelected(false);
            } else {
                game.setSound(false);
                saveSetting(game.getIcon(), 0);
                highLevelButton.setSelected(false);
                highLevelButton.setSelected(true);
                lowLevelButton.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.iv_videoview_play:
                // Replays by clicking the last selected item view again; nothing happens before
                // any item has been selected.
                if (currentItemView != null) {
                    currentItemView.performClick();
                }
                break;

            case R.id.show_text_layout:
                // Toggling here fires onCheckedChanged, which saves the new value.
                showTextCheck.setChecked(!showTextCheck.isChecked());
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redmagic_support);
        // loadGames creates the list and the handler, initViews needs the layout, setupGameList
        // needs both, and the observer comes last so its callbacks find gameAdapter set.
        loadGames();
        initViews();
        setupGameList();
        registerSettingsObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any pending play message so a queued video path is not delivered after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        unregisterSettingsObserver();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The four setting controls share the item gate: with a pinned game, onItemTouch decides
        // whether the control gets the touch; with none, the touch passes through.
        switch (v.getId()) {
            case R.id.radio_level_low:
            case R.id.radio_level_high:
            case R.id.show_text_layout:
            case R.id.cb_show_text: {
                    int position = findSelectedIndex();
                    if (position >= 0) {
                        return onItemTouch(v, position, event);
                    }
                    break;
                }

            default:
                break;
        }
        return false;
    }

    /**
     * Reacts to changes of any watched setting, including this screen's own writes, and copies the
     * new value into the matching entry.
     */
    private class SettingsObserver extends ContentObserver {

        public SettingsObserver() {
            // new Handler() binds to the looper of the creating thread; since this is created from
            // onCreate, onChange runs on the main thread and may touch views.
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            List<String> paths = uri.getPathSegments();
            if (paths == null || paths.size() <= 1) {
                return;
            }

            // The second path segment is the name of the changed setting
            String key = paths.get(1);
            if (key == null) {
                return;
            }

            // Each entry is matched against its four keys in order, and continue stops at the
            // first match. Plugin-flag changes only refresh the list; the other three also report
            // every entry's switches through SwitchReporter.
            for (int i = 0; i < games.size(); i++) {
                NotificationSettings game = games.get(i);
                if (key.equals(game.getSummary())) {
                    game.setMuted(loadGlobalSetting(game.getSummary(), 1) == 1);
                    gameAdapter.notifyDataSetChanged();
                    continue;
                }

                if (key.equals(game.getRingtone())) {
                    game.setVibrate(loadSetting(game.getRingtone(), 0) == 1);
                    gameAdapter.notifyDataSetChanged();
                    SwitchReporter.getInstance(RedmagicSupport.this).reportCheerSwitches(games);
                    continue;
                }

                if (key.equals(game.getIcon())) {
                    game.setSound(loadSetting(game.getIcon(), 0) == 1);
                    // Only the pinned entry moves the radio buttons; setChecked on a button that
                    // is already checked does not fire the group listener, so an unchanged value
                    // is not written back.
                    if (game == findSelectedGame()) {
                        if (game.isSound()) {
                            lowLevelButton.setChecked(true);
                            lowLevelButton.setSelected(false);
                            lowLevelButton.setSelected(true);
                            highLevelButton.setSelected(false);
                        } else {
                            highLevelButton.setChecked(true);
                            highLevelButton.setSelected(false);
                            highLevelButton.setSelected(true);
                            lowLevelButton.setSelected(false);
                        }
                    }
                    SwitchReporter.getInstance(RedmagicSupport.this).reportCheerSwitches(games);
                    continue;
                }

                if (key.equals(game.getBadge())) {
                    game.setLights(loadSetting(game.getBadge(), 1) == 1);

                    // The checkbox follows only the pinned entry; other entries just update their
                    // cached flag.
                    if (game == findSelectedGame()) {
                        showTextCheck.setChecked(game.isLights());
                    }
                    SwitchReporter.getInstance(RedmagicSupport.this).reportCheerSwitches(games);
                    continue;
                }
            }
        }
    }

    /**
     * Plays the video path carried by messages with what = 1. The WeakReference lets the activity
     * be collected even while a message is queued; after that, messages are dropped.
     */
    static class SupportHandler extends Handler {
        private final WeakReference<RedmagicSupport> supportRef;

        private boolean loading;

        public SupportHandler(RedmagicSupport support) {
            supportRef = new WeakReference<>(support);
            loading = true;
        }

        @Override
        public void handleMessage(Message msg) {
            RedmagicSupport support = supportRef.get();
            if (support == null) {
                return;
            }
            switch(msg.what) {
                case 1:
                    loading = false;

                    String videoPath = msg.obj + "";
                    support.videoView.setVideoPath(videoPath);
                    support.videoView.playVideo(videoPath);
                default:
                    break;
            }
        }

    }
}
