/*
 * Builds an audio-effects screen with five equalizer band sliders, bass-boost and virtualizer
 * sliders, an on/off switch, a preset spinner in the toolbar and a waveform visualizer on the
 * playback service's audio session. Slider, switch and spinner values are saved through
 * SharedPreferences and applied to the effect objects taken from JustMusicApplication.getSevice().
 * Moving a band slider while a built-in preset is selected copies all five band positions into
 * storage and switches to preset 10, the "User settings" entry. Choosing a spinner entry saves the
 * preset and repositions the band sliders, with systemChange set so those programmatic moves are
 * not written back.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.media.audiofx.Visualizer.OnDataCaptureListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.interfaces.TolbarClickListener;
import vortex.music.player.mediaplayer.EqualizerPresets;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;
import vortex.music.player.widgets.VisualizerView;

/**
 * One instance listens to all seven seek bars, the enable switch and the preset spinner, telling
 * the seek bars apart by view id.
 */
public class EqualizerFragment extends Fragment implements
        OnCheckedChangeListener, OnSeekBarChangeListener,
        OnItemSelectedListener {
    /**
     * Height in dp, turned into pixels by multiplying by display density; at density 2.0 the
     * visualizer is 100 px tall.
     */
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    /**
     * The pager's adapter. The no-argument constructor, used when the fragment is recreated,
     * leaves it to onCreateView to take from the pager. Every instance shares the visualizer.
     */
    private TolbarClickListener menuItemClickListener;
    /**
     * Created only when null, so a later view reuses a capture instance that is still running.
     */
    private static Visualizer visualizer;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private SeekBar seekBar4;
    private SeekBar seekBar5;
    private SeekBar seekBar6;
    private SeekBar seekBar7;
    /**
     * Fallback band range in millibels, kept when the equalizer's own range can't be read;
     * replaced by the device range once the service's equalizer is available.
     */
    private int min_level = -1500;
    private int max_level = 1500;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private Spinner spinner;
    /**
     * True only while onEqualizerChanged moves the band sliders, so onProgressChanged ignores
     * those moves instead of applying them and switching the preset to user settings.
     */
    private boolean systemChange;
    private SharedPreferences sharedPrefs;

    public EqualizerFragment() {
    }

    /**
     * Stores the listener, the adapter of the pager that shows this fragment.
     */
    @SuppressLint("ValidFragment")
    public EqualizerFragment(TolbarClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    public static EqualizerFragment newInstance(TolbarClickListener menuItemClickListener) {
        return new EqualizerFragment(menuItemClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(final LayoutInflater this_inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws unless the container is a ViewPager whose adapter implements
        // TolbarClickListener.
        if (menuItemClickListener == null) {
            menuItemClickListener = (TolbarClickListener) ((ViewPager) container).getAdapter();
        }
        // Inflating through a themed wrapper gives the views AppTheme styling whatever the hosting
        // activity's theme is.
        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater inflater = this_inflater.cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.equalizer_fragment, container, false);


        sharedPrefs = SharedHelper.getSharedPreferences();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);

        // Any failure while inflating the menu or building the spinner is swallowed, and the
        // toolbar is shown without it.
        try {
            toolbar.inflateMenu(R.menu.equalizer);
            initTolbarMenu(toolbar.getMenu());
        } catch (Exception | Error e) {

        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuItemClickListener != null) {
                    menuItemClickListener.onNavigationItemClick();
                }
            }
        });
        // Menu item clicks go straight to the same listener that handles the back arrow.
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // If the service is unavailable or the Visualizer can't be created or configured, the
        // exception is swallowed and the screen is shown without a waveform.
        try {
            if (visualizer == null) {
                visualizer = new Visualizer(JustMusicApplication.getSevice().getAudioSessionId());
            }
            final VisualizerView visualizerView = new VisualizerView(getActivity());
            visualizerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    (int) (VISUALIZER_HEIGHT_DIP * getResources()
                            .getDisplayMetrics().density)));
            ((LinearLayout) view.findViewById(R.id.layout)).addView(visualizerView);
            try {
                // Index 1 of getCaptureSizeRange is the largest capture size; if setting it fails,
                // the default size is kept.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (Exception ex) {
            }
            // Only waveform capture is requested (waveform true, FFT false), at half the maximum
            // capture rate, and each captured buffer is handed to the view to redraw.
            visualizer.setDataCaptureListener(new OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer,
                                                  byte[] bytes, int samplingRate) {
                    visualizerView.updateVisualizer(bytes);

                }

                @Override
                public void onFftDataCapture(Visualizer visualizer,
                                             byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (Exception | Error e) {

        }


        seekBar1 = (SeekBar) view.findViewById(R.id.seekBar1);
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2 = (SeekBar) view.findViewById(R.id.seekBar2);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3 = (SeekBar) view.findViewById(R.id.seekBar3);
        seekBar3.setOnSeekBarChangeListener(this);
        seekBar4 = (SeekBar) view.findViewById(R.id.seekBar4);
        seekBar4.setOnSeekBarChangeListener(this);
        seekBar5 = (SeekBar) view.findViewById(R.id.seekBar5);
        seekBar5.setOnSeekBarChangeListener(this);

        // Needs seekBar1 to seekBar5 assigned first; equalizer is still null here, so these
        // programmatic moves don't reach the effect in any case.
        onEqualizerChanged();

        seekBar1.setEnabled(sharedPrefs.isEqualizerEnabled());
        seekBar2.setEnabled(sharedPrefs.isEqualizerEnabled());
        seekBar3.setEnabled(sharedPrefs.isEqualizerEnabled());
        seekBar4.setEnabled(sharedPrefs.isEqualizerEnabled());
        seekBar5.setEnabled(sharedPrefs.isEqualizerEnabled());

        seekBar6 = (SeekBar) view.findViewById(R.id.seekBar6);
        seekBar6.setEnabled(sharedPrefs.isEqualizerEnabled());
        seekBar6.setOnSeekBarChangeListener(this);
        // setProgress fires onProgressChanged, but with equalizer still null the listener does
        // nothing, so restoring saved values doesn't re-apply or re-save them.
        seekBar6.setProgress(sharedPrefs.getBassBoots());
        seekBar7 = (SeekBar) view.findViewById(R.id.seekBar7);
        seekBar7.setEnabled(sharedPrefs.isEqualizerEnabled());
        seekBar7.setOnSeekBarChangeListener(this);
        seekBar7.setProgress(sharedPrefs.getVirtualizer());
        SwitchCompat enable = (SwitchCompat) view.findViewById(R.id.switch1);
        enable.setChecked(sharedPrefs.isEqualizerEnabled());
        enable.setOnCheckedChangeListener(this);

        if (JustMusicApplication.getSevice() != null) {
            // From here on the slider listeners act, because they require a non-null equalizer.
            equalizer = JustMusicApplication.getSevice().getEqualizer();
            JustMusicApplication.getSevice().initEqualizer();
            try {
                // getBandLevelRange returns the minimum and maximum band level in millibels, used
                // to scale slider progress in onProgressChanged.
                short[] bandLevelRange = equalizer.getBandLevelRange();
                min_level = bandLevelRange[0];
                max_level = bandLevelRange[1];

            } catch (Exception ex) {
                min_level = -1500;
                max_level = 1500;
            }
            bassBoost = JustMusicApplication.getSevice().getBassBoost();
            virtualizer = JustMusicApplication.getSevice().getVirtualizer();
        }

        return view;
    }

    /**
     * The spinner is the action view of the toolbar's spinner item; entry positions 0 to 10 are
     * the preset numbers saved in preferences and passed to setPreset, and position 10 is "User
     * settings".
     */
    private void initTolbarMenu(Menu menu) {
        MenuItem spinnerItem = menu.findItem(R.id.spinner);
        spinner = (Spinner) spinnerItem.getActionView();
        spinner.setOnItemSelectedListener(this);
        String[] data = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock", "User settings"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(SharedHelper.getSharedPreferences().getEqualizerPreset());
        spinner.setEnabled(sharedPrefs.isEqualizerEnabled());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (visualizer != null) {
            visualizer.release();
            // Released instance can't be reused; let the next view create a new one
            visualizer = null;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The flag is saved first, then every control is enabled or disabled to match, and the
        // service re-initialises its equalizer.
        sharedPrefs.setEqualizerEnabled(isChecked);

        seekBar1.setEnabled(isChecked);
        seekBar2.setEnabled(isChecked);
        seekBar3.setEnabled(isChecked);
        seekBar4.setEnabled(isChecked);
        seekBar5.setEnabled(isChecked);
        seekBar6.setEnabled(isChecked);
        seekBar7.setEnabled(isChecked);
        spinner.setEnabled(isChecked);

        if (JustMusicApplication.getSevice() != null) {
            JustMusicApplication.getSevice().initEqualizer();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is mapped linearly onto the band range, multiplying before dividing to keep
        // integer precision: with -1500..1500 and progress 75, the level is -1500 + 3000 * 75 /
        // 100 = 750, and progress 50 gives 0.
        if (equalizer != null && !systemChange) {
            int bandLevel = min_level;
            bandLevel += (max_level - min_level) * progress / 100;

            try {
                switch (seekBar.getId()) {
                    case R.id.seekBar1:
                        // The level reaches the effect only while the equalizer is enabled, but
                        // progress is saved either way so it can be restored later.
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 0, (short) bandLevel);
                        sharedPrefs.setBandLevel1(progress);
                        break;
                    case R.id.seekBar2:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 1, (short) bandLevel);
                        sharedPrefs.setBandLevel2(progress);
                        break;
                    case R.id.seekBar3:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 2, (short) bandLevel);
                        sharedPrefs.setBandLevel3(progress);
                        break;
                    case R.id.seekBar4:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 3, (short) bandLevel);
                        sharedPrefs.setBandLevel4(progress);
                        break;
                    case R.id.seekBar5:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 4, (short) bandLevel);
                        sharedPrefs.setBandLevel5(progress);
                        break;
                    case R.id.seekBar6:
                        // Progress times 10 gives the strength, so progress 40 means strength 400;
                        // progress 0 turns the effect off.
                        bassBoost.setEnabled(progress > 0);
                        bassBoost.setStrength((short) (progress * 10));

                        sharedPrefs.setBassBoots(progress);
                        JustMusicApplication.getSevice().initBassBoost();
                        break;
                    case R.id.seekBar7:

                        virtualizer.setEnabled(progress > 0);
                        virtualizer.setStrength((short) (progress * 10));

                        sharedPrefs.setVirtualizer(progress);
                        JustMusicApplication.getSevice().initVirtualizer();
                        break;
                }
                // Runs after every handled move; for the bass and virtualizer sliders it changes
                // nothing.
                equalizerChanged(seekBar.getId());
            } catch (Exception ex) {

            }
        }


    }

    /**
     * Acts only when a built-in preset is selected and a band slider moved. The moved band is
     * already saved, so the other four positions are copied as well; the saved user levels become
     * the preset's shape plus this one change before the preset switches to 10.
     */
    private void equalizerChanged(int id) {
        if (sharedPrefs.getEqualizerPreset() != 10) {
            if (id != R.id.seekBar6 && id != R.id.seekBar7) {
                if (id != R.id.seekBar1) {
                    sharedPrefs.setBandLevel1(seekBar1.getProgress());
                }

                if (id != R.id.seekBar2) {
                    sharedPrefs.setBandLevel2(seekBar2.getProgress());
                }

                if (id != R.id.seekBar3) {
                    sharedPrefs.setBandLevel3(seekBar3.getProgress());
                }

                if (id != R.id.seekBar4) {
                    sharedPrefs.setBandLevel4(seekBar4.getProgress());
                }

                if (id != R.id.seekBar5) {
                    sharedPrefs.setBandLevel5(seekBar5.getProgress());
                }
                equalizerChanged();
                JustMusicApplication.getSevice().initEqualizer();
            }
        }
    }

    /**
     * Selects "User settings" in the spinner, saves preset 10 and passes it to the service, so
     * display, storage and service agree.
     */
    public void equalizerChanged() {
        spinner.setSelection(10);
        SharedHelper.getSharedPreferences().setEqualizerPreset(10);
        JustMusicApplication.getSevice().setPreset((short) 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {


    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Presets 0 to 9 take their five band positions from EqualizerPresets; preset 10 reads the
     * band levels saved in preferences.
     */
    public void onEqualizerChanged() {
        int preset = sharedPrefs.getEqualizerPreset();
        // Set before the sliders move and cleared after, so onProgressChanged skips every one of
        // these programmatic changes.
        systemChange = true;
        if (preset < 10) {
            int[] presetBandLevel = EqualizerPresets.getPresetBandLevel(preset);
            seekBar1.setProgress(presetBandLevel[0]);
            seekBar2.setProgress(presetBandLevel[1]);
            seekBar3.setProgress(presetBandLevel[2]);
            seekBar4.setProgress(presetBandLevel[3]);
            seekBar5.setProgress(presetBandLevel[4]);
        } else {
            seekBar1.setProgress(sharedPrefs.getBandLevel1());
            seekBar2.setProgress(sharedPrefs.getBandLevel2());
            seekBar3.setProgress(sharedPrefs.getBandLevel3());
            seekBar4.setProgress(sharedPrefs.getBandLevel4());
            seekBar5.setProgress(sharedPrefs.getBandLevel5());
        }
        systemChange = false;

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // The preset is saved even without a running service; the sliders are then redrawn from
        // it, and the saved user band levels stay untouched when a built-in preset is chosen.
        SharedHelper.getSharedPreferences().setEqualizerPreset(position);
        if (JustMusicApplication.getSevice() != null) {
            JustMusicApplication.getSevice().setPreset((short) position);
        }
        onEqualizerChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
