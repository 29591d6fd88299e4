/*
 * Tests the Settings page, which opens from drawer row 7, and the SettingsDialog. choose opens a
 * list setting's AlertDialog, taps a row unless the row is negative, and confirms with OK. The
 * first test changes four settings and then checks their effect on the Songs page: covers become
 * hidden and a rescan drops a short song. It then reopens the page to see the stored values shown
 * again. The dialog test builds the view with getView, changes its widgets, calls saveSettings and
 * reads the values back from SharedPreferences.
 */
package vortex.music.player;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.dialogs.SettingsDialog;
import vortex.music.player.sharedpreferences.SharedHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Settings page: each choice is stored, shown again, and used where it applies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens a list setting, taps the row (none when row < 0) and confirms with OK. */
    private static AlertDialog choose(MainActivity main, int setting, int row) {
        // Clicking the setting row opens its dialog, which ShadowDialog.getLatestDialog then
        // returns as the newest one.
        main.findViewById(setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no tap, OK confirms whichever item the dialog already had checked.
        if (row >= 0) {
            shadowOf(dialog.getListView()).performItemClick(row);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs what OK posted, so the page text is updated before the caller reads it.
        Screens.idle();
        return dialog;
    }

    @Test
    public void choicesAreStoredShownAgainAndUsed() throws Exception {
        MainActivity main = Screens.launch(false);
        PlaylistsTest.drawer(main, 7);
        // Row 4 of the count list is expected to show later as "25"; the list offers ten counts.
        AlertDialog counts = choose(main, R.id.recentlyCount, 4);
        assertEquals(10, counts.getListView().getCount());
        // Row 1 of the duration list is shown later as 10 seconds.
        choose(main, R.id.songDuration, 1);
        // Both checkboxes are clicked once and asserted unchecked at the end, so each click turns
        // a setting off.
        main.findViewById(R.id.notifyUpdates).performClick();
        main.findViewById(R.id.showCovers).performClick();

        PlaylistsTest.drawer(main, 1);
        List<View> rows = Screens.rows(Screens.songsList(main));
        // The duration limit does not drop songs until the next scan, so all three are still
        // listed; only the cover hiding applies at once.
        assertEquals(3, rows.size());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.cover).getVisibility());
        // The next scan (as a pull on the list starts it) leaves out First Light, 8 s long.
        main.updateSongs(true);
        Screens.settle();
        rows = Screens.rows(Screens.songsList(main));
        assertEquals(2, rows.size());
        for (View row : rows) {
            assertFalse("First Light".equals(((TextView) row.findViewById(R.id.songName)).getText().toString()));
        }

        PlaylistsTest.drawer(main, 7);
        // Drawer row 7 is reopened, so these values are read back from storage rather than left
        // over from the dialogs.
        assertEquals("25", text(main, R.id.count));
        assertEquals(main.getString(R.string.sec, "10"), text(main, R.id.songDurationText));
        assertFalse(((CheckBox) main.findViewById(R.id.notifyUpdates)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.showCovers)).isChecked());
    }

    @Test
    public void theSettingsDialogSavesEveryChoice() throws Exception {
        MainActivity main = Screens.launch(false);
        SettingsDialog settings = new SettingsDialog();
        // getView builds the widgets that saveSettings reads, so it has to come before the setters
        // and the save.
        View view = settings.getView(main);
        ((CheckBox) view.findViewById(R.id.rusEnabled)).setChecked(false);
        ((Spinner) view.findViewById(R.id.showFirst)).setSelection(1);
        ((CheckBox) view.findViewById(R.id.showCovers)).setChecked(false);
        settings.saveSettings();
        assertFalse(SharedHelper.getSharedPreferences().isRussianEnabled());
        assertEquals(1, SharedHelper.getSharedPreferences().getShowFirst());
        assertFalse(SharedHelper.getSharedPreferences().isCoversEnabled());
    }

    @Test
    public void okWithoutATapKeepsTheShownChoice() throws Exception {
        MainActivity main = Screens.launch(false);
        PlaylistsTest.drawer(main, 7);
        choose(main, R.id.recentlyCount, 4);
        // The second choose passes -1 and taps nothing, so OK should keep row 4 checked and the
        // count at "25".
        AlertDialog dialog = choose(main, R.id.recentlyCount, -1);
        assertEquals(4, dialog.getListView().getCheckedItemPosition());
        assertEquals("25", text(main, R.id.count));
    }
}
