/*
 * Robolectric tests of playback, driven through a tapped Songs row, the mini player, the player
 * page and the queue dialog. The tests read the current song and play state from the
 * MediaPlayerService that JustMusicApplication holds. Its static helpers are package visible, so
 * other tests such as MyMusicTest reuse play, openPlayer and the cover checks. Song ends and the
 * player page's ticks happen by moving the main looper's clock forward, with no real waiting. Only
 * the cover checks wait in real time, polling while the picture is read in the background.
 */
package vortex.music.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.app.Notification;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Playlist;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.fragments.MediaPlayerFragment;
import vortex.music.player.mediaplayer.MediaPlayerService;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.widgets.SlidingLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing songs: a tap, the mini player, the player page, the queue and a song's end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PlaybackTest {
    // The Songs page lists, by title: 0 Blue Hour (20 s), 1 First Light (8 s), 2 Night Drive (12 s).

    /** Starts the app and taps the Songs page's row. */
    static MainActivity play(int row) throws Exception {
        // Taps the row, then settles so the service has started before the test reads it.
        MainActivity main = Screens.launch(false);
        Screens.rows(Screens.songsList(main)).get(row).performClick();
        Screens.settle();
        return main;
    }

    static MediaPlayerService service() {
        return JustMusicApplication.getSevice();
    }

    static String playing() {
        return service().getCurrentSound().getTitle();
    }

    /** The sliding panel, mini player included. */
    static View bar(MainActivity main) {
        return main.findViewById(R.id.sliding_layout);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int background(View root, int id) {
        // The resource id the view's background was created from, which lets a test compare icons
        // against R.drawable ids.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Taps the mini player, which opens the panel, and returns the player page. */
    static View openPlayer(MainActivity main) {
        // The top view is the mini player; tapping it opens the sliding panel.
        main.findViewById(R.id.top).performClick();
        Screens.frames(main);
        return Screens.fragment(main, MediaPlayerFragment.class).getView();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the work the click posted before the caller asserts.
        Screens.idle();
    }

    /** Lets the playing song run to its end. */
    static void toEnd() {
        // Milliseconds left in the song. At 0 ms into First Light's 8000 ms this is 8000, so the
        // looper idles for 8100 ms; the extra 100 ms lets the end pass.
        int left = service().getDuration() - service().getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left + 100));
        Screens.settle();
    }

    @Test
    public void tapOnASongPlaysTheListFromItAndShowsTheMiniPlayer() throws Exception {
        MainActivity main = play(1);
        assertTrue(service().isPlaying());
        assertEquals("First Light", playing());
        // Row 1 was tapped, yet the queue holds all three songs of the list.
        assertEquals(3, service().getCurrentSounds().size());
        assertEquals("First Light", text(bar(main), R.id.nameSong));
        assertEquals("Aurora Band", text(bar(main), R.id.artistSong));
        assertEquals(R.drawable.pause_w, background(bar(main), R.id.playMini));
        // A non-zero panel height means the mini player is shown.
        assertTrue(((SlidingLayout) bar(main)).getPanelHeight() > 0);
        // The song just played heads the recently played list.
        assertEquals("First Light", HelperFactory.getHelper().getSoundDao().getRecentlySounds().get(0).getTitle());
    }

    @Test
    public void miniPlayerPausesPlaysSkipsAndOpensThePanel() throws Exception {
        MainActivity main = play(1);
        click(bar(main), R.id.playMini);
        assertFalse(service().isPlaying());
        assertEquals(R.drawable.play_w, background(bar(main), R.id.playMini));
        click(bar(main), R.id.playMini);
        assertTrue(service().isPlaying());
        // Next moves from First Light to Night Drive and keeps playing.
        click(bar(main), R.id.nextMini);
        assertEquals("Night Drive", playing());
        assertEquals("Night Drive", text(bar(main), R.id.nameSong));
        assertTrue(service().isPlaying());
        SlidingLayout panel = (SlidingLayout) bar(main);
        View page = openPlayer(main);
        assertEquals(SlidingLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals("Night Drive", text(page, R.id.title));
        assertEquals("Aurora Band", text(page, R.id.artist));
        // Back collapses the open panel instead of leaving the activity.
        main.onBackPressed();
        Screens.frames(main);
        assertEquals(SlidingLayout.PanelState.COLLAPSED, panel.getPanelState());
        // A drag of the mini player up to the top of the screen opens the panel too.
        View top = main.findViewById(R.id.top);
        int[] at = new int[2];
        top.getLocationInWindow(at);
        // Center of the mini player, in window coordinates.
        float x = at[0] + top.getWidth() / 2f, y = at[1] + top.getHeight() / 2f;
        View root = main.getWindow().getDecorView();
        // Ten 16 ms steps move the pointer straight up. At step i, y is y*(10-i)/10, so step 5 is
        // halfway and step 10 is an ACTION_UP at the top of the screen.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y * (10 - i) / 10, 0));
        }
        Screens.frames(main);
        assertEquals(SlidingLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    /** The player page's ticks (its seek bar's progress) waiting on the main thread. */
    static int ticks() {
        int count = 0;
        // Walks the main looper's pending messages, a linked list kept in the private fields
        // mMessages and next.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // A tick is any message whose callback is a class nested in MediaPlayerFragment.
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == MediaPlayerFragment.class) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void thePlayerPageTicksOnceASecondWhateverIsPlayedAndStopsWithTheApp() throws Exception {
        MainActivity main = play(1);
        // Three nexts go through Night Drive, Blue Hour and First Light. A song change must not
        // leave an extra tick waiting, so exactly one is pending afterwards.
        for (int i = 0; i < 3; i++) {
            click(bar(main), R.id.nextMini);
            Screens.settle();
        }
        assertEquals(1, ticks());
        // Stopping and destroying the activity must remove the pending tick.
        Screens.controller(main).pause().stop().destroy();
        assertEquals(0, ticks());
    }

    @Test
    public void playerPagePlaysPausesSkipsGoesBackSeeksAndSetsRepeatAndShuffle() throws Exception {
        MainActivity main = play(1);
        View page = openPlayer(main);
        click(page, R.id.play);
        assertFalse(service().isPlaying());
        assertEquals(R.drawable.play, background(page, R.id.play));
        click(page, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(R.drawable.pause, background(page, R.id.play));
        click(page, R.id.next);
        assertEquals("Night Drive", text(page, R.id.title));
        // Three seconds into Night Drive, back restarts it (under 1000 ms) rather than moving on;
        // the second back goes to First Light.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(page, R.id.back);
        assertEquals("Night Drive", playing());
        assertTrue(service().getCurrentPosition() < 1000);
        click(page, R.id.back);
        assertEquals("First Light", playing());
        assertTrue(service().isPlaying());
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekBar);
        // The seek bar counts whole seconds, so First Light's bar ends at 8.
        assertEquals(8, seekBar.getMax());
        // A tap at 5 s of the 8 s bar.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 5f / 8;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same point make a tap, which seeks to about 5000 ms.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.getHeight() / 2f, 0));
        }
        Screens.idle();
        assertTrue(service().getCurrentPosition() >= 5000);
        assertEquals("00:05", text(page, R.id.time));
        // Each repeat click moves one step along all, one, off, starting from off; the toast and
        // the icon must both match.
        int[] images = {R.drawable.repeaton, R.drawable.repeatone, R.drawable.repeatoff};
        int[] toasts = {R.string.repeate_all, R.string.repeate_one, R.string.repeate_off};
        for (int i = 0; i < 3; i++) {
            click(page, R.id.repeat);
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(images[i], resource((ImageView) page.findViewById(R.id.repeat)));
        }
        click(page, R.id.shuffle);
        assertTrue(service().isShuffleEnabled());
        assertEquals(main.getString(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.shuffleon, resource((ImageView) page.findViewById(R.id.shuffle)));
        click(page, R.id.shuffle);
        assertFalse(service().isShuffleEnabled());
        assertEquals(main.getString(R.string.shuffle_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutRepeatASongsEndPlaysTheNextAndTheLastStopsOnTheFirst() throws Exception {
        MainActivity main = play(1);
        // First Light ends and Night Drive plays. Night Drive is the last song, so its end moves
        // to Blue Hour but does not play it.
        toEnd();
        assertEquals("Night Drive", playing());
        assertTrue(service().isPlaying());
        assertEquals("Night Drive", text(bar(main), R.id.nameSong));
        toEnd();
        assertEquals("Blue Hour", playing());
        assertFalse(service().isPlaying());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplays() throws Exception {
        MainActivity main = play(2);
        View page = openPlayer(main);
        // One click sets repeat all, so Night Drive's end wraps to Blue Hour and keeps playing. A
        // second click sets repeat one, so Blue Hour starts again at its end.
        click(page, R.id.repeat);
        toEnd();
        assertEquals("Blue Hour", playing());
        assertTrue(service().isPlaying());
        click(page, R.id.repeat);
        toEnd();
        assertEquals("Blue Hour", playing());
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleGoesToAnotherSongOfTheList() throws Exception {
        MainActivity main = play(2); // the last: without shuffle it would stop on the first
        ReflectionHelpers.setField(service(), "random", new Random(7)); // the same draws each run
        click(openPlayer(main), R.id.shuffle);
        toEnd();
        // Without shuffle, Night Drive's end would stop on Blue Hour. Here the next song differs
        // from Night Drive and keeps playing.
        assertNotEquals("Night Drive", playing());
        assertTrue(service().isPlaying());
    }

    @Test
    public void nextAfterTheLastAndPreviousBeforeTheFirstWrapAround() throws Exception {
        MainActivity main = play(2);
        View page = openPlayer(main);
        // Next from the last song, Night Drive, wraps to the first.
        click(page, R.id.next);
        assertEquals("Blue Hour", playing());
        click(page, R.id.back);
        click(page, R.id.back);
        assertEquals("Night Drive", playing());
        assertTrue(service().isPlaying());
    }

    @Test
    public void recentlyPlayedKeepsEachSongOnceWithinItsLimit() throws Exception {
        // A limit of 2 keeps only the two most recent songs.
        SharedHelper.getSharedPreferences().setRecentlyCount(2);
        MainActivity main = play(1);
        for (int i = 0; i < 3; i++) {
            click(bar(main), R.id.nextMini); // Night Drive, Blue Hour, First Light
        }
        View page = openPlayer(main);
        click(page, R.id.back);
        click(page, R.id.back); // Blue Hour again: already listed
        assertEquals("Blue Hour", playing());
        List<String> titles = new ArrayList<>();
        for (Sound sound : HelperFactory.getHelper().getSoundDao().getRecentlySounds()) {
            titles.add(sound.getTitle());
        }
        // Blue Hour, played a second time, moves to the front instead of being listed twice, and
        // the limit of 2 drops Night Drive.
        assertEquals("[Blue Hour, First Light]", titles.toString());
    }

    @Test
    public void queueListsTheServicesSongsMarksThePlayingOneAndPlaysATappedOne() throws Exception {
        MainActivity main = play(1);
        click(openPlayer(main), R.id.trackList_img);
        // The queue opens as an AlertDialog whose list mirrors the service's songs.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only row 1, First Light, the song playing, shows the playing mark.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.playingSong).getVisibility());
        }
        assertEquals("Night Drive", text(list.getAdapter().getView(2, null, list), R.id.songName));
        // Tapping a queue row plays that song and updates the mini player.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Screens.settle();
        assertEquals("Night Drive", playing());
        assertTrue(service().isPlaying());
        assertEquals("Night Drive", text(bar(main), R.id.nameSong));
    }

    @Test
    public void starAddsThePlayingSongToAPlaylist() throws Exception {
        MainActivity main = play(1);
        View page = openPlayer(main);
        // No playlist yet: the add dialog offers Create, which names a new one.
        click(page, R.id.star);
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The neutral button is Create, which opens a dialog to name the new playlist.
        add.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.getCustomView().findViewById(R.id.name)).setText("Road");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idle();
        // The playlist ends up holding First Light, so creating Road from the star also added the
        // song that was playing.
        click(page, R.id.next);
        click(page, R.id.star);
        add = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The spinner preselects Road, the only playlist.
        assertEquals("Road", ((Spinner) add.getCustomView().findViewById(R.id.spinner2)).getSelectedItem());
        add.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idle();
        assertEquals(main.getString(R.string.song) + " " + main.getString(R.string.addedSong), ShadowToast.getTextOfLatestToast());
        // The same song a second time is refused.
        click(page, R.id.star);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.thisSong) + " " + main.getString(R.string.songExist), ShadowToast.getTextOfLatestToast());
        // get(0) is Road, the only playlist that exists.
        Playlist road = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists().get(0);
        assertEquals("Road", road.getName());
        List<String> titles = new ArrayList<>();
        for (Sound sound : HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(road.getId())) {
            titles.add(sound.getTitle());
        }
        assertEquals("[First Light, Night Drive]", titles.toString());
    }

    /** Whether the image shows the red picture, once read in the background (3 s at most). */
    static boolean red(ImageView image) throws InterruptedException {
        // 300 rounds of 10 ms make the 3 s limit. Each round idles the main looper so the
        // background result can reach the view.
        for (int i = 0; i < 300; i++) {
            Screens.idle();
            if (image.getDrawable() instanceof BitmapDrawable) {
                if (red(((BitmapDrawable) image.getDrawable()).getBitmap())) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The test data's picture is red (0xC82828); the placeholders are not. */
    static boolean red(Bitmap bitmap) {
        // Reads the center pixel. The picture's 0xC82828 gives red 200 and green 40, which passes
        // the thresholds of 150 and 100.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > 150 && Color.green(pixel) < 100;
    }

    static int resource(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The cover of the service's notification, as the notification shade shows it. */
    static ImageView notificationCover() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // Applies the notification's big RemoteViews against the service to get a real view tree,
        // and reads the cover from it.
        return (ImageView) notification.bigContentView.apply(service(), null).findViewById(R.id.cover);
    }

    @Test
    public void coversShowTheEmbeddedPictureOrThePlaceholder() throws Exception {
        MainActivity main = play(1);
        View page = openPlayer(main);
        ImageView cover = (ImageView) page.findViewById(R.id.cover);
        assertTrue(red(cover));
        assertTrue(red(notificationCover()));
        List<View> rows = Screens.rows(Screens.songsList(main));
        assertTrue(red((ImageView) rows.get(1).findViewById(R.id.cover)));
        // Blue Hour has no embedded picture, so its row shows the album1 drawable, while First
        // Light's row shows the red picture.
        assertEquals(R.drawable.album1, resource((ImageView) rows.get(0).findViewById(R.id.cover)));

        click(page, R.id.next); // Night Drive has no picture.
        assertEquals(R.drawable.noartplaceholder, resource(cover));
        assertEquals(R.drawable.noartplaceholder, resource(notificationCover()));

        // With covers turned off, a fresh launch hides the cover view in each song row.
        SharedHelper.getSharedPreferences().enableCovers(false);
        MainActivity again = Screens.launch(false);
        assertEquals(View.GONE, Screens.rows(Screens.songsList(again)).get(1).findViewById(R.id.cover).getVisibility());
    }
}
