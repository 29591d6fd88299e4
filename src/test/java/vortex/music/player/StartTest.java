package vortex.music.player;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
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

    @Test
    public void startListsTheSongsOfTheFolder() throws Exception {
        MainActivity main = Screens.launch(true);
        List<String> titles = new ArrayList<>();
        for (View row : Screens.rows(Screens.songsList(main))) {
            titles.add(((TextView) row.findViewById(R.id.songName)).getText().toString());
        }
        System.out.println("Songs page: " + titles);
        // A new user taps through the first-run hints (menu, then search and multi-selection).
        for (int id : new int[]{R.id.hintMenuLayout, R.id.hintMenuLayout, R.id.hintSearchLayout, R.id.hintSearchLayout}) {
            main.findViewById(id).performClick();
            Screens.idle();
        }
        Screens.settle();
        Screens.screenshot(main, new File("target/start.png"));
        if (System.getProperty("music.dir") == null) {
            assertEquals("[Blue Hour, First Light, Night Drive]", titles.toString());
        }
    }
}
