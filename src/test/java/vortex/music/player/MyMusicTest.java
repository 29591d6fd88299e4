/*
 * Robolectric tests for the My Music screen, run against the bundled songs Blue Hour, First Light
 * and Night Drive. Each test launches MainActivity into `main`, which every private helper reads,
 * so a helper can only be called after the launch. Helpers find a pager page by the tag its
 * adapter gave the fragment and read one text view from each RecyclerView row as a list of
 * strings, which makes the order of the rows part of each assertion. Toolbar items, the Sort
 * dialog and the row popups are driven directly, and their results are read back through
 * Robolectric shadows. To rescan, a test points MediaStoreProvider at a rule-made folder, copies
 * test files into it and then fires a page's refresh listener.
 */
package vortex.music.player;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.media.MediaStoreProvider;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.fragments.MyMusicFragment;
import vortex.music.player.mediaplayer.MediaPlayerService;
import vortex.music.player.sharedpreferences.SharedHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My Music from the launcher: the scan, the Songs, Search, Artists, Albums and Folders pages, the
 * Sort dialog, hiding a folder, multi-selection and the song row menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MyMusicTest {
    /**
     * Pager positions of the My Music pages, also used as tab indexes by tab(). SONGS is the page
     * shown after launch, and Search sits before it.
     */
    private static final int SEARCH = 0, SONGS = 1, ARTISTS = 2, ALBUMS = 3, FOLDERS = 4;
    /**
     * Relative to the working directory, so the tests must run from the module folder for copy()
     * to find the files.
     */
    private static final File MUSIC = new File("src/test/resources/music");

    /**
     * Gives each test fresh folders that JUnit deletes afterwards, so scanned files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity main;

    @Test
    public void scanShowsTheSongsPageAndPullToRefreshRescans() throws Exception {
        main = Screens.launch(false);
        assertEquals(SONGS, pager().getCurrentItem());
        // The launch order is by title, the same list that sort code 0 gives.
        assertEquals("[Blue Hour, First Light, Night Drive]", column(SONGS, R.id.songName).toString());
        File dir = temp.newFolder();
        copy("Jazz/blue_hour.mp3", new File(dir, "Jazz/blue_hour.mp3"));
        // The new folder holds a single song, so a list that shrinks to it proves that the rescan
        // replaces the old songs rather than adding to them.
        MediaStoreProvider.setFolder(dir);
        pull(SONGS);
        // The scan's progress dialog is the latest dialog; by now it must show the scanning
        // message and already be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.scaning), shadowOf((ProgressDialog) progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertEquals(main.getString(R.string.songsUpdated), ShadowToast.getTextOfLatestToast());
        assertEquals("[Blue Hour]", column(SONGS, R.id.songName).toString());
    }

    /** Short songs are left out, empty tags fall back, and a scan that finds nothing says so. */
    @Test
    public void scanLeavesOutShortSongsFallsBackOnEmptyTagsAndTellsWhenEmpty() throws Exception {
        main = Screens.launch(false);
        File dir = temp.newFolder();
        copy("Rock/first_light.mp3", new File(dir, "Rock/first_light.mp3"));
        // A renamed copy of Blue Hour, whose title, artist and album tags are then removed and
        // written back by commit().
        File untagged = copy("Jazz/blue_hour.mp3", new File(dir, "Misc/untagged.mp3"));
        AudioFile audio = AudioFileIO.read(untagged);
        for (FieldKey key : new FieldKey[]{FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM}) {
            audio.getTag().deleteField(key);
        }
        audio.commit();
        MediaStoreProvider.setFolder(dir);
        // With a limit of 10, First Light (00:08) is left out, while the untagged copy of the
        // 00:20 song is kept.
        SharedHelper.getSharedPreferences().setSongDuration(10);
        // The refresh is pulled on Folders, yet Songs and Albums are checked, so one scan has to
        // refresh every page.
        tab(FOLDERS);
        pull(FOLDERS);
        // With no title tag, the title falls back to the file name without its extension.
        assertEquals("[untagged]", column(SONGS, R.id.songName).toString());
        assertEquals("[Unknown artist]", column(SONGS, R.id.artist).toString());
        assertEquals("[Unknown album]", column(ALBUMS, R.id.name).toString());

        // An empty folder makes the scan find nothing, which must bring up the empty-library text.
        MediaStoreProvider.setFolder(temp.newFolder());
        pull(SONGS);
        TextView empty = (TextView) page(SONGS).findViewById(R.id.noSongs);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty text is two strings joined by a newline.
        assertEquals(main.getString(R.string.myMusicEmpty) + "\n" + main.getString(R.string.myMusicEmpty1), empty.getText().toString());
    }

    @Test
    public void songsPageShowsTitleArtistAndLength() throws Exception {
        main = Screens.launch(false);
        assertEquals("[Blue Hour, First Light, Night Drive]", column(SONGS, R.id.songName).toString());
        assertEquals("[Cool Trio, Aurora Band, Aurora Band]", column(SONGS, R.id.artist).toString());
        // Lengths are shown as mm:ss, in the same row order as the titles.
        assertEquals("[00:20, 00:08, 00:12]", column(SONGS, R.id.length).toString());
    }

    /** The dialog stores each of the six orders; Songs and an opened group (a stable sort) show it. */
    @Test
    public void sortDialogOrdersSongsAndAnOpenedGroupEachOfSixWays() throws Exception {
        main = Screens.launch(false);
        tab(ARTISTS);
        // Opens Aurora Band, the first artist, so the Artists page lists that group's songs for
        // the second column of expected.
        Screens.rows(list(ARTISTS)).get(0).performClick();
        // One row per sort code: the Songs page read through shown[code], then the opened Aurora
        // Band group. Both of the group's songs share one artist, so codes 2 and 3 keep the order
        // left by the code before them; code 2 follows code 1, so it stays Night Drive, First
        // Light.
        String[][] expected = {
                {"[Blue Hour, First Light, Night Drive]", "[First Light, Night Drive]"},
                {"[Night Drive, First Light, Blue Hour]", "[Night Drive, First Light]"},
                {"[Aurora Band, Aurora Band, Cool Trio]", "[Night Drive, First Light]"},
                {"[Cool Trio, Aurora Band, Aurora Band]", "[Night Drive, First Light]"},
                {"[00:08, 00:12, 00:20]", "[First Light, Night Drive]"},
                {"[00:20, 00:12, 00:08]", "[Night Drive, First Light]"}};
        int[] shown = {R.id.songName, R.id.songName, R.id.artist, R.id.artist, R.id.length, R.id.length};
        // Starts at 1 so that each pass changes the stored order; code 0 is checked last to prove
        // that the order can go back to the launch order.
        for (int code = 1; code < 6; code++) {
            sortBy(code);
            assertEquals(code, SharedHelper.getSharedPreferences().getSort());
            assertEquals("code " + code, expected[code][0], column(SONGS, shown[code]).toString());
            assertEquals("code " + code, expected[code][1], column(ARTISTS, R.id.songName).toString());
        }
        // A negative code clicks no item, so OK confirms whatever is checked, which is 5, left by
        // the last pass of the loop.
        sortBy(-1); // OK keeps the checked order
        assertEquals(5, SharedHelper.getSharedPreferences().getSort());
        assertEquals(expected[5][0], column(SONGS, R.id.length).toString());
        sortBy(0);
        assertEquals(expected[0][0], column(SONGS, R.id.songName).toString());
        assertEquals(expected[0][1], column(ARTISTS, R.id.songName).toString());
    }

    @Test
    public void searchListsTitleMatchesIgnoringCase() throws Exception {
        main = Screens.launch(false);
        // Mixed case proves that the title match ignores case.
        search("hOUR");
        // Submitting a search moves the pager to the Search page.
        assertEquals(SEARCH, pager().getCurrentItem());
        assertEquals("[Blue Hour]", column(SEARCH, R.id.songName).toString());
    }

    @Test
    public void searchMatchesArtistsAndTellsWhenNothingMatches() throws Exception {
        main = Screens.launch(false);
        // No title contains this text, so both songs can only match through their artist.
        search("aurora BAND");
        assertEquals("[First Light, Night Drive]", column(SEARCH, R.id.songName).toString());
        search("zzz");
        String nothing = main.getString(R.string.searchErrorFiles);
        assertEquals(nothing, ShadowToast.getTextOfLatestToast());
        // With no match, the list is hidden and the noSongs view shows the same message as the
        // toast.
        assertEquals(View.GONE, list(SEARCH).getVisibility());
        assertEquals(View.VISIBLE, page(SEARCH).findViewById(R.id.noSongs).getVisibility());
        assertEquals(nothing, ((TextView) page(SEARCH).findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void groupPagesCountSongsAndOpenAGroupUntilBack() throws Exception {
        main = Screens.launch(false);
        tab(ALBUMS);
        assertEquals("[Dawn, Dusk, Evenings]", column(ALBUMS, R.id.name).toString());
        tab(FOLDERS);
        assertEquals("[Jazz, Rock]", column(FOLDERS, R.id.name).toString());
        // The count text is "N Songs" even when N is 1.
        assertEquals("[1 Songs, 2 Songs]", column(FOLDERS, R.id.count).toString());
        tab(ARTISTS);
        assertEquals("[Aurora Band, Cool Trio]", column(ARTISTS, R.id.name).toString());
        assertEquals("[2 Songs, 1 Songs]", column(ARTISTS, R.id.count).toString());
        // Row 1 is Cool Trio; opening it puts the artist's name in the action bar.
        Screens.rows(list(ARTISTS)).get(1).performClick();
        assertEquals("Cool Trio", main.getSupportActionBar().getTitle());
        assertEquals("[Blue Hour]", column(ARTISTS, R.id.songName).toString());
        // Back closes the open group and puts the My Music title back.
        main.onBackPressed();
        Screens.idle();
        assertEquals(main.getString(R.string.my_music), main.getSupportActionBar().getTitle());
        assertEquals("[Aurora Band, Cool Trio]", column(ARTISTS, R.id.name).toString());
    }

    /** The player's artist of a song whose folder is hidden opens an empty group; back lists the groups. */
    @Test
    public void backFromAnEmptyGroupListsTheGroups() throws Exception {
        main = Screens.launch(false);
        // Plays Blue Hour, the only song of Cool Trio and of the Jazz folder.
        Screens.rows(list(SONGS)).get(0).performClick();
        Screens.settle();
        tab(FOLDERS);
        // Folder row 0 is Jazz, so hiding it removes the song that is still playing from every
        // page.
        Screens.rows(list(FOLDERS)).get(0).findViewById(R.id.hide).performClick();
        Screens.idle();
        // The player's artist item opens Cool Trio, whose only song is now hidden, so the group
        // opens empty.
        PlayerMenuTest.menu(PlaybackTest.openPlayer(main), R.id.toArtist);
        Screens.frames(main);
        assertEquals("Cool Trio", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, page(ARTISTS).findViewById(R.id.noSongs).getVisibility());
        main.onBackPressed();
        Screens.idle();
        assertEquals(View.GONE, page(ARTISTS).findViewById(R.id.noSongs).getVisibility());
        // Only Aurora Band is left, because Cool Trio's only song sits in the hidden folder.
        assertEquals("[Aurora Band]", column(ARTISTS, R.id.name).toString());
    }

    @Test
    public void hiddenFolderLeavesEveryPageAndStaysHiddenAfterARescan() throws Exception {
        main = Screens.launch(false);
        tab(FOLDERS);
        // Hides Jazz, the first folder row.
        Screens.rows(list(FOLDERS)).get(0).findViewById(R.id.hide).performClick();
        Screens.idle();
        assertHidden();
        // A rescan must not bring the hidden folder back.
        pull(FOLDERS);
        assertHidden();
    }

    @Test
    public void sortingKeepsAHiddenFolderHidden() throws Exception {
        main = Screens.launch(false);
        tab(FOLDERS);
        Screens.rows(list(FOLDERS)).get(0).findViewById(R.id.hide).performClick();
        // Code 1 orders by title descending; Blue Hour must stay out of the list.
        sortBy(1);
        assertEquals("[Night Drive, First Light]", column(SONGS, R.id.songName).toString());
    }

    @Test
    public void longPressSelectsAndPlayPlaysTheSelectionFromItsFirstSong() throws Exception {
        main = Screens.launch(false);
        List<View> rows = Screens.rows(list(SONGS));
        // A long press on Night Drive starts selection mode, which swaps the toolbar items: play
        // and playlist are shown, delete is not.
        rows.get(2).performLongClick();
        Screens.idle();
        assertTrue(menu(R.id.play).isVisible());
        assertTrue(menu(R.id.playlist).isVisible());
        assertFalse(menu(R.id.delete).isVisible());
        // A tap during selection adds Blue Hour to it. Blue Hour is selected second but is first
        // on the list, and it is the song that plays.
        rows.get(0).performClick();
        main.onOptionsItemSelected(menu(R.id.play));
        Screens.idle();
        MediaPlayerService service = JustMusicApplication.getSevice();
        assertEquals("Blue Hour", service.getCurrentSound().getTitle());
        assertTrue(service.isPlaying());
        // The sort item is back once playing ends selection mode.
        assertNotNull(menu(R.id.sort));
    }

    @Test
    public void aHeldPressKeepsTheSongSelected() throws Exception {
        main = Screens.launch(false);
        // PlaylistsTest.hold gives the row a held press, which must select it just as a long click
        // does.
        PlaylistsTest.hold(Screens.rows(list(SONGS)).get(1));
        assertTrue(menu(R.id.play).isVisible());
    }

    @Test
    public void selectionEndsWhenEmptiedAndAddsToAPlaylistThroughTheDialog() throws Exception {
        main = Screens.launch(false);
        // Selects row 1, then taps the same row to deselect it. The selection is then empty, which
        // ends selection mode and brings back the sort item.
        Screens.rows(list(SONGS)).get(1).performLongClick();
        Screens.settle();
        Screens.rows(list(SONGS)).get(1).performClick();
        Screens.settle();
        assertNotNull(menu(R.id.sort));
        Screens.rows(list(SONGS)).get(1).performLongClick();
        Screens.idle();
        main.onOptionsItemSelected(menu(R.id.playlist));
        assertAddDialog();
    }

    @Test
    public void songRowMenuPlaysStopsSharesAndCopies() throws Exception {
        main = Screens.launch(false);
        // The play item's title follows the row: Play for an idle song, Stop for the playing one,
        // and still Play on the other rows.
        assertEquals("Play", popupTitle(0, R.id.play));
        choose(0, R.id.play);
        MediaPlayerService service = JustMusicApplication.getSevice();
        assertEquals("Blue Hour", service.getCurrentSound().getTitle());
        assertTrue(service.isPlaying());
        assertEquals("Stop", popupTitle(0, R.id.play));
        assertEquals("Play", popupTitle(1, R.id.play));
        choose(0, R.id.play);
        assertFalse(service.isPlaying());

        String link = main.getString(R.string.market_link);
        choose(0, R.id.share);
        // The share text is the listen string, " Artist - Title", the app string, a newline and
        // the store link.
        assertEquals(main.getString(R.string.listen) + " Cool Trio - Blue Hour" + main.getString(R.string.inJsutMusic) + "\n" + link, sharedText());
        choose(0, R.id.sharePlayer);
        assertEquals(main.getString(R.string.shareText) + "\n" + link, sharedText());
        choose(0, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text uses " | " between the song and the app name, then the link.
        assertEquals("Cool Trio - Blue Hour | Vortex Music - " + link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        choose(0, R.id.playlist);
        assertAddDialog();
    }

    /**
     * The pages as they look with Jazz hidden: Blue Hour, Cool Trio, the Evenings album and the
     * Jazz folder are all gone.
     */
    private void assertHidden() {
        assertEquals("[First Light, Night Drive]", column(SONGS, R.id.songName).toString());
        assertEquals("[Aurora Band]", column(ARTISTS, R.id.name).toString());
        assertEquals("[Dawn, Dusk]", column(ALBUMS, R.id.name).toString());
        assertEquals("[Rock]", column(FOLDERS, R.id.name).toString());
    }

    private void assertAddDialog() {
        // The add-to-playlist dialog has to be the most recent dialog, and still showing.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.addPlaylist), dialog.getTitleView().getText().toString());
    }

    private String sharedText() {
        // Sharing starts a chooser that wraps the send intent; getNextStartedActivity uses up that
        // intent, so the next call reads the next share.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static File copy(String name, File to) throws Exception {
        // Creates the subfolder, such as Jazz, whose name then becomes the song's folder group.
        to.getParentFile().mkdirs();
        // Files.copy throws if the target exists, so each target name may be used only once per
        // folder.
        Files.copy(new File(MUSIC, name).toPath(), to.toPath());
        return to;
    }

    private android.support.v4.view.ViewPager pager() {
        return (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
    }

    /** The view of a My Music page, as the pager adapter tagged it. */
    private View page(int position) {
        MyMusicFragment myMusic = Screens.fragment(main, MyMusicFragment.class);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". The
        // tag is missing until the page has been created, so the lookup returns null and getView
        // fails with a NullPointerException.
        return myMusic.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private RecyclerView list(int position) {
        return (RecyclerView) page(position).findViewById(R.id.downloadedRecyclerView);
    }

    private List<String> column(int position, int id) {
        List<String> texts = new ArrayList<>();
        // Reads the view with the given id from each row, in the order Screens.rows returns them.
        for (View row : Screens.rows(list(position))) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void tab(int position) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        Screens.settle();
    }

    /** What the page's pull-to-refresh gesture calls once the spinner is let go. */
    private void pull(int position) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling onRefresh
        // on it skips the drag gesture. The lookup depends on the support library's field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(position).findViewById(R.id.layout))).onRefresh();
        Screens.settle();
    }

    private MenuItem menu(int id) {
        return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(id);
    }

    /** Chooses an order in the Sort dialog (none if code is negative) and confirms. */
    private void sortBy(int code) {
        MenuItem sort = menu(R.id.sort);
        assertTrue(sort.isVisible());
        main.onOptionsItemSelected(sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must offer exactly the six sort codes used by the tests.
        assertEquals(6, dialog.getListView().getCount());
        if (code >= 0) {
            // Clicks the row at position code, passing code as its id as well.
            dialog.getListView().performItemClick(null, code, code);
        }
        // Only the positive button applies the checked order.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private void search(String query) {
        MenuItem item = menu(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        Screens.settle();
    }

    /** Opens the popup menu of a Songs row and finds the item with the given id in its list. */
    private int popup(int row, int id) {
        // The row's popup button opens a popup window whose list items are MenuItems. The item is
        // found by id because its position in the list can vary.
        Screens.rows(list(SONGS)).get(row).findViewById(R.id.popup).performClick();
        for (int i = 0; i < popupList().getAdapter().getCount(); i++) {
            if (((MenuItem) popupList().getAdapter().getItem(i)).getItemId() == id) {
                return i;
            }
        }
        // Fails the test when the row's popup has no item with this id.
        throw new AssertionError("no popup item " + id);
    }

    private ListView popupList() {
        // The newest popup window on the application's shadow, whose content view is the list of
        // items.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private CharSequence popupTitle(int row, int id) {
        int item = popup(row, id);
        return ((MenuItem) popupList().getAdapter().getItem(item)).getTitle();
    }

    private void choose(int row, int id) {
        int item = popup(row, id);
        // Clicks the list position found by popup(), then lets the chosen action run.
        popupList().performItemClick(null, item, 0);
        Screens.settle();
    }
}
