/*
 * Checks that a first-boot-day broadcast leads, through the receiver the manifest registers and
 * through OwlSysCvInitService, to tracking events that report each switch setting. Setup resets
 * EventTracker's connection fields by reflection, empties the collector's bundle list, signs the
 * account out and routes binds to DataCollectionService.COMPONENT to its test binder, so every
 * event lands in DataCollectionService.bundles. awaitEvent then polls that list while idling the
 * main looper. The Settings.Secure values written before the broadcast decide what the events
 * report.
 */
package cn.dradaria.redmagickyi.commonui.owlsysaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import cn.dradaria.applearning.datacollection.DataCollectionService;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.util.GameConfigs;
import cn.dradaria.redmagickyi.wallpaper.WallpaperManagerShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class SwitchReporterTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The tracker is process-wide: make it bind again, to this test's collector.
        for (String name : new String[]{"connected", "messenger"}) {
            Field field = EventTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            // The cast to Object gives both branches of the conditional one type, so one set call
            // can store false or null.
            field.set(EventTracker.getInstance(), name.equals("connected") ? (Object) false : null);
        }
        DataCollectionService.bundles.clear();
        // Signed out, whatever an earlier test left in the process-wide account.
        AccountManager2.INSTANCE.setAccountInfo(null);
        // bindService calls for the collector's component now connect to the binder from
        // DataCollectionService.binder().
        shadowOf(app).setComponentNameAndServiceForBindService(DataCollectionService.COMPONENT,
                DataCollectionService.binder());
    }

    /**
     * Polls up to 300 rounds, each idling the main looper and then sleeping 10 ms, and returns the
     * first bundle whose event_name matches; otherwise it fails and lists every bundle seen.
     */
    private Bundle awaitEvent(String name) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Bundle event : DataCollectionService.bundles) {
                if (name.equals(event.getString("event_name"))) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + DataCollectionService.bundles);
    }

    @Test
    public void firstBootDayReportsEverySwitchState() throws Exception {
        // Turns the alarm clock switch on, which the clock event must report as "on".
        Settings.Secure.putInt(app.getContentResolver(), "magic_alarm_clock", 1);
        // The first broadcast game is on with only its first scene left on.
        GameConfigs.BroadcastConfig broadcast = GameConfigs.broadcastConfigs.get(0);
        Settings.Secure.putInt(app.getContentResolver(), broadcast.getSettingKey(), 1);
        // Scenes from index 1 upward are switched off; scene 0 is left as it is.
        for (int i = 1; i < broadcast.getScenes().length; i++) {
            Settings.Secure.putInt(app.getContentResolver(), broadcast.getScenes()[i].getSettingKey(), 0);
        }

        // The receiver is registered by the manifest.
        app.sendBroadcast(new Intent("cn.dradaria.owlsystem.firstbootdayaction"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts the init service instead of reporting itself; the started intent is
        // taken and run at once through handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OwlSysCvInitService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(OwlSysCvInitService.class, started).create().handleIntent();

        Bundle clock = awaitEvent("Mora_clock_switch");
        assertEquals("on", clock.getString("action_value"));
        assertEquals(app.getPackageName(), clock.getString("package_name"));
        // Setup signed the account out, so the login event reports "no".
        assertEquals("no", awaitEvent("mora_nubia_login").getString("action_value"));
        Bundle tech = awaitEvent("mora_techcenter_switch");
        // Types and values are space-separated and paired by position, so the second switch reads
        // "on" and the other three "off".
        assertEquals("mora_charging_switch mora_alert_switch sense_wallpaper_switch interaction_wallpaper_switch",
                tech.getString("action_type"));
        assertEquals("off on off off", tech.getString("action_value"));

        Bundle games = awaitEvent("game_broadcast_switch");
        assertEquals("cn.dradaria.gamelauncher", games.getString("package_name"));
        // values[0] is the game's own switch and values[1] is the icon of its first scene, the
        // only one left on.
        String[] values = games.getString("action_value").split(" ");
        assertEquals("on", values[0]);
        assertEquals(broadcast.getScenes()[0].getIconRes(), values[1]);
        // Events for the game launcher go out again under this app, named with "_1".
        assertEquals(app.getPackageName(), awaitEvent("game_broadcast_switch_1").getString("package_name"));
        // Only the presence of this event is checked.
        awaitEvent("game_cheer_switch");
    }
}
