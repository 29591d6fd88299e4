/*
 * Robolectric checks of the one-time hints, the rating prompt and Back handling in MainActivity.
 * The menu hint takes two taps, then gives way to the search hint, which also takes two. The first
 * played song brings up the player hint, and Got it clears it. Each dismissal is stored, so a
 * relaunch in the same test shows none of them. Launches are counted so that the 10th and 20th ask
 * for a rating until Rate is chosen. Back closes an open drawer before it asks whether to exit.
 */
package vortex.music.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.sharedpreferences.SharedHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First-run hints, the rate dialog of every tenth launch and the exit question on Back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class FirstRunTest {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean drawerOpen(MainActivity main) {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    /**
     * Clicks, then runs Screens.frames so that the response is in place before the caller checks
     * it.
     */
    private static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Screens.frames(main);
    }

    @Test
    public void firstLaunchShowsEachHintOnceInTurn() throws Exception {
        MainActivity main = Screens.launch(true);
        // The menu hint shows with the drawer opened behind it.
        assertTrue(shown(main, R.id.hintMenuLayout));
        assertTrue(drawerOpen(main));
        tap(main, R.id.hintMenuLayout);
        assertTrue(shown(main, R.id.hint2Text));
        tap(main, R.id.hintMenuLayout);
        // The second tap ends the menu hint, closes the drawer and brings the search hint.
        assertFalse(shown(main, R.id.hintMenuLayout));
        assertFalse(drawerOpen(main));
        assertTrue(shown(main, R.id.hintSearchLayout));
        assertTrue(shown(main, R.id.searchButtonHint));
        tap(main, R.id.hintSearchLayout);
        assertTrue(shown(main, R.id.multiHintImage));
        assertFalse(shown(main, R.id.searchButtonHint));
        // The second step reuses the same text view with the multi-selection text and hides the
        // search button picture.
        assertEquals(main.getString(R.string.multiHintText), ((TextView) main.findViewById(R.id.searchHintText)).getText().toString());
        tap(main, R.id.hintSearchLayout);
        assertFalse(shown(main, R.id.hintSearchLayout));

        // The first song brings the player hint; opening the panel shows the player's own hint.
        Screens.rows(Screens.songsList(main)).get(0).performClick();
        Screens.settle();
        // After the search hint is gone, playing a song brings the hint layout; tapping the
        // panel's top expands it and shows the player's own hint.
        assertTrue(shown(main, R.id.hintLayout));
        tap(main, R.id.top);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
        assertTrue(shown(main, R.id.playerHint));
        tap(main, R.id.gotItButton);
        assertFalse(shown(main, R.id.playerHint));
        assertFalse(shown(main, R.id.hintLayout));

        // Every dismissal was stored, so a relaunch shows no hint and keeps the drawer closed.
        MainActivity again = Screens.launch(true);
        for (int id : new int[]{R.id.hintMenuLayout, R.id.hintSearchLayout, R.id.playerHint}) {
            assertFalse(shown(again, id));
        }
        assertFalse(drawerOpen(again));
    }

    @Test
    public void thePlayerHintGoesWhenTheOpenedPlayerIsClosed() throws Exception {
        // Both flags are set beforehand, so the menu and search hints are skipped and the song row
        // can be tapped at once.
        SharedHelper.getSharedPreferences().setMenuHintShowedFisrtTime();
        SharedHelper.getSharedPreferences().setSearchHintShowedFisrtTime();
        MainActivity main = Screens.launch(true);
        Screens.rows(Screens.songsList(main)).get(0).performClick();
        Screens.settle();
        assertTrue(shown(main, R.id.hintLayout));
        tap(main, R.id.top);
        // Back from the expanded player must also remove the hint layout.
        main.onBackPressed();
        Screens.frames(main);
        assertFalse(shown(main, R.id.hintLayout));
    }

    @Test
    public void aClosedMenuHintIsRememberedWhileTheSearchHintIsStillDue() throws Exception {
        MainActivity main = Screens.launch(true);
        tap(main, R.id.hintMenuLayout);
        tap(main, R.id.hintMenuLayout);
        // Dismissing only the menu hint is stored on its own, so the next launch starts directly
        // at the search hint.
        MainActivity again = Screens.launch(true);
        assertFalse(shown(again, R.id.hintMenuLayout));
        assertFalse(drawerOpen(again));
        assertTrue(shown(again, R.id.hintSearchLayout));
    }

    @Test
    public void everyTenthLaunchAsksForARatingUntilRated() throws Exception {
        String rateTitle = "";
        // The launch count persists across the launches within this test, so the 10th, 20th and
        // 30th are reached in one loop.
        for (int launch = 1; launch <= 30; launch++) {
            int before = ShadowDialog.getShownDialogs().size();
            MainActivity main = Screens.launch(false);
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Only the 10th and 20th launches may add a dialog; the 30th adds none because the
            // rating on the 20th stops the prompts.
            if (launch % 10 != 0 || launch == 30) {
                assertEquals("launch " + launch, before, dialogs.size());
                continue;
            }
            AlertDialog rate = (AlertDialog) dialogs.get(dialogs.size() - 1);
            assertEquals(main.getString(R.string.rateUsMessage), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
            // Later on the 10th launch; Rate on the 20th, which opens the store and is remembered.
            rate.getButton(launch == 10 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle();
            assertFalse(rate.isShowing());
            Intent store = shadowOf(main).getNextStartedActivity();
            if (launch == 10) {
                assertNull(store);
            } else {
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals(Uri.parse(main.getString(R.string.market_link)), store.getData());
            }
        }
    }

    @Test
    public void backClosesTheDrawerFirstThenAsksToExit() throws Exception {
        // The drawer is opened so the first Back can be shown to close it without asking anything.
        MainActivity main = Screens.launch(false);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        Screens.frames(main);
        int before = ShadowDialog.getShownDialogs().size();
        main.onBackPressed();
        Screens.frames(main);
        assertFalse(drawerOpen(main));
        assertEquals(before, ShadowDialog.getShownDialogs().size());

        // With the drawer closed, Back asks to exit; the negative button keeps the activity, and
        // the positive one on a second ask finishes it.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(main.isFinishing());
    }
}
