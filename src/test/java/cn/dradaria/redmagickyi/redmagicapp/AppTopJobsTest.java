/*
 * Drives the app's top-level screens end to end under Robolectric. Each test starts activities and
 * services the way the system would, feeds scene messages through UnityUtils, and then checks
 * views, dialogs, started intents, database tables and the state held by the test servers. setUp
 * starts the app and upgrade servers, moves the cache folders into this test's external storage,
 * and nulls process-wide singletons so nothing from an earlier test leaks in; tearDown stops the
 * web refresh chain. Asynchronous work is waited on with await and idle, which advance the main
 * looper in 50 ms steps while real time passes, so background threads can finish.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import java.util.Locale;
import android.location.Geocoder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import androidx.recyclerview.widget.RecyclerView;
import cn.dradaria.accounts.nbaccountservice.NBAccountService;
import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.accountsdk.aidl.IAccountService;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import java.util.function.BooleanSupplier;
import android.os.Environment;
import android.os.Looper;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.upgrade.model.VersionData;
import android.os.Message;
import android.os.Process;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.shadows.ShadowProcess;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.KeyEvent;
import android.widget.TextClock;
import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.ui.AccountUserCenterActivity;
import cn.dradaria.redmagickyi.user.ui.ForgetPswActivity;
import cn.dradaria.redmagickyi.user.ui.ModifyPasswordActivity;
import cn.dradaria.redmagickyi.user.ui.ModifyPhoneNumberActivity;

import cn.dradaria.redmagickyi.user.ui.NubiaLoginActivity;
import cn.dradaria.redmagickyi.user.ui.PrivacyStatementActivity;
import cn.dradaria.redmagickyi.user.ui.RegisterActivity;
import cn.dradaria.redmagickyi.user.ui.VerifyCodeActivity;
import org.robolectric.shadows.ShadowActivity;
import stub.server.AccountServer;
import cn.dradaria.redmagickyi.util.AlarmTimeFormatter;
import talletia.com.cn.alarmclock.MessengerService;

import com.nubia.androidforunity.UnityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.db.BackgroundMotionDao;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.unity.UnityAudioManager;
import cn.dradaria.redmagickyi.user.ui.WebActivity;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import cn.dradaria.redmagickyi.network.manager.WebResourceManager;
import cn.dradaria.upgrade.manager.UpgradeManager;
import stub.server.AppServer;
import stub.server.WeatherServer;
import stub.server.UpgradeServer;

/**
 * The app's top: the launcher, the main (Unity) screen and the pages reached from it, started
 * as the system starts them, with the Unity, server and host stand-ins from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (Robolectric keys sandboxes by graphics mode): the app's classes keep
// paths and singletons from the first test that loads them, which must not reach other classes' tests
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTopJobsTest {

    private Application app;
    /**
     * The app's backend for this test, reset in setUp before each test adds what it needs.
     */
    private AppServer server;
    /**
     * Serves app versions; only the app-upgrade test adds one.
     */
    private UpgradeServer upgrades;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives the app's tracking calls a service to bind to.
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());
        server = AppServer.start();
        server.reset();
        // Drains messages queued for Unity by earlier tests, so takeSentToUnity later returns only
        // this test's messages.
        UnityUtils.Instance().takeSentToUnity();
        upgrades = UpgradeServer.start();
        // the app's folders in this test's external storage (initCacheDir makes them under /storage/emulated/0)
        String appDir = "/Android/data/cn.dradaria.redmagickyi/";
        // cacheSubDirs is static and outlives each test, but the rewrite keeps only the part after
        // appDir, so running it again on an already rewritten path gives the same path.
        for (int i = 0; i < NetConfig.cacheSubDirs.length; i++) {
            String dir = NetConfig.cacheSubDirs[i];
            // For example, an entry ending in appDir + cache becomes the external storage path +
            // appDir + cache; every entry must contain appDir, because the cut is made after its
            // first occurrence.
            NetConfig.cacheSubDirs[i] = Environment.getExternalStorageDirectory().getAbsolutePath() + appDir
                    + dir.substring(dir.indexOf(appDir) + appDir.length());
            // Created now, so code that writes into these folders finds them in place.
            new File(NetConfig.cacheSubDirs[i]).mkdirs();
        }
        // singletons that keep an earlier test's context or state
        cn.dradaria.redmagickyi.user.sdk.AccountSdk.client = null;
        // These lazily built singletons are nulled so that the next use builds them again with
        // this test's application.
        clear(null, cn.dradaria.sdk.api.ApiClient.class, "instance");
        clear(null, cn.dradaria.account.sdk.AccountSdk.class, "instance");
        clear(null, UpgradeManager.class, "instance");
        // The two loaders hang off the WebResourceManager instance, so they are cleared on that
        // instance rather than as static fields.
        clear(WebResourceManager.getInstance(), WebResourceManager.class, "appLoadManager");
        clear(WebResourceManager.getInstance(), WebResourceManager.class, "bundleLoadManager");
    }

    @After
    public void tearDown() throws Exception {
        // the web refresh chain is a process-wide singleton: later tests start from a fresh one
        NetworkUtils.cancleUpdateWebResource();
        // Cleared after cancelling, so the next test does not reuse a cancelled loader.
        clear(WebResourceManager.getInstance(), WebResourceManager.class, "appLoadManager");
        clear(WebResourceManager.getInstance(), WebResourceManager.class, "bundleLoadManager");
    }

    /**
     * Sets a declared field to null by reflection; owner is null for a static field and the object
     * itself for an instance field. getDeclaredField does not search superclasses, so the name
     * must be declared on type itself or NoSuchFieldException is thrown.
     */
    private static void clear(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }

    @Test
    public void launcherAsksConsentOnceAndOpensLegalPages() {
        ActivityController<RedmagicStartActivity> first = Robolectric.buildActivity(RedmagicStartActivity.class).setup();
        // The consent dialog is already up when setup returns, before any click.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // the two legal links open the web page screen
        TextView text = consent.findViewById(R.id.agreement);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(text);
            // Each click must start the web screen at once; getNextStartedActivity reads that
            // start and also removes it from the queue.
            Intent web = shadowOf(first.get()).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("load_url").endsWith(".html"));
        }
        // decline: closes, asks again next time
        consent.findViewById(R.id.footer_close_button).performClick();
        assertTrue(first.get().isFinishing());
        assertNull(shadowOf(first.get()).getNextStartedActivity());

        ActivityController<RedmagicStartActivity> second = Robolectric.buildActivity(RedmagicStartActivity.class).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog is a new object, so the earlier decline was not remembered.
        assertTrue(again != consent && again.isShowing());
        again.findViewById(R.id.footer_confirm_button).performClick();
        assertEquals(RedmagicKyiActivity.class.getName(),
                shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());

        // agreed once: the next start goes straight to the main screen
        ActivityController<RedmagicStartActivity> third = Robolectric.buildActivity(RedmagicStartActivity.class).setup();
        // No dialog this time: the launcher finishes during setup and has already started the main
        // screen.
        assertTrue(third.get().isFinishing());
        assertEquals(RedmagicKyiActivity.class.getName(),
                shadowOf(third.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenFollowsUnitysMessages() throws Exception {
        // startMain has idled long enough for the scene's opening messages to be handled.
        ActivityController<RedmagicKyiActivity> controller = startMain();
        RedmagicKyiActivity main = controller.get();
        // the scene's 2000: volumes go to the audio manager, then scene and bundle go back to Unity
        Field bgm = UnityAudioManager.class.getDeclaredField("bgmVolume");
        bgm.setAccessible(true);
        // The expected level is 1 - ln 20 / ln 50 ≈ 1 - 2.996 / 3.912 ≈ 0.2342, checked with a
        // tolerance of 1e-4.
        assertEquals(1 - Math.log(20) / Math.log(50), (float) bgm.get(UnityAudioManager.getInstance()), 1e-4);
        // takeSentToUnity returns what the app sent and clears it; the messages are joined with
        // newlines so one contains check covers all of them and a failure prints them all.
        String sent = String.join("\n", UnityUtils.Instance().takeSentToUnity());
        // msgIDs 1010 and 1013 and the word gamespace must each appear somewhere in what was sent.
        assertTrue(sent, sent.contains("\"msgID\":1010") && sent.contains("gamespace") && sent.contains("\"msgID\":1013"));
        // 2003/2004/2005 filled the tables
        BackgroundMotionDao dao = new BackgroundMotionDao(app, DatabaseManager.getInstance().openDatabase());
        assertEquals(2, dao.getAllBackgrounds().size());
        assertEquals("voice_hello", dao.getMotionsByType(0).get(0).getTitle());
        assertEquals(1, dao.getMotionsByType(1).size());
        assertEquals("motion_jump", dao.getMotionsByType(2).get(0).getTitle());
        // 2007 showed the home fragment
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_base) instanceof GameSpaceFragment2);

        // a touch on the chest: subtitle of the voice and friendliness offline
        unity("{\"msgID\":2001,\"soundId\":4001,\"partName\":\"xiong_001\",\"friendValue\":2,\"length\":2.5}");
        TextView subtitle = main.findViewById(R.id.tv_model_motion_subtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        // The subtitle text matches the type 0 motion title read from the table above.
        assertEquals("voice_hello", subtitle.getText().toString());
        // While not signed in, friendValue 2 is kept in preferences, and index 0 of the stored
        // values reads 2.
        assertEquals(2, PreferenceHelper.getFriendnessValues(app)[0]);

        // three head touches in a row: the exit effect plays when the voice of the third ends
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/voice.ogg"), new ShadowMediaPlayer.MediaInfo(100, 0));
        // Three identical head touches, none of which brings the effect by itself.
        for (int i = 0; i < 3; i++) {
            unity("{\"msgID\":2001,\"soundId\":4001,\"partName\":\"tou_001\",\"friendValue\":0,\"length\":1.0}");
            assertFalse(hasExitEffect(main));
        }
        // 2009 plays the file registered above, whose duration is 100 ms; idling for 300 ms lets
        // playback reach its end, after which the effect's TextureView is in the window.
        unity("{\"msgID\":2009,\"type\":1,\"action\":0,\"path\":\"/sdcard/voice.ogg\"}");
        idle(300);
        assertTrue(hasExitEffect(main));

        // Back sends the task back; the screen closes once it is stopped
        main.onBackPressed();
        assertFalse(main.isFinishing());
        controller.pause().stop();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aMotionItemWithoutTypeOrNameTakesNothingFromThePreviousItem() throws Exception {
        startMain();
        // The second item has only an id, so its title and duration must come out empty and zero
        // instead of being copied from motion_spin.
        unity("{\"msgID\":2005,\"data\":[{\"name\":\"motion_spin\",\"id\":5101,\"length\":2.0,\"type\":1},{\"id\":5102}]}");
        PlayRecord plain = null;
        for (PlayRecord record : new BackgroundMotionDao(app, DatabaseManager.getInstance().openDatabase()).getMotionsByType(1)) {
            // Picks the row with id 5102 from the type 1 motions; if that row were absent, plain
            // would stay null and the asserts below would fail with a NullPointerException.
            if (record.getId() == 5102) {
                plain = record;
            }
        }
        assertEquals("", plain.getTitle());
        assertEquals(0f, plain.getDuration(), 0);
    }

    @Test
    public void homeShowsTheVendorAccountOrTheInAppAccountAndHearsThePageHooks() throws Exception {
        // the vendor account app, installed and signed in
        PackageInfo usercenter = new PackageInfo();
        usercenter.packageName = "cn.dradaria.usercenter";
        usercenter.applicationInfo = new ApplicationInfo();
        usercenter.applicationInfo.packageName = usercenter.packageName;
        shadowOf(app.getPackageManager()).installPackage(usercenter);
        shadowOf(AccountManager.get(app)).addAccount(new Account("13800000001", "com.ztemt"));
        NBAccountService.setAccount(new AccountInfo2("13800000001", "Kyi", "token", "seed"));
        // The service is created and bound in-process to get its binder.
        final Binder service = (Binder) Robolectric.setupService(NBAccountService.class).onBind(new Intent());
        // The wrapper Binder has no interface attached, so the app gets a proxy and its calls are
        // marshalled through parcels; each transaction is passed on to the service's stub.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.dradaria.accounts", NBAccountService.class.getName()), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return ((IAccountService.Stub) service).onTransact(code, data, reply, flags);
                    }
                });
        RedmagicKyiActivity main = startMain().get();
        // Extra idling lets the account binding and lookup finish before the name is read.
        idle(500);
        assertEquals("Kyi", ((TextView) main.findViewById(R.id.model_name)).getText().toString());
        // the scene's 2003 (page ready) filled the home lists from the tables
        RecyclerView list = main.findViewById(R.id.recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void homeShowsTheInAppAccount() throws Exception {
        // signIn writes the stored account and registers the user, and it has to run before the
        // main screen starts and reads them.
        signIn("u1", "Mora");
        RedmagicKyiActivity main = startMain().get();
        assertEquals("Mora", ((TextView) main.findViewById(R.id.model_name)).getText().toString());
    }

    @Test
    public void mailScreenListsShowsMarksAndDeletesMailsOnTheServer() throws Exception {
        signIn("u1", "Mora");
        long now = System.currentTimeMillis();
        // Mail 11 is one minute older than mail 12.
        server.addMail(11, "hello", "gm", "<p>first</p>", now - 60_000, "", "", 0);
        server.addMail(12, "gift", "gm", "<p>second</p>", now, "", "", 0);
        RedmagicKyiActivity main = startMain().get();
        main.findViewById(R.id.mail).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Tapping the mail button starts the mail screen, which is then built from that very
        // intent so its extras carry over.
        assertEquals(EmailActivity.class.getName(), open.getComponent().getClassName());
        EmailActivity mail = Robolectric.buildActivity(EmailActivity.class, open).setup().get();
        RecyclerView list = mail.findViewById(R.id.recycle_view);
        // The list fills from the server asynchronously, so the test waits instead of asserting at
        // once.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // the first mail is selected and shown, and the loading dialog closes by itself
        await(() -> ((TextView) mail.findViewById(R.id.tv_content_header_title)).getText().length() > 0);
        String shown = ((TextView) mail.findViewById(R.id.tv_content_header_title)).getText().toString();
        // Either mail may come first, so the deletions below depend on whichever one was shown.
        assertTrue(shown, shown.equals("gift") || shown.equals("hello"));
        idle(200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        mail.findViewById(R.id.btn_all_read).performClick();
        await(() -> server.mailStatus("u1", 11) == 1 && server.mailStatus("u1", 12) == 1);

        confirm(mail, R.id.btn_delete_this_read);
        // Delete-this-read removes the shown mail: id 12 if gift was shown, otherwise 11.
        int deleted = shown.equals("gift") ? 12 : 11;
        await(() -> server.mailStatus("u1", deleted) == -1);
        await(() -> list.getAdapter().getItemCount() == 1);

        confirm(mail, R.id.btn_delete_read);
        // The two ids add up to 23, so 23 - deleted is the other mail; for example, if 12 was
        // deleted, 11 must go now.
        await(() -> server.mailStatus("u1", 23 - deleted) == -1);
        // With both mails gone, the screen shows its empty-state view.
        await(() -> mail.findViewById(R.id.tv_not_mail).getVisibility() == View.VISIBLE);

        // without a network the screen shows its no-network state
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every network type the shadow knows is marked disconnected, not only the active one.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(cn.dradaria.redmagickyi.network.NetworkUtils.isNetworkConnected(app));
        // A fresh screen built from the same intent, created after the network went down.
        EmailActivity offline = Robolectric.buildActivity(EmailActivity.class, open).setup().get();
        idle(200);
        assertEquals(app.getString(R.string.mail_no_network), ((TextView) offline.findViewById(R.id.tv_not_mail)).getText().toString());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.btn_not_network).getVisibility());
    }

    @Test
    public void aServedBundleIsOfferedDownloadedUnzippedAndTheScreenRestarted() throws Exception {
        // A one-file bundle, zipped in memory together with its folder entry.
        byte[] zip = zip("scene/main.txt", "bundle 2");
        // Served as bundle 2, version 1.0.2, with the bytes' real MD5 and length, so a download
        // compared against them matches.
        server.addBundle(2, "1.0.2", 102, server.putFile("b2.zip", zip), md5(zip), zip.length, "new scene");
        RedmagicKyiActivity main = startMain().get();
        // The offer dialog shows once the check against the server has returned.
        await(() -> ShadowDialog.getLatestDialog() instanceof ResourceUpdateDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
        // layout_resource_update is the same banner the app upgrade test below uses.
        View banner = main.findViewById(R.id.layout_resource_update);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_downloading).getVisibility());
        // The percentage text reaching 100% marks the end of the download.
        await(() -> "100%".contentEquals(((TextView) main.findViewById(R.id.tv_downloading_percent)).getText()));
        String bundle = PreferenceHelper.getBundlePath(app);
        assertEquals("1.0.2", PreferenceHelper.getBundleVersion(app));
        // The zip was unpacked under the stored path and keeps its scene folder.
        assertEquals("bundle 2", new String(Files.readAllBytes(new File(bundle, "scene/main.txt").toPath()), StandardCharsets.UTF_8));
        // After that, the app kills its own process.
        await(() -> ShadowProcess.wasKilled(Process.myPid()));

        // the restart service, in its own process, brings the main screen back
        Intent restart = shadowOf(app).getAllStartedServices().stream().filter(intent ->
                RedmagicKyiRestartService.class.getName().equals(intent.getComponent().getClassName())).findFirst().get();
        // Robolectric only records started services, so the restart intent is replayed by hand
        // into a new service instance.
        Robolectric.buildService(RedmagicKyiRestartService.class, restart).create().startCommand(0, 1);
        AtomicReference<Intent> relaunch = new AtomicReference<>();
        // getNextStartedActivity removes what it returns, so the first non-null intent has to be
        // kept. While relaunch is empty, getAndSet stores the next intent and returns null, and
        // the wait ends once that stored intent is non-null; after that the left side yields null
        // and the loop stops.
        await(() -> (relaunch.get() == null ? relaunch.getAndSet(shadowOf(app).getNextStartedActivity()) : null) == null
                && relaunch.get() != null);
        assertEquals("intent.action.redmagickyi.main", relaunch.get().getAction());
        // The action alone must resolve to the main activity through the manifest.
        assertEquals(RedmagicKyiActivity.class.getName(),
                app.getPackageManager().resolveActivity(relaunch.get(), 0).activityInfo.name);
    }

    @Test
    public void aNewAppVersionShowsTheAppBannerThatDownloadsAndInstallsIt() throws Exception {
        // A 30,000-byte APK made from a fixed seed, so every run serves the same bytes.
        byte[] apk = new byte[30_000];
        new java.util.Random(3).nextBytes(apk);
        File served = File.createTempFile("served", ".apk");
        Files.write(served.toPath(), apk);
        int current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // One version above the installed one, so the server has something newer to offer.
        upgrades.addVersion(current + 1, "9.0", app.getPackageName(), served, null);
        File installed = File.createTempFile("installed", ".apk");
        Files.write(installed.toPath(), new byte[]{1});
        // The installed package's sourceDir points at a real one-byte file on disk.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = installed.getPath();
        RedmagicKyiActivity main = startMain().get();
        // the app check runs only on internal builds (DeviceUtils): made here as it would make it
        new AppUpgradeManager().getNewVersion(new AppUpgradeManager.OnGetNewVersionListener() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onSuccess(AppUpgradeManager manager, VersionData versionData) {
                Message message = new Message();
                message.what = 3010;
                message.obj = manager;
                NetworkUtils.sendMessage(message);
            }
        });
        // Message 3010 makes the main screen show the upgrade dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
        // Accepting turns the banner on with its ready title.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_resource_update).getVisibility());
        assertEquals(app.getString(R.string.app_version_update_layout_ready_title),
                ((TextView) main.findViewById(R.id.tv_ready_title)).getText().toString());
        // downloaded, the banner hands the APK to the upgrade SDK's installer service
        AtomicReference<Intent> download = new AtomicReference<>();
        // getAllStartedServices is read without being drained, so each poll rescans the whole list
        // for a DownloadService intent.
        await(() -> {
            shadowOf(app).getAllStartedServices().stream().filter(intent ->
                    intent.getComponent().getClassName().endsWith("DownloadService")).findFirst().ifPresent(download::set);
            return download.get() != null;
        });
        // By the time the installer service has been asked for, the banner reads 100%.
        assertEquals("100%", ((TextView) main.findViewById(R.id.tv_downloading_percent)).getText().toString());
        // The recorded start is run by hand in a fresh DownloadService, which then opens the
        // installer.
        Robolectric.buildService(cn.dradaria.upgrade.service.DownloadService.class, download.get()).create().startCommand(0, 1);
        AtomicReference<Intent> install = new AtomicReference<>();
        // Other started activities are read and skipped, and only an ACTION_VIEW intent is kept.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install.set(next);
            }
            return install.get() != null;
        });
        assertEquals("application/vnd.android.package-archive", install.get().getType());
    }

    @Test
    public void alarmScreenShowsTheAlarmAndTellsTheDeskclockSnoozeOrDismiss() throws Exception {
        // The alarm screen binds to this service and sends it messages; received is static, so it
        // is cleared first.
        shadowOf(app).setComponentNameAndServiceForBindService(MessengerService.COMPONENT, MessengerService.binder());
        MessengerService.received.clear();
        // the alarm's tracks (res/raw) play through the ringtone player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // it fires over the locked phone
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // putExtra changes this intent in place, so later starts that add ID and KEY_SETTINGS to
        // it keep those values; the third screen therefore still has KEY_SETTINGS 1.
        Intent fired = new Intent(app, AlarmClockActivity.class).putExtra("ID", 7).putExtra("HOUR", 7)
                .putExtra("MINUTE", 30).putExtra("SNOOZE_ENABLE", true).putExtra("SNOOZE_DURATION", 5)
                .putExtra("SNOOZE_COUNT", 3).putExtra("FIRING_INDEX", 1).putExtra("FIRING_TIMEOUT", 1)
                .putExtra("KEY_SETTINGS", 0);
        AlarmClockActivity alarm = Robolectric.buildActivity(AlarmClockActivity.class, fired).setup().get();
        // Idled so that the views are filled before they are read.
        idle(200);
        // tv_time is a TextClock, so the clock keeps itself current, and the date line must match
        // AlarmTimeFormatter's output for now.
        assertTrue(alarm.findViewById(R.id.tv_time) instanceof TextClock);
        assertEquals(AlarmTimeFormatter.formatNow(app), ((TextView) alarm.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(app.getString(R.string.alarm_voice_tip2), ((TextView) alarm.findViewById(R.id.tv_voice)).getText().toString());
        // SNOOZE_DURATION 5 fills the repeat tip's placeholder.
        assertEquals(String.format(app.getString(R.string.alarm_repeat_tip), 5),
                ((TextView) alarm.findViewById(R.id.tv_repeat)).getText().toString());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.layout_repeat).getVisibility());
        // a volume key snoozes (key setting 0)
        alarm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Handled on key down: the screen finishes at once and the messages follow.
        assertTrue(alarm.isFinishing());
        // Each received entry joins a code with the alarm's ID: a snooze sends 1 and 2 for ID 7,
        // and a dismiss sends 1 and 3.
        awaitReceived("1:7", "2:7");

        // with key setting 1 the key dismisses
        AlarmClockActivity again = Robolectric.buildActivity(AlarmClockActivity.class,
                fired.putExtra("ID", 8).putExtra("KEY_SETTINGS", 1)).setup().get();
        idle(200);
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(again.isFinishing());
        awaitReceived("1:8", "3:8");

        // a second alarm fired while the screen is up takes its place
        ActivityController<AlarmClockActivity> shown = Robolectric.buildActivity(AlarmClockActivity.class,
                fired.putExtra("ID", 10)).setup();
        idle(200);
        // A copy with ID 11 arrives as a new intent; alarm 10 is answered with 1 and alarm 11 with
        // 5 before any key is pressed.
        shown.newIntent(new Intent(fired).putExtra("ID", 11));
        awaitReceived("1:10", "5:11");
        // KEY_SETTINGS is still 1 from above, so the key dismisses alarm 11 and sends 3.
        shown.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        awaitReceived("3:11");
    }

    /**
     * Uses containsAll, so neither the order of the messages nor any extra messages are checked.
     */
    private static void awaitReceived(String... messages) throws InterruptedException {
        await(() -> MessengerService.received.containsAll(java.util.Arrays.asList(messages)));
    }

    @Test
    public void accountScreensRegisterResetPasswordChangePasswordAndPhone() throws Exception {
        // The app server is linked to an account server that knows this app's id and key; SMS
        // codes are read back from it with lastSms.
        AccountServer accounts = AccountServer.start();
        accounts.addApp(NetConfig.getAppId(), NetConfig.getAppKey());
        server.setAccountServer(accounts);
        // from home, not signed in: the name opens the login screen
        RedmagicKyiActivity main = startMain().get();
        main.findViewById(R.id.model_name).performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        // The login screen is built from the intent the home screen sent, and that intent is
        // reused below for a second login screen.
        NubiaLoginActivity login = Robolectric.buildActivity(NubiaLoginActivity.class, loginIntent).setup().get();

        // register -> verify code -> signed in
        String mobile = "13900000021";
        login.findViewById(R.id.register).performClick();
        ShadowActivity.IntentForResult toRegister = awaitForResult(login, RegisterActivity.class);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
        register.findViewById(R.id.private_protocol).performClick();
        Intent privacy = shadowOf(register).getNextStartedActivity();
        PrivacyStatementActivity page = Robolectric.buildActivity(PrivacyStatementActivity.class, privacy).setup().get();
        // The privacy page's web view loads a URL that starts with the url extra it was given.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(privacy.getStringExtra("url")));
        ((EditText) register.findViewById(R.id.phone_email)).setText(mobile);
        ((EditText) register.findViewById(R.id.psw1)).setText("pass1234");
        ((CheckBox) register.findViewById(R.id.read_protocol)).setChecked(true);
        register.findViewById(R.id.reg_btn).performClick();
        ShadowActivity.IntentForResult toVerify = awaitForResult(register, VerifyCodeActivity.class);
        // before is null here, so any code sent to the number is accepted.
        Intent registered = verify(toVerify, () -> accounts.lastSms(mobile), null, null);
        // The verify result goes to the register screen, which finishes and passes its own result
        // on to the login screen.
        shadowOf(register).receiveResult(toVerify.intent, Activity.RESULT_OK, registered);
        assertTrue(register.isFinishing());
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        // isLogin turns true once the login screen has handled the forwarded result.
        await(AccountManager2.INSTANCE::isLogin);
        // Once signed in, the login screen's user field shows the registered number.
        assertEquals(mobile, ((EditText) login.findViewById(R.id.user_name)).getText().toString());

        // forgotten password -> verify code with a new password -> signed in with it
        AccountInfo.clearAccountInfo(app);
        // Both the stored and the in-memory account are cleared, so the app is signed out for the
        // next part.
        AccountManager2.INSTANCE.setAccountInfo(null);
        NubiaLoginActivity again = Robolectric.buildActivity(NubiaLoginActivity.class, loginIntent).setup().get();
        again.findViewById(R.id.tx_forget_password).performClick();
        ShadowActivity.IntentForResult toForget = awaitForResult(again, ForgetPswActivity.class);
        ForgetPswActivity forget = Robolectric.buildActivity(ForgetPswActivity.class, toForget.intent).setup().get();
        ((EditText) forget.findViewById(R.id.phone_email2)).setText(mobile);
        // The registration code is remembered so that verify waits for a new one.
        String registerCode = accounts.lastSms(mobile);
        forget.findViewById(R.id.send_code_btn).performClick();
        ShadowActivity.IntentForResult toReset = awaitForResult(forget, VerifyCodeActivity.class);
        // pass5678 becomes the password, and the password change below starts from it.
        Intent reset = verify(toReset, () -> accounts.lastSms(mobile), registerCode, "pass5678");
        // The reset result goes straight to the second login screen.
        shadowOf(again).receiveResult(toForget.intent, Activity.RESULT_OK, reset);
        await(AccountManager2.INSTANCE::isLogin);

        // signed in, the name opens the account centre: change the phone (the old phone's code, then the new phone's)
        main.findViewById(R.id.model_name).performClick();
        Intent centreIntent = shadowOf(main).getNextStartedActivity();
        // Signed in again, the same tap now opens the account centre instead of login.
        assertEquals(AccountUserCenterActivity.class.getName(), centreIntent.getComponent().getClassName());
        AccountUserCenterActivity centre2 = Robolectric.buildActivity(AccountUserCenterActivity.class, centreIntent).setup().get();
        centre2.findViewById(R.id.change_phone_item).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Remembered so the wait below can tell when a new code has been sent.
        String forgetCode = accounts.lastSms(mobile);
        ask.findViewById(R.id.tv_forget_passwd).performClick();
        await(() -> !accounts.lastSms(mobile).equals(forgetCode));
        ((EditText) ask.findViewById(R.id.ev_passwd)).setText(accounts.lastSms(mobile));
        // The code sent to the current number has gone into the dialog's password field before
        // this confirm.
        ask.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult toPhone = awaitForResult(centre2, ModifyPhoneNumberActivity.class);
        ModifyPhoneNumberActivity phone = Robolectric.buildActivity(ModifyPhoneNumberActivity.class, toPhone.intent).setup().get();
        String newMobile = "13900000031";
        ((EditText) phone.findViewById(R.id.input_phone_number)).setText(newMobile);
        phone.findViewById(R.id.get_identifying_code).performClick();
        // No code has gone to the new number before, so any code counts.
        await(() -> accounts.lastSms(newMobile) != null);
        ((EditText) phone.findViewById(R.id.input_identifying_code)).setText(accounts.lastSms(newMobile));
        ((CheckBox) phone.findViewById(R.id.authorize)).setChecked(true);
        phone.findViewById(R.id.btn_confirm).performClick();
        await(phone::isFinishing);
        // Both account screens finish with result code 1000 on success.
        assertEquals(1000, shadowOf(phone).getResultCode());
        // The in-memory account now carries the new number.
        assertEquals(newMobile, AccountManager2.INSTANCE.getAccountInfo().getMobile());
        // Handing 1000 to the centre makes it finish as well.
        shadowOf(centre2).receiveResult(toPhone.intent, 1000, null);
        assertTrue(centre2.isFinishing());

        // change the password
        AccountUserCenterActivity centre = Robolectric.buildActivity(AccountUserCenterActivity.class, centreIntent).setup().get();
        // A new centre screen is needed because the previous one finished.
        centre.findViewById(R.id.change_password_item).performClick();
        ShadowActivity.IntentForResult toPassword = awaitForResult(centre, ModifyPasswordActivity.class);
        ModifyPasswordActivity password = Robolectric.buildActivity(ModifyPasswordActivity.class, toPassword.intent).setup().get();
        ((EditText) password.findViewById(R.id.input_old_password)).setText("pass5678");
        ((EditText) password.findViewById(R.id.input_new_password)).setText("pass9012");
        ((EditText) password.findViewById(R.id.confirm_password)).setText("pass9012");
        password.findViewById(R.id.btn_confirm).performClick();
        await(password::isFinishing);
        assertEquals(1000, shadowOf(password).getResultCode());
        shadowOf(centre).receiveResult(toPassword.intent, 1000, null);
        assertTrue(centre.isFinishing());
    }

    /** Runs the verify-code screen: asks for the code if needed, types what was sent, confirms; its result. */
    private Intent verify(ShadowActivity.IntentForResult start, java.util.function.Supplier<String> sms, String before,
            String newPassword) throws Exception {
        // Idled for 1200 ms before checking whether a code still has to be asked for.
        VerifyCodeActivity verify = Robolectric.buildActivity(VerifyCodeActivity.class, start.intent).setup().get();
        idle(1200);
        // The countdown button is tapped only when it is enabled, which asks for a code; when it
        // is disabled, the code is simply waited for.
        if (verify.findViewById(R.id.count_down).isEnabled()) {
            verify.findViewById(R.id.count_down).performClick();
        }
        // Waits for a code that differs from before; with before null, any code will do.
        await(() -> sms.get() != null && !sms.get().equals(before));
        ((EditText) verify.findViewById(R.id.verify_code_et)).setText(sms.get());
        // Only the reset flow passes a new password.
        if (newPassword != null) {
            ((EditText) verify.findViewById(R.id.new_password)).setText(newPassword);
        }
        verify.findViewById(R.id.confirm_btn).performClick();
        await(verify::isFinishing);
        // RESULT_OK is required, and the result intent is what the caller hands back to the parent
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        return shadowOf(verify).getResultIntent();
    }

    /** The next screen the activity starts for a result, of the given class (the record is shared by all activities). */
    private static ShadowActivity.IntentForResult awaitForResult(Activity activity, Class<?> screen) throws InterruptedException {
        AtomicReference<ShadowActivity.IntentForResult> next = new AtomicReference<>();
        await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Records for other screens are read and dropped, so later calls never see them.
            if (started != null && screen.getName().equals(started.intent.getComponent().getClassName())) {
                next.set(started);
            }
            return next.get() != null;
        });
        return next.get();
    }

    /** The phone's geocoder, which knows the one place the test puts the phone. */
    @Implements(Geocoder.class)
    public static class HaidianGeocoder {
        /**
         * Reported as present, so the app may use it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.SIMPLIFIED_CHINESE);
            address.setLatitude(39.96);
            address.setLongitude(116.30);
            address.setCountryName("中国");
            address.setAdminArea("北京市");
            address.setSubAdminArea("北京");
            address.setLocality("海淀区");
            return java.util.Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = HaidianGeocoder.class)
    public void theWeatherWhereThePhoneIsPicksTheHomeScreensMood() throws Exception {
        // The station sits at the same coordinates as the geocoder's address and the location fix.
        WeatherServer weather = WeatherServer.start();
        WeatherServer.Station haidian = weather.put(new WeatherServer.Station("101010200", 39.96, 116.30, "Asia/Shanghai", "+8")
                .names("海淀", "北京", "北京", "中国").namesEn("haidian", "beijing", "beijing", "China"));
        // weather code 07 (light rain) is a type-1 mood: motion 4004
        haidian.current = new WeatherServer.Reading(java.time.LocalDateTime.now(), "07", 3);
        haidian.days.add(new WeatherServer.Day(java.time.LocalDate.now(), "07", "01", 6, -3));
        // Both location permissions are granted so the app can ask for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Both providers are on, so whichever one the app listens to gets the fix.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        startMain();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.96);
        fix.setLongitude(116.30);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        List<String> sent = new java.util.ArrayList<>();
        // The fix is sent again on each poll, because the app may start listening after startMain
        // returns; messages are gathered across polls so none that was taken is lost.
        await(() -> {
            shadowOf(locations).simulateLocation(fix);
            sent.addAll(UnityUtils.Instance().takeSentToUnity());
            return sent.stream().anyMatch(m -> m.contains("\"motionId\":4004"));
        });
        // The mood reaches Unity in a message with msgID 1000.
        assertTrue(sent.stream().anyMatch(m -> m.contains("\"msgID\":1000") && m.contains("\"motionId\":4004")));
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The folder entry goes first. name must contain a slash, because this entry is
            // everything up to and including the first one: scene/main.txt gives scene/.
            zip.putNextEntry(new ZipEntry(name.substring(0, name.indexOf('/') + 1)));
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Read only after the try block has closed the stream, which writes the zip's central
        // directory.
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so the 16 digest bytes give 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Taps a delete button once the screen's loading dialog is gone, then OK in its confirm dialog. */
    private static void confirm(EmailActivity mail, int button) throws InterruptedException {
        // Until the button is tapped, the latest dialog is the loading dialog; after the tap and
        // the idle, the latest one is the confirm dialog.
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        mail.findViewById(button).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK confirms, and the caller waits on the server for the deletion itself.
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** Signed in with the in-app account (as the account screens leave it) and known to the server. */
    private void signIn(String user, String nickname) {
        // The server user's access token matches the one stored on the phone.
        server.addUser(user, null, null, "access-" + user, null);
        // commit writes synchronously, so the next screen started reads this account.
        app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0).edit().putString("open_id", user)
                .putString("nickname", nickname).putString("access_token", "access-" + user).commit();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows five seconds of real time; the condition is tested before the first idle, so one
        // that is already true returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails with timed out instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    private static boolean hasExitEffect(RedmagicKyiActivity main) {
        // The exit effect is a TextureView added straight to the window manager, so it is looked
        // for among the window manager's views, not in the activity's layout.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            if (view instanceof TextureView) {
                return true;
            }
        }
        return false;
    }

    private ActivityController<RedmagicKyiActivity> startMain() throws Exception {
        // setup takes the activity from create through resume and makes it visible, and the 500 ms
        // idle lets the scene's opening messages be handled.
        ActivityController<RedmagicKyiActivity> main = Robolectric.buildActivity(RedmagicKyiActivity.class).setup();
        idle(500);
        return main;
    }

    private static void unity(String json) throws Exception {
        // Delivered as if the scene had sent it, then idled for 100 ms so the app's handlers run.
        UnityUtils.Instance().sendToAndroid(json);
        idle(100);
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Always runs at least one round. Each round moves the main looper 50 ms ahead and sleeps
        // 20 ms of real time for background threads, so idle(100) makes at most five rounds and
        // the looper can move up to 250 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
