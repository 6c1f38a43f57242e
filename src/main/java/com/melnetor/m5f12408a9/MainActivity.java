/*
 * Points the shared config at the application context, and starts PlayerService only when opened
 * from the launcher. Depending on the intent action, it then shows either the sleep-timer screen
 * or the song history.
 */
package com.melnetor.m5f12408a9;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The start. Opened from the launcher, it starts PlayerService; the notification opens it again
 * with INTENT_ALARM for the sleep timer, or ACTION_MAIN and INTENT_HISTORY for the song history.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The history screen reads the station settings before the service has run.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());

        // The notification's intents come from a service that is already started.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // Started with INTENT_START. The tests find the service stopped after this, with Play
            // offered.
            Intent start = new Intent(this, PlayerService.class);
            start.setAction(PlayerService.INTENT_START);
            startService(start);
        }

        // Any action other than INTENT_ALARM, including ACTION_MAIN, shows the history.
        Fragment fragment = PlayerService.INTENT_ALARM.equals(getIntent().getAction())
                ? new SleepFragment() : new SongHistoryContentFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
