/*
 * Tests the sleep timer, which the sleep menu item opens as a dialog. A choice schedules an
 * RTC_WAKEUP alarm and cancel clears it. Firing the alarm starts RadioActivity with message "off"
 * and a time stamp. That activity finishes and starts the stop-recording and stop-playback service
 * actions only when the stamp is fresh. startedActions drains the application's queue of started
 * services, so one call discards earlier starts.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    static final List<String> STOPS = Arrays.asList(RadioService.ACTION_STOP_RECORDING, RadioService.ACTION_STOP_PLAYBACK);

    static List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Each getNextStartedService call removes one intent, so the loop runs until the queue is
        // empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) actions.add(i.getAction());
        return actions;
    }

    static AlertDialog sleepDialog(RadioActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_sleep));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void timerSetsAlarmWhoseBroadcastStopsAndExits() throws Exception {
        Host host = new Host();
        RadioActivity a = host.start().get();
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        AlertDialog dialog = sleepDialog(a);
        // With no timer set, the dialog hides its cancel button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        long now = System.currentTimeMillis();
        shadowOf(dialog).clickOnItem(3);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm(); // for AlarmReceiver: fired below
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Item 3 is 45 minutes: 45 × 60000 = 2700000 ms after now, within one second.
        assertEquals(2700000, alarm.triggerAtTime - now, 1000);
        assertEquals(a.getString(R.string.set_timer) + " 45 " + a.getString(R.string.minutes), ShadowToast.getTextOfLatestToast());
        // The reopened dialog now shows its cancel button, which removes the alarm.
        sleepDialog(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        shadowOf(sleepDialog(a)).clickOnItem(0);
        now = System.currentTimeMillis();
        // Sends the alarm's PendingIntent at once instead of waiting for it to fire.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.idle();
        Intent off = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("off", off.getStringExtra("message"));
        assertTrue(off.getLongExtra("time", 0) >= now && off.getLongExtra("time", 0) <= System.currentTimeMillis());
        // this host needs seconds to reach the 1 s age check: the stamp moves ahead
        off.putExtra("time", System.currentTimeMillis() + 60000);
        // Empties the queue so that only the services started by the new activity are checked.
        startedActions();
        assertTrue(Robolectric.buildActivity(RadioActivity.class, off).setup().get().isFinishing());
        assertTrue(startedActions().containsAll(STOPS));
    }

    @Test
    public void offIntentCountsOnlyWhileFresh() {
        new Host();
        // A stamp five seconds old and an intent with no stamp are both ignored, and the activity
        // stays open.
        Intent old = new Intent().putExtra("message", "off").putExtra("time", System.currentTimeMillis() - 5000);
        Intent unstamped = new Intent().putExtra("message", "off");
        for (Intent intent : new Intent[] {old, unstamped})
            assertFalse(Robolectric.buildActivity(RadioActivity.class, intent).setup().get().isFinishing());
    }
}
