/*
 * Checks the main screen and its panels end to end under Robolectric: notice dialogs fed from the
 * NoticeDao table, the settings and technology centre panels, the web page and the home
 * controller's handler messages. Before each test, setUp restarts and clears the AppServer, drains
 * the UnityUtils outbox, nulls static singletons and empties the notice table. After each test,
 * tearDown stops the web refresh chain. Tests that wait on network replies use idle, which pairs
 * fake main-looper time with real sleeps so background threads can answer. Messages sent through
 * UnityUtils are read with sent, which also empties the queue.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nubia.androidforunity.UnityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.wallpaper.WallpaperManagerShadow;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.db.NoticeDao;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.network.manager.WebResourceManager;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.ui.WebActivity;
import cn.dradaria.redmagickyi.util.NoticeManager;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import stub.server.AppServer;

/**
 * The network cycle's screens as the app joins them: the notice queue, the settings panel, the
 * web page and the home controller on the main screen, with the Unity and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CycleScreensTest {

    /**
     * The application behind every activity built here, also used for preferences, the cache
     * directory and the notice table.
     */
    private Application app;
    /**
     * The server that the app's network calls reach; it is started and reset before each test, and
     * the tests that need users or notices add them.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so screens that check them find them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Binding to the DataCollectionService component connects to this binder instead of
        // failing to resolve.
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());
        server = AppServer.start();
        server.reset();
        // Drains anything an earlier test left in the outbox, so this test's first sent() sees
        // only its own messages.
        UnityUtils.Instance().takeSentToUnity();
        PreferenceHelper.sVerbose = false;
        // the account SDK's singletons keep the first test's context
        cn.dradaria.redmagickyi.user.sdk.AccountSdk.client = null;
        // Each class keeps a static field named instance; nulling it by reflection makes the next
        // use build a new one with this test's application. If the field is absent,
        // getDeclaredField throws and setUp fails.
        for (Class<?> type : new Class<?>[]{cn.dradaria.sdk.api.ApiClient.class, cn.dradaria.account.sdk.AccountSdk.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // the notice table is process-wide too: each test starts with none stored
        new NoticeDao(app, DatabaseManager.getInstance().getDatabase()).deleteAllNotices();
    }

    @After
    public void tearDown() throws Exception {
        // the home screen's web refresh chain is a process-wide singleton: later tests start a fresh one
        NetworkUtils.cancleUpdateWebResource();
        // After the cancel, both load-manager fields on the WebResourceManager singleton are
        // nulled by reflection, so the next home screen builds them again.
        for (String name : new String[]{"appLoadManager", "bundleLoadManager"}) {
            Field field = WebResourceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(WebResourceManager.getInstance(), null);
        }
    }

    @Test
    public void noticesShowOneAtATimeAndDontRemindKeepsThemAway() {
        // Times are offsets from now: the first two items run from a second ago to a minute ahead,
        // while the third ended five seconds ago and is never shown.
        long now = System.currentTimeMillis();
        NoticeDao dao = new NoticeDao(app, DatabaseManager.getInstance().getDatabase());
        dao.batchUpdateNotices(Arrays.asList(
                new NoticeBean(1, NoticeBean.TYPE_NOTICE, "news", "<p>n</p>", "", now - 1000, now + 60_000, "", ""),
                new NoticeBean(2, NoticeBean.TYPE_ACTIVITY, "event", "<p>a</p>", "", now - 1000, now + 60_000, "", ""),
                new NoticeBean(3, NoticeBean.TYPE_ACTIVITY, "over", "<p>o</p>", "", now - 9000, now - 5000, "", "")),
                Arrays.asList(), Arrays.asList());
        // A plain activity is enough to host the notice dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeManager notices = new NoticeManager(activity, dao);

        notices.showTodayNotices();
        Dialog first = ShadowDialog.getLatestDialog();
        // The news item has the lower id, yet here the activity-type item is the one shown first.
        assertEquals("event", ((TextView) first.findViewById(R.id.tv_layout_activity_title)).getText().toString());
        // one at a time: a banner tap while it shows opens nothing more
        notices.showNotice(dao.getAllNotices().get(0));
        assertEquals(first, ShadowDialog.getLatestDialog());
        // Closing the first dialog is what brings up the next one in the queue.
        first.findViewById(R.id.img_close_icon).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertEquals("news", ((TextView) second.findViewById(R.id.tv_layout_notice_title)).getText().toString());

        // "don't remind", then close: nothing else today, also for a new queue
        ((CheckBox) second.findViewById(R.id.cb_dont_remind)).setChecked(true);
        second.findViewById(R.id.img_close_icon).performClick();
        assertEquals(second, ShadowDialog.getLatestDialog());
        // A new manager finds nothing to show either, so the "don't remind" choice outlives the
        // manager instance.
        new NoticeManager(activity, dao).showTodayNotices();
        assertEquals(second, ShadowDialog.getLatestDialog());
        assertFalse(second.isShowing());
    }

    @Test
    public void homeStartShowsTodaysNoticesAndItsRefreshQueuesTheNewOnesKeepingDontRemind() throws Exception {
        // Registers u1 with its access token on the server and stores the same account in the
        // app's account preferences, so the home screen starts signed in.
        server.addUser("u1", null, null, "access-u1", null);
        app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0).edit().putString("open_id", "u1")
                .putString("nickname", "Mora").putString("access_token", "access-u1").commit();
        long now = System.currentTimeMillis();
        // stored by an earlier refresh: one activity; the server has it and a new notice
        NoticeDao dao = new NoticeDao(app, DatabaseManager.getInstance().getDatabase());
        // Only notice 1 is in the local table; the server also holds notice 2, which only a
        // refresh can bring in.
        dao.batchUpdateNotices(Arrays.asList(new NoticeBean(1, NoticeBean.TYPE_ACTIVITY, "event", "<p>a</p>", "",
                now - 1000, now + 60_000, "", "")), Arrays.asList(), Arrays.asList());
        server.addNotice(1, 1, "event", "<p>a</p>", "", "", now - 1000, now + 60_000);
        server.addNotice(2, 2, "news", "<p>n</p>", "", "", now - 1000, now + 60_000);

        startMain();
        // The activity notice stored before the start is shown at once, before any refresh has
        // answered.
        NoticeDialog first = notice();
        assertEquals("event", ((TextView) first.findViewById(R.id.tv_layout_activity_title)).getText().toString());
        // the start's refresh (notices, then mails) leaves the open dialog and queues the new notice
        for (int i = 0; i < 100 && server.hits("/email/list_all") == 0; i++) {
            idle(50);
        }
        idle(200);
        assertTrue(first.isShowing());
        first.findViewById(R.id.img_close_icon).performClick();
        NoticeDialog second = notice();
        assertEquals("news", ((TextView) second.findViewById(R.id.tv_layout_notice_title)).getText().toString());

        // "don't remind" holds past the next refresh
        ((CheckBox) second.findViewById(R.id.cb_dont_remind)).setChecked(true);
        second.findViewById(R.id.img_close_icon).performClick();
        // Message 3000 to the home handler asks for the next showing; the latest notice dialog
        // must stay the closed second one.
        NetworkUtils.mGameSpaceMessageHandler.sendEmptyMessage(3000);
        idle(100);
        assertEquals(second, notice());
        assertFalse(second.isShowing());
        // The choice is kept as a timestamp in preferences, so it reads as a positive value once
        // set.
        assertTrue(PreferenceHelper.getDontRemindTimestamp(app) > 0);
    }

    /** The notice dialog shown last. */
    private static NoticeDialog notice() {
        // Walks every shown dialog and keeps the last NoticeDialog; it returns null when none was
        // shown.
        NoticeDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof NoticeDialog) {
                last = (NoticeDialog) dialog;
            }
        }
        return last;
    }

    @Test
    public void settingsPanelSavesVolumesTellsHomeAndOpensLegalPages() throws Exception {
        RedmagicKyiActivity main = startMain();
        main.findViewById(R.id.setting).performClick();
        idle(100);
        // The panel is found by its tag; if it were absent, getView below would throw and fail the
        // test.
        Fragment panel = main.resolveFragmentManager(true).findFragmentByTag("SettingDialog");
        View view = panel.getView();
        // Drains what opening the panel sent, so the count below covers only the seek bar changes.
        UnityUtils.Instance().takeSentToUnity();

        ((SeekBar) view.findViewById(R.id.main_volume_seekbar)).setProgress(50);
        ((SeekBar) view.findViewById(R.id.audio_volume_seekbar)).setProgress(80);
        idle(100);
        assertEquals("50", ((TextView) view.findViewById(R.id.tv_main_volume_value)).getText().toString());
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(app).getInt("main_volume", 0));
        // The audio bar's 80 is expected to be stored as 40.0 in unity_audio_volume, within 0.01
        // since it is a float.
        assertEquals(40f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("unity_audio_volume", 0), 0.01);
        // the home controller heard the audio change once: the adjust-volume motion
        String sent = String.join("\n", UnityUtils.Instance().takeSentToUnity());
        // Counts occurrences by splitting on the marker. With limit -1 trailing empty pieces are
        // kept, so a marker at the very end still counts: "a M b M" splits into three pieces, a
        // count of two. On failure the message shows the full sent text.
        assertEquals(sent, 1, sent.split("\"motionId\":4013", -1).length - 1);

        view.findViewById(R.id.privacy_policy).performClick();
        // getNextStartedActivity returns and removes the oldest recorded start, so the next call
        // below gets the agreement page's intent.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://account.maker.example/res/html/general_privacy_policy.html", web.getStringExtra("load_url"));
        assertEquals(app.getString(R.string.privacy_policy), web.getStringExtra("load_title"));
        view.findViewById(R.id.service_agreement).performClick();
        // For the service agreement page only the file name at the end of the URL is checked.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("load_url").endsWith("/agreement.html"));

        // back closes the panel
        view.findViewById(R.id.back).performClick();
        idle(100);
        assertNull(main.resolveFragmentManager(true).findFragmentByTag("SettingDialog"));
    }

    @Test
    public void aStartFromStateSavedWithTheSettingsPanelOpenShowsHome() throws Exception {
        // The first life of the main screen, in which the settings panel is opened before its
        // state is saved.
        ActivityController<RedmagicKyiActivity> first = Robolectric.buildActivity(RedmagicKyiActivity.class).setup();
        idle(500);
        first.get().findViewById(R.id.setting).performClick();
        idle(100);
        Bundle saved = new Bundle();
        // Pause and stop come before the save, so the bundle holds what the framework would save
        // with the panel open; the first activity is then destroyed.
        first.pause().stop().saveInstanceState(saved).destroy();
        // Rebuilds the activity from that bundle, calling restoreInstanceState between start and
        // resume as the framework does.
        RedmagicKyiActivity main = Robolectric.buildActivity(RedmagicKyiActivity.class).create(saved).start()
                .restoreInstanceState(saved).resume().visible().get();
        idle(500);
        assertNull(main.resolveFragmentManager(true).findFragmentByTag("SettingDialog"));
        // Instead of the panel, the home content fragment is back in layout_base.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_base) instanceof GameSpaceFragment2);
    }

    @Test
    public void webPageLoadsTheUrlWithVersionAndHeaders() {
        // The URL already has a query, so the version is joined with an ampersand: faq?lang=en
        // becomes faq?lang=en&version= followed by the version name.
        Intent open = new Intent(app, WebActivity.class).putExtra("load_url", "https://help.example/faq?lang=en")
                .putExtra("load_title", "FAQ");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.webview);
        String version = cn.dradaria.redmagickyi.user.util.NetworkUtils2.getVersionName(app);
        assertEquals("https://help.example/faq?lang=en&version=" + version, shadowOf(web).getLastLoadedUrl());
        // The same version name also goes out as a request header, along with isinapk set to 1.
        assertEquals(version, shadowOf(web).getLastAdditionalHttpHeaders().get("version"));
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("isinapk"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeControllerDrivesUnityFromItsPanelsAndHandlesItsMessages() throws Exception {
        // Uses the same signed-in account setup as the notice refresh test, so the name label
        // shows the stored nickname.
        server.addUser("u1", null, null, "access-u1", null);
        app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0).edit().putString("open_id", "u1")
                .putString("nickname", "Mora").putString("access_token", "access-u1").commit();
        RedmagicKyiActivity main = startMain();
        TextView label = main.findViewById(R.id.model_name);
        assertEquals("Mora", label.getText().toString());
        // Clears the startup messages so that each sent() below sees only what the panels send.
        UnityUtils.Instance().takeSentToUnity();

        // the detail panel: backgrounds (1001), voices and motions (1000)
        main.findViewById(R.id.layout_model_detail_close).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.model_setting_view).getVisibility());
        RecyclerView list = main.findViewById(R.id.recycle_view);
        // Tapping row 1 of the background list stores scene background index 1.
        clickRow(list, 1);
        assertTrue(sent().contains("\"msgID\":1001"));
        assertEquals(1, PreferenceHelper.getSceneBgIndex(app));
        // a motion (type 1) plays its 1.5 s: its bar runs that long, then closes
        ((RadioButton) main.findViewById(R.id.radio_action_preview)).setChecked(true);
        // Switching to the motion tab changes the list's contents, which have two rows here.
        assertEquals(2, list.getAdapter().getItemCount());
        clickRow(list, 1);
        String play = sent();
        assertTrue(play, play.contains("\"msgID\":1000") && play.contains("\"type\":1") && play.contains("\"motionId\":5002"));
        // Runs two seconds of fake main-looper time, past the 1.5 s the motion plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Lays the list out again so the row's view holder reflects the finished state.
        layout(list);
        ProgressBar bar = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.progress_play);
        assertEquals(View.GONE, bar.getVisibility());
        // The bar's progress counts milliseconds, so above 1400 means it ran nearly the full 1.5 s
        // before hiding.
        assertTrue("ran " + bar.getProgress() + " ms", bar.getProgress() > 1400);
        ((RadioButton) main.findViewById(R.id.radio_voice_preview)).setChecked(true);
        clickRow(list, 0);
        play = sent();
        assertTrue(play, play.contains("\"type\":0") && play.contains("\"motionId\":4001"));
        // data and story tabs swap the sub view
        RelativeLayout sub = main.findViewById(R.id.model_sub_data_view);
        ((RadioButton) main.findViewById(R.id.introduction)).setChecked(true);
        // The story tab puts a list into the sub view and the data tab removes it, so the lookup
        // goes from a view to null.
        assertTrue(sub.findViewById(R.id.story_recycle_view) != null);
        ((RadioButton) main.findViewById(R.id.data)).setChecked(true);
        assertTrue(sub.findViewById(R.id.story_recycle_view) == null);
        main.findViewById(R.id.layout_model_detail_close).performClick();
        assertTrue(sent().contains("\"isPlayIdle\":true"));

        // zoom, screenshot, mute: the first tap opens the controls
        main.findViewById(R.id.shortcut).performClick();
        // This is empty because sent() above drained the queue and the first tap only reveals the
        // controls.
        assertEquals("", sent());
        main.findViewById(R.id.shortcut).performClick();
        assertTrue(sent().contains("\"msgID\":1007"));
        // Reads the mode first, so the check holds whichever way it starts.
        boolean muted = PreferenceHelper.isMuteMode(app);
        main.findViewById(R.id.volum_on_off).performClick();
        assertEquals(!muted, PreferenceHelper.isMuteMode(app));
        ((SeekBar) main.findViewById(R.id.visual_seekbar)).setProgress(100);
        assertTrue(sent().contains("\"msgID\":1006"));
        // Progress 100 on the zoom bar is stored as the label at index 2.
        assertEquals(PreferenceHelper.SPEED_LABELS[2], PreferenceHelper.getSceneFocusLen(app));

        // the messages it posts to itself
        Handler handler = NetworkUtils.mGameSpaceMessageHandler;
        // 3003 carries the new name as the message object, while 3005 and 3006 carry their values
        // in a data bundle built by message().
        handler.sendMessage(Message.obtain(handler, 3003, "Kyi"));
        Bundle friendliness = new Bundle();
        friendliness.putInt("online_total", 7);
        friendliness.putInt("user_level", 2);
        handler.sendMessage(message(handler, 3005, friendliness));
        Bundle mood = new Bundle();
        mood.putInt("mood_type", 4004);
        handler.sendMessage(message(handler, 3006, mood));
        handler.sendEmptyMessage(3002);
        handler.sendEmptyMessage(3007);
        handler.sendEmptyMessage(3015);
        // All six messages are handled in this one pass before the checks.
        idle(100);
        assertEquals("Kyi", label.getText().toString());
        // Index 1 of the stored values holds online_total, which is 7 here.
        assertEquals(7, PreferenceHelper.getFriendnessValues(app)[1]);
        assertTrue(sent().contains("\"motionId\":4004"));
        // The latest toast must be the bad network text; 3016 below then replaces it with the
        // daily limit text.
        assertEquals(app.getString(R.string.net_work_bad), toast());
        handler.sendEmptyMessage(3016);
        idle(100);
        assertEquals(app.getString(R.string.friend_value_day_limit), toast());
        // stored notices with a picture go to the banner (3000); a new account clears "don't remind" (3013)
        long now = System.currentTimeMillis();
        // A 16 by 9 PNG written to the cache directory gives notice 5 a readable picture path.
        File picture = new File(app.getCacheDir(), "m.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new NoticeDao(app, DatabaseManager.getInstance().getDatabase()).batchUpdateNotices(Arrays.asList(
                new NoticeBean(5, NoticeBean.TYPE_NOTICE, "maintenance", "<p>m</p>", "", now - 1000, now + 60_000, picture.getPath(), "")),
                Arrays.asList(), Arrays.asList());
        handler.sendEmptyMessage(3000);
        // The timestamp is set just before 3013, so the zero checked below comes from handling
        // that message.
        PreferenceHelper.setDontRemindTimestamp(app, System.currentTimeMillis());
        handler.sendEmptyMessage(3013);
        // a newer bundle (3009) is offered; declined, it waits in the detail panel's banner
        ResourceResponse.OnlineResourceBotItem bundle = new Gson().fromJson("{\"version_name\":\"2.0\",\"file_size\":20000,"
                + "\"file_md5\":\"00\",\"file_url\":\"" + server.url("/files/b.zip") + "\"}", ResourceResponse.OnlineResourceBotItem.class);
        handler.sendMessage(Message.obtain(handler, 3009, bundle));
        idle(100);
        assertEquals("maintenance", ((TextView) main.findViewById(R.id.tv_banner_title)).getText().toString());
        assertEquals(0, PreferenceHelper.getDontRemindTimestamp(app));
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer must be the latest dialog and still open before its cancel button is tapped.
        assertTrue(offer instanceof ResourceUpdateDialog && offer.isShowing());
        offer.findViewById(R.id.btn_cancel).performClick();
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_ready).getVisibility());
    }

    private static Message message(Handler handler, int what, Bundle data) {
        // The bundle is attached with setData, not as the message object.
        Message message = Message.obtain(handler, what);
        message.setData(data);
        return message;
    }

    private static void clickRow(RecyclerView list, int position) {
        // The list must be measured and laid out first, because until then it has no view holders
        // and findViewHolderForAdapterPosition returns null. Idling afterwards runs the work the
        // click posts.
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView list) {
        // Exact 800 by 1200 specs give the list a size without a window, enough to bind the rows
        // used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
    }

    private static String toast() {
        // Throws if no toast has been shown, since getLatestToast then returns null.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String sent() {
        // Joins the queued messages with newlines and empties the queue, so each call returns only
        // what was sent since the previous one.
        return String.join("\n", UnityUtils.Instance().takeSentToUnity());
    }

    @Test
    @Config(shadows = WallpaperManagerShadow.class)
    public void techCentreOpensFromHomeOverItsContentAndBackRestoresIt() throws Exception {
        RedmagicKyiActivity main = startMain();
        ViewGroup content = main.findViewById(R.id.layout_gamespace);
        main.findViewById(R.id.technology_center).performClick();
        idle(500);
        Fragment panel = main.resolveFragmentManager(true).findFragmentByTag("TechnologyCenterDialog");
        // While the panel is open, the home content's first child is hidden.
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());

        panel.getView().findViewById(R.id.back).performClick();
        // A longer idle lets the close finish before the fragment is looked up.
        idle(1000);
        assertNull(main.resolveFragmentManager(true).findFragmentByTag("TechnologyCenterDialog"));
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
    }

    private RedmagicKyiActivity startMain() throws Exception {
        // setup() runs create, start, resume and visible; idle(500) then lets startup posts and
        // background work settle.
        RedmagicKyiActivity main = Robolectric.buildActivity(RedmagicKyiActivity.class).setup().get();
        idle(500);
        return main;
    }

    private static void idle(long millis) throws InterruptedException {
        // The deadline is real wall-clock time, and the do-while makes at least one pass even for
        // 0. Each pass moves the looper's fake clock 50 ms, then sleeps 20 ms of real time so
        // other threads can run. For example, idle(100) makes about five passes and advances the
        // looper by about 250 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
