/*
 * Robolectric checks of the equalizer page reached from the player. Turning the switch on enables
 * the band bars and the preset spinner. A preset moves all five bars, and the service's Equalizer
 * must follow. Moving one bar switches the spinner to User settings. The bass and virtualizer bars
 * set their effects' strengths. Everything chosen must come back after the activity is closed and
 * launched again against the same running service. Turning the switch off disables the bars and
 * sets every band to the middle of the range.
 */
package vortex.music.player;

import android.media.audiofx.Equalizer;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.fragments.EqualizerFragment;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.widgets.VisualizerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vortex.music.player.PlaybackTest.click;
import static vortex.music.player.PlaybackTest.openPlayer;
import static vortex.music.player.PlaybackTest.play;
import static vortex.music.player.PlaybackTest.service;

/** The panel's second page: equalizer, bass boost, virtualizer and waveform. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {
    /** A device's equalizer has a band level range (Robolectric's reports 0..0). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == 1) { // PARAM_LEVEL_RANGE
                // Two native-order shorts, minimum then maximum, so the app sees a band level
                // range of -1500 to 1500 millibels.
                ByteBuffer range = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500);
                // Flipped so that a reader starts at the first short.
                return Optional.of((ByteBuffer) range.flip());
            }
            // Every other parameter keeps Robolectric's answer.
            return super.getDefaultParameter(parameter);
        }
    }

    // A spinner reports its selection once laid out, as on a device (Robolectric's at once).
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // Cleared after each test so that the property does not reach other test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The five band bars, in band order 0 to 4.
     */
    private static final int[] BANDS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5};

    /** Opens the equalizer page from the player page's button. */
    static View openEqualizer(MainActivity main) {
        click(openPlayer(main), R.id.equalizer_img);
        // Page 1 of musicPager is where the equalizer button must land.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.musicPager)).getCurrentItem());
        return Screens.fragment(main, EqualizerFragment.class).getView();
    }

    static SeekBar bar(View page, int id) {
        return (SeekBar) page.findViewById(id);
    }

    static Spinner presets(View page) {
        // The spinner is the action view of a toolbar menu item, not a child of the page's layout.
        return (Spinner) ((Toolbar) page.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.spinner).getActionView();
    }

    /** The service's equalizer level for a bar position, over the equalizer's range. */
    static int level(int progress) {
        // Computes min + (max - min) * progress / 100 with integer division; with -1500..1500,
        // level(63) = -1500 + 3000*63/100 = 390, and level(50) = 0.
        short[] range = service().getEqualizer().getBandLevelRange();
        return range[0] + (range[1] - range[0]) * progress / 100;
    }

    @Test
    public void equalizerPageSetsTheServicesEffectsAndKeepsThem() throws Exception {
        MainActivity main = play(1);
        View page = openEqualizer(main);
        assertTrue(((ViewGroup) page.findViewById(R.id.layout)).getChildAt(0) instanceof VisualizerView);
        SwitchCompat enable = (SwitchCompat) page.findViewById(R.id.switch1);
        // The switch starts off, so the bars and presets begin disabled.
        assertFalse(bar(page, R.id.seekBar1).isEnabled());
        assertFalse(presets(page).isEnabled());
        enable.performClick();
        assertTrue(bar(page, R.id.seekBar1).isEnabled());
        assertTrue(presets(page).isEnabled());
        // Eleven entries, with User settings last at index 10.
        assertEquals(11, presets(page).getAdapter().getCount());
        assertEquals("User settings", presets(page).getAdapter().getItem(10));

        presets(page).setSelection(5); // Heavy Metal
        Screens.settle();
        int[] heavyMetal = {63, 53, 80, 60, 50};
        Equalizer equalizer = service().getEqualizer();
        for (int band = 0; band < 5; band++) {
            // Each bar shows the preset's position, and the service's band holds the matching
            // level.
            assertEquals(heavyMetal[band], bar(page, BANDS[band]).getProgress());
            assertEquals(level(heavyMetal[band]), equalizer.getBandLevel((short) band));
        }

        bar(page, R.id.seekBar2).setProgress(90);
        Screens.settle();
        // Moving one bar off the preset selects User settings, while the other bands keep the
        // preset's levels (band 2 stays at level(80)).
        assertEquals(10, presets(page).getSelectedItemPosition());
        assertEquals(level(90), equalizer.getBandLevel((short) 1));
        assertEquals(level(80), equalizer.getBandLevel((short) 2));

        bar(page, R.id.seekBar6).setProgress(40);
        bar(page, R.id.seekBar7).setProgress(30);
        assertTrue(service().getBassBoost().getEnabled());
        // A strength of ten times the bar position: 40 gives 400, 30 gives 300.
        assertEquals(400, service().getBassBoost().getRoundedStrength());
        assertEquals(300, service().getVirtualizer().getRoundedStrength());
        bar(page, R.id.seekBar6).setProgress(0);
        // A bass bar at 0 turns bass boost off rather than leaving it on at zero strength.
        assertFalse(service().getBassBoost().getEnabled());

        // The user leaves the app with back (the service plays on) and starts it again.
        for (int i = 0; i < 3; i++) {
            // Three Back presses lead to the exit dialog, whose positive button (button1)
            // confirms.
            main.onBackPressed();
            Screens.frames(main);
        }
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Screens.idle();
        assertTrue(main.isFinishing());
        // The old activity is taken down fully before the relaunch, while the service keeps
        // playing.
        Screens.controller(main).pause().stop().destroy();
        MainActivity again = Screens.launch(false);
        View page2 = openEqualizer(again);
        // On the new activity, the stored switch state, preset index, band positions and effect
        // bars must all be restored.
        assertTrue(((SwitchCompat) page2.findViewById(R.id.switch1)).isChecked());
        assertEquals(10, presets(page2).getSelectedItemPosition());
        int[] user = {63, 90, 80, 60, 50};
        for (int band = 0; band < 5; band++) {
            assertEquals(user[band], bar(page2, BANDS[band]).getProgress());
        }
        assertEquals(0, bar(page2, R.id.seekBar6).getProgress());
        assertEquals(30, bar(page2, R.id.seekBar7).getProgress());
        // The preset is stored as its spinner index, 10 for User settings.
        assertEquals(10, SharedHelper.getSharedPreferences().getEqualizerPreset());
        bar(page2, R.id.seekBar7).setProgress(60);
        assertEquals(600, service().getVirtualizer().getRoundedStrength());
        // Switched off, the bars are disabled and the service's equalizer is flat.
        page2.findViewById(R.id.switch1).performClick();
        assertFalse(bar(page2, R.id.seekBar1).isEnabled());
        // Switched off, every band sits at level(50), which is 0 with this range.
        for (int band = 0; band < 5; band++) {
            assertEquals(level(50), service().getEqualizer().getBandLevel((short) band));
        }
    }
}
