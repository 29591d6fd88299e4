/*
 * Robolectric checks of what each drawer row does when tapped through PlaylistsTest.drawer. Page
 * rows must switch both the toolbar title and the shown fragment. Row 4 must log an app-wall
 * impression without starting anything, row 8 must start a share chooser, and row 9 must open the
 * About dialog. Rows 0 and 5 must leave the drawer, dialogs and title unchanged.
 */
package vortex.music.player;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.fragments.MyMusicFragment;
import vortex.music.player.fragments.PlaylistFragment;
import vortex.music.player.fragments.RecentlyFragment;
import vortex.music.player.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's rows (row 0 is the list's header, row 5 the divider). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DrawerTest {

    @Test
    public void drawerRowsOpenPagesWallShareAndAbout() throws Exception {
        MainActivity main = Screens.launch(false);
        // Each entry is {row, title string, fragment class}; My Music comes last, so switching
        // back from another page is checked too.
        Object[][] pages = {{2, R.string.playlist, PlaylistFragment.class}, {3, R.string.recently, RecentlyFragment.class},
                {7, R.string.settings, SettingsFragment.class}, {1, R.string.my_music, MyMusicFragment.class}};
        for (Object[] page : pages) {
            PlaylistsTest.drawer(main, (Integer) page[0]);
            assertEquals(main.getString((Integer) page[1]), main.getSupportActionBar().getTitle().toString());
            assertNotNull(Screens.fragment(main, (Class<? extends Fragment>) page[2]));
        }

        // Cleared so that the first ModernTracker entry read below can only come from row 4.
        ShadowLog.clear();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Row 4 must neither start an activity nor add a dialog; the log line is its only visible
        // trace.
        PlaylistsTest.drawer(main, 4);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowLog.getLogsForTag("ModernTracker").get(0).msg.matches("IMPRESSION \\{.*request_type=appwall.*"));

        PlaylistsTest.drawer(main, 8);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the share message and the market link, joined by a newline.
        assertEquals(main.getString(R.string.shareText) + "\n" + main.getString(R.string.market_link), share.getStringExtra(Intent.EXTRA_TEXT));

        PlaylistsTest.drawer(main, 9);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_name), ((TextView) about.findViewById(R.id.name)).getText().toString());
        // Must match what the package manager reports, the same value AboutDialog reads.
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, ((TextView) about.findViewById(R.id.version)).getText().toString());
        // The dialog is only gone after the looper runs the dismissal.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void headerAndDividerDoNothing() throws Exception {
        MainActivity main = Screens.launch(false);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened first, so the check below proves that tapping the header and the divider leaves
        // it open.
        drawer.openDrawer(Gravity.START);
        Screens.frames(main);
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int row : new int[]{0, 5}) {
            PlaylistsTest.drawer(main, row);
        }
        Screens.frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The title stays on My Music, the page shown at launch.
        assertEquals(main.getString(R.string.my_music), main.getSupportActionBar().getTitle().toString());
    }
}
