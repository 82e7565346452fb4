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
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nubia.androidforunity.UnityUtils;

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
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.db.BackgroundMotionDao;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.unity.UnityAudioManager;
import cn.dradaria.redmagickyi.user.ui.WebActivity;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import stub.server.AppServer;

/**
 * The app's top: the launcher, the main (Unity) screen and the pages reached from it, started
 * as the system starts them, with the Unity, server and host stand-ins from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTopJobsTest {

    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());
        server = AppServer.start();
        server.reset();
        UnityUtils.Instance().takeSentToUnity();
    }

    @Test
    public void launcherAsksConsentOnceAndOpensLegalPages() {
        ActivityController<RedmagicStartActivity> first = Robolectric.buildActivity(RedmagicStartActivity.class).setup();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // the two legal links open the web page screen
        TextView text = consent.findViewById(R.id.agreement);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(text);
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
        assertTrue(again != consent && again.isShowing());
        again.findViewById(R.id.footer_confirm_button).performClick();
        assertEquals(RedmagicKyiActivity.class.getName(),
                shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());

        // agreed once: the next start goes straight to the main screen
        ActivityController<RedmagicStartActivity> third = Robolectric.buildActivity(RedmagicStartActivity.class).setup();
        assertTrue(third.get().isFinishing());
        assertEquals(RedmagicKyiActivity.class.getName(),
                shadowOf(third.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenFollowsUnitysMessages() throws Exception {
        ActivityController<RedmagicKyiActivity> controller = startMain();
        RedmagicKyiActivity main = controller.get();
        // the scene's 2000: volumes go to the audio manager, then scene and bundle go back to Unity
        Field bgm = UnityAudioManager.class.getDeclaredField("bgmVolume");
        bgm.setAccessible(true);
        assertEquals(1 - Math.log(20) / Math.log(50), (float) bgm.get(UnityAudioManager.getInstance()), 1e-4);
        String sent = String.join("\n", UnityUtils.Instance().takeSentToUnity());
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
        assertEquals("voice_hello", subtitle.getText().toString());
        assertEquals(2, PreferenceHelper.getFriendnessValues(app)[0]);

        // three head touches in a row: the exit effect plays when the voice of the third ends
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/voice.ogg"), new ShadowMediaPlayer.MediaInfo(100, 0));
        for (int i = 0; i < 3; i++) {
            unity("{\"msgID\":2001,\"soundId\":4001,\"partName\":\"tou_001\",\"friendValue\":0,\"length\":1.0}");
            assertFalse(hasExitEffect(main));
        }
        unity("{\"msgID\":2009,\"type\":1,\"action\":0,\"path\":\"/sdcard/voice.ogg\"}");
        idle(300);
        assertTrue(hasExitEffect(main));

        // Back sends the task back; the screen closes once it is stopped
        main.onBackPressed();
        assertFalse(main.isFinishing());
        controller.pause().stop();
        assertTrue(main.isFinishing());
    }

    private static boolean hasExitEffect(RedmagicKyiActivity main) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            if (view instanceof TextureView) {
                return true;
            }
        }
        return false;
    }

    private ActivityController<RedmagicKyiActivity> startMain() throws Exception {
        ActivityController<RedmagicKyiActivity> main = Robolectric.buildActivity(RedmagicKyiActivity.class).setup();
        idle(500);
        return main;
    }

    private static void unity(String json) throws Exception {
        UnityUtils.Instance().sendToAndroid(json);
        idle(100);
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
