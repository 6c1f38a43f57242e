/*
 * Lets the user set, watch and cancel a sleep timer. ConfigSingleton holds the real timer; this
 * fragment only runs a local CountDownTimer that redraws the remaining time each second and is
 * rebuilt from ConfigSingleton's remaining time whenever the view is recreated. The button label
 * doubles as the state: Start shows the hour and minute pickers, and Stop shows the countdown.
 */
package com.melnetor.m5f12408a9;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    NumberPicker hours, minutes;
    TextView sleepTimer, hourText, minuteText;
    Button timerBtn;
    View v;
    ConfigSingleton config;
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);
        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer left running from an earlier view resumes its display from the remaining time
        // instead of showing the pickers.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label reads Stop only after hidePickers, and startTimer always follows
                // hidePickers, so countDownTimer is set here. onFinish nulls the timer but also
                // switches the label back to Start.
                if(timerBtn.getText().toString().equals("Stop")) {
                 showPickers();
                 config.cancelCountDownTimer();
                 countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Hours and minutes become milliseconds, so 1 h 30 min gives 3,600,000 +
                    // 1,800,000 = 5,400,000 ms. With both pickers at 0, the display timer finishes
                    // at once and the pickers come back.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    /**
     * Display-only countdown that ticks every 1000 ms and stops no media itself.
     */
    private void startTimer(long time) {
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into hours, minutes within the hour and seconds within
                // the minute. For example, 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720
                // = 5 s, shown as 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Nulled so onDestroyView has nothing to cancel once the countdown has ended.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // onCreateView starts the display again from the time ConfigSingleton reports.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Switches to the running view, and the label set here is what the click handler tests.
     */
    private void hidePickers() {
        timerBtn.setText("Stop");

        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);

        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");

        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);

        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
