/*
 * Runs the main game-space screen. It binds the views of an inflated layout, fills the background,
 * motion and voice lists from the database, and turns taps into JSON messages for the Unity scene
 * through UnityUtils. Three Handler subclasses share the class fields: MainMessageHandler takes
 * network, account and bundle events, ActionHandler runs UI timeouts and playback-progress ticks,
 * and NoticeScrollHandler advances the notice banner every five seconds. The constructor must run
 * bindViews, initHandlers and initManagers in that order, because the managers publish mainHandler
 * to NetworkUtils and the list setup uses bound views. UnityPlayerScene.mUnTouchable and
 * PreferenceHelper.sVerbose are static flags that mark whether the detail panel or a page covers
 * the scene.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.sdk.api.ApiClient;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.adapter.BackgroundAdapter;
import cn.dradaria.redmagickyi.adapter.NoticeAdapter;
import cn.dradaria.redmagickyi.adapter.StoryAdapter;
import cn.dradaria.redmagickyi.adapter.VoiceAdapter;
import cn.dradaria.redmagickyi.adapter.VoiceAdapter2;
import cn.dradaria.redmagickyi.commonui.owlsysaction.SwitchReporter;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.db.BackgroundMotionDao;
import cn.dradaria.redmagickyi.db.BaseDao;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.db.EmailListManager;
import cn.dradaria.redmagickyi.db.NoticeDao;
import cn.dradaria.redmagickyi.model.GameStatus;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.model.TaskInfo;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.network.manager.LoginManager;
import cn.dradaria.redmagickyi.network.manager.ResourceUpgradeManager;
import cn.dradaria.redmagickyi.network.model.LoginResponse;
import cn.dradaria.redmagickyi.network.model.QueryFriendValueResponse;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.unity.UAMessageIDS;
import cn.dradaria.redmagickyi.unity.UnityPlayerScene;
import cn.dradaria.redmagickyi.unity.messages.UAMessageBlur;
import cn.dradaria.redmagickyi.unity.messages.UAMessageBundleUpdate;
import cn.dradaria.redmagickyi.unity.messages.UAMessageCapture;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChangeBg;
import cn.dradaria.redmagickyi.unity.messages.UAMessageChangeFocus;
import cn.dradaria.redmagickyi.unity.messages.UAMessageIdleState;
import cn.dradaria.redmagickyi.unity.messages.UAMessagePlay;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.ui.AccountUserCenterActivity;
import cn.dradaria.redmagickyi.user.ui.NubiaLoginActivity;
import cn.dradaria.redmagickyi.util.AnimationFactory;
import cn.dradaria.redmagickyi.util.DeviceUtils;
import cn.dradaria.redmagickyi.util.NoticeManager;
import cn.dradaria.redmagickyi.util.PageSwitcher;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.TouchEffectOverlay;
import cn.dradaria.redmagickyi.view.NoticeBannerRecyclerView;
import cn.dradaria.redmagickyi.view.RecyclerViewEmptySupport;
import cn.dradaria.redmagickyi.view.TextSeekBar;

import com.nubia.androidforunity.UnityUtils;
import com.talletia.weather.sdk.model.api.GetWeatherWorker;
import com.talletia.weather.sdk.model.api.WeatherInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Not an Android Fragment: it is built directly from the host activity and its root view, and
 * keeps the activity in the inherited context field, which many methods cast back to
 * RedmagicKyiActivity. It registers itself as click, touch, checked-change, seek-bar and adapter
 * listener, and onClick, onTouch and onCheckedChanged tell the sources apart by view id.
 */
