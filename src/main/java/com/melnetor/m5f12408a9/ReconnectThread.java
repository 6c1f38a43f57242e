/*
 * Retries a dropped stream on its own looper thread. Every five seconds it checks whether the
 * player is playing and, if not, asks ConfigSingleton to reconnect, up to five tries. Once the
 * player is playing the loop ends at once; if it is still silent after the fifth try, the thread
 * stops and force-stops media and quits.
 */
package com.melnetor.m5f12408a9;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        // An array so the anonymous Runnable can increment a counter captured from this final
        // local.
        final int[] timesTried = {0};

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                // Tries run at 5, 10, 15, 20 and 25 seconds, so the thread gives up at the
                // 30-second check.
                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if(!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
