/*
 * Drives the whole app under Robolectric, both for manual runs and as helpers for the other tests.
 * launch resets the config, registers the stream with the shadow player, opens MainActivity, and
 * starts the service by hand from the intent it requested. press fires notification actions, pass
 * advances both real and looper time, and print dumps the visible text and the notification.
 */
package com.melnetor.m5f12408a9;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host, not a test: opens MainActivity as the launcher does, hands the service intent
 * it started to PlayerService (Robolectric starts no service itself), then prints the screen and
 * the notification. -Dpress=Play,Pause,... presses the notification's actions by title in turn,
 * each followed by -Dwait seconds (default 6) of the app's time. README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Kept so that later intents reach the same service instance.
     */
    ServiceController<PlayerService> service;
    ActivityController<MainActivity> activity;

    @Test
    public void run() throws Exception {
        // A stream of 3600000 ms, one hour, so it never completes during a run.
        launch(3600000);
        pass(1);
        print("open the app");
        // With no -Dpress, the split yields one empty title, which the isEmpty check skips.
        for (String title : System.getProperty("press", "").split(",")) {
            if (!title.isEmpty()) {
                press(title.trim());
                pass(Integer.parseInt(System.getProperty("wait", "6")));
                print("press " + title.trim());
            }
        }
    }

    /** Opens the app as the launcher does, with a stream the device's player plays for millis. */
    void launch(int millis) {
        // The config is static, so without this a run would inherit the player, timer and
        // listeners of an earlier one.
        ConfigSingleton.resetInstance();
        // MediaInfo takes the duration and the preparation delay. The player becomes prepared 500
        // ms of looper time after prepareAsync, and completes after millis of playback.
        ShadowMediaPlayer.addMediaInfo(stream(), new ShadowMediaPlayer.MediaInfo(millis, 500));
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // getNextStartedService returns the intent that MainActivity passed to startService. It is
        // delivered as startId 1.
        service = Robolectric.buildService(PlayerService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    void open(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app(), MainActivity.class)).setup();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DataSource stream() {
        return DataSource.toDataSource(app().getString(R.string.stream_url));
    }

    void press(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                // Activity intents, such as Alarm and Song History, reopen MainActivity. The rest
                // go to the service as start commands with startId 2.
                if (action.actionIntent.isActivity()) {
                    open(intent);
                } else {
                    service.withIntent(intent).startCommand(0, 2);
                }
                return;
            }
        }
        System.out.println("no action " + title);
    }

    /** Lets seconds of the app's time pass, a second at a time, for its threads to answer. */
    static void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        }
    }

    static Notification notification() {
        // Null when no notification is posted under this id.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    void print(String step) {
        System.out.println("== " + step + "\n-- screen");
        printTexts(activity.get().getWindow().getDecorView());
        Notification n = notification();
        System.out.println("-- notification\ntitle: " + n.extras.get(Notification.EXTRA_TITLE)
                + "\ntext: " + n.extras.get(Notification.EXTRA_TEXT)
                + "\ninfo: " + n.extras.get(Notification.EXTRA_INFO_TEXT)
                + "\nlarge icon: " + (n.getLargeIcon() != null));
        for (Notification.Action action : n.actions) {
            System.out.println("action: " + action.title);
        }
    }

    /**
     * Walks depth first in child order, printing only shown TextViews that have text.
     */
    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
