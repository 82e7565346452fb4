package cn.dradaria.redmagickyi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.redmagicapp.GameSpaceFragment2;
import cn.dradaria.redmagickyi.redmagicapp.RedmagicKyiActivity;
import cn.dradaria.redmagickyi.redmagicapp.RedmagicStartActivity;
import stub.server.AppServer;

/**
 * The app's start, as the README's start command runs it (not a test: surefire's default includes
 * skip it): the launcher with its consent dialog, then the main screen with the Unity stand-in
 * playing its scene file (stubs/unity-scene.json) until 2007 brings the home fragment, against the
 * app-server stand-in holding a few notices, mails and a resource bundle. Each screen opened is
 * drawn to target/screens/; what happened is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class AppStart {

    private final File screens = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());
        AppServer server = AppServer.start();
        server.reset();
        long now = System.currentTimeMillis();
        server.addNotice(1, 1, "新版本活动", "<p>活动内容</p>", "", "", now - 60_000, now + 86_400_000);
        server.addNotice(2, 1, "维护公告", "<p>公告内容</p>", "", "", now - 60_000, now + 86_400_000);
        server.addMail(11, "欢迎", "GM", "<p>欢迎来到魔盒</p>", now - 3_600_000, "", "", 0);
        server.addMail(12, "活动奖励", "GM", "<p>奖励已发放</p>", now, "", "", 0);
        byte[] bundle = zip("bundle/scene.txt", "scene");
        server.addBundle(1, "1.0.2", 102, server.putFile("bundle.zip", bundle), "0", bundle.length, "新场景");
        say("stub server at " + System.getProperty("redmagickyi.server") + ": 2 notices, 2 mails, bundle 1.0.2");
        screens.mkdirs();

        ActivityController<RedmagicStartActivity> launcher = Robolectric.buildActivity(RedmagicStartActivity.class).setup();
        Dialog consent = ShadowDialog.getLatestDialog();
        say("launcher: consent dialog " + (consent != null && consent.isShowing() ? "shown" : "missing"));
        shot(launcher.get().getWindow().getDecorView(), consent.getWindow().getDecorView(), "launcher-consent");
        consent.findViewById(R.id.footer_confirm_button).performClick();
        Intent main = shadowOf(launcher.get()).getNextStartedActivity();
        say("agree: launcher finished=" + launcher.get().isFinishing() + ", starts " + main.getComponent().getShortClassName());

        ActivityController<RedmagicKyiActivity> controller = Robolectric.buildActivity(RedmagicKyiActivity.class, main).setup();
        RedmagicKyiActivity activity = controller.get();
        idle(3000);
        say("main screen: Unity stand-in played its scene; home fragment "
                + (activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GameSpaceFragment2) ? "shown" : "missing"));
        shot(activity.getWindow().getDecorView(), null, "main-home");
        say("done: " + shots + " screens in " + screens.getPath());
    }

    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void shot(View screen, View dialog, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + file.getPath());
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    private static byte[] zip(String name, String text) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }
}
