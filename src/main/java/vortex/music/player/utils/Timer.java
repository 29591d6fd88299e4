/*
 * Sleep timer whose state is all static. The constructor sets the remaining time and stops any
 * running countdown. start then counts down from that time in one-second ticks, and on finish it
 * stops playback and resets the linked text and switch. The constructor must run before start,
 * because it creates the formatter each tick uses.
 */
package vortex.music.player.utils;

import android.os.CountDownTimer;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import vortex.music.player.JustMusicApplication;

public class Timer {
    private static final String TIME_PATTERN = "HH:mm:ss";
    private static CountDownTimer timer;
    private static SimpleDateFormat sdf;
    private static long remaining = 0;
    private static boolean isEnabled=false;
    private static TextView text;
    private static Switch switchOn;

    public static long getRemaining() {
        return remaining;
    }
    public static boolean isEnabled() {
        return isEnabled;
    }

    public static TextView getTextView() {
        return text;
    }

    public static void setTextView(TextView textView) {
        text = textView;
    }

    public static void setSwitchOn(Switch sw) {
        switchOn = sw;
    }

    public Timer(final int hour, final int min) {
        final int sec = 60;
        // Converts to milliseconds, e.g. 1 h 30 min gives (60 + 30) * 60 * 1000 = 5,400,000.
        remaining = (hour * sec + min) * sec * 1000;
        sdf = new SimpleDateFormat(TIME_PATTERN);
        // UTC makes a Date of the remaining milliseconds print as a plain duration, e.g. 5,400,000
        // as 01:30:00.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        cancel();
    }

    public static void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        // remaining keeps its last tick value, so a later start resumes from there.
        isEnabled=false;
    }

    public static void start() {
        timer = new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remaining = millisUntilFinished;
                if (text != null) {
                    text.setText(sdf.format(new Date(millisUntilFinished)));
                }
            }

            @Override
            public void onFinish() {
                if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().isPlaying()) {
                    JustMusicApplication.getSevice().stopPlay();
                }

                isEnabled=false;
                remaining = 0;
                if (text != null && sdf != null) {
                    text.setText(sdf.format(new Date(0)));
                }

                if (switchOn != null) {
                    switchOn.setChecked(false);
                    switchOn.setEnabled(false);
                }
            }
        };
        isEnabled=true;
        timer.start();
    }
}
