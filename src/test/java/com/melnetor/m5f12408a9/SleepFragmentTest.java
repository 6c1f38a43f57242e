/*
 * Drives the sleep timer screen that the notification's Alarm action opens, starting a one-minute
 * timer while music plays. It checks the countdown text and picker visibility, and reopens the
 * screen to see the countdown resume from the shared config. It also checks that expiry stops
 * playback while pressing the button again cancels the timer.
 */
package com.melnetor.m5f12408a9;

import static com.melnetor.m5f12408a9.AppHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
    AppHost host = new AppHost();

    /** Plays, then opens the sleep screen from the notification's Alarm and starts 0 h 1 min. */
    View startOneMinute() throws Exception {
        host.launch(3600000);
        // An intent with no component; withIntent delivers it to the running service.
        host.service.withIntent(new Intent(PlayerService.INTENT_PLAY)).startCommand(0, 2);
        pass(1);
        host.open(new Intent(PlayerService.INTENT_ALARM));
        View screen = host.activity.get().findViewById(android.R.id.content);
        ((NumberPicker) screen.findViewById(R.id.minutePicker)).setValue(1);
        screen.findViewById(R.id.sleepTimerBtn).performClick();
        return screen;
    }

    @Test
    public void timerCountsDownResumesOnReopenAndStopsPlayback() throws Exception {
        View screen = startOneMinute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.hourPicker).getVisibility());
        pass(2);
        // Two seconds into the 60 s timer, the text reads in the fifties.
        assertTrue(((TextView) screen.findViewById(R.id.sleepTimerView)).getText().toString().startsWith("00:00:5"));

        // A new activity and fragment, which must take the remaining time from ConfigSingleton
        // rather than restart the countdown.
        host.open(new Intent(PlayerService.INTENT_ALARM));
        screen = host.activity.get().findViewById(android.R.id.content);
        pass(10);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.minutePicker).getVisibility());
        // About 12 s have gone, so the text reads in the forties.
        assertTrue(((TextView) screen.findViewById(R.id.sleepTimerView)).getText().toString().startsWith("00:00:4"));
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        // 2 + 10 + 49 = 61 s of looper time, past the 60 s timer, so onFinish has run stopMedia.
        shadowOf(Looper.getMainLooper()).idleFor(49, TimeUnit.SECONDS);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.minutePicker).getVisibility());
    }

    @Test
    public void stopCancelsTheTimer() throws Exception {
        View screen = startOneMinute();
        pass(2);
        // The same button now stops the timer and shows the pickers again.
        screen.findViewById(R.id.sleepTimerBtn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hourPicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // A full minute passes without the cancelled timer stopping playback.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
    }
}