public class GameSpaceFragment extends ContextHolder implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        VoiceAdapter.OnVoiceItemClickListener, BackgroundAdapter.OnBackgroundClickListener,
        NoticeAdapter.OnNoticeClickListener, VoiceAdapter2.VoiceItemListener {
    private static final String TAG = "GameSpaceActivity";

    /**
     * Explicit package and class for the account intro screen. openAccountIntro launches it by
     * component name, so it runs only when that package is installed; otherwise the
     * ActivityNotFoundException is caught.
     */
    private static final String ACCOUNT_PACKAGE = "cn.dradaria.accounts";
    private static final String ACCOUNT_INTRO_ACTIVITY = "cn.dradaria.accounts.AccountIntroActivity";
    /**
     * All three account launches use this request code. Their results come back through
     * onActivityResult, which hands them to the page currently shown by pageSwitcher.
     */
    private static final int GAMESPACE_REQUEST_CODE = 3000;

    /**
     * Keys in the default SharedPreferences that updateUnityVolume reads as floats; the defaults
     * of 60 and 100 apply when nothing was stored.
     */
    private static final String SETTING_BGM_VOLUME = "unity_bgm_volume";
    private static final float SETTING_BGM_VOLUME_DEFAULT = 60.0F;
    private static final String SETTING_AUDIO_VOLUME = "unity_audio_volume";
    private static final float SETTING_AUDIO_VOLUME_DEFAULT = 100.0F;

    //mainHandler消息
    private static final int NOTICE_DOWNLOAD_FISHISH = 3000;
    /**
     * Codes dispatched by MainMessageHandler. They only need to differ from each other and from
     * MAIN_UPDATE_ACCOUNT (3003), which is declared further down as an instance constant.
     */
    private static final int MAIN_BUNDLE_READY = 3001;
    private static final int MAIN_FRIEND_VALUE_UPDATE = 3005;
    private static final int MAIN_PLAY_MOOD = 3006;
    private static final int MAIN_WEATHER_REQUEST_FAILED = 3007;
    private static final int MAIN_RESTART = 3008;
    private static final int MAIN_DOWNLOAD_RESOURCE = 3009;
    private static final int MAIN_DOWNLOAD_APP = 3010;
    private static final int EMAIL_UPDATE_FINISH = 3011;
    private static final int MAIN_FRIEND_VALUE_QUERIED = 3012;
    private static final int NOTICE_CLAER = 3013;
    private static final int MAIN_FRIEND_VALUE_REFRESH = 3014;
    private static final int MAIN_NETWORK_BAD = 3015;
    private static final int MAIN_FRIEND_VALUE_DAY_LIMIT = 3016;

    /**
     * Gap between automatic banner steps; it is also the wait after a manual swipe settles before
     * auto-scrolling resumes.
     */
    private static final long MSG_NOTICE_DELAY = 5000L;

    //actionHandler消息
    private static final int ACTION_VOLUME_SYNC = 5002;
    /**
     * Codes dispatched by ActionHandler, together with MISC_HIDE_CONTROLS (5000) and
     * ACTION_FRIEND_VALUE_HIDE (5001) declared below as instance constants.
     */
    private static final int ACTION_RESUME = 5003;
    private static final int ACTION_REFRESH_PREVIEW = 5004;
    private static final int ACTION_PLAY_BACKGROUND = 5005;
    private static final int ACTION_PLAY_MOTION = 5006;
    private static final int ACTION_HIDE_LOGIN_TIP = 5007;
    private static final int ACTION_HIDE_SUBTITLE = 5008;

    /**
     * One 2 s timeout shared by the auto-collapse of the visual controls, the friendness overlay
     * and the login tip.
     */
    private static final long VISUAL_CONTROL_AUTO_HIDE = 2000L;
    /**
     * Tick period and step are both 30, so each progress tick adds about as many units as
     * milliseconds have passed.
     */
    private static final long PLAY_PROGRESS_MS = 30L;
    private static final int PLAY_PROGRESS_STEP = 30;

    /**
     * These are instance fields, but as final ints with constant initializers they are still
     * compile-time constants, which lets them serve as case labels in ActionHandler,
     * NoticeScrollHandler and MainMessageHandler.
     */
    private final int MAIN_UPDATE_ACCOUNT = 3003;
    private final int MSG_NOTICE_SCROLL = 4000;
    private final int MISC_HIDE_CONTROLS = 5000;
    private final int ACTION_FRIEND_VALUE_HIDE = 5001;
    final String EXTERNAL_FILES_DIR = "/storage/emulated/0/Android/data/cn.dradaria.redmagickyi/files/";
    private final String MAIN_CAMERA_NAME = "Main Camera";

    RecyclerView recycleView;  //设置列表（背景、动作、声音）
    RadioGroup radioGroup; //背景 动作 声音切换
    RadioGroup radioGroupData; //数据 还有其他信息
    RadioButton radioBackgroundSetting; // 背景切换按钮
    RadioButton radioActionPreview; //动作切换按钮
    RadioButton radioVoicePreview; //声音切换按钮

    RadioButton dataButton; //数据按钮切换
    RadioButton introductionButton;//介绍按钮切换
    RadioButton secretLetterButton;//密信按钮切换

    ImageView backgroundSettingIcon; //背景设置Icon
    ImageView actionPreviewIcon;  //动作预览Icon
    ImageView voicePreviewIcon;   //语音预览Icon
    NoticeBannerRecyclerView noticeBanner;  //消息提示头部

    RelativeLayout subDataView; //型号数据加载背景
    NoticeAdapter noticeAdapter; //消息适配器
    View dataView; //型号数据加载
    View storyView; //型号故事加载

    TaskInfo storyItem;
    StoryAdapter storyAdapter; //故事列表适配器
    /**
     * setupStoryList appends to this list without clearing it; initManagers calls it once.
     */
    List<TaskInfo> storyItems = new ArrayList<>();

    LinearLayoutManager layoutManager;
    LinearLayoutManager storyLayoutManager;
    BackgroundAdapter backgroundAdapter; //背景适配器
    VoiceAdapter voiceAdapter; //动作适配器
    VoiceAdapter2 voiceAdapter2; //声音适配器

    ImageView technologyCenterIcon; //科技中心
    ImageView broadcastIcon; //有线广播
    ImageView supportIcon; //极尚服务
    FrameLayout detailCloseLayout;
    TextView detailCloseText;
    ImageView detailCloseImage;
    ImageView detailCloseIcon;
    LinearLayout detailView;
    LinearLayout settingView;
    RelativeLayout modelDataView;
    RelativeLayout technologyCenterView;
    FrameLayout settingButton;
    FrameLayout mailButton;
    ImageView mailUnreadDot;
    ImageView modelNameBg;
    ImageView backButton;
    ImageView backBg;

    /**
     * actionItems backs voiceAdapter2 with the type 0 motions from setupMotionList, and
     * motionItems backs voiceAdapter with the type 1 and type 2 motions from setupActionList.
     * Click positions index straight into these lists.
     */
    List<PlayRecord> actionItems = new ArrayList<>();
    List<PlayRecord> motionItems = new ArrayList<>();
    /**
     * The running flag of each GameStatus marks the selected background, and an item's position
     * here is the index stored with PreferenceHelper.setSceneBgIndex.
     */
    List<GameStatus> backgroundItems = new ArrayList<>();
    /**
     * Singleton bridge to the Unity scene; every scene command in this class goes through its
     * sendToUnity as a JSON string.
     */
    private UnityUtils unityUtils = UnityUtils.Instance();

    private TextView friendValueCurrent; //当前级别内的好感度
    private TextView friendValueLevel; //等级
    private ProgressBar friendValueProgress; //好感度进度条
    private AnimationSet increaseAnimation;//文本增长动画
    private AnimationSet decreaseAnimation;//文本减少动画
    /**
     * The three handlers are created in initHandlers and set to null by releaseHandlers. Only
     * mainHandler is null-checked before use in the callbacks.
     */
    private MainMessageHandler mainHandler; //游戏广场handler管理
    private NoticeScrollHandler noticeHandler; //消息handler管理
    private NoticeDao noticeDao; //公告dao
    private EmailListManager emailManager; //邮件收信列表管理

    private BackgroundMotionDao motionDao; //动作库dao

    private BaseDao baseDao;

    private List<NoticeBean> notices; //公告列表
    private LinearLayoutManager noticeLayoutManager; //消息提示下播

    private TextView bannerTitle;//公告标题
    private TextView modelNameView;//型号名称

    private TextView loginTipsText;//登录提示

    private LinearLayout operateLayout;//控制布局
    private ImageView visualAngleIcon;//视觉角度
    private ImageView shortcutIcon;//截图
    private ImageView volumeToggleIcon;//音量控制开关
    private TextSeekBar visualSeekBar;//滑动条

    private ActionHandler actionHandler; //动作Handler管理
    private ResourceUpdateLayout2 resourceLayout; //资源更新提示框
    private ResourceUpdateLayout upgradeLayout; //应用更新提示框
    private NoticeManager noticeManager; //消息管理类

    private PageSwitcher pageSwitcher; //页面切换管理

    private ApiClient nubiaClient;//账户客户端

    private ViewGroup friendValueLayout;//好感度背景
    private TextView friendValueThis;//本次增加的好感度

    private TextView motionSubtitle;//动作副标题

    //资源包更新状态回调
    private ResourceUpgrader.Listener resourceUpgradeListener = new ResourceUpgrader.Listener() {
        @Override
        public void onUpgradeStateChanged(boolean downloading, ResourceUpgradeManager manager) {
            if (resourceLayout == null) {
                resourceLayout = new ResourceUpdateLayout2((Activity) context, detailView,
                        new ResourceUpdateLayout2.OnResourceUpdateActionListener() {
                    @Override
                    public void onReadyUpdate(ResourceUpgradeManager manager) {
                        // The download starts only while the prompt is in state 0, so a tap during
                        // a running download does nothing.
                        if (resourceLayout.getState() == 0) {
                            resourceLayout.hide(true);
                            noticeManager.downloadResource(manager.getBundleData(),
                                    GameSpaceFragment.this.resourceUpgradeListener);
                        }
                    }

                    @Override
                    public void onUpdateInstalled(String bundlePath, String versionName) {
                        // The installed bundle is handed to the main handler as a two-element
                        // String array {path, version}, which MAIN_BUNDLE_READY unpacks. No
                        // message is sent once releaseHandlers has run.
                        if (mainHandler != null) {
                            Message message = new Message();
                            message.what = MAIN_BUNDLE_READY;
                            message.obj = new String[]{bundlePath, versionName};
                            mainHandler.sendMessage(message);
                        }
                    }
                });
            }
            resourceLayout.show(downloading ? 1 : 0, manager);
        }
    };

    //应用更新状态回调
    private AppUpgrader.Listener appUpgradeListener = new AppUpgrader.Listener() {
        @Override
        public void onUpgradeStateChanged(boolean downloading, AppUpgradeManager manager) {
            if (upgradeLayout == null) {
                upgradeLayout = new ResourceUpdateLayout((Activity) context, detailView,
                        new ResourceUpdateLayout.ResourceUpdateListener() {
                    @Override
                    public void onUpdateClicked(AppUpgradeManager manager) {
                        // In state 0 a tap starts the download. In any other state the tap
                        // installs the package, but only once the manager reports the download
                        // finished.
                        if (upgradeLayout.getState() == 0) {
                            upgradeLayout.hide(true);
                            noticeManager.downloadApp(manager, GameSpaceFragment.this.appUpgradeListener);
                        } else if (manager.isDownloadFinished()) {
                            Log.i(TAG, "click to install apk");
                            onDownloadSucceeded(manager);
                        }
                    }

                    @Override
                    public void onDownloadSucceeded(AppUpgradeManager manager) {
                        if (manager != null) {
                            Log.i(TAG, "perform install apk");
                            manager.startInstall();
                        }
                    }
                });
            }
            upgradeLayout.show(downloading ? 1 : 0, manager);
        }
    };

    //构造函数
    GameSpaceFragment(Activity activity, View view, Intent intent) {
        this.context = activity;

        String unity = ((RedmagicKyiActivity)context).getIntent().getStringExtra("unity");
        unity = filterUnityExtra(unity);
        ((RedmagicKyiActivity)context).getIntent().putExtra("unity", unity);

        bindViews(view);
        initHandlers();
        initManagers();
    }

    //初始化数据管理类、列表以及网络模块
    private void initManagers() {
        noticeDao = new NoticeDao(context, DatabaseManager.getInstance().getDatabase());
        emailManager = new EmailListManager();
        motionDao = new BackgroundMotionDao(context, DatabaseManager.getInstance().getDatabase());
        baseDao = new BaseDao(context, DatabaseManager.getInstance().getDatabase());
        noticeManager = new NoticeManager(context, noticeDao);
        noticeManager.init();
        pageSwitcher = new PageSwitcher((RedmagicKyiActivity) context,
                ((RedmagicKyiActivity) context).resolveFragmentManager(true), R.id.layout_child_fragment);
        pageSwitcher.setContainerView(((Activity) context).findViewById(R.id.cover_mask));
        // Publishes mainHandler so network code can post to this screen; with the handlers not yet
        // created this would store null.
        NetworkUtils.mGameSpaceMessageHandler = mainHandler;
        // Loads the bundled raw XML into motionDao; setupActionList and setupMotionList below read
        // the rows it writes.
        NetworkUtils.parseXml(context.getResources().openRawResource(R.raw.asset1_0), motionDao);
        refreshFriendValueBar();
        setupActionList();
        setupMotionList();
        setupModelInfo();
        setupStoryList();
        NetworkUtils.mNoticeManager = noticeDao;
        NetworkUtils.mEmailManager = emailManager;
        NetworkUtils.mContext = context;
        NetworkUtils.initCacheDir();
        // Runs before updateWebResource because refreshNotices, reached through
        // NOTICE_DOWNLOAD_FISHISH, needs the adapter and scroll handler created here.
        setupNoticeBanner();
        NetworkUtils.updateWebResource();
    }

    /**
     * Keeps each notice whose window includes now, with both ends inclusive. With begin 1000 and
     * end 2000, a notice is kept at now 2000 and removed at 2001. Removal goes through the
     * iterator on the list the DAO returned, and an empty table yields an empty list.
     */
    private List<NoticeBean> getValidNotices() {
        List<NoticeBean> validNotices = noticeDao.getAllNotices();
        long now = System.currentTimeMillis();
        Iterator<NoticeBean> iterator = validNotices.iterator();
        while (iterator.hasNext()) {
            NoticeBean bean = iterator.next();
            //只保留在有效期内的公告
            if (bean.getBegin() <= now && bean.getEnd() >= now) {
                continue;
            }
            iterator.remove();
        }
        return validNotices;
    }

    //初始化公告轮播
    private void setupNoticeBanner() {
        notices = getValidNotices();
        if (noticeHandler == null) {
            noticeHandler = new NoticeScrollHandler();
        }
        if (noticeAdapter == null) {
            // PagerSnapHelper makes a fling or drag settle on exactly one notice page.
            new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(noticeBanner);
            noticeBanner.setOnScrollListener(new RecyclerView.OnScrollListener() {
                // Not an OnScrollListener callback; onScrollStateChanged calls it with the first
                // visible adapter position. The position is folded onto the notice list with a
                // remainder: with 3 notices, position 3001 shows the title of notice 1. The
                // auto-scroll timer then restarts, so the next step comes 5 s after the page
                // settled.
                public void onPageSelected(int position) {
                    if (noticeAdapter != null) {
                        if (noticeAdapter.getNoticeCount() == 0) {
                            return;
                        }
                        int index = position % noticeAdapter.getNoticeCount();
                        bannerTitle.setText(notices.get(index).getTitle());
                        noticeHandler.removeCallbacksAndMessages(null);
                        noticeHandler.sendEmptyMessageDelayed(MSG_NOTICE_SCROLL, MSG_NOTICE_DELAY);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // RecyclerView scroll states: 1 is dragging, which stops auto-scrolling while
                    // the finger is down; 0 (idle) and 2 (settling) update the title.
                    if (newState == 1) {
                        noticeHandler.removeCallbacksAndMessages(null);
                    }
                    if (newState == 0 || newState == 2) {
                        onPageSelected(noticeLayoutManager.findFirstVisibleItemPosition());
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
            });
            // Items fill the whole banner through the -1 (MATCH_PARENT) layout params, and the
            // smooth scroller spends 75 / densityDpi ms per pixel: at 480 dpi that is 0.15625 ms,
            // so a 1080 px page takes about 169 ms.
            noticeLayoutManager = new LinearLayoutManager(context) {
                @Override
                public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                    return new RecyclerView.LayoutParams(-1, -1);
                }

                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return 75.0F / displayMetrics.densityDpi;
                        }
                    };
                    scroller.setTargetPosition(position);
                    startSmoothScroll(scroller);
                }

                // Once the adapter exists and holds at most one notice, horizontal scrolling is
                // switched off, so a single notice cannot be swiped.
                @Override
                public boolean canScrollHorizontally() {
                    return noticeAdapter != null && noticeAdapter.getNoticeCount() <= 1 ? false : super.canScrollHorizontally();
                }
            };
            // Orientation 0 is LinearLayoutManager.HORIZONTAL.
            noticeLayoutManager.setOrientation(0);
            noticeBanner.setLayoutManager(noticeLayoutManager);
            noticeAdapter = new NoticeAdapter(context, notices);
            noticeAdapter.setOnNoticeClickListener(this);
            noticeBanner.setAdapter(noticeAdapter);
        } else {
            noticeAdapter.setNotices(notices);
            noticeAdapter.notifyDataSetChanged();
        }
        noticeBanner.setItemCount(noticeAdapter.getNoticeCount());
        noticeBanner.scrollToPosition(noticeAdapter.getNoticeCount() * 1000);
        // The banner's parent container is hidden when no notice is valid; otherwise the first
        // title is shown and the 5 s auto-scroll is scheduled.
        if (noticeAdapter.getNoticeCount() <= 0) {
            ((View)noticeBanner.getParent()).setVisibility(View.GONE);
        } else {
            ((View)noticeBanner.getParent()).setVisibility(View.VISIBLE);
            bannerTitle.setText(notices.get(0).getTitle());
            noticeHandler.removeCallbacksAndMessages(null);
            noticeHandler.sendEmptyMessageDelayed(MSG_NOTICE_SCROLL, MSG_NOTICE_DELAY);
        }
    }

    //创建handler
    private void initHandlers() {
        mainHandler = new MainMessageHandler();
        actionHandler = new ActionHandler();
    }

    //向unity发送重置状态
    private void resetUnityState() {
        UAMessagePlay uaMessagePlay = new UAMessagePlay();
        uaMessagePlay.setMsgID(UAMessageIDS.DO_PLAY);
        uaMessagePlay.setType(0);
        uaMessagePlay.setMotionId(-1);
        unityUtils.sendToUnity(uaMessagePlay.toJson());

        stopMotionTimer();
        actionHandler.removeMessages(ACTION_PLAY_MOTION);
        actionHandler.removeMessages(ACTION_PLAY_BACKGROUND);
        voiceAdapter2.resetPlayback();
        voiceAdapter.finishPlayback();
    }

    //刷新背景选中状态
    private void refreshPreviewStatus() {
        if (backgroundItems == null || backgroundItems.size() == 0) {
            setupBackgroundAdapter();
        }

        int sceneBgIndex = PreferenceHelper.getSceneBgIndex(context);
        for (int i = 0; i < backgroundItems.size(); i++) {
            GameStatus item = backgroundItems.get(i);
            if (i == sceneBgIndex) {
                item.setRunning(true);
            } else {
                item.setRunning(false);
            }
        }

        if (recycleView.getAdapter() != null
                && recycleView.getAdapter() == backgroundAdapter) {
            backgroundAdapter.notifyDataSetChanged();
            recycleView.scrollToPosition(backgroundAdapter.findInUsePosition());
        }

        GameStatus item = backgroundItems.get(sceneBgIndex);

        UAMessageChangeBg uaMessageChangeBg = new UAMessageChangeBg();
        uaMessageChangeBg.setMsgID(UAMessageIDS.CHANGE_BG);
        uaMessageChangeBg.setSceneName("gamespace");
        // The background id sent to Unity comes from the item's progress field, both here and in
        // onBackgroundItemClick.
        uaMessageChangeBg.setBgID(item.getProgress());
        unityUtils.sendToUnity(uaMessageChangeBg.toJson());

        EventTracker.getInstance().trackEvent(context.getPackageName(), "mora_wallpaper_used",
                "wallpaper_name", item.getGameName());
    }

    //刷新好感度
    private void refreshFriendValueBar() {
        // Logged-in users see the online total in slot 1; otherwise the offline total in slot 0 is
        // shown. Max and progress are both set to the value, so the bar is full until
        // onFriendnessChanged sets the real level range.
        int[] values = PreferenceHelper.getFriendnessValues(context);
        int value = values[1];
        if (!PreferenceHelper.isLoggedIn(context)) {
            value = values[0];
        }

        friendValueThis.setText("");
        friendValueCurrent.setText("" + value);
        friendValueProgress.setMax(value);
        friendValueProgress.setProgress(value);
    }

    //刷新科技中心、广播、服务按钮的显示
    private void refreshCameraButtons() {
        boolean hasBroadcast = DeviceUtils.OptionFlagsB.isOptionA();
        boolean hasSupport = DeviceUtils.OptionFlagsA.isOptionA();
        boolean hasTech = DeviceUtils.FeatureFlagsSet.isFeatureA();
        if (!hasBroadcast && !hasSupport && !hasTech) {
            technologyCenterView.setVisibility(View.GONE);
        } else {
            technologyCenterView.setVisibility(View.VISIBLE);
            broadcastIcon.setVisibility(hasBroadcast ? View.VISIBLE : View.GONE);
            supportIcon.setVisibility(hasSupport ? View.VISIBLE : View.GONE);
            technologyCenterIcon.setVisibility(hasTech ? View.VISIBLE : View.GONE);
        }
    }

    //开启账户活动
    private void openAccountIntro(Activity activity) {
        try {
            Intent intent = new Intent();

            intent.setClassName(ACCOUNT_PACKAGE, ACCOUNT_INTRO_ACTIVITY);
            Activity startActivity = activity;
            startActivity.startActivityForResult(intent, GAMESPACE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    //布局
    private void bindViews(View layout) {
        LinearLayout unityView = (LinearLayout)layout.findViewById(R.id.unityview);

        modelNameView = (TextView)layout.findViewById(R.id.model_name);
        modelNameBg = (ImageView)layout.findViewById(R.id.model_name_bg);
        modelNameBg.setOnClickListener(this);
        modelNameView.setOnTouchListener(this);
        modelNameView.setOnClickListener(this);
        modelNameView.setTypeface(RedmagickyiApplication.getTitleTypeface());
        loginTipsText = (TextView)layout.findViewById(R.id.tips_login);
        // INVISIBLE rather than GONE keeps the tip's space in the layout; onFriendnessChanged and
        // openEmail make it visible with their own text.
        loginTipsText.setVisibility(View.INVISIBLE);
        loginTipsText.setOnClickListener(this);
        detailCloseIcon = (ImageView)layout.findViewById(R.id.btn_model_detail_close_icon);
        // The icon starts as the detail icon to match the closed panel; toggleDetailPanel swaps it
        // as the panel opens and closes.
        detailCloseIcon.setBackground(context.getDrawable(R.mipmap.btn_model_detail_icon));
        detailCloseText = (TextView)layout.findViewById(R.id.btn_model_detail_close_text);
        detailCloseText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        detailCloseText.setText(R.string.model_detail);
        // A selected TextView is what lets marquee ellipsizing scroll; the other setSelected(true)
        // calls on text views follow the same pattern.
        detailCloseText.setSelected(true);
        detailCloseImage = (ImageView)layout.findViewById(R.id.btn_model_detail_close);
        detailCloseLayout = (FrameLayout)layout.findViewById(R.id.layout_model_detail_close);
        detailCloseLayout.setOnClickListener(this);
        detailCloseLayout.setOnTouchListener(this);

        detailView = layout.findViewById(R.id.model_detail_view);
        settingView = layout.findViewById(R.id.model_setting_view);
        modelDataView = layout.findViewById(R.id.model_data_view);
        technologyCenterView = layout.findViewById(R.id.technology_center_view);

        settingButton = (FrameLayout)layout.findViewById(R.id.setting);
        settingButton.setOnClickListener(this);
        mailButton = (FrameLayout)layout.findViewById(R.id.mail);
        mailButton.setOnClickListener(this);
        mailUnreadDot = (ImageView)layout.findViewById(R.id.mail_unread_dot);
        backButton = (ImageView)layout.findViewById(R.id.back);
        backBg = (ImageView)layout.findViewById(R.id.back_bg);
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(this);

        recycleView = (RecyclerView)layout.findViewById(R.id.recycle_view);
        layoutManager = new LinearLayoutManager(context);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(1);
        recycleView.setLayoutManager(layoutManager);
        // Puts the divider height above every item except the first, so the list starts flush with
        // its top edge.
        recycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildPosition(view);
                int itemDivider =  context.getResources().getDimensionPixelSize(R.dimen.model_setting_data_item_divider_height);
                outRect.top = pos == 0 ? 0 : itemDivider;
            }
        });
        radioGroup = (RadioGroup)layout.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        actionPreviewIcon = (ImageView) layout.findViewById(R.id.radio_action_preview_icon);
        voicePreviewIcon = (ImageView) layout.findViewById(R.id.radio_voice_preview_icon);
        backgroundSettingIcon = (ImageView) layout.findViewById(R.id.radio_background_setting_icon);

        radioActionPreview = (RadioButton) layout.findViewById(R.id.radio_action_preview);
        radioActionPreview.setTypeface(RedmagickyiApplication.getTitleTypeface());
        radioVoicePreview = (RadioButton) layout.findViewById(R.id.radio_voice_preview);
        radioVoicePreview.setTypeface(RedmagickyiApplication.getTitleTypeface());
        radioBackgroundSetting = (RadioButton) layout.findViewById(R.id.radio_background_setting);
        radioBackgroundSetting.setChecked(true);
        radioBackgroundSetting.setTypeface(RedmagickyiApplication.getTitleTypeface());
        noticeBanner = (NoticeBannerRecyclerView)layout.findViewById(R.id.vp_notice_banner);
        bannerTitle = (TextView)layout.findViewById(R.id.tv_banner_title);
        bannerTitle.setTypeface(RedmagickyiApplication.getTitleTypeface());
        bannerTitle.setSelected(true);

        technologyCenterIcon =  (ImageView)layout.findViewById(R.id.technology_center);
        technologyCenterIcon.setOnClickListener(this);
        broadcastIcon = (ImageView)layout.findViewById(R.id.broadcast);

        broadcastIcon.setOnClickListener(this);
        supportIcon = (ImageView)layout.findViewById(R.id.support);
        supportIcon.setOnClickListener(this);

        radioGroupData = (RadioGroup)layout.findViewById(R.id.radio_group_data);
        radioGroupData.setOnCheckedChangeListener(this);
        dataButton = (RadioButton)layout.findViewById(R.id.data);
        introductionButton = (RadioButton)layout.findViewById(R.id.introduction);
        secretLetterButton = (RadioButton)layout.findViewById(R.id.secret_letter);
        // onTouch consumes every event of this button and only shows a toast on release, so the
        // button never becomes checked.
        secretLetterButton.setOnTouchListener(this);
        dataButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        introductionButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        secretLetterButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        dataButton.setChecked(true);

        subDataView = (RelativeLayout)layout.findViewById(R.id.model_sub_data_view);
        operateLayout = (LinearLayout)layout.findViewById(R.id.operate_layout);
        visualSeekBar = (TextSeekBar)layout.findViewById(R.id.visual_seekbar);
        visualSeekBar.setOnSeekBarChangeListener(this);

        visualAngleIcon = (ImageView)layout.findViewById(R.id.visual_angle);
        visualAngleIcon.setOnClickListener(this);
        shortcutIcon = (ImageView)layout.findViewById(R.id.shortcut);
        shortcutIcon.setOnClickListener(this);
        volumeToggleIcon = (ImageView)layout.findViewById(R.id.volum_on_off);
        volumeToggleIcon.setOnClickListener(this);
        motionSubtitle = layout.findViewById(R.id.tv_model_motion_subtitle);
        motionSubtitle.setVisibility(View.INVISIBLE);

        initFriendValueViews(layout);
        refreshCameraButtons();
    }

    //调整焦距，save为true时保存并同步滑动条
    private void applyFocusScale(String focus, boolean save) {
        int[] progresses = {0, 50, 100};
        int index;
        for (index = 0; index < PreferenceHelper.SPEED_LABELS.length
                && !PreferenceHelper.SPEED_LABELS[index].equals(focus); index++) {}
        if (save) {
            PreferenceHelper.setSceneFocusLen(context.getApplicationContext(), focus);
            visualSeekBar.setProgress(progresses[index]);
            visualSeekBar.setProgressText(PreferenceHelper.SPEED_LABELS[index]);
        }
        UAMessageChangeFocus uaMessageChangeFocus = new UAMessageChangeFocus();
        uaMessageChangeFocus.setMsgID(UAMessageIDS.FOCUS_LEN);
        uaMessageChangeFocus.setScaleValue(PreferenceHelper.SPEED_LABELS[index]);
        unityUtils.sendToUnity(uaMessageChangeFocus.toJson());
    }

    //详情按钮图标与文字的切换动画
    private void toggleDetailPanel(boolean open) {
        if (open) {
            detailCloseImage.setImageDrawable(context.getDrawable(R.drawable.btn_model_open2close_effect));
            ((AnimationDrawable) detailCloseImage.getDrawable()).start();
            detailCloseIcon.startAnimation(AnimationFactory.loadSwitchAnimation(context, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    detailCloseIcon.setBackground(context.getDrawable(R.mipmap.btn_model_close_icon));
                    detailCloseIcon.startAnimation(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    detailCloseIcon.setBackground(context.getDrawable(R.mipmap.btn_model_detail_icon));
                }
            }, null));
            detailCloseText.startAnimation(AnimationFactory.loadSwitchAnimation(context, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    detailCloseText.setText(R.string.model_detail_close);
                    detailCloseText.startAnimation(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    detailCloseText.setText(R.string.model_detail);
                }
            }, null));
        } else {
            detailCloseImage.setImageDrawable(context.getDrawable(R.drawable.btn_model_close2open_effect));
            ((AnimationDrawable) detailCloseImage.getDrawable()).start();
            detailCloseIcon.startAnimation(AnimationFactory.loadSwitchAnimation(context, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    detailCloseIcon.setBackground(context.getDrawable(R.mipmap.btn_model_detail_icon));
                    detailCloseIcon.startAnimation(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    detailCloseIcon.setBackground(context.getDrawable(R.mipmap.btn_model_close_icon));
                }
            }, null));
            detailCloseText.startAnimation(AnimationFactory.loadSwitchAnimation(context, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    detailCloseText.setText(R.string.model_detail);
                    detailCloseText.startAnimation(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    detailCloseText.setText(R.string.model_detail_close);
                }
            }, null));
        }
    }

    //向unity发送播放动作
    private void playMotion(int motionId) {
        UAMessagePlay uaMessagePlay = new UAMessagePlay();
        uaMessagePlay.setMsgID(UAMessageIDS.DO_PLAY);
        uaMessagePlay.setType(0);
        uaMessagePlay.setMotionId(motionId);
        unityUtils.sendToUnity(uaMessagePlay.toJson());
    }

    //打开登录界面
    private void openLoginActivity(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(context, NubiaLoginActivity.class), GAMESPACE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    //视角、截图、音量按钮的点击处理
    private void handleVisualControl(View view) {
        actionHandler.removeMessages(MISC_HIDE_CONTROLS);
        actionHandler.sendEmptyMessageDelayed(MISC_HIDE_CONTROLS, VISUAL_CONTROL_AUTO_HIDE);
        if (operateLayout.isSelected()) {
            if (view == visualAngleIcon) {
                visualSeekBar.setVisibility(visualSeekBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            } else if (view == shortcutIcon) {
                UAMessageCapture uaMessageCapture = new UAMessageCapture();
                uaMessageCapture.setMsgID(UAMessageIDS.SCENE_CAPTURE);
                // The capture is taken by Unity, which receives this directory as the save path.
                uaMessageCapture.setPath("/storage/emulated/0/Pictures/");
                unityUtils.sendToUnity(uaMessageCapture.toJson());
            } else if (view == volumeToggleIcon) {
                // Toggles by inverting the stored mute flag rather than the icon state, so the
                // icon and the scene follow the preference.
                setMuteState(!PreferenceHelper.isMuteMode(context.getApplicationContext()));
            }
        } else {
            //首次点击只展开控制按钮
            operateLayout.setSelected(true);
            visualAngleIcon.setBackground(context.getDrawable(R.drawable.zoom_icon_selected_selector));
            shortcutIcon.setBackground(context.getDrawable(R.drawable.shortcut_icon_selected_selector));
            boolean mute = PreferenceHelper.isMuteMode(context.getApplicationContext());
            volumeToggleIcon.setBackground(context.getDrawable(mute ? R.drawable.voice_off_icon_selected_selector
                    : R.drawable.voice_on_icon_selected_selector));
        }
    }

    //向unity发送待机状态
    private void sendIdleState(boolean idle) {
        UAMessageIdleState uaMessageIdleState = new UAMessageIdleState();
        uaMessageIdleState.setMsgID(UAMessageIDS.IDLE_STATE);
        uaMessageIdleState.setIdleState(idle);
        unityUtils.sendToUnity(uaMessageIdleState.toJson());
    }

    //显示动作字幕
    private void showMotionTip(int motionId) {
        if (actionItems != null) {
            for (PlayRecord item : actionItems) {
                if (item.getId() == motionId) {
                    motionSubtitle.setText(item.getTitle());
                    motionSubtitle.setVisibility(View.VISIBLE);
                    Animation animation = AnimationFactory.loadFadeIn(context);
                    animation.setDuration(animation.getDuration() / 2L);
                    motionSubtitle.setAnimation(animation);
                    actionHandler.removeMessages(ACTION_HIDE_SUBTITLE);
                    // The subtitle stays for the motion's duration. Only actionItems are
                    // searched, so motions from the other list show no subtitle.
                    actionHandler.sendEmptyMessageDelayed(ACTION_HIDE_SUBTITLE, item.getDurationMillis());
                    return;
                }
            }
        }
    }

    //打开账户中心
    private void openAccountCenter(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(context, AccountUserCenterActivity.class), GAMESPACE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    //初始化好感度控件和动画
    private void initFriendValueViews(View layout) {
        friendValueLayout = (ViewGroup) layout.findViewById(R.id.friend_value_layout);
        friendValueThis = (TextView) layout.findViewById(R.id.tv_friend_value_this);
        friendValueCurrent = (TextView) layout.findViewById(R.id.tv_friend_value_current);
        friendValueProgress = (ProgressBar) layout.findViewById(R.id.progressbar_friend_value_current);
        friendValueLevel = (TextView) layout.findViewById(R.id.tv_friend_value_level);
        // Stays hidden until onFriendnessChanged shows it; ACTION_FRIEND_VALUE_HIDE or
        // hideFriendValue hides it again.
        friendValueLayout.setVisibility(View.GONE);

        increaseAnimation = new AnimationSet(true);
        increaseAnimation.addAnimation(new TranslateAnimation(0.0F, 0.0F, 0.0F,
                -context.getResources().getDimensionPixelSize(R.dimen.friend_value_this_anim_offset)));
        increaseAnimation.addAnimation(new AlphaAnimation(1.0F, 0.0F));
        increaseAnimation.setDuration(600L);
        increaseAnimation.setInterpolator(new AccelerateInterpolator());
        increaseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                friendValueThis.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                friendValueThis.setVisibility(View.VISIBLE);
            }
        });

        decreaseAnimation = new AnimationSet(true);
        decreaseAnimation.addAnimation(new TranslateAnimation(0.0F, 0.0F, 0.0F,
                context.getResources().getDimensionPixelSize(R.dimen.friend_value_this_anim_offset)));
        decreaseAnimation.addAnimation(new AlphaAnimation(1.0F, 0.0F));
        decreaseAnimation.setDuration(600L);
        decreaseAnimation.setInterpolator(new AccelerateInterpolator());
        decreaseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                friendValueThis.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                friendValueThis.setVisibility(View.VISIBLE);
            }
        });
    }

    //设置静音并更新音量按钮图标
    private void setMuteState(boolean mute) {
        PreferenceHelper.setMuteMode(context, mute);
        UnityPlayerScene.muteVolume(false, mute);
        int resId;
        if (mute) {
            resId = operateLayout.isSelected() ? R.drawable.voice_off_icon_selected_selector
                    : R.drawable.voice_off_icon_selector;
        } else {
            resId = operateLayout.isSelected() ? R.drawable.voice_on_icon_selected_selector
                    : R.drawable.voice_on_icon_selector;
        }
        volumeToggleIcon.setBackground(context.getDrawable(resId));
    }

    //可由子类重写以处理unity启动参数
    protected String filterUnityExtra(String unity) {
        return unity;
    }

    //加载背景列表并设置适配器
    public void setupBackgroundAdapter() {
        backgroundItems = motionDao.getAllBackgrounds();
        backgroundAdapter = new BackgroundAdapter(context, backgroundItems);
        recycleView.setAdapter(backgroundAdapter);
        this.backgroundAdapter.setOnItemClickListener(this);
    }

    //显示动作字幕
    public void onMotionReady(final int motionId) {
        ((RedmagicKyiActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopMotionTimer();
                if (!UnityPlayerScene.mUnTouchable) {
                    showMotionTip(motionId);
                }
            }
        });
    }

    //执行活动结果
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pageSwitcher.getCurrentPage() != null) {
            pageSwitcher.getCurrentPage().onActivityResult(requestCode, resultCode, data);
        }
    }

    //动作列表点击
    @Override
    public void onMotionItemClick(View view, int position) {
        this.actionHandler.removeMessages(ACTION_PLAY_MOTION);
        actionHandler.removeMessages(ACTION_PLAY_BACKGROUND);
        PlayRecord item = null;
        item = motionItems.get(position);
        UAMessagePlay uaMessagePlay = new UAMessagePlay();
        uaMessagePlay.setMsgID(UAMessageIDS.DO_PLAY);
        uaMessagePlay.setType(1);
        uaMessagePlay.setMotionId(item.getId());
        unityUtils.sendToUnity(uaMessagePlay.toJson());

        voiceAdapter2.resetPlayback();
        Message msg = Message.obtain();
        msg.what = ACTION_PLAY_BACKGROUND;
        msg.obj = item;
        msg.arg1 = position;
        msg.arg2 = 0;
        this.actionHandler.sendMessageDelayed(msg, PLAY_PROGRESS_MS);
    }

    //点击通知时
    @Override
    public void onItemClick(View view, NoticeBean noticeBean, int position) {
        noticeManager.showNotice(noticeBean); //显示通知
    }

    //更改账户更改
    public void onAccountChanged(ApiClient client, String oldUserId) {
        Message message = new Message();
        message.what = MAIN_UPDATE_ACCOUNT;
        message.obj = oldUserId;
        mainHandler.sendMessage(message);  //向mainHandler发送

        if (client != null) {
            nubiaClient = client;
            boolean cleared = PreferenceHelper.clearLocalId(context);
            // getUserLoginToken must return a non-null string here, since equals is called on it.
            if(!PreferenceHelper.getUserLoginToken(context).equals("")){  //刷新好感度
                NetworkUtils.queryFriendliness(PreferenceHelper.getUserLoginToken(context));
            }
            // The cache is wiped when clearLocalId reports it cleared something or no token is
            // stored; a new token is then requested, and on success the friend value is synced and
            // web resources fetched again. Errors from updateLoginToken are ignored.
            if(cleared || PreferenceHelper.getUserLoginToken(context).equals("")){
                mainHandler.sendEmptyMessage(NOTICE_CLAER);
                if (emailManager != null) {
                    emailManager.clearEmails();
                }
                if (noticeDao != null) {
                    noticeDao.deleteAllNotices();
                }
                mainHandler.sendEmptyMessage(NOTICE_DOWNLOAD_FISHISH);
                NetworkUtils.updateLoginToken(new LoginManager.Callback() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        if(response.getData().getToken_id() != null){
                            Log.i(TAG,"onSuccess: updateLoginToken token received");
                            NetworkUtils.syncFriendValue(response.getData().getToken_id()); //好感度值同步
                        }

                        NetworkUtils.updateWebResource();
                    }

                    @Override
                    public void onError(OKHttpError error) {

                    }
                });
            }
        } else {
            // The cleanup runs only when clearNubiaAcct returns true. Friendness is reset to
            // offline 0, online 0, level 1, and the pending resource update is cancelled.
            if(PreferenceHelper.clearNubiaAcct(context)) {
                PreferenceHelper.setUserLoginToken(context,"");
                PreferenceHelper.setFriendness(context, 0, 0, 1);
                NetworkUtils.cancleUpdateWebResource();// 关于用户移除后的数据也要清除
                mainHandler.sendEmptyMessage(NOTICE_CLAER);// 清除缓存的资源
                if (emailManager != null) {
                    emailManager.clearEmails();
                }
                if (noticeDao != null) {
                    noticeDao.deleteAllNotices();
                }
                mainHandler.sendEmptyMessage(NOTICE_DOWNLOAD_FISHISH);
            }
        }

        //switch reporter
        SwitchReporter.getInstance(context).reportLoginState();

        //刷新故事列表
        if (storyAdapter != null) {
            // Slot 2 of the friendness values is the stored level; the story list is refreshed
            // with it after any change above.
            storyAdapter.setStories(storyItems, PreferenceHelper.getFriendnessValues(context)[2]);
        }

    }

    //更改好感度
    public void onFriendnessChanged(final boolean isOnline, final int onlineSinceLastLaunch, final int level, final Integer increment) {
        ((RedmagicKyiActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the scene is locked by the detail panel or a page, friendness changes are
                // not shown.
                if (UnityPlayerScene.mUnTouchable) {
                    return;
                }

                //本次好感度值的增长显示
                int online = onlineSinceLastLaunch;
                int lev = level;
                Integer increase = increment;
                if (increase == null) {
                    // A null increment while offline shows the login tip instead; a null increment
                    // while online shows nothing for the increment.
                    if (!isOnline) {
                        loginTipsText.setText(R.string.model_tips_login);
                        loginTipsText.setVisibility(View.VISIBLE);
                        showLoginTips();
                    }
                } else if (increase.intValue() >= 0) {
                    friendValueThis.setText("+" + String.valueOf(increment));
                    friendValueThis.startAnimation(increaseAnimation);
                } else if (increment.intValue() < 0) {
                    friendValueThis.setText("-" + (-increment.intValue()));
                    friendValueThis.startAnimation(decreaseAnimation);
                }

                //设置当前级别最大的好感度
                int maxOnlineTime = PreferenceHelper.LEVEL_THRESHOLDS[Math.min(PreferenceHelper.LEVEL_THRESHOLDS.length - 1, lev)];

                //设置当前级别最小的好感度
                int lv = lev - 1;
                int minOnlineTime;
                if (lv <= 0) {
                    minOnlineTime = PreferenceHelper.LEVEL_THRESHOLDS[0];
                } else {
                    minOnlineTime = PreferenceHelper.LEVEL_THRESHOLDS[Math.min(PreferenceHelper.LEVEL_THRESHOLDS.length - 1, lv)];
                    minOnlineTime ++;
                }

                //在当前级别上的这次好感度
                friendValueCurrent.setText(lev == PreferenceHelper.LEVEL_THRESHOLDS.length ? "" : "" + (online - minOnlineTime));

                //好感度级别显示
                friendValueLevel.setText(lev == PreferenceHelper.LEVEL_THRESHOLDS.length ? context.getString(R.string.friend_value_level_max)
                        : context.getString(R.string.friend_value_level) + lev);

                // When the band grew, progress first drops to 0 and when it shrank it jumps to the
                // new max, so the animated setProgress below starts from an edge of the new range;
                // setMin needs API 26.
                int lastMax = friendValueProgress.getMax();
                friendValueProgress.setMax(maxOnlineTime);
                friendValueProgress.setMin(minOnlineTime);
                if (lastMax < maxOnlineTime) {
                    friendValueProgress.setProgress(0);
                } else if (lastMax > maxOnlineTime) {
                    friendValueProgress.setProgress(maxOnlineTime);
                }
                friendValueProgress.setProgress(online, true);
                friendValueLayout.setVisibility(View.VISIBLE);
                actionHandler.removeMessages(ACTION_FRIEND_VALUE_HIDE);
                actionHandler.sendEmptyMessageDelayed(ACTION_FRIEND_VALUE_HIDE, VISUAL_CONTROL_AUTO_HIDE);
            }
        });
    }

    //设置音量控制开关的音量
    public void scheduleVolumeSync() {
        actionHandler.removeMessages(ACTION_VOLUME_SYNC);
        actionHandler.sendEmptyMessage(ACTION_VOLUME_SYNC);
    }

    //背景点击事件
    @Override
    public void onBackgroundItemClick(View view, int position) {
        GameStatus item = backgroundItems.get(position);
        for (int i = 0; i < backgroundItems.size(); i++) {
            GameStatus status = backgroundItems.get(i);
            if (i == position) {
                status.setRunning(true);
            } else {
                status.setRunning(false);
            }
        }

        //发送unity消息
        UAMessageChangeBg uaMessageChangeBg = new UAMessageChangeBg();
        uaMessageChangeBg.setMsgID(UAMessageIDS.CHANGE_BG);
        uaMessageChangeBg.setSceneName("gamespace");
        uaMessageChangeBg.setBgID(item.getProgress());
        unityUtils.sendToUnity(uaMessageChangeBg.toJson());

        PreferenceHelper.setSceneBgIndex(context, position);

        EventTracker.getInstance().trackEvent(context.getPackageName(), "mora_wallpaper_used",
                "wallpaper_name", item.getGameName());
        backgroundAdapter.notifyDataSetChanged();
    }

    //恢复动作时重置天气心情
    public void refreshMoodOnResume() {
        // sDebugEnabled acts as a one-shot flag: the weather mood is fetched once and the flag
        // cleared, so later resumes skip it until something sets it again.
        if (PreferenceHelper.sDebugEnabled) {
            fetchWeatherMood();
            PreferenceHelper.sDebugEnabled = false;
        }

        //恢复焦距
        actionHandler.removeMessages(ACTION_RESUME);
        actionHandler.sendEmptyMessage(ACTION_RESUME);
    }

    //声音item点击事件
    @Override
    public void onItemClick(View view, int position) {
        // Mirror of onMotionItemClick for actionItems. The type 0 clip starts the ACTION_PLAY_MOTION
        // ticker, which drives voiceAdapter2.
        actionHandler.removeMessages(ACTION_PLAY_MOTION);
        actionHandler.removeMessages(ACTION_PLAY_BACKGROUND);
        PlayRecord item = null;
        item = actionItems.get(position);
        UAMessagePlay uaMessagePlay = new UAMessagePlay();
        uaMessagePlay.setMsgID(UAMessageIDS.DO_PLAY);
        uaMessagePlay.setType(0);
        uaMessagePlay.setMotionId(item.getId());
        unityUtils.sendToUnity(uaMessagePlay.toJson());

        voiceAdapter.finishPlayback();
        Message msg = Message.obtain();
        msg.what = ACTION_PLAY_MOTION;
        msg.obj = item;
        msg.arg1 = position;
        msg.arg2 = 0;
        this.actionHandler.sendMessageDelayed(msg, PLAY_PROGRESS_MS); //播放动作
    }

    //更新Unity中的声音
    public void updateUnityVolume() {
        float bgmVolume = PreferenceManager.getDefaultSharedPreferences(context).getFloat(SETTING_BGM_VOLUME, SETTING_BGM_VOLUME_DEFAULT);
        float audioVolume = PreferenceManager.getDefaultSharedPreferences(context).getFloat(SETTING_AUDIO_VOLUME, SETTING_AUDIO_VOLUME_DEFAULT);
        Log.i(TAG, "updateUnityVolume: bgmVol " + bgmVolume + ", audioVol " + audioVolume);
        UnityPlayerScene.adjustVolume(bgmVolume, audioVolume);
    }

    //科技中心打开时模糊背景
    public void showBlurOverlay() {
        if (pageSwitcher.getCurrentPage() != null
                && pageSwitcher.getCurrentPage() instanceof TechnologyCenterDialog) {
            UnityPlayerScene.mUnTouchable = true;
            UAMessageBlur uaMessageBlur = new UAMessageBlur();
            uaMessageBlur.setMsgID(UAMessageIDS.SCENE_BLUR);
            uaMessageBlur.setOpen(true);
            unityUtils.sendToUnity(uaMessageBlur.toJson());
        }
    }

    //更新红色信件标志
    public void updateMailDot() {
        // emailManager is created in initManagers, so this must not run before the constructor
        // finishes.
        mailUnreadDot.setVisibility(emailManager.isAllRead() ? View.GONE : View.VISIBLE);
    }

    //延时隐藏登录提示
    public void showLoginTips() {
        actionHandler.removeMessages(ACTION_HIDE_LOGIN_TIP);  //删除相应信息
        actionHandler.sendEmptyMessageDelayed(ACTION_HIDE_LOGIN_TIP,
                PreferenceHelper.isLoggedIn(context) ? 0 : VISUAL_CONTROL_AUTO_HIDE);
    }

    //恢复界面状态
    public void resumeFromPause() {
        updateUnityVolume();//恢复音量
        setMuteState(PreferenceHelper.isMuteMode(context));
        showBlurOverlay();
        updateMailDot();//恢复收信时红点显示
        showLoginTips();
        if (noticeHandler != null) {
            noticeHandler.setPaused(false);
        }
    }

    //打开对话框前暂停界面
    public void pauseForDialog() {
        resetMotionSelection(); //收起控制按钮
        hideFriendValue(); //隐藏好感度
        stopMotionTimer(); //隐藏动作字幕
        if (noticeHandler != null) {
            noticeHandler.setPaused(true); //停止消息下播
        }
    }

    //动作设置适配器
    public void setupActionList() {
        // The order defines positions: all type 1 motions come first, then type 2. onMotionItemClick
        // relies on this list order.
        motionItems.clear();
        motionItems.addAll(motionDao.getMotionsByType(1));
        motionItems.addAll(motionDao.getMotionsByType(2));
        voiceAdapter = new VoiceAdapter(context, motionItems);
        voiceAdapter.setOnItemClickListener(this);
    }

    //匹配动作适配器
    public void setupMotionList() {
        // Holds only type 0 motions; onItemClick indexes this list by position.
        actionItems.clear();
        actionItems.addAll(motionDao.getMotionsByType(0));
        voiceAdapter2 = new VoiceAdapter2(context, actionItems);
        voiceAdapter2.setListener(this);
    }

    //消息下播设置
    public void refreshNotices() {
        if (notices == null) {
            notices = new ArrayList<>();
        }

        // Takes the stored notices with the same begin/end filter as setupNoticeBanner. It
        // requires setupNoticeBanner to have created noticeAdapter and noticeHandler already.
        notices = getValidNotices();
        noticeAdapter.setNotices(notices);
        noticeAdapter.notifyDataSetChanged();
        noticeBanner.setItemCount(noticeAdapter.getNoticeCount());
        noticeBanner.scrollToPosition(noticeAdapter.getNoticeCount() * 1000);
        if (noticeAdapter.getNoticeCount() <= 0) {
            ((View)noticeBanner.getParent()).setVisibility(View.GONE);
        } else {
            ((View)noticeBanner.getParent()).setVisibility(View.VISIBLE);
            bannerTitle.setText(notices.get(0).getTitle());
            noticeHandler.removeCallbacksAndMessages(null);
            noticeHandler.sendEmptyMessageDelayed(MSG_NOTICE_SCROLL, MSG_NOTICE_DELAY);
        }

        noticeManager.showTodayNotices();
    }

    //处理返回键
    public boolean handleLoginTap() {
        if (PreferenceHelper.sVerbose) {
            detailCloseLayout.performClick();
            return true;
        }
        if (pageSwitcher.getCurrentPage() != null) {
            if (pageSwitcher.getCurrentPage().handleBackPressed()) {
                return true;
            }
        }
        TouchEffectOverlay.getInstance(context).hide();
        return false;
    }

    //展示天气心情动画
    public void fetchWeatherMood() {
        // A value of the "magick.weather" system property within the mood map's index range
        // bypasses the weather lookup and plays the mapped motion at once.
        int mood = PreferenceHelper.getSystemPropertyInt("magick.weather");
        if (mood >= 0 && mood < NetworkUtils.mMoodMotionMap.size()) {
            int motionId = NetworkUtils.mMoodMotionMap.get(mood);
            Log.i(TAG, "天气类型: " + mood + " 动作ID:" + motionId);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("mood_type", motionId);
            msg.setData(bundle);
            msg.what = MAIN_PLAY_MOOD;
            mainHandler.sendMessage(msg);
        } else {
            // The lookup runs on a new thread with a timeout argument of 60000. Only result codes
            // 0 and 11 are used, and a returned code of 1 posts MAIN_WEATHER_REQUEST_FAILED. Both
            // paths copy mainHandler to a local before the null check, so releaseHandlers cannot
            // null it between the check and the send.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int code = GetWeatherWorker.self().fetchCurrentLocatedCityWeather(60000,
                            new GetWeatherWorker.WeatherDataCallback() {
                                @Override
                                public void onResult(int i, WeatherInfo weatherInfo) {
                                    if (i == 0 || i == 11) {
                                        int w = weatherInfo.getCurrent().getWeatherType();
                                        Log.i(TAG, "天气返回值 resultCode = " + i + " WeatherType = " + w);
                                        int weatherType = 2;
                                        // Weather type 0 maps to mood 0, types 3 to 12 and 21 to
                                        // 25 map to mood 1, everything else to mood 2: type 5
                                        // gives 1, type 15 gives 2.
                                        if (w == 0) {
                                            weatherType = 0;
                                        } else if ((w >= 3 && w <= 12) || (w >= 21 && w <= 25)) {
                                            weatherType = 1;
                                        } else {
                                            weatherType = 2;
                                        }
                                        String city = weatherInfo.getCity();
                                        String district = weatherInfo.getDistrict();
                                        int motionId = NetworkUtils.mMoodMotionMap.get(weatherType);
                                        Log.i(TAG, "地点:" + city + "*" + district + " 天气类型: " + weatherType + " 动作ID:" + motionId);
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("mood_type", motionId);
                                        msg.setData(bundle);
                                        msg.what = MAIN_PLAY_MOOD;
                                        Handler handler = mainHandler;
                                        if (handler != null) {
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }
                            });

                    Handler handler = mainHandler;
                    if (code == 1 && handler != null) {
                        handler.sendEmptyMessage(MAIN_WEATHER_REQUEST_FAILED);
                    }
                    Log.i(TAG, "天气请求码 " + code);
                }
            }).start();
        }
    }

    //打开设置Dialog并停止计时器
    public void openSettingsDialog() {
        // Opening settings pauses the UI, locks Unity touch and leaves the idle state. onBackPressed
        // undoes all three in reverse, then resets the Unity motion.
        pauseForDialog();
        UnityPlayerScene.mUnTouchable = true;
        sendIdleState(false);
        pageSwitcher.switchTo(SettingDialog.class, null, new SettingDialog.VolumeListener() {
            @Override
            public void onBackPressed() {
                resumeFromPause();
                UnityPlayerScene.mUnTouchable = false;
                sendIdleState(true);
                resetUnityState();
            }

            // Volume values 0 and 1 play the motion NetworkUtils provides for the settings page;
            // any other value resets the scene motion.
            @Override
            public void onVolumeChanged(int volume) {
                updateUnityVolume();
                if (volume == 0 || volume == 1) {
                    playMotion(NetworkUtils.mSettingDialogAdjustVolumeMotion);
                } else {
                    resetUnityState();
                }
            }

            @Override
            public void onAnimationEvent(boolean enter, boolean finish) {
                // Only the finish of the enter animation resets the motion and unmutes Unity's
                // volume.
                if (enter && finish) {
                    resetUnityState();
                    UnityPlayerScene.muteVolume(false, false);
                }
            }
        });
    }

    //按钮组选择按钮时完成颜色、图标的更换
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.radio_action_preview:
                radioBackgroundSetting.setSelected(false);
                radioActionPreview.setSelected(true);
                radioVoicePreview.setSelected(false);
                backgroundSettingIcon.setVisibility(View.INVISIBLE);
                actionPreviewIcon.setVisibility(View.VISIBLE);
                voicePreviewIcon.setVisibility(View.INVISIBLE);
                recycleView.setAdapter(voiceAdapter);
                if(voiceAdapter != null){
                    recycleView.scrollToPosition(voiceAdapter.findPlayingPosition());
                }
                break;
            case R.id.radio_background_setting:
                radioBackgroundSetting.setSelected(true);
                radioActionPreview.setSelected(false);
                radioVoicePreview.setSelected(false);
                backgroundSettingIcon.setVisibility(View.VISIBLE);
                actionPreviewIcon.setVisibility(View.INVISIBLE);
                voicePreviewIcon.setVisibility(View.INVISIBLE);
                recycleView.setAdapter(backgroundAdapter);
                if(backgroundAdapter != null){
                    recycleView.scrollToPosition(backgroundAdapter.findInUsePosition());
                }
                break;
            case R.id.radio_voice_preview:
                radioBackgroundSetting.setSelected(false);
                radioActionPreview.setSelected(false);
                radioVoicePreview.setSelected(true);
                backgroundSettingIcon.setVisibility(View.INVISIBLE);
                actionPreviewIcon.setVisibility(View.INVISIBLE);
                voicePreviewIcon.setVisibility(View.VISIBLE);
                recycleView.setAdapter(voiceAdapter2);
                if(voiceAdapter2 != null){
                    recycleView.scrollToPosition(voiceAdapter2.findPlayingPosition());
                }
                break;
            case R.id.data:
                dataButton.setSelected(true);
                introductionButton.setSelected(false);
                secretLetterButton.setSelected(false);
                if(subDataView != null){
                    subDataView.removeAllViews();
                    subDataView.addView(dataView);
                }
                break;
            case R.id.introduction:
                dataButton.setSelected(false);
                introductionButton.setSelected(true);
                secretLetterButton.setSelected(false);
                if(subDataView != null){
                    subDataView.removeAllViews();
                    subDataView.addView(storyView);
                }
                break;
        }
    }

    //处理各个按钮的点击事件
    @Override
    public void onClick(View view) {
        final Activity activity = (RedmagicKyiActivity) context;
        switch (view.getId()) {
            case R.id.model_name_bg:
            case R.id.model_name: //登录判断
                if (AccountSdk.getClient(context).isConnected()) {
                    if (!PreferenceHelper.isLoggedIn(context)) {
                        openAccountIntro(activity);
                        Log.i(TAG, "onClick: 未登录");
                    } else {
                        Log.i(TAG, "onClick: 已登录");
                        if (nubiaClient != null) {
                            Log.i(TAG, "onClick: 跳转至账号详情");
                            nubiaClient.init(context);
                        }
                    }
                } else if (AccountManager2.INSTANCE.isLogin()) {
                    openAccountCenter(activity);
                } else {
                    openLoginActivity(activity);
                }
                break;
            case R.id.mail: //进入邮件界面
                openEmail();
                break;
            case R.id.tips_login: //登录
                if (AccountSdk.getClient(context).isConnected()) {
                    if (!PreferenceHelper.isLoggedIn(context)) {
                        //if not login yet, launch account intro
                        openAccountIntro(activity);
                    }
                } else if (AccountManager2.INSTANCE.isLogin()) {
                    openAccountCenter(activity);
                } else {
                    openLoginActivity(activity);
                }
                break;
            case R.id.broadcast:  // 有线广播
                openBroadcast();
                break;
            case R.id.support:  //极尚服务
                openSupport();
                break;
            case R.id.technology_center:  //科技中心
                openTechnologyCenter();
                break;
            case R.id.setting:  //设置
                openSettingsDialog();
                break;
            case R.id.back:  //返回
                ((RedmagicKyiActivity)context).onBackPressed();
                break;
            case R.id.layout_model_detail_close: //展开或收起详情

                // sVerbose marks the detail panel as open. This branch closes it: the saved focus
                // is re-applied, Unity returns to idle, the main buttons fade back in, the setting
                // and data views fade out, and the scene becomes touchable again.
                if (PreferenceHelper.sVerbose) {
                    operateLayout.setVisibility(View.VISIBLE);
                    applyFocusScale(PreferenceHelper.getSceneFocusLen(context), true);
                    sendIdleState(true);
                    toggleDetailPanel(false);
                    detailView.setVisibility(View.VISIBLE);
                    detailView.setAnimation(AnimationFactory.loadFadeIn(context));
                    refreshCameraButtons();
                    technologyCenterView.setAnimation(AnimationFactory.loadFadeIn(context));

                    mailButton.setVisibility(View.VISIBLE);
                    mailButton.setAnimation(AnimationFactory.loadFadeIn(context));

                    settingButton.setVisibility(View.VISIBLE);
                    settingButton.setAnimation(AnimationFactory.loadFadeIn(context));

                    settingView.setVisibility(View.GONE);
                    settingView.setAnimation(AnimationFactory.loadFadeOut(context));

                    modelDataView.setVisibility(View.GONE); //modelDataView执行了fade out
                    modelDataView.setAnimation(AnimationFactory.loadFadeOut(context));

                    UnityPlayerScene.mUnTouchable = false;
                    PreferenceHelper.sVerbose = false;
                    break;
                }

                // Opening the panel sets focus level 1 without saving it, so closing the panel can
                // restore the stored focus.
                applyFocusScale(PreferenceHelper.SPEED_LABELS[1], false);//Focus级别为1
                sendIdleState(false);

                // If any of the three lists is empty, all three are rebuilt from the database.
                if(motionItems.size() ==0 || backgroundItems.size() ==0 || actionItems.size() ==0){
                    setupActionList();
                    setupMotionList();
                    setupBackgroundAdapter();
                }

                resetMotionSelection();//收起控制按钮
                hideFriendValue();//隐藏好感度
                operateLayout.setVisibility(View.GONE);

                toggleDetailPanel(true);
                detailView.setVisibility(View.GONE); //关闭detailView的fade out
                detailView.setAnimation(AnimationFactory.loadFadeOut(context));

                technologyCenterView.setVisibility(View.GONE);
                technologyCenterView.setAnimation(AnimationFactory.loadFadeOut(context));

                mailButton.setVisibility(View.GONE);
                mailButton.setAnimation(AnimationFactory.loadFadeOut(context));

                settingButton.setVisibility(View.GONE);
                settingButton.setAnimation(AnimationFactory.loadFadeOut(context));

                settingView.setVisibility(View.VISIBLE);
                settingView.setAnimation(AnimationFactory.loadFadeIn(context));

                modelDataView.setVisibility(View.VISIBLE);
                modelDataView.setAnimation(AnimationFactory.loadFadeIn(context));

                // Re-runs the tab handler for whichever adapter is shown when it has an item in
                // use or playing, so the tab highlights and the scroll position match it.
                if (recycleView.getAdapter() != null) { //根据判断选取重要性调用对应的点击事件

                    if (recycleView.getAdapter() == backgroundAdapter
                            && backgroundAdapter.findInUsePosition() >= 0) {
                        onCheckedChanged(this.radioGroup, R.id.radio_background_setting);
                    } else if (recycleView.getAdapter() == voiceAdapter
                            && voiceAdapter.findPlayingPosition() >= 0) {
                        onCheckedChanged(this.radioGroup, R.id.radio_action_preview);
                    } else if (recycleView.getAdapter() == voiceAdapter2
                            && voiceAdapter2.findPlayingPosition() >= 0) {
                        onCheckedChanged(this.radioGroup, R.id.radio_voice_preview);
                    }
                }

                if (storyAdapter != null) {
                    storyAdapter.setStories(storyItems, PreferenceHelper.getFriendnessValues(context)[2]);
                }

                UnityPlayerScene.mUnTouchable = true;
                PreferenceHelper.sVerbose = true;

                break;
            case R.id.shortcut:
            case R.id.visual_angle:
            case R.id.volum_on_off:
                handleVisualControl(view);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    //进度条拉动时调整焦距
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        String level;
        switch (i) {
            case 0:
                level = PreferenceHelper.SPEED_LABELS[0];
                break;
            case 50:
                level = PreferenceHelper.SPEED_LABELS[1];
                break;
            case 100:
                level = PreferenceHelper.SPEED_LABELS[2];
                break;
            default:
                return;
        }
        applyFocusScale(level, true);
    }

    //进度条拉动时开始动作
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        actionHandler.removeMessages(MISC_HIDE_CONTROLS);
    }

    //进度条拉动停止时动作
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = 50;
        if (seekBar.getProgress() < 25) {
            progress = 0;
        } else if (seekBar.getProgress() >= 25
                && seekBar.getProgress() < 75) {
            progress = 50;
        } else {
            progress = 100;
        }
        seekBar.setProgress(progress, true);
        actionHandler.removeMessages(MISC_HIDE_CONTROLS);
        actionHandler.sendEmptyMessageDelayed(MISC_HIDE_CONTROLS, VISUAL_CONTROL_AUTO_HIDE);
    }

    //控件触摸点击时，根据不同对象点击前后做出不同的动作
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ImageView imageView = null;
        boolean pressed = false;
        switch (view.getId()) {
            case R.id.back:
                imageView = backBg;
                pressed = (motionEvent.getAction() == MotionEvent.ACTION_UP) ? false : backButton.isPressed();
                break;
            case R.id.model_name:
                imageView = modelNameBg;
                pressed = (motionEvent.getAction() == MotionEvent.ACTION_UP) ? false : modelNameView.isPressed();
                break;
            case R.id.layout_model_detail_close:
                imageView = detailCloseImage;
                pressed = (motionEvent.getAction() == MotionEvent.ACTION_UP) ? false : detailCloseLayout.isPressed();
                break;
            case R.id.secret_letter:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ToastUtils.makeToast(context, context.getString(R.string.secret_letter_toast), Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                break;
        }
        if (imageView != null) {
            imageView.setPressed(pressed);
        }
        return false;
    }

    //对于登录与否，处理邮件页面
    public void openEmail() {
        if(AccountSdk.getClient(context).isConnected() && !PreferenceHelper.isLoggedIn(context)){
            loginTipsText.setText(R.string.email_tips_login);
            loginTipsText.setVisibility(View.VISIBLE);
            showLoginTips();
            return;
        } else if(!AccountSdk.getClient(context).isConnected() && !AccountManager2.INSTANCE.isLogin()){
            loginTipsText.setText(R.string.email_tips_login);
            loginTipsText.setVisibility(View.VISIBLE);
            showLoginTips();
            return;
        }

        Intent intent = new Intent(context, EmailActivity.class);
        context.startActivity(intent);
    }

    //展示科技中心
    public void openTechnologyCenter() {
        resetMotionSelection();
        hideFriendValue();
        UnityPlayerScene.mUnTouchable = true;
        UAMessageBlur uaMessageBlur = new UAMessageBlur();
        uaMessageBlur.setMsgID(UAMessageIDS.SCENE_BLUR);
        uaMessageBlur.setOpen(true);
        unityUtils.sendToUnity(uaMessageBlur.toJson());

        // The blur and the touch lock are applied before the page opens, and onBackPressed removes
        // both.
        pageSwitcher.switchTo(TechnologyCenterDialog.class, null, new AnimatedFragment.FragmentListener() {

            @Override
            public void onBackPressed() {
                UnityPlayerScene.mUnTouchable = false;
                UAMessageBlur uaMessageBlur = new UAMessageBlur();
                uaMessageBlur.setMsgID(UAMessageIDS.SCENE_BLUR);
                uaMessageBlur.setOpen(false);
                unityUtils.sendToUnity(uaMessageBlur.toJson());
            }

            @Override
            public void onAnimationEvent(boolean enter, boolean finish) {

            }
        });
    }

    //展示有线广播
    public void openBroadcast() {
        Intent intent = new Intent(context, RemadicBroadcast.class);
        context.startActivity(intent);
    }

    //打开极尚服务
    public void openSupport() {
        Intent intent = new Intent(context, RedmagicSupport.class);
        context.startActivity(intent);
    }

    //卸载Handler
    public void releaseHandlers() {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if (noticeHandler != null) {
            noticeHandler.removeCallbacksAndMessages(null);
            noticeHandler = null;
        }
        if (actionHandler != null) {
            actionHandler.removeCallbacksAndMessages(null);
            actionHandler = null;
        }

    }

    //显示机型信息
    public void setupModelInfo() {
        String[] keys = context.getResources().getStringArray(R.array.model_info_key);
        String[] values = context.getResources().getStringArray(R.array.model_info_value);

        View view = LayoutInflater.from(context).inflate(R.layout.model_data_layout_view, subDataView, false);
        dataView = view;
        TextView name = (TextView)view.findViewById(R.id.name);
        name.setTypeface(RedmagickyiApplication.getTitleTypeface());
        TextView arrive_time = (TextView)view.findViewById(R.id.arrive_time);
        TextView arrive_time_value = (TextView)view.findViewById(R.id.arrive_time_value);
        TextView birth_day = (TextView)view.findViewById(R.id.birth_day);
        TextView birth_day_value = (TextView)view.findViewById(R.id.birth_day_value);
        TextView model_hight = (TextView)view.findViewById(R.id.model_hight);
        TextView model_hight_value = (TextView)view.findViewById(R.id.model_hight_value);
        TextView model_weight = (TextView)view.findViewById(R.id.model_weight);
        TextView model_weight_value = (TextView)view.findViewById(R.id.model_weight_value);
        TextView age = (TextView)view.findViewById(R.id.age);
        TextView age_value = (TextView)view.findViewById(R.id.age_value);
        TextView blood_type = (TextView)view.findViewById(R.id.blood_type);
        TextView blood_type_value = (TextView)view.findViewById(R.id.blood_type_value);

        name.setSelected(true);
        arrive_time.setSelected(true);
        arrive_time_value.setSelected(true);
        birth_day.setSelected(true);
        birth_day_value.setSelected(true);
        model_hight.setSelected(true);
        model_hight_value.setSelected(true);
        model_weight.setSelected(true);
        model_weight_value.setSelected(true);
        age.setSelected(true);
        age_value.setSelected(true);
        blood_type.setSelected(true);
        blood_type_value.setSelected(true);

        int index = 0;
        arrive_time.setText(keys[index]);
        arrive_time_value.setText(values[index]);
        index++;
        birth_day.setText(keys[index]);
        birth_day_value.setText(values[index]);
        index++;
        model_hight.setText(keys[index]);
        model_hight_value.setText(values[index]);
        index++;
        model_weight.setText(keys[index]);
        model_weight_value.setText(values[index]);
        index++;
        age.setText(keys[index]);
        age_value.setText(values[index]);
        index++;
        blood_type.setText(keys[index]);
        blood_type_value.setText(values[index]);

        if(subDataView != null){
            subDataView.removeAllViews();
            subDataView.addView(dataView);
        }

    }

    //显示故事列表
    public void setupStoryList() {
        // Each story gets priority i + 2, so the first gets 2 and the second 3. The adapter also
        // receives the stored level from friendness slot 2.
        String[] storys = context.getResources().getStringArray(R.array.model_story_describe);
        for (int i = 0; i < storys.length; i++) {
            storyItem = new TaskInfo();
            storyItem.setName(storys[i]);
            storyItem.setPriority(i + 2);
            storyItems.add(storyItem);
        }
        storyAdapter = new StoryAdapter(context);
        storyAdapter.setStories(storyItems, PreferenceHelper.getFriendnessValues(context)[2]);
        View view = LayoutInflater.from(context).inflate(R.layout.model_story_layout_view, subDataView, false);
        storyView =view;
        RecyclerViewEmptySupport storyRecycleView = (RecyclerViewEmptySupport)view.findViewById(R.id.story_recycle_view);
        storyLayoutManager = new LinearLayoutManager(context);
        storyLayoutManager.setOrientation(1);
        storyRecycleView.setLayoutManager(storyLayoutManager);
        storyRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every story gets left, right and bottom margins, but only the first one gets the
                // top margin.
                outRect.left = context.getResources().getDimensionPixelSize(R.dimen.story_item_margin_left);
                int pos = parent.getChildPosition(view);
                outRect.top = pos == 0 ? context.getResources().getDimensionPixelSize(R.dimen.story_item_margin_top) : 0;
                outRect.right = context.getResources().getDimensionPixelSize(R.dimen.story_item_margin_right);
                outRect.bottom = context.getResources().getDimensionPixelSize(R.dimen.story_item_margin_bottom);
            }
        });
        storyRecycleView.setAdapter(storyAdapter);
    }

    //收起控制按钮并恢复默认图标
    public void resetMotionSelection() {
        actionHandler.removeMessages(MISC_HIDE_CONTROLS);
        operateLayout.setSelected(false);
        visualSeekBar.setVisibility(View.INVISIBLE);
        visualAngleIcon.setBackground(context.getDrawable(R.drawable.zoom_icon_selector));
        shortcutIcon.setBackground(context.getDrawable(R.drawable.shortcut_icon_selector));
        boolean mute = PreferenceHelper.isMuteMode(context.getApplicationContext());
        volumeToggleIcon.setBackground(context.getDrawable(mute ? R.drawable.voice_off_icon_selector
                : R.drawable.voice_on_icon_selector));
    }

    //刷新背景选中状态
    public void scheduleRefreshPreview() {
        // Posting through the handler lets repeated requests collapse into one refresh on the
        // handler's thread.
        actionHandler.removeMessages(ACTION_REFRESH_PREVIEW);
        actionHandler.sendEmptyMessage(ACTION_REFRESH_PREVIEW);
    }

    //隐藏好感度
    public void hideFriendValue() {
        // Removing the pending hide keeps the fade-out of ACTION_FRIEND_VALUE_HIDE from running on
        // an overlay that is already gone.
        actionHandler.removeMessages(ACTION_FRIEND_VALUE_HIDE);
        friendValueLayout.setVisibility(View.GONE);
    }

    //隐藏动作字幕
    public void stopMotionTimer() {
        // Hides the subtitle through a message rather than directly, so a following showMotionTip
        // on the same thread can cancel the hide.
        actionHandler.removeMessages(ACTION_HIDE_SUBTITLE);
        actionHandler.sendEmptyMessage(ACTION_HIDE_SUBTITLE);
    }

    //处理控制按钮、好感度、动作进度等界面消息
    class ActionHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MISC_HIDE_CONTROLS:
                    if (!((RedmagicKyiActivity) context).isFinishing()) {
                        resetMotionSelection();
                    }
                    return;
                case ACTION_FRIEND_VALUE_HIDE:
                    if (!((RedmagicKyiActivity) context).isFinishing()) {
                        hideFriendValue();
                        friendValueLayout.setAnimation(AnimationFactory.loadFadeOut(context));
                    }
                    return;
                case ACTION_VOLUME_SYNC:
                    updateUnityVolume();
                    setMuteState(PreferenceHelper.isMuteMode(context));
                    return;
                case ACTION_RESUME:
                    applyFocusScale(PreferenceHelper.getSceneFocusLen(context), true);
                    return;
                case ACTION_REFRESH_PREVIEW:
                    refreshPreviewStatus();
                    return;
                case ACTION_PLAY_BACKGROUND: {
                    // Progress ticker for the list held by voiceAdapter. Each tick adds 30 and
                    // reposts after 30 ms, so progress roughly tracks elapsed milliseconds. With a
                    // duration of 0.1 s, the values shown are 30, 60, 90 and 120. The next tick sees
                    // 120 > 100 and stops, so the last value shown can overshoot the duration by
                    // up to 29.
                    PlayRecord item = (PlayRecord) message.obj;
                    int position = message.arg1;
                    int progress = message.arg2;
                    if (progress > item.getDurationMillis()) {
                        return;
                    }
                    progress += PLAY_PROGRESS_STEP;
                    voiceAdapter.setProgress(position, progress, true);
                    Message next = Message.obtain();
                    next.what = ACTION_PLAY_BACKGROUND;
                    next.obj = item;
                    next.arg1 = position;
                    next.arg2 = progress;
                    sendMessageDelayed(next, PLAY_PROGRESS_MS);
                    return;
                }
                case ACTION_PLAY_MOTION: {
                    PlayRecord item = (PlayRecord) message.obj;
                    int position = message.arg1;
                    int progress = message.arg2;
                    // Same ticker as ACTION_PLAY_BACKGROUND, driving voiceAdapter2 for the type 0
                    // list.
                    if (progress > item.getDurationMillis()) {
                        return;
                    }
                    progress += PLAY_PROGRESS_STEP;
                    voiceAdapter2.setProgress(position, progress, true);
                    Message next = Message.obtain();
                    next.what = ACTION_PLAY_MOTION;
                    next.obj = item;
                    next.arg1 = position;
                    next.arg2 = progress;
                    sendMessageDelayed(next, PLAY_PROGRESS_MS);
                    return;
                }
                case ACTION_HIDE_LOGIN_TIP:
                    // Hides only a visible tip, so a repeated or stale hide does not restart the
                    // fade-out.
                    if (!((RedmagicKyiActivity) context).isFinishing() && loginTipsText.getVisibility() == View.VISIBLE) {
                        loginTipsText.setAnimation(AnimationFactory.loadFadeOut(context));
                        loginTipsText.setVisibility(View.INVISIBLE);
                    }
                    return;
                case ACTION_HIDE_SUBTITLE:
                    if (!((RedmagicKyiActivity) context).isFinishing() && motionSubtitle.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationFactory.loadFadeOut(context);
                        animation.setDuration(animation.getDuration() / 2L);
                        motionSubtitle.setAnimation(animation);
                        motionSubtitle.setVisibility(View.INVISIBLE);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    //公告自动轮播
    class NoticeScrollHandler extends Handler {
        private boolean paused;

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == MSG_NOTICE_SCROLL && !((RedmagicKyiActivity) context).isFinishing()) {
                if (!paused && noticeAdapter != null && detailView.getVisibility() == View.VISIBLE) {
                    //滚动到最后一条时回到开头
                    if (noticeLayoutManager.findFirstVisibleItemPosition() == noticeAdapter.getItemCount() - 1) {
                        noticeBanner.scrollToPosition(0);
                    } else {
                        noticeBanner.smoothScrollToPosition(noticeLayoutManager.findFirstVisibleItemPosition() + 1);
                    }
                }
                removeCallbacksAndMessages(null);
                sendEmptyMessageDelayed(MSG_NOTICE_SCROLL, MSG_NOTICE_DELAY);
            }
        }
    }

    //处理网络模块和账户相关的消息
    public class MainMessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case NOTICE_DOWNLOAD_FISHISH:
                    Log.i(TAG, "handleMessage: NOTICE_DOWNLOAD_FISHISH");
                    refreshNotices();
                    break;
                case MAIN_BUNDLE_READY: {
                    // Unpacks the {path, version} array from onUpdateInstalled. Unity is told
                    // about the new bundle, the path and version are stored and the upgrade flag
                    // cleared, and after 1 s MAIN_RESTART starts the restart service and kills
                    // this process so the new resources load.
                    String bundlePath = ((String[]) message.obj)[0];
                    String versionName = ((String[]) message.obj)[1];
                    UAMessageBundleUpdate uaMessageBundleUpdate = new UAMessageBundleUpdate();
                    uaMessageBundleUpdate.setBundlePath(bundlePath);
                    uaMessageBundleUpdate.setMsgID(UAMessageIDS.BUNDLE_UPDATE);
                    unityUtils.sendToUnity(uaMessageBundleUpdate.toJson());
                    PreferenceHelper.setBundlePath(context, bundlePath);
                    PreferenceHelper.setBundleUpgrade(context, false);
                    PreferenceHelper.setBundleVersion(context, versionName);
                    RedmagickyiApplication.getInstance().releaseResources();
                    Log.i(TAG, "handleMessage: bundle newVersionName = " + versionName);
                    //稍后重启以加载新资源
                    Message restart = new Message();
                    restart.what = MAIN_RESTART;
                    sendMessageDelayed(restart, 1000L);
                    break;
                }
                case MAIN_UPDATE_ACCOUNT:
                    modelNameView.setText((String) message.obj);
                    break;
                case MAIN_FRIEND_VALUE_UPDATE: {
                    Bundle data = message.getData();
                    // A missing "online" key counts as online. Online totals go to slot 1 and
                    // offline totals to slot 0, with the other slot written as 0, matching the
                    // slots refreshFriendValueBar reads.
                    boolean online = data.getBoolean("online", true);
                    int total = data.getInt("online_total");
                    int level = data.getInt("user_level");
                    // getInt returns 0 for a missing key, so delta is never null here and the
                    // login-tip path of onFriendnessChanged is not reached from this message.
                    Integer delta = data.getInt("value_delta");
                    if (online) {
                        PreferenceHelper.setFriendness(context, 0, total, level);
                    } else {
                        PreferenceHelper.setFriendness(context, total, 0, level);
                    }
                    onFriendnessChanged(online, total, level, delta);
                    break;
                }
                case MAIN_PLAY_MOOD: {
                    stopMotionTimer();
                    int motionId = message.getData().getInt("mood_type");
                    UAMessagePlay uaMessagePlay = new UAMessagePlay();
                    uaMessagePlay.setMsgID(UAMessageIDS.DO_PLAY);
                    uaMessagePlay.setType(0);
                    uaMessagePlay.setMotionId(motionId);
                    unityUtils.sendToUnity(uaMessagePlay.toJson());
                    break;
                }
                case MAIN_RESTART:
                    context.startService(new Intent(context, RedmagicKyiRestartService.class));
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case MAIN_DOWNLOAD_RESOURCE:
                    noticeManager.downloadResource((ResourceResponse.OnlineResourceBotItem) message.obj,
                            resourceUpgradeListener);
                    break;
                case MAIN_DOWNLOAD_APP:
                    noticeManager.downloadApp((AppUpgradeManager) message.obj, appUpgradeListener);
                    break;
                case EMAIL_UPDATE_FINISH:
                    Log.i(TAG, "handleMessage: EMAIL_UPDATE_FINISH");
                    updateMailDot();
                    break;
                case MAIN_FRIEND_VALUE_QUERIED: {
                    // Stores the queried online value and level without showing the overlay; only
                    // the story list is refreshed with the new level.
                    QueryFriendValueResponse.Data data = (QueryFriendValueResponse.Data) message.obj;
                    PreferenceHelper.setFriendness(context, 0, data.getFriendValue(), data.getLevel());
                    if (storyAdapter != null) {
                        storyAdapter.setStories(storyItems, PreferenceHelper.getFriendnessValues(context)[2]);
                    }
                    break;
                }
                case NOTICE_CLAER:
                    noticeManager.clearNotices();
                    break;
                case MAIN_FRIEND_VALUE_REFRESH: {
                    // Redraws the overlay from stored values with a null increment, which shows
                    // the login tip when offline.
                    boolean online = message.getData().getBoolean("online", true);
                    onFriendnessChanged(online, PreferenceHelper.getFriendnessValues(context)[1],
                            PreferenceHelper.getFriendnessValues(context)[2], null);
                    break;
                }
                case MAIN_NETWORK_BAD:
                    ToastUtils.makeToast(context, context.getString(R.string.net_work_bad), Toast.LENGTH_SHORT).show();
                    break;
                case MAIN_FRIEND_VALUE_DAY_LIMIT:
                    ToastUtils.makeToast(context, context.getString(R.string.friend_value_day_limit), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }

}
