/*
 * On each connectivity broadcast, asks ConnectivityManager for the active network. If there is
 * none, or it is not connected, it stops the shared player.
 */
package com.melnetor.m5f12408a9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the connection is lost. A change that leaves the device connected does
 * nothing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Checking isPlaying first keeps an already stopped player from firing the stop listener
        // again.
        if ((networkInfo == null || !networkInfo.isConnected()) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
