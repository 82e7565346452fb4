/*
 * Runs the app's network jobs end to end under Robolectric against local HTTP servers: the
 * web-resource refresh, token login and friendliness, mail sync, the download engine with pause,
 * resume, cancel and MD5 checks, bundle unzipping, and the app upgrade through its dialog and
 * download service. setUp points the static state shared by NetworkUtils, NetConfig and the
 * account singletons at the current test's sandbox. It also installs a handler that copies each
 * message sent to the home controller into messages. Asynchronous results are awaited by polling a
 * condition while stepping the main looper, so work posted to the main thread still runs.
 * awaitMessage removes the message it returns, so the same code can be awaited again later.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.db.EmailListManager;
import cn.dradaria.redmagickyi.db.NoticeDao;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.network.controller.EmailBatchSyncController;
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.network.manager.LoginManager;
import cn.dradaria.redmagickyi.network.manager.MediaDownloadManager;
import cn.dradaria.redmagickyi.network.manager.ResourceUpgradeManager;
import cn.dradaria.redmagickyi.network.manager.webresource.BundleLoadManager;
import cn.dradaria.redmagickyi.network.manager.webresource.EmailLoadManager;
import cn.dradaria.redmagickyi.network.manager.webresource.SystemTimeLoadManager;
import cn.dradaria.redmagickyi.network.model.LoginResponse;
import cn.dradaria.redmagickyi.network.model.QueryFriendValueResponse;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.network.okhttp.download.DownLoadTask;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadManager;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadTaskListener;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.sdk.api.ApiClient;
import cn.dradaria.redmagickyi.util.NoticeManager;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.upgrade.manager.UpgradeManager;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.DownloadService;
import stub.server.AppServer;
import stub.server.UpgradeServer;

/**
 * The network layer's jobs against the app-server stand-in, through NetworkUtils, the managers
 * and the dialogs as the app joins them. The home controller's handler is the app's own
 * MainMessageHandler, on a GameSpaceFragment made without its screen, recording what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private Application app;
    private AppServer server;
    private RecordingFragment fragment;
    /**
     * Filled by the handler installed in setUp and read by the test thread while later messages
     * may still arrive, hence a copy-on-write list; tests clear it before a step whose messages
     * they want to tell apart from earlier ones.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    /** What the home controller is shown of the friendliness (it is made without its fields). */
    private static final List<String> shown = new CopyOnWriteArrayList<>();

    /** The home controller without its screen. */
    static class RecordingFragment extends GameSpaceFragment {

        /**
         * setUp allocates the instance without running this constructor, so the three null
         * arguments never reach GameSpaceFragment in these tests.
         */
        RecordingFragment() {
            super(null, null, null);
        }

        /**
         * Records each call as "online value level delta", for example "false 5 1 2"; a null delta
         * is written as the word null, which the offline-limit step relies on.
         */
        @Override
        public void onFriendnessChanged(boolean online, int value, int level, Integer delta) {
            shown.add(online + " " + value + " " + level + " " + delta);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is reset before every test, and the hit counts asserted below are counted
        // from this point.
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.reset();
        // Process-wide state made for an earlier test's sandbox: the app's folders under this
        // test's external storage, and the account SDK client bound to this test's app.
        String appDir = "/Android/data/cn.dradaria.redmagickyi/";
        // Each cache path keeps the part after the app folder and gets this test's external
        // storage root in front, so "<old root>/Android/data/cn.dradaria.redmagickyi/X" becomes
        // "<current root>/Android/data/cn.dradaria.redmagickyi/X"; each entry must contain the app
        // folder. The array is rewritten in place because it is static and outlives a single
        // sandbox.
        for (int i = 0; i < NetConfig.cacheSubDirs.length; i++) {
            String dir = NetConfig.cacheSubDirs[i];
            NetConfig.cacheSubDirs[i] = Environment.getExternalStorageDirectory().getAbsolutePath() + appDir
                    + dir.substring(dir.indexOf(appDir) + appDir.length());
            // The folders must exist before downloads and unzips write into them; mkdirs returning
            // false for a folder that already exists is ignored.
            new File(NetConfig.cacheSubDirs[i]).mkdirs();
        }
        reset(AccountSdk.class, "client");
        reset(ApiClient.class, "instance");
        // allocateInstance makes a RecordingFragment without running any constructor, so none of
        // GameSpaceFragment's own setup runs and its fields keep their default values.
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        fragment = (RecordingFragment) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(RecordingFragment.class);
        shown.clear();
        NetworkUtils.mContext = app;
        // MainMessageHandler is an inner class of GameSpaceFragment, so it needs the fragment as
        // its enclosing instance; the override records messages instead of updating a screen.
        NetworkUtils.mGameSpaceMessageHandler = fragment.new MainMessageHandler() {
            @Override
            public void handleMessage(Message message) {
                // The looper recycles a message once it has been dispatched, so a copy is kept;
                // the original's what, obj and data would otherwise be cleared before the test
                // reads them.
                messages.add(Message.obtain(message));
            }
        };
        // Each test gets a notice store on the application's writable database and an empty mail
        // list, so counts such as the two notices below start from what the test adds.
        NetworkUtils.mNoticeManager = new NoticeDao(app, RedmagickyiApplication.getComponents().getWritableDatabase());
        NetworkUtils.mEmailManager = new EmailListManager();
        // Cleared so that no system account or in-app account from an earlier test is used; the
        // tests that need one set it themselves.
        NetworkUtils.mSystemAcctInfo = null;
        AccountManager2.INSTANCE.setAccountInfo(null);
    }

    @Test
    public void webResourceRefreshLoadsTimeNoticesWithTheirMediaAndMailsAndCancelStopsIt() throws Exception {
        loginByAccessToken("u1");
        // The served bundle's version equals the stored one, so the refresh must not flag a bundle
        // upgrade, which the assertion below checks.
        server.addBundle(1, "1.0.1", 101, server.putFile("b.zip", zip("b/", "b/x", "x")), "00", 1, "");
        PreferenceHelper.setBundleVersion(app, "1.0.1");
        long now = System.currentTimeMillis();
        String thumb = server.putFile("thumb1.png", new byte[]{1, 2, 3});
        server.addNotice(1, 1, "activity", "<p>a</p>", thumb, "", now - 60_000, now + 3_600_000);
        // the second notice's image is missing on the server: its download fails
        server.addNotice(2, 2, "notice", "<p>n</p>", "", server.url("/files/missing.png"), now - 60_000, now + 3_600_000);
        server.addMail(11, "hello", "gm", "first", now, "", "", 0);

        // The wait below needs the refresh's final notice and mail messages, the saved server time
        // and both notices stored; any one of them alone can come first.
        NetworkUtils.updateWebResource();
        // the server time is saved by its own request beside the notice and mail chain, and the
        // notice list of type 1 may commit and report 3000 before the type 2 request is counted
        await(() -> has(3000) && has(3011) && app.getSharedPreferences("pref_app_info", 0).contains("pref_server_time")
                && NetworkUtils.mNoticeManager.getAllNotices().size() == 2);

        assertFalse(PreferenceHelper.isVersionUpgrade(app));
        assertFalse(PreferenceHelper.isBundleUpgrade(app));
        assertTrue(app.getSharedPreferences("pref_app_info", 0).contains("pref_server_time"));
        // The saved server time is compared with the wall clock taken before the refresh, with one
        // minute of slack.
        assertTrue(Math.abs(PreferenceHelper.getServerTime(app) - now) < 60_000);
        List<NoticeBean> notices = NetworkUtils.mNoticeManager.getAllNotices();
        assertEquals(2, notices.size());
        // The stored order of the two notices is not assumed; the one with id 1 carries the
        // thumbnail that was served.
        NoticeBean first = notices.get(0).getId() == 1 ? notices.get(0) : notices.get(1);
        assertTrue(first.getThumbPath().endsWith("/cache/thumbnail/media_thumb1.png"));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(first.getThumbPath()).toPath())));
        assertEquals("hello", NetworkUtils.mEmailManager.getEmails().get(0).getTitle());

        // a second refresh, cancelled while its requests are at the server
        messages.clear();
        // Added only to the second refresh; the assertion that two notices remain shows it never
        // reaches the store.
        server.addNotice(3, 1, "later", "<p>l</p>", "", "", now, now + 3_600_000);
        // A 400 ms reply delay keeps both notice requests open at the server when the cancel is
        // issued.
        server.setReplyDelayMillis(400);
        int before = server.hits("/notice/list_all");
        NetworkUtils.updateWebResource();
        // Two new notice-list hits, one for each of the two notice types, and a total of two
        // mail-list hits: one from the first refresh and one from this one.
        await(() -> server.hits("/notice/list_all") == before + 2 && server.hits("/email/list_all") == 2);
        NetworkUtils.cancleUpdateWebResource();
        // Waits well past the 400 ms delay, so any delayed reply or repeated request would have
        // arrived and been counted before the assertions.
        idle(1500);

        assertEquals("cancelled requests are not sent again", before + 2, server.hits("/notice/list_all"));
        assertEquals(2, server.hits("/email/list_all"));
        // With the cancel, neither the notice message nor the mail message is sent; the notice
        // store still holds the first refresh's two notices, and the local mail list is left
        // empty.
        assertFalse(has(3000) || has(3011));
        assertEquals(2, NetworkUtils.mNoticeManager.getAllNotices().size());
        assertTrue(NetworkUtils.mEmailManager.getEmails().isEmpty());
    }

    @Test
    public void aRefusedBundleListIsAskedForAgainByTheNextRefresh() throws Exception {
        loginByAccessToken("u5");
        // Only the next bundle-list request is refused; later ones are answered normally.
        server.refuseNext("/redmagicbot/list_all", 5000);
        // The system-time step is handed to the bundle step, so a get_time hit shows that the
        // bundle step went on to the next one.
        BundleLoadManager bundles = new BundleLoadManager(new SystemTimeLoadManager());
        bundles.load();
        await(() -> server.hits("/redmagicbot/list_all") == 1);
        // A short extra wait gives a wrongly chained time request the chance to be counted before
        // the zero assertion.
        idle(300);
        assertEquals(0, server.hits("/system/get_time"));

        // The same manager, loaded again, asks for the list a second time and now goes on to the
        // time request.
        bundles.load();
        await(() -> server.hits("/system/get_time") == 1);
        assertEquals(2, server.hits("/redmagicbot/list_all"));
    }

    @Test
    public void tokenLoginAndFriendlinessFollowTheServerAndCapOffline() throws Exception {
        // a system account whose token and iv seed are shorter than the 16-character key
        shadowOf(AccountManager.get(app)).addAccount(new Account("u2", "com.ztemt"));
        // The system account's token and iv seed are what the server checks for u2; with this
        // account set, login needs no in-app account.
        NetworkUtils.mSystemAcctInfo = new AccountInfo2("u2", "two", "tok2", "iv2");
        server.addUser("u2", "tok2", "iv2", null, null);
        String token = login();
        // The assertion message is the token itself, so a failure shows what came back.
        assertTrue(token, token.startsWith("session-u2"));
        assertEquals(token, PreferenceHelper.getUserLoginToken(app));

        // Stores a local friendliness of 3 before the sync, which the server must take over as
        // u2's value.
        PreferenceHelper.setFriendness(app, 3, 0, 1);
        NetworkUtils.syncFriendValue(token);
        // The message's obj carries the queried value, 3, matching the value the server now holds
        // for u2.
        Message queried = awaitMessage(3012);
        assertEquals(3, ((QueryFriendValueResponse.Data) queried.obj).getFriendValue());
        assertEquals(Integer.valueOf(3), server.friendliness("u2"));

        // Reporting action "3_12" is worth 4 on the server, so the total goes from 3 to 7; the
        // test expects level 2 at that total.
        server.setActionValue("3_12", 4);
        NetworkUtils.updateFriendnessValue(app, true, "3_12", 4, fragment);
        Bundle update = awaitMessage(3005).getData();
        assertEquals(7, update.getInt("online_total"));
        assertEquals(2, update.getInt("user_level"));

        // the session ends: the report logs in again by token and is sent once more
        server.expireSessions("u2");
        // Cleared so that awaitMessage below waits for the second update's message and not an
        // earlier one.
        messages.clear();
        NetworkUtils.updateFriendnessValue(app, true, "3_12", 4, fragment);
        // A total of 11 is 7 plus another 4, so the report went through once after the new login;
        // the stored login token has changed.
        assertEquals(11, awaitMessage(3005).getData().getInt("online_total"));
        assertFalse(token.equals(PreferenceHelper.getUserLoginToken(app)));

        // offline the local value only grows to the first level's cap
        NetworkUtils.updateFriendnessValue(app, false, "1_1", 4, fragment);
        // Offline, the local value of 3 plus 4 would be 7, but the first level's cap stops it at
        // 5, so the change shown is 2.
        assertEquals(Arrays.asList("false 5 1 2"), shown);
        assertEquals(5, PreferenceHelper.getFriendnessValues(app)[0]);

        // after the day's fifteen offline updates the stored local value is still shown
        app.getSharedPreferences("pref_friendness_offline_times_today", 0).edit()
                .putInt("pref_friendness_offline_times_today", 15).commit();
        // With today's offline count already at 15, the update changes nothing: the stored 5 and
        // level 1 are shown again with a null delta.
        NetworkUtils.updateFriendnessValue(app, false, "1_1", 4, fragment);
        assertEquals(Arrays.asList("false 5 1 2", "false 5 1 null"), shown);
    }

    @Test
    public void anExpiredSystemAccountIsToldSoAndItsLoginFails() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("u6", "com.ztemt"));
        NetworkUtils.mSystemAcctInfo = new AccountInfo2("u6", "six", "tok6", "iv6");
        server.addUser("u6", "tok6", "iv6", null, null);
        // The server now refuses u6's system token as expired, so login cannot succeed.
        server.expireSystemToken("u6");
        // onError was called with a null error, which string concatenation in login turns into
        // "error null".
        assertEquals("error null", login());
        // Lets the main looper run so that the toast posted for the expired account is shown
        // before it is read.
        idle(100);
        assertEquals(app.getString(R.string.acct_expired),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void mailsAreListedReadMarkedAndDeletedOnTheServerAndLocally() throws Exception {
        String token = loginByAccessToken("u3");
        // Two mails for u3 with fixed send times; both must reach the local list after one load.
        server.addMail(21, "one", "gm", "first mail", 1_700_000_000_000L, "", "", 0);
        server.addMail(22, "two", "gm", "second mail", 1_700_000_100_000L, "", "", 0);
        loadMails();
        assertEquals(2, NetworkUtils.mEmailManager.getEmails().size());

        AtomicReference<String> fetched = new AtomicReference<>();
        // The callback reports code, id and content; the expected "0 21 first mail" is the detail
        // fetched from the server for mail 21.
        NetworkUtils.fetchEmail((code, id, bean) -> fetched.set(code + " " + id + " " + bean.getContent()), token, 21);
        await(() -> fetched.get() != null);
        assertEquals("0 21 first mail", fetched.get());

        // the mail screen's callbacks touch its views: they come on the main thread
        List<String> results = new CopyOnWriteArrayList<>();
        EmailBatchSyncController.EmailSyncCallback callback =
                status -> results.add(status + " " + (Looper.myLooper() == Looper.getMainLooper()));
        // Status 1 marks mail 21 as read and status -1 deletes mail 22, on the server and in the
        // local list; each call is awaited before the next so their results keep this order.
        NetworkUtils.emailSyncStatus(callback, 1, token, Arrays.asList(21));
        await(() -> results.size() == 1);
        NetworkUtils.emailSyncStatus(callback, -1, token, Arrays.asList(22));
        await(() -> results.size() == 2);

        // Each callback got status 0 and ran on the main looper.
        assertEquals(Arrays.asList("0 true", "0 true"), results);
        assertEquals(1, server.mailStatus("u3", 21));
        assertEquals(-1, server.mailStatus("u3", 22));
        List<EmailBean> local = NetworkUtils.mEmailManager.getEmails();
        assertEquals(1, local.size());
        assertTrue(local.get(0).isRead());

        // A fresh load from the server gives the same single mail still marked read, so the
        // deleted mail is no longer listed there.
        loadMails();
        local = NetworkUtils.mEmailManager.getEmails();
        assertEquals(1, local.size());
        assertEquals(21, local.get(0).getId());
        assertTrue(local.get(0).isRead());
    }

    @Test
    public void downloadsResumeFromTheRightByteCancelAndRejectAWrongMd5() throws Exception {
        // A fixed seed gives the same 150,000 bytes on each run.
        byte[] data = new byte[150_000];
        new Random(1).nextBytes(data);
        String url = server.putFile("big.bin", data);
        // At 100,000 bytes a second the download takes about 1.5 s, long enough to pause it part
        // way through.
        server.setBytesPerSecond(100_000);
        // Index 2 of the cache folders is used as a plain download folder here and in the later
        // download tests.
        String dir = NetConfig.cacheSubDirs[2];
        Events events = new Events();
        DownloadManager downloads = DownloadManager.getInstance();

        // no MD5: the file is whole when its bytes add up
        DownLoadTask task = new DownLoadTask.Builder().setId("big").setUrl(url).setDownloadDirPath(dir)
                .setFileType("bin").setListener(events).build();
        // The path is fixed by the task's folder, id and file type, so the later task with the
        // same id writes to the same file.
        File file = new File(task.getDownLoadFilePath());
        downloads.addDownloadTask(task);
        // Waits until more than 20,000 bytes are on disk before pausing, so the resumed request
        // starts at a byte other than zero.
        await(() -> file.length() > 20_000);
        downloads.pause("big");
        // the chunk read before the pause may still be written: wait until the file stops growing
        await(() -> events.has("pause big"));
        // The file counts as settled once two reads 300 ms apart give the same length; seen keeps
        // the previous read between polls.
        long[] seen = {-1};
        await(() -> {
            long now = file.length();
            if (now == seen[0]) {
                return true;
            }
            seen[0] = now;
            try {
                idle(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return false;
        });
        // This length is the byte offset that the resumed request must ask for.
        long partial = file.length();
        assertTrue(events.has("pause big") && partial < data.length);
        // resumed by a new task for the same file, as after a restart
        downloads.addDownloadTask(new DownLoadTask.Builder().setId("big").setUrl(url).setDownloadDirPath(dir)
                .setFileType("bin").setListener(events).build());
        await(() -> events.has("success big"));
        // The resumed request asked for the rest of the file starting exactly at the partial
        // length, and the result matches the source bytes in full.
        assertEquals("bytes=" + partial + "-", server.lastRange("big.bin"));
        assertTrue(Arrays.equals(data, Files.readAllBytes(file.toPath())));

        // A second task for the same URL under another id; cancel with true must also delete its
        // partial file.
        DownLoadTask cancelled = new DownLoadTask.Builder().setId("gone").setUrl(url).setDownloadDirPath(dir)
                .setListener(events).build();
        downloads.addDownloadTask(cancelled);
        await(() -> new File(cancelled.getDownLoadFilePath()).length() > 0);
        downloads.cancel("gone", true);
        assertTrue(events.has("cancel gone"));
        assertFalse(new File(cancelled.getDownLoadFilePath()).exists());

        // The throttle is set to 0 for the rest of the test.
        server.setBytesPerSecond(0);
        DownLoadTask wrong = new DownLoadTask.Builder().setId("wrong").setUrl(url).setDownloadDirPath(dir)
                .setMd5sum(AppServer.md5("something else")).setListener(events).build();
        // The MD5 given is that of another string, so a whole download must fail the check, report
        // error status 7 and have its file removed.
        downloads.addDownloadTask(wrong);
        await(() -> events.has("error wrong 7"));
        assertFalse(events.has("success wrong"));
        assertFalse(new File(wrong.getDownLoadFilePath()).exists());
    }

    @Test
    public void aCancelledMediaDownloadSendsNoNewRequest() throws Exception {
        // The seed differs from the other downloads; at 50,000 bytes a second the 150,000 bytes
        // would take about 3 s, so the cancel lands mid-transfer.
        byte[] data = new byte[150_000];
        new Random(2).nextBytes(data);
        String url = server.putFile("clip.bin", data);
        server.setBytesPerSecond(50_000);
        // The manager builds its own download task for the URL in the given folder; the task gives
        // the file path and, later, the status.
        MediaDownloadManager media = new MediaDownloadManager(url, NetConfig.cacheSubDirs[2]);
        File file = new File(media.getDownloadTask().getDownLoadFilePath());
        media.startDownload(new MediaDownloadManager.OnUpgradeListener() {
            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadSuccess(File file) {
                fail("a cancelled download completed");
            }

            @Override
            public void onDownloadFailed() {
                fail("a cancelled download failed");
            }
        });
        // Cancelling after 10,000 bytes leaves the read waiting on a slow server.
        await(() -> file.length() > 10_000);
        // cancelled while its read waits for the next bytes
        media.cancel();
        // The file's size is taken after 1.5 s and checked again 500 ms later; if the same size is
        // seen, nothing is still being written.
        idle(1500);
        long size = file.length();
        idle(500);

        // Only the original request reached the server, the task reports status 4, and neither
        // success nor failure was called back.
        assertEquals(1, server.hits("/files/clip.bin"));
        assertEquals(4, media.getDownloadTask().getDownloadStatus());
        assertEquals(size, file.length());
    }

    @Test
    public void aBundleIsOfferedThenDownloadedAndUnzippedOnConfirm() throws Exception {
        byte[] zip = zip("scene/", "scene/main.txt", "bundle 2");
        String url = server.putFile("bundle2.zip", zip);
        // The bundle's entry carries the zip's MD5 and length; version 2.0 is newer than the
        // stored 1.0, so the load offers it.
        server.addBundle(7, "2.0", 200, url, md5(zip), zip.length, "new scene");
        PreferenceHelper.setBundleVersion(app, "1.0");
        // the bundle step of the refresh finds it newer and hands it to the home controller
        new BundleLoadManager().load();
        // The home controller receives the bundle item as the message's obj and the upgrade flag
        // is set in the preferences.
        ResourceResponse.OnlineResourceBotItem item = (ResourceResponse.OnlineResourceBotItem) awaitMessage(3009).obj;
        assertTrue(PreferenceHelper.isBundleUpgrade(app));
        assertEquals("2.0", item.getVersion_name());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeManager notices = new NoticeManager(activity, NetworkUtils.mNoticeManager);
        AtomicReference<File> unzipped = new AtomicReference<>();
        List<String> states = new ArrayList<>();

        // The callback records whether the user accepted and whether the manager holds this same
        // item, and starts the download only on acceptance.
        notices.downloadResource(item, (downloading, manager) -> {
            states.add(downloading + " " + (manager.getBundleData() == item));
            if (downloading) {
                manager.startDownload(new Bundles(unzipped));
            }
        });
        ResourceUpdateDialog dialog = (ResourceUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The zip here is only a few hundred bytes, shown in the dialog as 0.01M.
        assertEquals(app.getString(R.string.resource_update_dialog_detail, "0.01M"),
                ((TextView) dialog.findViewById(R.id.tv_detail)).getText().toString());
        // Clicking update is what calls the callback with downloading true; the wait below covers
        // both the download and the unzip.
        dialog.findViewById(R.id.btn_update).performClick();
        await(() -> unzipped.get() != null);

        assertEquals(Arrays.asList("true true"), states);
        // The bundle is unzipped into a folder named after the zip's MD5 under cache folder 3.
        assertEquals(new File(NetConfig.cacheSubDirs[3], "bundle_" + md5(zip)), unzipped.get());
        assertEquals("bundle 2", new String(Files.readAllBytes(new File(unzipped.get(), "scene/main.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void aBundleWithoutFolderEntriesIsUnzipped() throws Exception {
        // A zip holding only the file entry, with no entry for its folder: the unzip must create
        // scene/ itself.
        byte[] zip = zip(null, "scene/main.txt", "bundle 3");
        server.addBundle(8, "3.0", 300, server.putFile("bundle3.zip", zip), md5(zip), zip.length, "");
        PreferenceHelper.setBundleVersion(app, "1.0");
        new BundleLoadManager().load();
        AtomicReference<File> unzipped = new AtomicReference<>();
        // The manager is built directly from the item the load sent, skipping the dialog.
        new ResourceUpgradeManager((ResourceResponse.OnlineResourceBotItem) awaitMessage(3009).obj)
                .startDownload(new Bundles(unzipped));
        await(() -> unzipped.get() != null);
        assertEquals("bundle 3", new String(Files.readAllBytes(new File(unzipped.get(), "scene/main.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void aBundleThatCannotBeUnzippedIsTakenOnceMoreOnly() throws Exception {
        byte[] zip = zip(null, "scene/main.txt", "bundle 4");
        // cut within the entry's data
        byte[] broken = Arrays.copyOf(zip, 50);
        // The server offers the broken bytes with their own MD5 and length, so the download passes
        // its checks and only the unzip fails.
        server.addBundle(9, "4.0", 400, server.putFile("bundle4.zip", broken), md5(broken), broken.length, "");
        PreferenceHelper.setBundleVersion(app, "1.0");
        new BundleLoadManager().load();
        AtomicInteger failures = new AtomicInteger();
        new ResourceUpgradeManager((ResourceResponse.OnlineResourceBotItem) awaitMessage(3009).obj)
                .startDownload(new Bundles(null) {
                    @Override
                    public void onUnzipFailed() {
                        failures.incrementAndGet();
                    }
                });
        // Two failures are counted and no more arrive during the following second, so the bundle
        // is taken once more only.
        await(() -> failures.get() == 2);
        idle(1000);
        assertEquals(2, failures.get());
    }

    @Test
    public void aDownloadFromAServerWithoutLengthOrRangesIsWhole() throws Exception {
        byte[] data = new byte[30_000];
        new Random(3).nextBytes(data);
        // every request gets the whole file, chunked, whatever its Range
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Length 0 in sendResponseHeaders makes the JDK server use chunked encoding, so no
        // Content-Length is sent, and a 200 comes back even when a range was asked for.
        plain.createContext("/plain.bin", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        plain.start();
        try {
            // a part left by an earlier run
            Files.write(new File(NetConfig.cacheSubDirs[2], "plain.bin").toPath(), Arrays.copyOf(data, 1000));
            // The 1,000 bytes left on disk must not stay in front of the new data: appended, the
            // file would be 31,000 bytes and would fail the comparison with the 30,000 sent.
            Events events = new Events();
            DownLoadTask task = new DownLoadTask.Builder().setId("plain").setDownloadDirPath(NetConfig.cacheSubDirs[2])
                    .setUrl("http://127.0.0.1:" + plain.getAddress().getPort() + "/plain.bin")
                    .setFileType("bin").setListener(events).build();
            DownloadManager.getInstance().addDownloadTask(task);
            // Stops on success or on any error, so a failure shows the recorded events instead of
            // timing out.
            await(() -> events.has("success plain") || events.seen.stream().anyMatch(e -> e.startsWith("error")));
            assertTrue(events.seen.toString(), events.has("success plain"));
            assertTrue(Arrays.equals(data, Files.readAllBytes(new File(task.getDownLoadFilePath()).toPath())));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void aBundleSizeIsShownInACommaLocale() {
        Locale locale = Locale.getDefault();
        // The German default locale writes decimals with a comma; it is put back in the finally
        // block so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            ResourceResponse.OnlineResourceBotItem item = new ResourceResponse().new OnlineResourceBotItem();
            item.setFile_url("http://127.0.0.1/bundle.zip");
            // 1,572,864 bytes is 1.5 × 1024 × 1024, so the dialog must show 1.5M with a dot under
            // this locale.
            item.setFile_size(1572864);
            // A null second argument is enough here: the test only fills the detail text and never
            // presses a button.
            ResourceUpdateDialog dialog = new ResourceUpdateDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
            dialog.showResourceInfo(item);
            assertEquals(app.getString(R.string.resource_update_dialog_detail, "1.5M"),
                    ((TextView) dialog.findViewById(R.id.tv_detail)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anAppUpdateIsCheckedDownloadedOfferedAndInstalled() throws Exception {
        UpgradeServer upgrades = UpgradeServer.start();
        byte[] apk = new byte[40_000];
        new Random(2).nextBytes(apk);
        // A one-byte file acts as the installed APK, so the app on the device differs from the
        // version offered.
        File installed = File.createTempFile("installed", ".apk");
        Files.write(installed.toPath(), new byte[]{1});
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app's package record is edited in place, so the upgrade code reads the APK path set
        // here.
        info.applicationInfo.sourceDir = installed.getPath();
        File served = File.createTempFile("served", ".apk");
        Files.write(served.toPath(), apk);
        // Version 2 of this package is served with the 40,000 random bytes as its APK.
        upgrades.addVersion(2, "2.0", app.getPackageName(), served, null);
        // Cleared so that the upgrade singleton is made afresh for this test's app and server.
        reset(UpgradeManager.class, "instance");

        AtomicReference<AppUpgradeManager> found = new AtomicReference<>();
        new AppUpgradeManager().getNewVersion(new AppUpgradeManager.OnGetNewVersionListener() {
            @Override
            public void onError(int errorCode) {
                fail("version check failed: " + errorCode);
            }

            @Override
            public void onSuccess(AppUpgradeManager manager, VersionData versionData) {
                found.set(manager);
            }
        });
        await(() -> found.get() != null);
        AppUpgradeManager manager = found.get();
        // The size the version check reports is the served APK's length.
        assertEquals(apk.length, manager.getVersionData().getApkSize());
        AtomicReference<File> downloaded = new AtomicReference<>();
        manager.startDownload(new AppUpgradeManager.OnDownloadListener() {
            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadSuccess(File file) {
                downloaded.set(file);
            }

            @Override
            public void onDownloadFailed() {
                fail("download failed");
            }
        });
        await(() -> downloaded.get() != null);
        // The APK is stored under cache folder 4, named by its MD5.
        assertEquals(new File(NetConfig.cacheSubDirs[4] + md5(apk)), downloaded.get());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(downloaded.get().toPath())));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> accepted = new ArrayList<>();
        // The callback records the user's answer and starts the install, which the service checks
        // below depend on.
        new NoticeManager(activity, NetworkUtils.mNoticeManager).downloadApp(manager, (updated, m) -> {
            accepted.add(updated);
            m.startInstall();
        });
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        // 40,000 bytes is about 0.038 of 1024 × 1024, shown as 0.04M.
        assertEquals(app.getString(R.string.resource_update_dialog_detail, "0.04M"),
                ((TextView) dialog.findViewById(R.id.tv_detail)).getText().toString());
        dialog.findViewById(R.id.btn_update).performClick();

        assertEquals(Arrays.asList(true), accepted);
        // The install is handed to DownloadService by a service start, which the test then runs
        // itself with that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        AtomicReference<Intent> view = new AtomicReference<>();
        // The service's outcome is an activity start; its intent is read once it appears, then the
        // service must have stopped itself.
        await(() -> {
            view.set(shadowOf(app).getNextStartedActivity());
            return view.get() != null;
        });
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // the FileProvider keeps each authority's folders, which are this test's
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(null)).clear();
        // The started activity views the file as an Android package archive.
        assertEquals(Intent.ACTION_VIEW, view.get().getAction());
        assertEquals("application/vnd.android.package-archive", view.get().getType());
    }

    @Test
    public void theLocalAccountIdIsStillReadOnceLoggedInWithoutAVendorAccount() throws Exception {
        // Read before any login, the local account id is five characters long.
        String offline = PreferenceHelper.getAccountId(app);
        loginByAccessToken("u4");

        String online = PreferenceHelper.getAccountId(app);

        assertEquals(5, offline.length());
        assertNotNull(online);
        // After the access-token login the id has an online part in front, and still ends with the
        // local id; the message shows the id on failure.
        assertTrue(online, online.endsWith(offline));
    }

    // ---- helpers ----

    private static void reset(Class<?> type, String field) throws Exception {
        // getDeclaredField finds only fields declared on the type itself, not inherited ones;
        // setAccessible lets a private static field be set to null.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Logs a user in as the in-app account login leaves it, then takes a game token by access token. */
    private String loginByAccessToken(String user) throws Exception {
        // The user is known to the server only by the access token "access-" + user, with no
        // system token or iv.
        server.addUser(user, null, null, "access-" + user, null);
        // The account info is read from the same JSON keys, open_id and access_token, that the
        // in-app login produces.
        AccountManager2.INSTANCE.setAccountInfo(new Gson().fromJson(
                "{\"open_id\":\"" + user + "\",\"access_token\":\"access-" + user + "\"}", AccountInfo.class));
        return login();
    }

    private String login() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        NetworkUtils.updateLoginToken(new LoginManager.Callback() {
            @Override
            public void onSuccess(LoginResponse response) {
                token.set(response.getData().getToken_id());
            }

            @Override
            public void onError(OKHttpError error) {
                // Whichever callback comes first fills token; a null error yields "error null".
                token.set("error " + error);
            }
        });
        // Returns the session token on success or the "error …" text, leaving the caller to assert
        // which it expected.
        await(() -> token.get() != null);
        return token.get();
    }

    private void loadMails() throws Exception {
        // Cleared first so that the awaited mail message comes from this load and not an earlier
        // one.
        messages.clear();
        new EmailLoadManager().load();
        awaitMessage(3011);
    }

    /**
     * Scans the recorded messages by what code without removing any, so it suits repeated polling.
     */
    private boolean has(int what) {
        for (Message message : messages) {
            if (message.what == what) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for the code, then removes and returns its first recorded message; the AssertionError
     * is only reached if that message was removed by another thread between the wait and the scan.
     */
    private Message awaitMessage(int what) throws Exception {
        await(() -> has(what));
        for (Message message : messages) {
            if (message.what == what) {
                messages.remove(message);
                return message;
            }
        }
        throw new AssertionError();
    }

    /**
     * Spends the given wall-clock time stepping the main looper 20 ms at a time, letting posted
     * callbacks and delayed main-thread work run while background threads progress.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Waits, letting the main looper run, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives any condition 20 seconds of wall-clock time, checking it before each step, so a
        // condition already true returns without stepping the looper.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static byte[] zip(String dir, String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // With a null dir no folder entry is written, which the bundle without folder entries
            // needs.
            if (dir != null) {
                out.putNextEntry(new ZipEntry(dir));
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Formats each digest byte as two lowercase hex digits, so byte -1 becomes ff after masking to
     * 255, and byte 5 becomes 05; the 16 bytes give 32 characters.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** What the download engine tells a task's listener, from whichever thread. */
    private static class Events implements DownloadTaskListener {
        /**
         * Events are stored as "kind id" text, error also with the task's status, so tests match
         * them with has.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return seen.contains(event);
        }

        @Override
        public void onPrepare(DownLoadTask task, File file) {
        }

        @Override
        public void onDownloading(DownLoadTask task, long readOffset, long bufferedSize, int progress) {
        }

        @Override
        public void onPause(DownLoadTask task, long readOffset, long bufferedSize, int progress) {
            seen.add("pause " + task.getId());
        }

        @Override
        public void onCancel(DownLoadTask task) {
            seen.add("cancel " + task.getId());
        }

        @Override
        public void onDownloadSuccess(DownLoadTask task, File file) {
            seen.add("success " + task.getId());
        }

        @Override
        public void onError(DownLoadTask task) {
            // The status is read when the error is reported, so the test can tell the MD5 failure
            // from other errors.
            seen.add("error " + task.getId() + " " + task.getDownloadStatus());
        }
    }

    /**
     * Passes the unzipped folder to the waiting test; download or unzip failures fail the test
     * unless overridden.
     */
    private static class Bundles implements ResourceUpgradeManager.OnUpgradeListener {
        final AtomicReference<File> unzipped;

        Bundles(AtomicReference<File> unzipped) {
            this.unzipped = unzipped;
        }

        @Override
        public void onDownloading(int progress) {
        }

        @Override
        public void onDownloadSuccess(File file) {
        }

        @Override
        public void onDownloadFailed() {
            // A bundle download failure is never expected in these tests.
            fail("bundle download failed");
        }

        @Override
        public void onUnzipSuccess(File file) {
            // The reference is set once the unzip is done; the tests wait for it to become
            // non-null.
            unzipped.set(file);
        }

        @Override
        public void onUnzipFailed() {
            // A failed unzip fails the test, except in the broken-zip test, which overrides this
            // to count.
            fail("unzip failed");
        }
    }
}
