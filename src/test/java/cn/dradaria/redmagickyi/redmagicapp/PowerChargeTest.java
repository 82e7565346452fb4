/*
 * Robolectric tests of PowerChargeActivity, started with an index and a ChargeClient binder in its
 * extras. The battery level comes from a sticky ACTION_BATTERY_CHANGED broadcast sent before the
 * activity is built, so it is already there when the screen starts. The client records, in order,
 * each call the screen makes to it. The tests check the start call at launch and the
 * stop-then-update sequence when the screen closes. The screen closes either through a stop
 * broadcast carrying its own index or through the client's close callback with that index.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;

import com.nubia.androidforunity.UnityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import stub.lockscreen.ChargeClient;

/** The lock screen's charge screen, started with an index and the lock screen's client binder. */
@RunWith(RobolectricTestRunner.class)
public class PowerChargeTest {

    @Test
    public void chargeScreenShowsTheLevelReportsToTheLockScreenAndClosesOnStop() throws Exception {
        // Drains whatever earlier code queued for Unity, so the later take holds only what this
        // screen sent.
        UnityUtils.Instance().takeSentToUnity();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 87);
        // Level 87 on a scale of 100 is what the capacity text is expected to show as "87%".
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

        ChargeClient client = new ChargeClient();
        Bundle extras = new Bundle();
        extras.putInt("index", 3);
        extras.putBinder("client", client);
        ActivityController<PowerChargeActivity> controller = Robolectric.buildActivity(PowerChargeActivity.class,
                new Intent().putExtras(extras)).setup();
        PowerChargeActivity activity = controller.get();
        // One second of looper time lets the screen's delayed startup work and its messages to
        // Unity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView capacity = activity.findViewById(R.id.tv_battery_capacity);
        assertEquals("87%", capacity.getText().toString());
        // The messages are joined with newlines so a failing check prints everything that was
        // sent.
        String sent = String.join("\n", UnityUtils.Instance().takeSentToUnity());
        assertTrue(sent, sent.contains("{\"sceneName\":\"powercharge\",\"msgID\":1010}"));
        assertTrue(sent, sent.contains("{\"chargeType\":-1,\"msgID\":1005}"));
        // Launch alone must produce exactly one call, the start.
        assertEquals(Arrays.asList("start"), client.calls);
        assertTrue(client.isShowing());

        // A stop for another screen index is not this screen's.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("intent.action.redmagickyi.power.stop").putExtra("index", 4));
        // Idling delivers the broadcast. Index 4 differs from the screen's index 3, so no stop may
        // be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.calls.contains("stop"));
        // Same action with the matching index 3, which must close the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("intent.action.redmagickyi.power.stop").putExtra("index", 3));
        shadowOf(Looper.getMainLooper()).idle();
        // Closing records stop and then update after the earlier start, and the client no longer
        // reports the screen as showing.
        assertEquals(Arrays.asList("start", "stop", "update"), client.calls);
        assertFalse(client.isShowing());
    }

    @Test
    public void lockScreenClosesTheScreenThroughItsCallback() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 20);
        // No EXTRA_SCALE here: this test checks only the close path, not the level text.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        ChargeClient client = new ChargeClient();
        Bundle extras = new Bundle();
        extras.putInt("index", 1);
        extras.putBinder("client", client);
        PowerChargeActivity activity = Robolectric.buildActivity(PowerChargeActivity.class,
                new Intent().putExtras(extras)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is not this screen's index 1, so the screen keeps showing.
        client.close(2);
        assertTrue(client.isShowing());
        // The matching index closes it, giving the same call order as the broadcast path.
        client.close(1);
        assertFalse(client.isShowing());
        assertEquals(Arrays.asList("start", "stop", "update"), client.calls);
    }
}
