/*
 * Runs stream playback as a started foreground service that keeps one media-style notification, a
 * MediaSessionCompat state and local broadcasts in step with ConfigSingleton. onCreate builds the
 * shared notification builder, the pending intents and the receivers, and onStartCommand then
 * routes the start, play, pause and quit actions. The updater thread and the playback listeners
 * exist only after INTENT_START, which also posts the first notification through startForeground.
 * The listeners swap the notification's middle action between Play and Pause, while the updater
 * polls the server every five seconds and rewrites the title, text and artwork on the same
 * builder. Quitting or removing the task stops media, interrupts the updater and unregisters the
 * receivers.
 */
package com.melnetor.m5f12408a9;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * Actions this service handles (start, play, pause, quit), actions on intents sent to
     * MainActivity from the notification (alarm, history, main), and local broadcast actions sent
     * through LocalBroadcastManager when playback state or the now-playing data changes.
     */
    public static final String
            INTENT_START = "com.melnetor.m5f12408a9.player.intent.start",
            INTENT_PLAY = "com.melnetor.m5f12408a9.player.intent.play",
            INTENT_PAUSE = "com.melnetor.m5f12408a9.player.intent.pause",
            INTENT_QUIT = "com.melnetor.m5f12408a9.player.intent.quit",
            INTENT_ALARM = "com.melnetor.m5f12408a9.player.intent.alarm",
            INTENT_HISTORY = "com.melnetor.m5f12408a9.player.intent.history",
            ACTION_MAIN = "com.melnetor.m5f12408a9.player.action.main",
            BROADCAST_AUDIO_PLAY = "com.melnetor.m5f12408a9.player.broadcast.audio.play",
            BROADCAST_AUDIO_STOP = "com.melnetor.m5f12408a9.player.broadcast.audio.stop",
            BROADCAST_UPDATE = "com.melnetor.m5f12408a9.player.broadcast.update",
            BROADCAST_AUDIO_BUFFERING = "com.melnetor.m5f12408a9.player.broadcast.audio.buffering";
    /**
     * One id is used for startForeground, every notify and the cancel, so each state change
     * replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Every notification comes from this one builder. The state methods clear and re-add its
     * actions, and the updater sets its title, text and icon, so switching state keeps the last
     * track shown.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private ConfigSingleton configSingleton;
    /**
     * Built once in onCreate and attached as the Alarm and Song History actions in every state.
     */
    private PendingIntent alarmIntent, historyIntent;
    private MediaSessionCompat mSession;
    /**
     * Decoded artwork is keyed by URL, so repeated five-second requests for the same image can
     * skip the download while the cache still holds it.
     */
    private MemoryCache cache = new MemoryCache();
    private NetworkStateReceiver ns;
    private PhoneStateReceiver ps;
    /**
     * Null until INTENT_START starts the updater. It is only read to interrupt the updater on quit
     * and task removal.
     */
    private Thread thread = null;

    public PlayerService() {
    }

    /**
     * Tears everything down and ends the process when the app's task is removed. The unregister
     * calls sit in a try because an earlier INTENT_QUIT may already have unregistered both
     * receivers, and unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if(thread != null) {
            thread.interrupt();
        }

        try {
            unregisterReceiver(ns);
            unregisterReceiver(ps);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ends the whole app process, not only this service, after the cleanup above.
        Process.killProcess(Process.myPid());
    }

    /**
     * Sets up state that lasts as long as the service: the notification manager, both receivers,
     * pending intents for the notification, the Android O channel and the media session. No
     * notification is posted here; the first one appears when INTENT_START calls startForeground.
     */
    @Override
    public void onCreate() {
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Registered here for the life of the service. They are unregistered on quit and in
        // onTaskRemoved.
        ns = new NetworkStateReceiver();
        ps = new PhoneStateReceiver();
        registerReceiver(ns, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(ps, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        Intent mainIntent = new Intent(PlayerService.this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body relaunches MainActivity in a fresh task with ACTION_MAIN.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        Intent quitIntent = new Intent(PlayerService.this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Wired to the MediaStyle cancel button below, so dismissing from the notification sends
        // INTENT_QUIT back to this service.
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarm = new Intent(PlayerService.this, MainActivity.class);
        alarm.setAction(INTENT_ALARM);
        alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each pending intent here uses request code 0, and they stay separate because each
        // underlying intent carries a different action.
        alarmIntent = PendingIntent.getActivity(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent history = new Intent(PlayerService.this, MainActivity.class);
        history.setAction(INTENT_HISTORY);
        history.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, history, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel id passed to NotificationCompat.Builder below, or on
            // Android O and later the notification has no channel to post to.
            final String CHANNEL_ID = "media_playback_channel";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        this.mSession = new MediaSessionCompat(this, "MusicService");
        // The session token is handed to MediaStyle below, so the notification acts as media
        // controls showing the playback states set in onStartCommand and in the listeners.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The compact view shows action indices 0, 1 and 2, which every state method fills in the
        // same order: Alarm, then Play or Pause, then Song History. Changing the number or order
        // of actions there changes what this index list shows.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(
                        new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setCancelButtonIntent(pquitIntent)
                                .setShowCancelButton(true)
                                .setShowActionsInCompactView(0,1,2)
                                .setMediaSession(mSession.getSessionToken())
                ).setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Stopped state, where the middle action sends INTENT_PLAY. The state methods are synchronized
     * with updateNowPlaying because the updater thread builds from the same builder while the main
     * thread swaps its actions.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(PlayerService.this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // Actions accumulate on the builder, so without this clear each switch would append three
        // more buttons.
        builder.mActions.clear();

        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pplayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");

        return builder;
    }

    /**
     * Keeps the stopped-state actions because playback has not begun, but the info text reads
     * Buffering in bold. It is posted after INTENT_PLAY, and the pause state replaces it only when
     * the play listener fires.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(PlayerService.this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pplayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

        return builder;
    }

    /**
     * Playing state, where the middle action sends INTENT_PAUSE instead of INTENT_PLAY.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(PlayerService.this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent ppauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", ppauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
        return builder;
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the service lock while it
     * changes the shared builder.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String msg, Bitmap bm) {
        return builder
                .setContentTitle(title)
                .setContentText(msg)
                .setLargeIcon(bm);
    }

    /**
     * Called from the updater thread. It builds and posts under the service lock so a state change
     * cannot clear the actions in the middle of a build.
     */
    private synchronized void updateNowPlaying(String title, String msg, Bitmap bm) {
        Notification updatedNotification = getUpdatedNotification(title, msg, bm).build();
        notificationManager.notify(NOTIFICATION_ID, updatedNotification);
    }

    /**
     * Dispatches on the intent's action, and a null intent or action does nothing. Each branch is
     * a separate if, but an action equals at most one constant, so only one runs. The parent
     * context is refreshed on every handled intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null) {
            configSingleton.setParentContext(getBaseContext());
            if (intent.getAction().equals(INTENT_START)) {
                // The foreground notification is posted here, so it exists before the updater's
                // first post five seconds later.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                startUpdaterThread();
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                // Reports buffering to the UI and to the media session before asking
                // ConfigSingleton to start. Nothing in this branch posts the playing state; that
                // is left to the OnPlayMediaListener set in bindAudioEvents.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                this.mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if(intent.getAction().equals(INTENT_PAUSE)) {
                // Only stops media; this branch posts no notification or broadcast itself.
                configSingleton.stopMedia();
            }

            if(intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                if(thread != null) {
                    thread.interrupt();
                }
                unregisterReceiver(ns);
                unregisterReceiver(ps);
                // stopForeground(true) also removes the notification.
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent that the guard above ignores.
        return START_STICKY;
    }

    /**
     * Registers the callbacks through which ConfigSingleton drives the notification, the local
     * broadcasts and the session state. They share one PlaybackState.Builder that each setState
     * call overwrites, and position and speed are always reported as 0.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops foreground status but leaves the Play notification
                // just posted visible, so a stopped player stays in the shade.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // When the stream cuts out, the UI is told it is buffering and a ReconnectThread retries
        // in the background instead of stopping playback here.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Starts a looper thread whose task runs every 5000 ms, the first time 5000 ms after start.
     * Each run does its network and bitmap work on this thread before posting the notification, so
     * the main thread never waits on it.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before the Handler so the Handler binds to this
                // thread's queue, and Looper.loop below keeps the thread alive to run the posted
                // tasks.
                Looper.prepare();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Interruption is the stop signal: a set flag skips this run, and the
                        // check below stops the next run from being posted.
                        if (thread.isInterrupted()) {
                            return;
                        }
                        if(configSingleton.isPlaying) {
                            JSONObject nowPlayingData = APIManager.getDataFromServer("NowPlaying");
                            if (nowPlayingData != null) {
                                try {
                                    nowPlayingData = nowPlayingData.getJSONObject("current_track");
                                    String name;
                                    String singer;
                                    // A title such as "Artist - Song" splits at " - " into singer
                                    // "Artist" and name "Song"; with limit -1, "A - B - C" gives
                                    // singer "A" and name "B". A title without the separator
                                    // becomes the name, with an empty singer.
                                    if(!nowPlayingData.getString("title").contains(" - ")) {
                                        name = nowPlayingData.getString("title");
                                        singer = "";
                                    } else {
                                        String[] titleArray = nowPlayingData.getString("title").split(" - ", -1);
                                        name = titleArray[1];
                                        singer = titleArray[0];
                                    }

                                    // Track artwork is used only when the stream is live and the
                                    // configured artwork is set and not "none"; otherwise the logo
                                    // image from ConfigSingleton is shown.
                                    if(configSingleton.getLive() && (configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))) {
                                        updateNowPlaying(name, singer, getBitmapFromURL(nowPlayingData.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(name, singer, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing is playing, every tick resets the notification to
                            // empty text with the logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the bitmap for a URL from the memory cache, or on a miss downloads it, decodes it
     * and caches the result. Any IOException, including a malformed URL, returns null, which
     * leaves the notification with no large icon.
     */
    private Bitmap getBitmapFromURL(String link) {
        try {
            Bitmap bmp = cache.get(link);
            if (cache.get(link) == null) {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(link, bmp);
            }
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Binding is not supported; clients control the service only through started intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
