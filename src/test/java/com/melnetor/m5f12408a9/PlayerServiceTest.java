/*
 * Checks PlayerService through its intents and broadcasts. Each test launches the app with
 * AppHost, sends INTENT_ constants as start commands, and moves time with pass or by idling the
 * main looper. It then asserts on the notification's info text and actions, the recorded local
 * broadcasts, the media session state and the shared config. ShadowMediaPlayer media info sets how
 * long the stream plays and how long it takes to prepare, which is how cuts and failed retries are
 * staged.
 */
package com.melnetor.m5f12408a9;

import static com.melnetor.m5f12408a9.AppHost.app;
import static com.melnetor.m5f12408a9.AppHost.notification;
import static com.melnetor.m5f12408a9.AppHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    AppHost host = new AppHost();
    /**
     * The action of every local broadcast the service sends, in arrival order.
     */
    List<String> broadcasts = new ArrayList<>();

    @Before
    public void recordBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PlayerService.BROADCAST_AUDIO_PLAY, PlayerService.BROADCAST_AUDIO_STOP,
                PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_UPDATE}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    static List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    static CharSequence info() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    int sessionState() {
        // Reads the private field mSession by reflection, so the field name in PlayerService must
        // match.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    void send(String action) {
        // A service intent carrying only an action, delivered as startId 2.
        host.service.withIntent(new Intent(app(), PlayerService.class).setAction(action)).startCommand(0, 2);
    }

    void play() throws Exception {
        send(PlayerService.INTENT_PLAY);
        // One second covers the 500 ms preparation delay that launch registers.
        pass(1);
        assertEquals("Now Playing", info().toString());
    }

    @Test
    public void launchStartsServiceStoppedAndShowsHistory() throws Exception {
        host.launch(3600000);
        // Launching alone leaves the service in the foreground but stopped, with Play offered.
        assertEquals("Stopped", info().toString());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), actions());
        assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
        assertTrue(host.activity.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SongHistoryContentFragment);
    }

    @Test
    public void playBuffersThenPlays() throws Exception {
        host.launch(3600000);
        send(PlayerService.INTENT_PLAY);
        // Checked before any time passes, so the play command must show buffering synchronously.
        assertEquals("Buffering...", info().toString());
        pass(1);
        assertEquals("Now Playing", info().toString());
        assertEquals(Arrays.asList("Alarm", "Pause", "Song History"), actions());
        // An exact list, so no update broadcast may arrive in the first second.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
    }

    @Test
    public void pauseStopsAndLeavesForeground() throws Exception {
        host.launch(3600000);
        play();
        send(PlayerService.INTENT_PAUSE);
        // Runs work already posted to the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stopped", info().toString());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), actions());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void quitStopsPlaybackAndService() throws Exception {
        host.launch(3600000);
        play();
        send(PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());
        // Six seconds of app time pass before the notification is expected to be gone.
        pass(6);
        assertEquals(null, notification());
    }

    @Test
    public void streamCutIsRetriedUntilItPlaysAgain() throws Exception {
        // A 1000 ms stream ends one second into playback, which the completion listener reports as
        // a cut.
        host.launch(1000);
        play();
        // Later prepares use a one-hour stream that is ready with no delay, so the next retry
        // succeeds.
        ShadowMediaPlayer.addMediaInfo(AppHost.stream(), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        pass(1);
        // Within a second, the cut shows as buffering while the player is not playing; isPlaying
        // stays true meanwhile.
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // The retry must have succeeded within five more seconds.
        pass(5);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void streamCutStopsAfterFiveFailedRetries() throws Exception {
        host.launch(1000);
        play();
        // From now on the stream never gets ready.
        ShadowMediaPlayer.addMediaInfo(AppHost.stream(), new ShadowMediaPlayer.MediaInfo(3600000, -1));
        // After 27 seconds the service is still retrying, and by 32 seconds it has given up and
        // stopped. These two waits bound when the last retry fails.
        pass(27);
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        pass(5);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", info().toString());
    }

    @Test
    public void streamThatCannotBeOpenedShowsStopped() throws Exception {
        host.launch(3600000);
        // setDataSource now throws, so reconnectMedia reports the connection error through a
        // posted callback.
        ShadowMediaPlayer.addException(AppHost.stream(), new IOException("no stream"));
        send(PlayerService.INTENT_PLAY);
        pass(1);
        assertEquals("Stopped", info().toString());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), actions());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void ringingOrTakenCallStopsPlaybackIdleDoesNot() throws Exception {
        host.launch(3600000);
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            // Played again on each pass, since the previous state stopped playback.
            play();
            // An idle state is sent first and must leave playback alone.
            app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
            app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
            assertEquals("Stopped", info().toString());
        }
    }

    @Test
    public void lostConnectionStopsPlaybackStillConnectedDoesNot() throws Exception {
        host.launch(3600000);
        play();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network counts as connected here, so this first broadcast must change
        // nothing.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        // A disconnected Wi-Fi network info makes isConnected false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", info().toString());
    }

    @Test
    public void swipeAwayTearsEverythingDown() throws Exception {
        host.launch(3600000);
        play();
        ConfigSingleton before = ConfigSingleton.getInstance();
        // Called directly, as when the task is swiped away.
        host.service.get().onTaskRemoved(new Intent());
        assertFalse(before.getMediaPlayerPlaying());
        assertEquals(null, notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());
        // A different instance means the singleton was reset.
        assertNotSame(before, ConfigSingleton.getInstance());
        // ShadowProcess records the kill of this process instead of performing it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
