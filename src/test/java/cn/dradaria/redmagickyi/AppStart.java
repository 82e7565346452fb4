/*
 * Runs two tests in name order, start and then startAgain, each preparing the device and server
 * through phone. The helpers idle and await pump the paused main looper while real time passes, so
 * background downloads and server replies can post their results. shot draws the current window,
 * with any dialog over it, to a numbered PNG, and say prints each step. startAgain uses reflection
 * to clear singletons left from start, so that it behaves like a fresh process. zip and md5 build
 * the bundle archive and the checksum sent to the server with it.
 */
package cn.dradaria.redmagickyi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.manager.WebResourceManager;
import cn.dradaria.redmagickyi.redmagicapp.EmailActivity;
import cn.dradaria.redmagickyi.redmagicapp.GameSpaceFragment2;
import cn.dradaria.redmagickyi.redmagicapp.RedmagicKyiActivity;
import cn.dradaria.redmagickyi.redmagicapp.RedmagicKyiRestartService;
import cn.dradaria.redmagickyi.redmagicapp.RedmagicStartActivity;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.redmagicapp.ResourceUpdateDialog;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import stub.server.AppServer;

/**
 * The app's start, as the README's start command runs it (not a test: surefire's default includes
 * skip it). The launcher with its consent dialog, then the main screen with the Unity stand-in
 * playing its scene file (stubs/unity-scene.json) until 2007 brings the home fragment, against
 * the app-server stand-in holding a signed-in user, two notices (one with a thumbnail for the
 * home banner), two mails and a resource bundle:
 * the bundle is offered, downloaded and unzipped, the mail screen is opened from home, and the
 * restart service brings the main screen back. Then the next start, on that bundle: the notices
 * reach the home banner and today's notice dialog. Each screen opened is drawn to
 * target/screens/; what happened is printed.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class AppStart {

    /**
     * Relative to the working directory; phone creates it before the first shot is written.
     */
    private final File screens = new File("target/screens");
    /**
     * shot increments this before using it, so files are numbered from 01. Because it is static,
     * it is not reset by the new instance JUnit creates for each test method.
     */
    private static int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setup has to come first: every later step runs against the account, folders and server
        // content it puts in place.
        AppServer server = phone(app);

        // setup() takes the launcher through create, start, resume and visible, so its consent
        // dialog is already showing when it returns.
        RedmagicStartActivity launcher = Robolectric.buildActivity(RedmagicStartActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        say("launcher: consent dialog " + (consent != null && consent.isShowing() ? "shown" : "missing"));
        shot(launcher, consent, "launcher-consent");
        // Confirming makes the launcher start the main screen. Robolectric only records that
        // start, so the next line takes the recorded intent for the test to build from.
        consent.findViewById(R.id.footer_confirm_button).performClick();
        Intent mainIntent = shadowOf(launcher).getNextStartedActivity();
        say("agree: launcher finished=" + launcher.isFinishing() + ", starts " + mainIntent.getComponent().getShortClassName());

        // Built from the launcher's own intent, so the main screen gets the same action and extras
        // that agreeing produced.
        RedmagicKyiActivity main = Robolectric.buildActivity(RedmagicKyiActivity.class, mainIntent).setup().get();
        // Gives the timed scene steps about 1.5 s of real time so they can reach the home
        // fragment.
        idle(1500);
        boolean home = main.getSupportFragmentManager().findFragmentById(R.id.layout_base) instanceof GameSpaceFragment2;
        say("main screen: Unity's scene played (2000, 2003-2005, 2007); home fragment " + (home ? "shown" : "missing")
                + ", name \"" + ((TextView) main.findViewById(R.id.model_name)).getText() + "\", "
                + ((RecyclerView) main.findViewById(R.id.recycle_view)).getAdapter().getItemCount() + " backgrounds");
        // The offer only appears once the server's reply comes back, so the test waits for a
        // dialog of that type instead of taking the latest dialog at once.
        await(() -> ShadowDialog.getLatestDialog() instanceof ResourceUpdateDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        say("bundle 1.0.2 offered: \"" + ((TextView) offer.findViewById(R.id.tv_detail)).getText() + "\"");
        shot(main, offer, "main-bundle-offer");
        offer.findViewById(R.id.btn_update).performClick();
        // The banner reaching "100%" is the signal the test uses for download and unzip being
        // finished, before it moves on.
        await(() -> "100%".contentEquals(((TextView) main.findViewById(R.id.tv_downloading_percent)).getText()));
        say("bundle downloaded and unzipped; the update banner shows 100%");
        shot(main, null, "main-home-bundle-ready");

        // The click only records an activity start. The following lines take that intent and build
        // EmailActivity from it.
        main.findViewById(R.id.mail).performClick();
        Intent mailIntent = shadowOf(main).getNextStartedActivity();
        EmailActivity mail = Robolectric.buildActivity(EmailActivity.class, mailIntent).setup().get();
        RecyclerView mails = mail.findViewById(R.id.recycle_view);
        // The mails load asynchronously; the wait ends when both mails phone added are listed. The
        // extra 500 ms lets the tips text and layout settle before the shot.
        await(() -> mails.getAdapter() != null && mails.getAdapter().getItemCount() == 2);
        idle(500);
        say("mail screen from home: " + ((TextView) mail.findViewById(R.id.tv_tips)).getText());
        shot(mail, null, "mail");

        // After the new bundle the app kills its own process. ShadowProcess only records the kill,
        // so the test polls for that record.
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // Picks the restart service out of every service the app asked to start; findFirst().get()
        // throws NoSuchElementException if it was never started.
        Intent restart = shadowOf(app).getAllStartedServices().stream().filter(intent ->
                RedmagicKyiRestartService.class.getName().equals(intent.getComponent().getClassName())).findFirst().get();
        say("main process ended for the new bundle; restart service started (own process)");
        // startCommand(0, 1) passes no flags and start id 1, as a first start of the service
        // would.
        Robolectric.buildService(RedmagicKyiRestartService.class, restart).create().startCommand(0, 1);
        Intent[] again = new Intent[1];
        // Each poll takes one recorded activity start, so starts with other actions are skipped
        // until the main-screen action appears.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && "intent.action.redmagickyi.main".equals(next.getAction())) {
                again[0] = next;
            }
            return again[0] != null;
        });
        // Resolving through the package manager shows which activity the manifest maps that action
        // to.
        say("restart service relaunches " + again[0].getAction() + " -> "
                + app.getPackageManager().resolveActivity(again[0], 0).activityInfo.name);

        say("done: " + shots + " screens in " + screens.getPath());
    }

    /**
     * The next start, as the restart service brings it: the bundle taken at the first start is
     * current, so the refresh goes on past it to the notices (the home banner and today's notice
     * dialog) and the mails.
     */
    @Test
    public void startAgain() throws Exception {
        // The method's own javadoc describes the scenario; the steps below rebuild the state that
        // start left behind.
        Application app = RuntimeEnvironment.getApplication();
        // a new process: its database and its refresh chain start anew
        Field database = DatabaseManager.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access.
        database.setAccessible(true);
        // The field is static, so the target is null; clearing it before initializeInstance leaves
        // nothing from the first test in place.
        database.set(null, null);
        DatabaseManager.initializeInstance(RedmagickyiApplication.getComponents());
        // Field names on WebResourceManager's singleton, each set to null; a misspelt name fails
        // with NoSuchFieldException.
        for (String name : new String[]{"appLoadManager", "bundleLoadManager"}) {
            Field field = WebResourceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(WebResourceManager.getInstance(), null);
        }
        // phone resets and refills the server and the account exactly as in start, so this test
        // does not depend on what the first test left there.
        phone(app);
        // Matches the version phone gives the server's bundle, so the bundle counts as already
        // taken.
        PreferenceHelper.setBundleVersion(app, "1.0.2");
        // setPackage keeps this implicit action inside the app, like the relaunch intent in start.
        Intent restart = new Intent("intent.action.redmagickyi.main").setPackage(app.getPackageName());
        RedmagicKyiActivity main = Robolectric.buildActivity(RedmagicKyiActivity.class, restart).setup().get();
        RecyclerView banner = main.findViewById(R.id.vp_notice_banner);
        // Waits both for adapter items and for at least one laid-out child, so the title and
        // thumbnail are on screen before the shot.
        await(() -> banner.getAdapter() != null && banner.getAdapter().getItemCount() > 0 && banner.getChildCount() > 0);
        // Expected to be the notice dialog opened with today's notices; the next line reports
        // whether it is showing.
        Dialog notice = ShadowDialog.getLatestDialog();
        say("next start on bundle 1.0.2: the home banner shows \"" + ((TextView) main.findViewById(R.id.tv_banner_title)).getText()
                + "\" with its thumbnail; today's first notice " + (notice.isShowing() ? "shown" : "missing"));
        shot(main, notice, "next-start-notice");
    }

    /** The phone and the servers: storage, the app's folders, the usage-event service, the app server's user and content. */
    private AppServer phone(Application app) throws Exception {
        // the phone: storage granted, the app's folders there, the system's usage-event service
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each cache path is cut just after the app's data folder, and the remainder is recreated
        // under Robolectric's external storage. For a path ending in the app folder followed by
        // img, the img folder is created there.
        for (String dir : NetConfig.cacheSubDirs) {
            String appDir = "/Android/data/cn.dradaria.redmagickyi/";
            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + appDir
                    + dir.substring(dir.indexOf(appDir) + appDir.length())).mkdirs();
        }
        // Makes bindService to that component hand DataCollectionService.binder() back to the
        // caller.
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());
        // the app server: a user signed in with the in-app account, notices, mails, a bundle
        AppServer server = AppServer.start();
        server.reset();
        server.addUser("kyi", null, null, "access-kyi", null);
        // The open_id and access token match the server user added above, which ties the stored
        // account to it. commit writes synchronously, so the values are in place before any
        // activity starts.
        app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0).edit().putString("open_id", "kyi")
                .putString("nickname", "Mora").putString("access_token", "access-kyi").commit();
        // Notices run from one minute ago (60 000 ms) to one day ahead (86 400 000 ms), so they
        // are current whenever the run happens.
        long now = System.currentTimeMillis();
        // A solid-colour PNG, 320 by 180, becomes the first notice's thumbnail through putFile;
        // the second notice has none.
        Bitmap picture = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3F7FBF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.addNotice(1, 1, "新版本活动", "<p>活动内容</p>", server.putFile("notice1.png", png.toByteArray()), "",
                now - 60_000, now + 86_400_000);
        server.addNotice(2, 1, "维护公告", "<p>公告内容</p>", "", "", now - 60_000, now + 86_400_000);
        // The first mail is dated an hour back (3 600 000 ms) and the second is dated now, so the
        // two carry different times.
        server.addMail(11, "欢迎", "GM", "<p>欢迎来到魔盒</p>", now - 3_600_000, "", "", 0);
        server.addMail(12, "活动奖励", "GM", "<p>奖励已发放</p>", now, "", "", 0);
        // A directory entry plus one text file, so unzipping has a folder to create and a file to
        // write.
        byte[] bundle = zip("scene/", "scene/main.txt", "scene 1.0.2");
        // The MD5 and length are computed from the same bytes that are served, so they describe
        // exactly what the app downloads.
        server.addBundle(1, "1.0.2", 102, server.putFile("bundle.zip", bundle), md5(bundle), bundle.length, "新场景");
        say("stub server at " + System.getProperty(NetConfig.SERVER_PROPERTY)
                + ": user kyi signed in, 2 notices (one with a thumbnail), 2 mails, bundle 1.0.2");
        screens.mkdirs();
        return server;
    }

    /**
     * Each round moves the main looper's clock on by 50 ms and then sleeps 20 ms of real time, so
     * background threads can post results while due messages run. The do-while runs at least one
     * round, even when millis is zero.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Checks the condition before each idle, so a condition that already holds returns at once. It
     * fails with AssertionError after 10 s of real time.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
        }
    }

    /** Draws the activity's window, and a dialog's window centred over it, to a PNG. */
    private void shot(Activity activity, Dialog dialog, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero size, so the window must already
        // be laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A black wash at alpha 0x99 dims the activity under the dialog, much as a dialog's
            // dim would.
            canvas.drawARGB(0x99, 0, 0, 0);
            // Shifts by half the size difference on each axis to centre the dialog. For example,
            // an 800-wide screen and a 500-wide dialog give an x offset of 150.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Pre-incremented, so names run 01-, 02-, and so on; %02d keeps them in order when sorted,
        // up to 99.
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + file.getPath());
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    private static byte[] zip(String dir, String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A name ending in "/" marks a directory entry. The next putNextEntry closes it with
            // no data written.
            zip.putNextEntry(new ZipEntry(dir));
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Read after the try block, so closing the ZipOutputStream has already written the
        // archive's central directory.
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 16 digest bytes becomes two lower-case hex digits, 32 characters in all;
        // %02x prints negative bytes in unsigned form, so -1 gives "ff".
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
