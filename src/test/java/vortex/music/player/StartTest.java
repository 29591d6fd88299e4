package vortex.music.player;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import vortex.music.player.activities.MainActivity;

import static org.junit.Assert.assertEquals;

/**
 * The start: the launcher opens SplashActivity as Android would, it goes on to MainActivity, and
 * the Songs page lists the songs of the media store's folder (-Dmusic.dir, the test data by
 * default). Prints the titles and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startListsTheSongsOfTheFolder() throws Exception {
        MainActivity main = Screens.launch(true);
        List<String> titles = new ArrayList<>();
        for (View row : Screens.rows(Screens.songsList(main))) {
            titles.add(PlaybackTest.text(row, R.id.songName));
        }
        System.out.println("Songs page: " + titles);
        // A new user taps through the first-run hints (menu, then search and multi-selection).
        for (int id : new int[]{R.id.hintMenuLayout, R.id.hintMenuLayout, R.id.hintSearchLayout, R.id.hintSearchLayout}) {
            main.findViewById(id).performClick();
            Screens.idle();
        }
        Screens.frames(main);
        Screens.screenshot(main, new File("target/start.png"));
        if (System.getProperty("music.dir") == null) {
            assertEquals("[Blue Hour, First Light, Night Drive]", titles.toString());
        }
    }

    /** A search from outside (an intent with extras) starts the app before its player service is bound. */
    @Test
    public void aSearchFromOutsideStartsTheApp() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName("vortex.music.player", MainActivity.class.getName()).putExtra(SearchManager.QUERY, "Night");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        Screens.awaitScan();
        assertEquals(3, Screens.rows(Screens.songsList(main)).size());
    }

    /** A folder that holds an .mp3 with no tag at all starts, and lists that song by its file name. */
    @Test
    public void anUntaggedSongIsListedByItsFileName() throws Exception {
        File dir = temp.newFolder("music");
        File untagged = new File(dir, "untitled_take.mp3");
        Files.copy(new File("src/test/resources/music/Jazz/blue_hour.mp3").toPath(), untagged.toPath());
        AudioFileIO.delete(AudioFileIO.read(untagged));
        View row = Screens.rows(Screens.songsList(Screens.launch(dir))).get(0);
        assertEquals("untitled_take", PlaybackTest.text(row, R.id.songName));
        assertEquals("Unknown artist", PlaybackTest.text(row, R.id.artist));
    }
}
