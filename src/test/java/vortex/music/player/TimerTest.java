/*
 * Checks that the sleep timer, set to one minute through a time picker, counts down on the main
 * looper's clock, stops playback at zero and then turns its switch off, and that switching it off
 * part-way cancels it. Both tests share the same helpers: play starts a repeating song,
 * pickOneMinute fills the picker in whichever view holds the timer row, and wait moves the paused
 * looper clock forward so no real time passes.
 */
package vortex.music.player;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.fragments.SettingsFragment;
import vortex.music.player.mediaplayer.MediaPlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer, from the main menu's timer dialog and from the Settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TimerTest {

    /** Plays the first song, the list repeating so that only the timer ends the music. */
    private static MediaPlayerService play(MainActivity main) {
        Screens.rows(Screens.songsList(main)).get(0).performClick();
        Screens.settle();
        MediaPlayerService service = JustMusicApplication.getSevice();
        // Repeat-all keeps the music going past the song's end, so a later stop can only come from
        // the timer.
        service.setRepeateMode(MediaPlayerService.REPEATE_ALL);
        assertTrue(service.isPlaying());
        return service;
    }

    /** Taps the timer row of the given view, picks one minute and confirms. */
    private static void pickOneMinute(View view) {
        view.findViewById(R.id.timerSwitch).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 0, minute 1, which the text shows as 00:01:00.
        picker.updateTime(0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static void wait(int seconds) {
        // Runs every task that falls due within that many seconds, so each countdown tick happens
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void menuTimerCountsDownThenStopsPlaybackAndSwitchesOff() throws Exception {
        MainActivity main = Screens.launch(false);
        MediaPlayerService service = play(main);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.my_awesome_toolbar);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.timerSwitch));
        // The root view of the dialog lets pickOneMinute and the later lookups search the whole
        // dialog.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.timerText).getRootView();
        pickOneMinute(dialog);
        TextView text = (TextView) dialog.findViewById(R.id.timerText);
        Switch on = (Switch) dialog.findViewById(R.id.enableTimer);
        assertEquals("00:01:00", text.getText().toString());
        on.performClick();
        wait(10);
        assertEquals("00:00:50", text.getText().toString());
        // 10 + 49 = 59 seconds have passed and one remains, so music still plays; 2 more seconds
        // crosses the minute.
        wait(49);
        assertTrue(service.isPlaying());
        wait(2);
        assertFalse(service.isPlaying());
        assertEquals("00:00:00", text.getText().toString());
        assertFalse(on.isChecked());
        assertFalse(on.isEnabled());
    }

    @Test
    public void settingsTimerSwitchedOffIsCancelled() throws Exception {
        MainActivity main = Screens.launch(false);
        MediaPlayerService service = play(main);
        PlaylistsTest.drawer(main, 7);
        View page = Screens.fragment(main, SettingsFragment.class).getView();
        pickOneMinute(page);
        Switch on = (Switch) page.findViewById(R.id.enableTimer);
        TextView text = (TextView) page.findViewById(R.id.timerText);
        on.performClick();
        wait(10);
        assertEquals("00:00:50", text.getText().toString());
        // The second click switches the timer off with 50 s left; 70 further seconds would pass
        // the minute, yet playback and the text stay unchanged.
        on.performClick();
        wait(70);
        assertTrue(service.isPlaying());
        assertEquals("00:00:50", text.getText().toString());
    }
}
