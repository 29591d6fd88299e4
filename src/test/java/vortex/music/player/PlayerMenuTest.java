/*
 * Robolectric tests that drive the toolbar menu on the player page for the playing song and check
 * what each item leaves behind. The items covered are the details dialog, the tag editor, ringtone
 * and contact ringtone, share, and go to artist or album. Each test first calls PlaybackTest's
 * play and openPlayer to reach the page. The static menu and choose helpers then tap a toolbar
 * item and an entry of the list dialog it opens. Contacts stands in for the device's contacts
 * provider, and a test must register it under the contacts authority before the app queries it.
 */
package vortex.music.player;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.fragments.ArtistAlbumFolderFragment;
import vortex.music.player.fragments.MyMusicFragment;
import vortex.music.player.widgets.SlidingLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vortex.music.player.PlaybackTest.bar;
import static vortex.music.player.PlaybackTest.openPlayer;
import static vortex.music.player.PlaybackTest.play;
import static vortex.music.player.PlaybackTest.text;

/** The player page's menu for a song on the device (First Light unless said otherwise). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PlayerMenuTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Chooses an item of the player page's toolbar menu, as a tap on it does. */
    static void menu(View page, int id) {
        // The item must be visible; if the toolbar has no item with this id, findItem returns null
        // and the next line throws instead of failing an assertion.
        Menu menu = ((Toolbar) page.findViewById(R.id.my_awesome_toolbar)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        // This runs the item's action directly, without drawing or touching the toolbar.
        menu.performIdentifierAction(id, 0);
        Screens.idle();
    }

    /** Taps an entry of the list dialog that is showing. */
    static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds the row the click is given. Position is passed as both the position and
        // the id, so the dialog's listener sees the same number twice.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screens.idle();
    }

    static String song() {
        // This is the absolute path the app is expected to report and store for First Light, as
        // used by the details, ringtone and contact checks.
        return new File(HostApplication.folder, "Rock/first_light.mp3").getAbsolutePath();
    }

    @Test
    public void detailsShowTheSongsTagsAndFormat() throws Exception {
        MainActivity main = play(1);
        menu(openPlayer(main), R.id.details);
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.path).getRootView();
        // Each expected text lines up by index with the view id at the same index in ids, so both
        // arrays must change together.
        String[] expected = {song(), "First Light", "Aurora Band", "Dawn", "00:08", "1", "2001", "8 kbps", "16000 Hz", "1"};
        int[] ids = {R.id.path, R.id.title, R.id.artist, R.id.album, R.id.duration, R.id.trackN, R.id.year, R.id.bitrate, R.id.frequency, R.id.channelCount};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(details, ids[i]));
        }
    }

    @Test
    public void pagesRebuiltFromTheSavedStateStillSwitchPages() throws Exception {
        // This checks that the pager still answers the page switch from a menu after the activity
        // has been rebuilt from a saved Bundle, not created fresh.
        MainActivity main = play(1);
        // The system ends the activity in the background and builds it again from its saved state.
        Bundle state = new Bundle();
        // The lifecycle must run in this order: pause, then saveInstanceState, then stop and
        // destroy, so the Bundle holds what the system would keep.
        Screens.controller(main).pause().saveInstanceState(state).stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        // The player item is tapped from the equalizer's toolbar, and the pager is expected to
        // land on page 0.
        menu(EqualizerTest.openEqualizer(again), R.id.player);
        assertEquals(0, ((ViewPager) again.findViewById(R.id.musicPager)).getCurrentItem());
    }

    @Test
    public void tagEditorSavesIntoTheFileAndShowsTheNewNamesOrCancels() throws Exception {
        File dir = temp.newFolder("music");
        // Files.walk lists each directory before its contents. The root relativizes to an empty
        // path and resolves to dir itself, which already exists and is skipped. Each subfolder is
        // copied as an empty directory before its files, so every file's parent exists by the time
        // it is copied. Tags are then written to these copies only.
        try (Stream<Path> files = Files.walk(HostApplication.folder.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(HostApplication.folder.toPath().relativize(from).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(from, to);
                }
            }
        }
        MainActivity main = Screens.launch(dir);
        // Row 1 of the Songs list is First Light; playing it lets the player page, the bar and the
        // list all show the edited names.
        Screens.rows(Screens.songsList(main)).get(1).performClick();
        Screens.settle();
        View page = openPlayer(main);
        File file = new File(dir, "Rock/first_light.mp3");

        menu(page, R.id.tagEditor);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dawn", ((EditText) editor.findViewById(R.id.album)).getText().toString());
        ((EditText) editor.findViewById(R.id.title)).setText("Cancelled");
        // Cancel must leave the file untouched, so the title read back from disk is still the old
        // one.
        editor.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertEquals("First Light", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));

        menu(page, R.id.tagEditor);
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] values = {"Morning Light", "Sun Band", "Noon", "2010", "4"};
        int[] ids = {R.id.title, R.id.artist, R.id.album, R.id.year, R.id.trackN};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) editor.findViewById(ids[i])).setText(values[i]);
        }
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save is checked in two places: the tags read back from the file, and every place the
        // app shows the song's names.
        Screens.settle();
        Tag tag = AudioFileIO.read(file).getTag();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.YEAR, FieldKey.TRACK};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], tag.getFirst(keys[i]));
        }
        assertEquals("Morning Light", text(bar(main), R.id.nameSong));
        assertEquals("Sun Band", text(bar(main), R.id.artistSong));
        assertEquals("Morning Light", text(page, R.id.title));
        boolean listed = false;
        // Any row may match; the loop only requires that one row shows both the new title and the
        // new artist.
        for (View row : Screens.rows(Screens.songsList(main))) {
            listed |= text(row, R.id.songName).equals("Morning Light") && text(row, R.id.artist).equals("Sun Band");
        }
        assertTrue(listed);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmMakesTheSongTheDefault() throws Exception {
        MainActivity main = play(1);
        View page = openPlayer(main);
        // Entry 1 of this list is the contact ringtone, tested separately. Entries 0, 2 and 3 map
        // by index to the three RingtoneManager types in types.
        int[] entries = {0, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            menu(page, R.id.ringtone);
            choose(entries[i]);
            assertEquals("Done", ShadowToast.getTextOfLatestToast());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(main, types[i]);
            // The default URI must point at a media row whose DATA column is the song's path and
            // whose TITLE is its title.
            try (Cursor row = main.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(song(), row.getString(0));
                assertEquals("First Light", row.getString(1));
            }
        }
    }

    /** The device's contacts, as far as the contact ringtone uses them: one contact, Ann (id 7). */
    public static class Contacts extends ContentProvider {
        static ContentValues updated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs exactly as many values as there are columns. Any query
            // whose projection is not three columns wide throws, and the three values fill the
            // columns in projection order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7, "Ann", 1});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = values;
            // The values are stored whatever the URI is, but only contact 7 counts as one updated
            // row; any other URI reports 0.
            return uri.equals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactRingtoneSetsThePickedContactsRingtone() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registering the provider under the contacts authority makes the app's queries and
        // updates on contacts go to Contacts above.
        Robolectric.buildContentProvider(Contacts.class).create(info);
        MainActivity main = play(1);
        View page = openPlayer(main);
        // Toasts and the stored values are cleared each round, so the second round cannot pass on
        // what the first left behind.
        for (int i = 0; i < 2; i++) { // a second time in the same session too
            ShadowToast.reset();
            Contacts.updated = null;
            menu(page, R.id.ringtone);
            choose(1);
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.intent.getType());
            // This answers the pick as if contact 7 had been chosen. The app is expected to write
            // the song's path as that contact's custom ringtone and then name the contact in a
            // toast.
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
            assertEquals(song(), Contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
            assertEquals("Ringtone assigned to: Ann", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheSongOrThePlayerOrCopiesTheName() throws Exception {
        MainActivity main = play(1);
        View page = openPlayer(main);
        // These texts line up with share entries 0 and 1. Only the start of EXTRA_TEXT is
        // compared, so anything the app adds after it is allowed.
        String[] texts = {main.getString(R.string.listen) + " Aurora Band - First Light " + main.getString(R.string.inJsutMusic),
                main.getString(R.string.shareText) + "\n" + main.getString(R.string.market_link)};
        for (int i = 0; i < 2; i++) {
            menu(page, R.id.share);
            choose(i);
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(texts[i]));
        }
        menu(page, R.id.share);
        // Entry 2 sends nothing. It puts the artist, title and store link on the clipboard and
        // shows the copied toast.
        choose(2);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Aurora Band - First Light | Vortex Music - " + main.getString(R.string.market_link),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToArtistAndAlbumCloseThePanelAndOpenTheirSongs() throws Exception {
        MainActivity main = play(1);
        int[] items = {R.id.toArtist, R.id.toAlbum};
        String[] names = {"Aurora Band", "Dawn"};
        // pages holds the My Music tab expected for each item, and songs holds how many songs the
        // group lists. Aurora Band has two device songs and the album Dawn has one.
        int[] pages = {2, 3};
        int[] songs = {2, 1};
        for (int i = 0; i < 2; i++) {
            menu(openPlayer(main), items[i]);
            // The panel is expected to end up collapsed after the menu item has been handled.
            Screens.frames(main);
            assertEquals(SlidingLayout.PanelState.COLLAPSED, ((SlidingLayout) bar(main)).getPanelState());
            MyMusicFragment myMusic = Screens.fragment(main, MyMusicFragment.class);
            assertEquals(pages[i], ((ViewPager) myMusic.getView().findViewById(R.id.pager)).getCurrentItem());
            assertEquals(names[i], main.getSupportActionBar().getTitle());
            // The group fragment is read from My Music's field named artist or album, whichever
            // matches the tapped item.
            ArtistAlbumFolderFragment group = ReflectionHelpers.getField(myMusic, i == 0 ? "artist" : "album");
            RecyclerView list = (RecyclerView) group.getView().findViewById(R.id.downloadedRecyclerView);
            assertEquals(songs[i], list.getAdapter().getItemCount());
            // The list must hold the group's songs and not the list of artists.
            assertFalse(list.getAdapter() instanceof vortex.music.player.adapters.ArtistAdapter);
        }
    }
}
