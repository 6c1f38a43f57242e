/*
 * Keeps one process-wide MediaPlayer for the station stream, a sleep timer and the Context used to
 * read station settings. startMedia builds the player once with its prepared, completion and error
 * callbacks, then reconnectMedia resets it and prepares the stream asynchronously, and onPrepared
 * starts playback and sets isPlaying. The listener fields are read when each event happens, so
 * they may be set before or after startMedia. setParentContext must run before any settings getter
 * or reconnectMedia.
 */
package com.melnetor.m5f12408a9;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Plays the station stream, holds the sleep timer and reads the station settings from
 * res/values/station.xml. PlayerService listens to its playback events.
 */
public class ConfigSingleton {
    /**
     * Created lazily by getInstance. resetInstance drops it, so the next call builds one with no
     * context, player or listeners.
     */
    private static ConfigSingleton instance;

    /**
     * True from the moment the stream is prepared and started until stopMedia. Read by the
     * now-playing updater.
     */
    public boolean isPlaying = false;
    /**
     * Every settings getter dereferences this, so it is null until setParentContext runs.
     */
    private Context parentContext;
    /**
     * startMedia creates it, stopMedia and reconnectMedia reset it to idle, and forceStop releases
     * and nulls it.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * The elapsed-realtime instant at which the current sleep timer ends. Cancelling leaves it
     * unchanged.
     */
    private long countDownEnd;
    /**
     * One listener of each kind. Each setter replaces the previous one, and null turns the event
     * off.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    private ConfigSingleton() {
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    /**
     * Unlike getMediaPlayerPlaying, this stays true while a cut stream is retried, because only
     * stopMedia and connection errors clear it.
     */
    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startMedia() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    isPlaying = true;
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            // A live stream only completes when it is cut.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // isPlaying is false after stopMedia or an error, so only a cut during
                    // playback is reported.
                    if (isPlaying && onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    connectionError();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
        reconnectMedia();
    }

    /**
     * Opens the stream again on the same player, so a successful retry reaches onPlay as a start
     * does.
     */
    public void reconnectMedia() {
        if (mediaPlayer == null) {
            // startMedia creates the player and calls back here, so the recursion goes only one
            // level deep.
            startMedia();
            return;
        }
        try {
            // reset returns the player to the idle state, where setDataSource is allowed whatever
            // state it was in before.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            // Returns at once. Playback starts in onPrepared, or onError fires if preparing fails.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Reported after the caller's own notification, as the player reports its errors.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    private void connectionError() {
        isPlaying = false;
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void stopMedia() {
        if (mediaPlayer != null) {
            // reset rather than release keeps the player and its callbacks for the next
            // startMedia.
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Lets go of the player for good. The next startMedia makes a new one.
     */
    public void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts the sleep timer, replacing one that runs. When it ends, playback stops.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Cancelling first means only one timer can ever call stopMedia.
        cancelCountDownTimer();
        // elapsedRealtime keeps counting in deep sleep. For example, 60000 ms set at 5000 gives an
        // end of 65000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so getCountDownTimer already reports no timer when the
                // stop listener runs.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // For example, an end of 65000 read at 15000 gives 50000. After the end or a cancel, the
        // value goes negative or is stale, so it means something only while getCountDownTimer is
        // non-null.
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }
}
