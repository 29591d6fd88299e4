/*
 * Robolectric tests that run the Playlists page against the app's real database, reaching it by
 * the drawer and driving dialogs, popup menus, selection mode and the player's star button. A test
 * sets up its data through the DAOs with playlist, then checks both what the page shows and what
 * playlistRows or getAllPlaylists read back from storage. Most helpers first let pending work run,
 * through Screens.idle or settle, and then act on the latest dialog, popup window or toolbar menu.
 * They therefore depend on the order the app opens these, and each one acts on whatever was opened
 * last. Cover tests make real PNG bytes with png and poll with coverColor until the image loader
 * has put a bitmap in the row.
 */
package vortex.music.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Playlist;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.mediaplayer.MusicPlayerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Playlists page (drawer row 2) on the real database: create, add songs, open, remove songs,
 * edit and delete playlists. Songs page rows: 0 Blue Hour, 1 First Light, 2 Night Drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PlaylistsTest {

    @Test
    public void createsAPlaylistFromTheAddButton() throws Exception {
        MainActivity main = Screens.launch(false);
        View page = drawer(main, 2);
        // A positive tap with an empty name must show the empty-name toast and keep the dialog
        // open. Only a named playlist is saved and listed.
        page.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = dialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.emptyName), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        name(dialog).setText("Road");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[Road]", names(page).toString());
    }

    @Test
    public void addsASongFromItsMenuToANewThenAnExistingPlaylist() throws Exception {
        MainActivity main = Screens.launch(false);
        songMenu(main, 1, "Add to playlist");
        MaterialDialog dialog = dialog();
        // With no playlists, the add dialog shows the no-playlists text and hides the spinner, so
        // the neutral button, which opens the create dialog, is the only way forward.
        assertEquals(main.getString(R.string.noPlaylists), ((TextView) dialog.getCustomView().findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, dialog.getCustomView().findViewById(R.id.spinnerLayout).getVisibility());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog create = dialog();
        create.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.emptyName), ShadowToast.getTextOfLatestToast());
        name(create).setText("Road");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(create.isShowing());
        // Creating a playlist from here also adds the song whose menu opened the dialog.
        assertEquals("Song added to the playlist", ShadowToast.getTextOfLatestToast());

        songMenu(main, 0, "Add to playlist");
        dialog = dialog();
        // The spinner picks the only playlist, Road, by itself, so positive adds Blue Hour to it.
        assertEquals("Road", ((Spinner) dialog.getCustomView().findViewById(R.id.spinner2)).getSelectedItem());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Song added to the playlist", ShadowToast.getTextOfLatestToast());
        songMenu(main, 1, "Add to playlist");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("This song is already in the playlist", ShadowToast.getTextOfLatestToast());
        // Songs are listed in the order they were added, and the rejected second First Light is
        // not stored twice.
        assertEquals("[First Light, Blue Hour]", titles(playlistRows("Road")).toString());
    }

    @Test
    public void cancelGoesBackToTheAddDialogFromCreateOnlyAndDropsAPickedCover() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road");
        playlist("Trip");
        songMenu(main, 1, "Add to playlist");
        MaterialDialog add = dialog();
        add.getActionButton(DialogAction.NEUTRAL).performClick();
        // Cancelling the create dialog must bring back the add dialog it came from.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(add.isShowing());
        add.getActionButton(DialogAction.NEGATIVE).performClick();
        View page = drawer(main, 2);
        // Cancelling an edit dialog on the Playlists page must not reopen the add dialog closed
        // just before. The add dialog is checked as still closed after this.
        edit(page, 0).getActionButton(DialogAction.NEGATIVE).performClick();
        Screens.idle();
        assertFalse(add.isShowing());

        // A cover picked in a dialog closed with Back is not saved with another playlist.
        MaterialDialog edit = edit(page, 0);
        edit.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picked image is answered to the chooser's request. edit.cancel then closes the
        // dialog as Back does, so the positive button never runs for row 0.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        edit.cancel();
        edit = edit(page, 1);
        name(edit).setText("Trip 2");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // Index 1 is Trip, the second playlist created. Its saved cover must stay empty, not take
        // the image picked for Road.
        assertEquals("", HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists().get(1).getCover());
    }

    @Test
    public void addsASelectionAndThePlayingSong() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road", "Night Drive");
        List<View> rows = rows(Screens.songsList(main));
        // A long press starts selection with Blue Hour. A plain tap while selecting adds Night
        // Drive, and the toolbar's playlist action then adds both.
        rows.get(0).performLongClick();
        rows.get(2).performClick();
        toolbarItem(main, R.id.playlist);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // One toast a song, the last for Night Drive, which the playlist already held.
        assertEquals("\"Aurora Band - Night Drive\" is already in the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals("[Night Drive, Blue Hour]", titles(playlistRows("Road")).toString());
        // The delete item is gone from the toolbar menu, which shows selection mode has ended
        // after the add.
        assertNull(toolbarMenu(main).findItem(R.id.delete));

        rows(Screens.songsList(main)).get(1).performClick();
        Screens.settle();
        // The star on the player adds the playing song, First Light, to the playlist the dialog
        // picks.
        main.findViewById(R.id.star).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Song added to the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals("[Night Drive, Blue Hour, First Light]", titles(playlistRows("Road")).toString());
    }

    @Test
    public void opensAPlaylistPlaysItsSongsAndGoesBack() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Empty");
        playlist("Road", "First Light", "Night Drive");
        View page = drawer(main, 2);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        // Rows follow creation order: 0 is Empty and 1 is Road. The same RecyclerView that lists
        // playlists then lists the opened playlist's songs.
        rows(list).get(0).performClick();
        assertEquals("Empty", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noSongs).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        main.onBackPressed();

        rows(list).get(1).performClick();
        assertEquals("Road", main.getSupportActionBar().getTitle());
        assertEquals("[First Light, Night Drive]", songTitles(list).toString());
        // Row 1 of the open playlist is Night Drive, and tapping it must start playback of that
        // song.
        rows(list).get(1).performClick();
        Screens.settle();
        assertTrue(JustMusicApplication.getSevice().isPlaying());
        assertEquals("Night Drive", JustMusicApplication.getSevice().getCurrentSound().getTitle());

        // Back from an open playlist restores the page title, the playlist rows and the add
        // button.
        main.onBackPressed();
        Screens.settle();
        assertEquals(main.getString(R.string.playlist), main.getSupportActionBar().getTitle());
        assertEquals("[Empty, Road]", names(page).toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void anOpenEmptyPlaylistShowsTheSongAddedToIt() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Empty");
        // Row 0 of the Songs list is Blue Hour, which becomes the playing song the star adds.
        rows(Screens.songsList(main)).get(0).performClick();
        Screens.settle();
        View page = drawer(main, 2);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        rows(list).get(0).performClick();
        main.findViewById(R.id.star).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // What the tag editor calls once it has saved the playing song's tags.
        JustMusicApplication.getSevice().metadataUpdated("Blue Hour", "Cool Trio");
        Screens.settle();
        // The open playlist was empty, so the no-songs text has to go and the added song has to
        // appear once the metadata update has been handled.
        assertEquals(View.GONE, page.findViewById(R.id.noSongs).getVisibility());
        assertEquals("[Blue Hour]", songTitles(list).toString());
    }

    @Test
    public void removesSongsFromAPlaylist() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road", "Blue Hour", "First Light", "Night Drive");
        View page = drawer(main, 2);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        rows(list).get(0).performClick();
        // Row 1 is First Light. Its popup's Delete asks for confirmation before the song is
        // removed.
        rows(list).get(1).findViewById(R.id.popup).performClick();
        popupItem("Delete");
        confirm();
        assertEquals("[Blue Hour, Night Drive]", songTitles(list).toString());

        // A long press selects Blue Hour and a tap adds Night Drive; the toolbar delete then
        // empties the playlist, both in storage and on screen.
        rows(list).get(0).performLongClick();
        rows(list).get(1).performClick();
        toolbarItem(main, R.id.delete);
        assertEquals("[]", titles(playlistRows("Road")).toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noSongs).getVisibility());
    }

    @Test
    public void aHeldPressSelectsAPlaylistSong() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road", "Blue Hour", "First Light");
        RecyclerView list = (RecyclerView) drawer(main, 2).findViewById(R.id.playlistRecyclerView);
        rows(list).get(0).performClick();
        // Unlike performLongClick, hold sends real touch events, so this checks that the row's own
        // touch handling starts selection.
        hold(rows(list).get(1));
        toolbarItem(main, R.id.delete);
        assertEquals("[Blue Hour]", titles(playlistRows("Road")).toString());
    }

    @Test
    public void editsANameAndACoverLink() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road");
        View page = drawer(main, 2);
        MaterialDialog edit = edit(page, 0);
        EditText link = (EditText) edit.getCustomView().findViewById(R.id.filePath);
        name(edit).setText("");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.emptyName), ShadowToast.getTextOfLatestToast());
        name(edit).setText("Trip");
        // Too short, then the wrong ending: the dialog stays and nothing is stored.
        for (String wrong : new String[]{".png", "cover.gif"}) {
            ShadowToast.reset();
            link.setText(wrong);
            edit.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(main.getString(R.string.wrong_link), ShadowToast.getTextOfLatestToast());
            assertTrue(edit.isShowing());
        }
        assertEquals("[Road]", names(page).toString());
        File blue = pngFile(main, Color.BLUE);
        // A file link ending in .png is accepted. The name and cover are saved together and the
        // row's cover shows the file's colour.
        link.setText("file://" + blue.getPath());
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isShowing());
        assertEquals("[Trip]", names(page).toString());
        assertEquals(Color.BLUE, coverColor(page, 0));
    }

    @Test
    public void picksACoverWithOpenForThatPlaylistOnly() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road");
        playlist("Trip");
        View page = drawer(main, 2);
        MaterialDialog edit = edit(page, 0);
        edit.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser started for a result wraps the gallery pick intent as its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery hands back one of its images.
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns these red PNG bytes for the picked URI, so the image loader
        // has something to draw.
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png(Color.RED)));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        EditText path = (EditText) edit.getCustomView().findViewById(R.id.filePath);
        // The link field shows only the path part of the picked content URI, and that path is what
        // gets stored as the cover.
        assertEquals("/external/images/media/7", path.getText().toString());
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, coverColor(page, 0));

        // Renaming the other playlist later leaves its cover alone.
        edit = edit(page, 1);
        name(edit).setText("Trip 2");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        List<Playlist> stored = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
        assertEquals("/external/images/media/7", stored.get(0).getCover());
        assertEquals("Trip 2", stored.get(1).getName());
        // Road keeps the picked path and Trip's cover stays empty after Trip is renamed.
        assertEquals("", stored.get(1).getCover());
    }

    @Test
    public void showsAPickedFileCoverOnItsOwnRowOnly() throws Exception {
        MainActivity main = Screens.launch(false);
        // Twenty-one playlists are more than the grid shows at once, so scrolling brings reused
        // row views into play.
        for (int i = 0; i < 21; i++) {
            HelperFactory.getHelper().getPlaylistDAO().create(new Playlist("P" + i, "", ""));
        }
        View page = drawer(main, 2);
        MaterialDialog edit = edit(page, 0);
        edit.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        File blue = pngFile(main, Color.BLUE);
        // A file URI is answered here instead of a content URI, so the cover is loaded from the
        // PNG file in the cache folder.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Color.BLUE, coverColor(page, 0));
        // Rows scrolled into view reuse the rows scrolled out; those of playlists without a cover
        // show none.
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        for (int step = 0; step < 10; step++) {
            // Ten steps of 150 pixels each. After every step, each visible row is checked again.
            list.scrollBy(0, 150);
            for (View row : rows(list)) {
                String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
                Drawable cover = ((ImageView) row.findViewById(R.id.cover)).getDrawable();
                // Only P0's row may hold a drawable from the image loader. A reused row of any
                // other playlist must not keep P0's image, and the failure message names the row
                // that broke the rule.
                assertTrue(name, name.equals("P0") || !cover.getClass().getName().startsWith("com.squareup.picasso"));
            }
        }
    }

    @Test
    public void deletesAPlaylistAndOnlyItsSongs() throws Exception {
        MainActivity main = Screens.launch(false);
        playlist("Road", "Blue Hour", "First Light");
        playlist("Trip", "Blue Hour");
        // Blue Hour is played first so it is also in the recently played list. Deleting Road must
        // leave that entry and Trip's copy of the song.
        rows(Screens.songsList(main)).get(0).performClick();
        Screens.settle();
        View page = drawer(main, 2);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        // A long press on a playlist row asks to delete that playlist, and confirm accepts it.
        rows(list).get(0).performLongClick();
        confirm();
        assertEquals("[Trip]", names(page).toString());
        assertEquals("[]", titles(playlistRows("Road")).toString());
        assertEquals("[Blue Hour]", titles(playlistRows("Trip")).toString());
        assertEquals("[Blue Hour]", titles(HelperFactory.getHelper().getSoundDao().getRecentlySounds()).toString());

        // Trip, now row 0, is deleted from its popup menu instead. With no playlists left, the
        // list hides and the empty text shows.
        rows(list).get(0).findViewById(R.id.playlistPopup).performClick();
        popupItem("Delete");
        confirm();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textView4).getVisibility());
        // Exactly one Sound row is left in the table once both playlists and their songs are
        // deleted.
        assertEquals(1, HelperFactory.getHelper().getSoundDao().queryForAll().size());
    }

    /** Stores a playlist holding the device's songs of the given titles, in scan order. */
    static void playlist(String name, String... titles) throws Exception {
        Playlist playlist = new Playlist(name, "", "");
        // The playlist's id is read only after create, and that is the id each song row is linked
        // by, so the order here matters.
        HelperFactory.getHelper().getPlaylistDAO().create(playlist);
        // Rows follow the order of the device scan, not the order of titles. Each match is stored
        // as a new Sound copy with the playlist id set, and titles with no matching song are
        // skipped without error.
        for (Sound song : MusicPlayerHelper.getSoundFiles()) {
            if (Arrays.asList(titles).contains(song.getTitle())) {
                Sound row = new Sound(song.getArtist(), song.getTitle(), song.getAlbum(), song.getDuration(), song.getUrl());
                row.setIdPlaylist(playlist.getId());
                HelperFactory.getHelper().getSoundDao().create(row);
            }
        }
    }

    static List<Sound> playlistRows(String name) throws Exception {
        // Returns the songs of the first playlist with this exact name, or an empty list when no
        // playlist has it.
        for (Playlist playlist : HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists()) {
            if (playlist.getName().equals(name)) {
                return playlist.getSounds();
            }
        }
        return new ArrayList<>();
    }

    static MaterialDialog edit(View page, int row) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        // Each playlist row has its own popup button, and its Edit item opens the edit dialog this
        // returns.
        rows(list).get(row).findViewById(R.id.playlistPopup).performClick();
        popupItem("Edit");
        return dialog();
    }

    /** The rows a list shows once it has been laid out. */
    static List<View> rows(RecyclerView list) {
        Screens.settle();
        return Screens.rows(list);
    }

    /** Holds a finger on a row until the long press fires, then lifts it. */
    static void hold(View row) {
        ViewGroup list = (ViewGroup) row.getParent();
        // The touch lands 5 pixels inside the row's top-left corner, given in the parent's
        // coordinates, since the events go to the parent.
        float x = row.getX() + 5, y = row.getY() + 5;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Main-looper tasks run one at a time until the clock passes the long-press timeout, so
        // the posted long-press check fires while the finger is still down.
        while (SystemClock.uptimeMillis() < down + ViewConfiguration.getLongPressTimeout()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // ACTION_UP keeps the same down time, so it ends this same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle();
    }

    static MaterialDialog dialog() {
        Screens.idle();
        // The cast fails if the latest dialog is not a MaterialDialog, for example a confirmation
        // AlertDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    static EditText name(MaterialDialog dialog) {
        return (EditText) dialog.getCustomView().findViewById(R.id.name);
    }

    /** Taps a drawer row (ListView position, header at 0) and returns the page it opens. */
    static View drawer(MainActivity main, int row) {
        ListView navigation = (ListView) main.findViewById(R.id.navigation);
        // The click passes no row view, so only the position and id, both row, reach the list's
        // listener.
        navigation.performItemClick(null, row, row);
        Screens.settle();
        // The content frame is returned, not a fragment, so later lookups search whatever page it
        // holds now.
        return main.findViewById(R.id.content_frame);
    }

    static List<String> names(View page) {
        List<String> names = new ArrayList<>();
        // Only the rows on screen after layout are read. A long list gives only the names that
        // fit.
        for (View row : rows((RecyclerView) page.findViewById(R.id.playlistRecyclerView))) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    static List<String> songTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            titles.add(((TextView) row.findViewById(R.id.songName)).getText().toString());
        }
        return titles;
    }

    static List<String> titles(List<Sound> sounds) {
        List<String> titles = new ArrayList<>();
        for (Sound sound : sounds) {
            titles.add(sound.getTitle());
        }
        return titles;
    }

    static byte[] png(int color) {
        // The 4 by 4 bitmap is filled with one colour. PNG is lossless and ignores the quality
        // value, so every pixel read back is that colour.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A png file of one colour in the app's cache folder. */
    static File pngFile(MainActivity main, int color) throws Exception {
        // The file name is the colour's int value, e.g. Color.BLUE gives -16776961.png, so a
        // second call with the same colour overwrites the same file.
        File file = new File(main.getCacheDir(), color + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(color));
        }
        return file;
    }

    /** The colour of a grid row's cover once the image loader has shown it (or 0). */
    static int coverColor(View page, int row) throws InterruptedException {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.playlistRecyclerView);
        // The check runs up to 250 times with 20 ms sleeps, about five seconds, because the image
        // loader delivers its bitmap later. Only a drawable from that loader counts, so a
        // placeholder is never read. The 0 returned on timeout matches neither opaque colour the
        // tests expect.
        for (int i = 0; i < 250; i++) {
            Drawable cover = ((ImageView) rows(list).get(row).findViewById(R.id.cover)).getDrawable();
            if (cover != null && cover.getClass().getName().startsWith("com.squareup.picasso")) {
                return ((BitmapDrawable) cover).getBitmap().getPixel(0, 0);
            }
            Thread.sleep(20);
            Screens.settle();
        }
        return 0;
    }

    /** Opens the menu of a Songs row and taps the item with the given title. */
    static void songMenu(MainActivity main, int row, String item) {
        // Each Songs row has its own popup button, and the item is chosen by its shown title.
        rows(Screens.songsList(main)).get(row).findViewById(R.id.popup).performClick();
        popupItem(item);
    }

    /** Taps the item with the given title in the popup menu shown last. */
    static void popupItem(String title) {
        Screens.idle();
        // The popup menu is found as the application's latest popup window; its item list is the
        // first ListView inside it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles must match exactly. A missing title fails the test with its name rather than
            // clicking nothing.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth-first search that returns the first view of the type, checking the view itself
        // before its children, or null when none matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static android.view.Menu toolbarMenu(MainActivity main) {
        Screens.idle();
        return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    /** Taps a toolbar action, as the user does while rows are selected. */
    static void toolbarItem(MainActivity main, int id) {
        MenuItem item = toolbarMenu(main).findItem(id);
        assertTrue(item.isVisible());
        // The action goes straight to the activity's onOptionsItemSelected, after checking that it
        // is visible, as it is while rows are selected.
        main.onOptionsItemSelected(item);
        Screens.idle();
    }
}
