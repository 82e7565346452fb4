/*
 * Drives UpgradeManager end to end against a local UpgradeServer under Robolectric. Each test
 * registers a version on the server and runs check() to get VersionData or an outcome, then starts
 * a download or install and plays the resulting DownloadService intent through runService().
 * Download results reach the Events listener's queue from any thread, and done() drains that queue
 * up to the first complete or error event. setUp clears the UpgradeManager singleton so no
 * listener or config carries over between tests, and the service controllers started are destroyed
 * before each new run and in tearDown.
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.upgrade.download.DownloadController;
import cn.dradaria.upgrade.download.UpgradeListener;
import cn.dradaria.upgrade.manager.UpgradeConfig;
import cn.dradaria.upgrade.manager.UpgradeManager;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.DownloadService;
import cn.dradaria.upgrade.util.CommonUtils2;
import stub.server.UpgradeServer;

/**
 * The upgrade SDK against the stand-in upgrade server: version check, download through
 * DownloadService (whole and patched), install, reports and the error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSdkTest {

    /**
     * Holds the installed APK, the served APK and the patch base; a new folder is made for each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private UpgradeServer server;
    private UpgradeManager manager;
    /**
     * JUnit builds a new test instance per test, so each test gets an empty queue; setUp registers
     * it as the download listener.
     */
    private final Events events = new Events();
    /**
     * Every controller runService() started, kept so it can be destroyed before the next run and
     * after the test.
     */
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    /**
     * The bytes the package manager reports as the installed APK; newApk is the version the server
     * offers, and served is its file, which one test overwrites after the check.
     */
    private byte[] installed;
    private byte[] newApk;
    private File served;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UpgradeServer.start();
        // The installed APK (version 1) and version 2, whose MD5 starts with 0 (the digest must keep it).
        Random random = new Random(7);
        installed = new byte[64 * 1024];
        random.nextBytes(installed);
        // Tries seeds 0, 1, 2 and so on until the hex MD5 of the result begins with '0'; the null
        // test only lets the first pass in.
        for (int seed = 0; newApk == null || !md5(newApk).startsWith("0"); seed++) {
            // Version 2 is the installed bytes plus 2048 trailing zero bytes, with 3000 bytes
            // replaced at offset 20000, so the two differ in a small region and a patch can be far
            // smaller than the full file.
            newApk = Arrays.copyOf(installed, installed.length + 2048);
            byte[] changed = new byte[3000];
            new Random(seed).nextBytes(changed);
            System.arraycopy(changed, 0, newApk, 20000, changed.length);
        }
        File installedFile = write("installed.apk", installed);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Points the app's own package entry at the generated file, so the SDK reads these bytes
        // as the installed APK.
        info.applicationInfo.sourceDir = installedFile.getPath();
        served = write("v2.apk", newApk);

        // Clears the static instance field so getInstance builds a fresh manager for this test's
        // application.
        Field instance = UpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = UpgradeManager.getInstance(app, NetConfig.getAppUpgradeID(), NetConfig.getAppUpgradeKey());
        manager.addDownloadListener(events);
    }

    @After
    public void tearDown() {
        for (ServiceController<DownloadService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void checkUpdateGivesTheServedVersion() throws Exception {
        // A null last argument gives no patch base, so the server offers the whole file and
        // extraInfo stays empty.
        server.addVersion(2, "2.0", app.getPackageName(), served, null);

        VersionData data = (VersionData) check();

        assertTrue(data.getHasNewVersion());
        assertEquals("2", data.getVersionCode());
        assertEquals(md5(newApk), data.getSignature());
        assertEquals(newApk.length, data.getApkSize());
        assertEquals("", data.getExtraInfo());
    }

    @Test
    public void checkUpdateOutcomes() throws Exception {
        // With nothing registered on the server the listener's onGetNoVersion runs.
        assertEquals("none", check());

        server.setBusy(true);
        assertEquals(2004, check());

        server.setBusy(false);
        // The server now expects a key the client does not have, so its reply cannot be read and
        // onError gets 1001.
        server.setCredentials(NetConfig.getAppUpgradeID(), "another-key");
        assertEquals("a reply the client cannot read", 1001, check());
    }

    @Test
    public void downloadThroughTheServiceThenFindsItPresent() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, null);
        VersionData data = (VersionData) check();

        // startDownload only starts the service intent; runService() then creates the service so
        // the download actually runs.
        manager.startDownload(app, data);
        runService();

        List<String> seen = events.done();
        // The saved file's name is the MD5 hex appended to the upgrade directory, so a dropped
        // leading zero would change the path.
        String path = dir() + md5(newApk);
        assertEquals("start", seen.get(0));
        assertTrue(seen.contains("progress 100"));
        assertEquals("complete " + path, seen.get(seen.size() - 1));
        assertArrayEquals(newApk, Files.readAllBytes(new File(path).toPath()));

        // The file is now present, so the second start must queue complete at once; poll does not
        // wait, and no service intent may follow.
        manager.startDownload(app, data);
        assertEquals("complete " + path, events.queue.poll());
        assertNull("no second download", shadowOf(app).getNextStartedService());
    }

    @Test
    public void patchDownloadIsAppliedToTheInstalledApk() throws Exception {
        // Passing the installed bytes as a patch base makes the server offer a patch, shown by a
        // non-empty extraInfo and a size under a quarter of newApk.
        server.addVersion(2, "2.0", app.getPackageName(), served, write("v1.apk", installed));
        VersionData data = (VersionData) check();
        assertFalse(data.getExtraInfo().isEmpty());
        assertTrue(data.getApkSize() < newApk.length / 4);

        manager.startDownload(app, data);
        runService();

        String path = dir() + md5(newApk);
        assertEquals("complete " + path, last(events.done()));
        assertArrayEquals(newApk, Files.readAllBytes(new File(path).toPath()));
        // The intermediate .patch file must be gone once the patch has been applied.
        assertFalse(new File(path + ".patch").exists());
    }

    @Test
    public void aPatchThatCannotBeAppliedGives1005() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, write("v1.apk", installed));
        VersionData data = (VersionData) check();
        // the installed APK is no longer where the check found it
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = new File(folder.getRoot(), "gone.apk").getPath();

        // The check saw the installed APK, but the download now finds no file at sourceDir, so
        // applying the patch fails with 1005.
        manager.startDownload(app, data);
        runService();

        assertEquals("error 1005", last(events.done()));
    }

    @Test
    public void installHandsAValidApkToThePackageInstallerAndRefusesACorruptOne() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, null);
        VersionData data = (VersionData) check();
        // Auto-install makes the service hand a finished file to the package installer.
        manager.setConfig(new UpgradeConfig.Builder().setAutoInstall(true).build());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        File apk = new File(dir() + md5(newApk));
        apk.getParentFile().mkdirs();

        // Non-APK bytes at the expected path: install must not accept them and downloads instead,
        // replacing them with the real file and opening no installer session.
        Files.write(apk.toPath(), "not an apk".getBytes());
        manager.install(app, data);
        runService();
        assertEquals("it downloads instead", "complete " + apk, last(events.done()));
        assertTrue(installer.getAllSessions().isEmpty());

        // The file is now valid; the service stops itself after handing it over, so the test waits
        // for that before counting sessions.
        manager.install(app, data);
        ServiceController<DownloadService> service = runService();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, installer.getAllSessions().size());
        // The shadow's installer answers without a success status, so the user is asked instead.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("cn.dradaria.redmagickyi.FileProvider", view.getData().getAuthority());
    }

    @Test
    public void aCheckAndAFinishedDownloadAreReported() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, null);
        VersionData data = (VersionData) check();
        manager.startDownload(app, data);
        runService();
        events.done();

        // Reports are sent asynchronously; the first is the check (type 0), the second the
        // finished download (type 2).
        await(() -> server.reports().size() == 2);
        Map<String, String> checked = server.reports().get(0);
        Map<String, String> downloaded = server.reports().get(1);
        assertEquals("0", checked.get("report_type"));
        assertEquals("1", checked.get("unique_key"));
        assertEquals("2", downloaded.get("report_type"));
        assertEquals("1", downloaded.get("from_version_code"));
        assertEquals("2", downloaded.get("to_version_code"));
    }

    @Test
    public void anExpiredDownloadUrlIsAskedForAgainOnce() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, null);
        // A negative lifetime makes every URL the server issues already expired, so the download
        // ends with 2005.
        server.setUrlLifetimeMillis(-1);
        VersionData data = (VersionData) check();

        manager.startDownload(app, data);
        runService();
        assertEquals("error 2005", last(events.done()));

        // With a 60 s lifetime the same VersionData downloads fully, so the failed attempt left
        // nothing that blocks a retry.
        server.setUrlLifetimeMillis(60_000);
        manager.startDownload(app, data);
        runService();
        assertEquals("complete " + dir() + md5(newApk), last(events.done()));
    }

    @Test
    public void aChecksumMismatchGives1005AndDropsTheFile() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, null);
        VersionData data = (VersionData) check();
        // The server now serves the installed bytes, whose MD5 differs from the signature in
        // VersionData.
        Files.write(served.toPath(), installed);

        manager.startDownload(app, data);
        runService();

        assertEquals("error 1005", last(events.done()));
        // The mismatching file must be deleted, and a report of type 1 must reach the server.
        assertFalse(new File(dir() + md5(newApk)).exists());
        await(() -> server.reports().stream().anyMatch(r -> "1".equals(r.get("report_type"))));
    }

    @Test
    public void tooLittleStorageGives1007() throws Exception {
        server.addVersion(2, "2.0", app.getPackageName(), served, null);
        VersionData data = (VersionData) check();
        manager.setConfig(new UpgradeConfig.Builder().setRetryInterval(1L << 40).build());

        manager.startDownload(app, data);
        runService();

        assertEquals("error 1007", last(events.done()));
    }

    /** Runs checkUpdate; gives the VersionData, "none", or the error code. */
    private Object check() throws Exception {
        // The listener may run on another thread; the reference holds "none", the VersionData, or
        // the Integer error code, so callers compare with equals or cast.
        AtomicReference<Object> result = new AtomicReference<>();
        manager.checkUpdate(app, new UpgradeListener() {
            @Override
            public void onGetNoVersion() {
                result.set("none");
            }

            @Override
            public void onGetNewVersion(VersionData data) {
                result.set(data);
            }

            @Override
            public void onError(int error) {
                result.set(error);
            }
        });
        // Returns once any of the three callbacks has run; a missing callback fails after 30 s.
        await(() -> result.get() != null);
        return result.get();
    }

    /** Starts DownloadService as the system would for the intent the SDK handed over. */
    private ServiceController<DownloadService> runService() {
        // The system would have destroyed the services that stopped themselves.
        for (ServiceController<DownloadService> done : services) {
            done.destroy();
        }
        services.clear();
        // Takes the intent the SDK started; a null here means the SDK started no service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private String dir() {
        // Tests append the MD5 hex straight to this string to get the saved file's path.
        return CommonUtils2.getInstance().getUpgradeDirectory(app);
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two hex digits per byte keep leading zeros, so byte 0x05 gives "05" and the result is
        // always 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Waits, letting the main looper run, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Thirty-second deadline; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advancing the main looper 50 ms lets posted callbacks run; the short real sleep
            // gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Records what the SDK tells its download listeners, from whichever thread. */
    private static class Events implements DownloadController {
        /**
         * A blocking queue, so listener calls from service threads and reads from the test thread
         * can mix.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void start() {
            queue.add("start");
        }

        @Override
        public void setProgress(int progress) {
            queue.add("progress " + progress);
        }

        /**
         * The SDK reports a finished file through setSavePath, so it is recorded as complete with
         * the path.
         */
        @Override
        public void setSavePath(String path) {
            queue.add("complete " + path);
        }

        @Override
        public void pause() {
            queue.add("pause");
        }

        /**
         * Recorded as an error carrying the code the SDK passes.
         */
        @Override
        public void setRetryCount(int errorCode) {
            queue.add("error " + errorCode);
        }

        @Override
        public void cancel() {
            queue.add("resume");
        }

        /** The events up to and including the first complete or error. */
        List<String> done() throws InterruptedException {
            // Events gathered across polling rounds; anything queued after the terminal event
            // stays in the queue for the next read.
            List<String> seen = new ArrayList<>();
            await(() -> {
                String event;
                while ((event = queue.poll()) != null) {
                    seen.add(event);
                    if (event.startsWith("complete") || event.startsWith("error")) {
                        return true;
                    }
                }
                return false;
            });
            return seen;
        }
    }
}
