/*
 * Checks the Recently played page, which opens from drawer row 3, on the app's real database. Each
 * test launches with the first-run hints marked as seen and starts songs by tapping rows of the
 * Songs list through play. It then reads the Recently list through recently, using the row and
 * title helpers from PlaylistsTest. Songs are removed in three ways: a row's popup Delete
 * confirmed in a dialog, a long click then a plain click followed by toolbar delete, or a held
 * press followed by toolbar delete. The last test lowers the stored count before anything plays.
 */
package vortex.music.player;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.sharedpreferences.SharedHelper;

import static org.junit.Assert.assertEquals;
import static vortex.music.player.PlaylistsTest.dialog;
import static vortex.music.player.PlaylistsTest.drawer;
import static vortex.music.player.PlaylistsTest.popupItem;
import static vortex.music.player.PlaylistsTest.rows;
import static vortex.music.player.PlaylistsTest.songTitles;
import static vortex.music.player.PlaylistsTest.toolbarItem;

/** The Recently played page (drawer row 3): songs that started playing, on the real database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RecentlyTest {

    @Test
    public void listsEachPlayedSongOnceAndDeletesOneFromItsMenu() throws Exception {
        MainActivity main = Screens.launch(false);
        // Row 0 is played twice, but the page is expected to show three titles, not four.
        play(main, 0, 1, 2, 0);
        RecyclerView list = recently(main);
        assertEquals("[Blue Hour, First Light, Night Drive]", songTitles(list).toString());
        // Row 1 is First Light, as the assertion above shows, so confirming Delete should leave
        // the other two.
        rows(list).get(1).findViewById(R.id.popup).performClick();
        popupItem("Delete");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("[Blue Hour, Night Drive]", songTitles(list).toString());
    }

    @Test
    public void deletesTheSelectedSongs() throws Exception {
        MainActivity main = Screens.launch(false);
        play(main, 0, 1, 2);
        RecyclerView list = recently(main);
        // The long click starts selection with row 0 and the plain click adds row 2, so toolbar
        // delete removes two of the three songs.
        rows(list).get(0).performLongClick();
        rows(list).get(2).performClick();
        toolbarItem(main, R.id.delete);
        assertEquals("[First Light]", songTitles(list).toString());
    }

    @Test
    public void aHeldPressSelectsASong() throws Exception {
        MainActivity main = Screens.launch(false);
        play(main, 0, 1);
        RecyclerView list = recently(main);
        // The held press selects row 0 alone, so delete leaves the other of the two played songs.
        PlaylistsTest.hold(rows(list).get(0));
        toolbarItem(main, R.id.delete);
        assertEquals("[First Light]", songTitles(list).toString());
    }

    @Test
    public void theOldestMakesRoomAtTheSettingsCount() throws Exception {
        MainActivity main = Screens.launch(false);
        // The count is set before any play, so the third play has to push one out; row 0 (Blue
        // Hour) was played first and is the one expected to go.
        SharedHelper.getSharedPreferences().setRecentlyCount(2);
        play(main, 0, 1, 2);
        assertEquals("[First Light, Night Drive]", songTitles(recently(main)).toString());
    }

    /** Taps the Songs rows in turn; each starts playing. */
    static void play(MainActivity main, int... songs) {
        for (int row : songs) {
            // The Songs rows are fetched again on every pass, after the previous settle, so each
            // tap lands on a view from the current layout.
            List<View> rows = rows(Screens.songsList(main));
            rows.get(row).performClick();
            // settle runs the looper and a second of clock, so each play has started before the
            // next tap.
            Screens.settle();
        }
    }

    static RecyclerView recently(MainActivity main) {
        // The Recently page's list has the same view id as the Songs list, so the lookup goes
        // through the drawer page's view.
        return (RecyclerView) drawer(main, 3).findViewById(R.id.downloadedRecyclerView);
    }
}
