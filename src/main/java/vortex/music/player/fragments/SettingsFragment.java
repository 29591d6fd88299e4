/*
 * Builds the settings screen from the stored preferences and writes each change back as soon as
 * its control is clicked. Song duration and the recently-played count are chosen in a
 * single-choice dialog, where each row index maps to a multiple of five. The sleep timer is set
 * through a time picker and switched on or off through the static Timer. Timer is given this
 * screen's text view and switch while the fragment lives, and both are released in onDestroy. Time
 * left is shown as HH:mm:ss.
 */
package vortex.music.player.fragments;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;
import vortex.music.player.utils.Timer;

public class SettingsFragment extends Fragment implements View.OnClickListener
{
    /**
     * counts holds the recently-played choices 5 to 50 in steps of five, so index i stands for
     * 5*(i+1). seconds is built in onCreateView by the same rule for 5 to 60 seconds.
     */
    private String[]counts = {"5", "10", "15", "20", "25", "30", "35", "40", "45", "50"},seconds, fragments;
    private SharedPreferences sPrefs;
    /**
     * Formats a remaining time in milliseconds as a clock reading. The UTC zone is set before each
     * use, so 5,400,000 ms shows as 01:30:00 with no local offset added.
     */
    private final String timePattern = "HH:mm:ss";
    private SimpleDateFormat sdf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View  view = inflater.inflate(R.layout.settings_fragment, null);
        sPrefs=SharedHelper.getSharedPreferences();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings));
        seconds = new String[]{
                getString(R.string.sec, "5"),
                getString(R.string.sec,"10"),
                getString(R.string.sec,"15"),
                getString(R.string.sec,"20"),
                getString(R.string.sec,"25"),
                getString(R.string.sec,"30"),
                getString(R.string.sec,"35"),
                getString(R.string.sec,"40"),
                getString(R.string.sec,"45"),
                getString(R.string.sec,"50"),
                getString(R.string.sec,"55"),
                getString(R.string.sec,"60")
        };
        TextView count=(TextView)view.findViewById(R.id.count);
        count.setText(Integer.toString(sPrefs.getRecentlyCount()));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, counts);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        CheckBox updates=(CheckBox)view.findViewById(R.id.notifyUpdates);
        // The check boxes start from the stored values, and their clicks in onClick save the new
        // state.
        updates.setChecked(sPrefs.showUpdate());
        CheckBox showCovers=(CheckBox)view.findViewById(R.id.showCovers);
        showCovers.setChecked(sPrefs.isCoversEnabled());

        TextView songDuration=(TextView)view.findViewById(R.id.songDurationText);
        songDuration.setText(getActivity().getString(R.string.sec,Integer.toString(sPrefs.getSongDuration())));
        ArrayAdapter<String> secondsAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, seconds);
        secondsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        fragments = new String[]{
                getActivity().getString(R.string.online),
                getActivity().getString(R.string.my_music),
                "Auto"
        };
        ArrayAdapter<String> fragmentsAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, fragments);
        fragmentsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        view.findViewById(R.id.recentlyCount).setOnClickListener(this);
        view.findViewById(R.id.songDuration).setOnClickListener(this);
        view.findViewById(R.id.notifyUpdates).setOnClickListener(this);
        view.findViewById(R.id.showCovers).setOnClickListener(this);


        view.findViewById(R.id.timerSwitch).setOnClickListener(this);
        Switch enableTimer=(Switch)view.findViewById(R.id.enableTimer);
        enableTimer.setOnClickListener(this);
        // The switch starts from Timer's enabled state. Timer then keeps this screen's text view
        // and switch until onDestroy sets both to null.
        enableTimer.setChecked(Timer.isEnabled());
        TextView timerText=(TextView)view.findViewById(R.id.timerText);
        Timer.setTextView(timerText);
        Timer.setSwitchOn(enableTimer);
        // Remaining time is shown only when there is time left. Otherwise timerText keeps its
        // layout text.
        if(Timer.getRemaining()>0) {
            sdf = new SimpleDateFormat(timePattern);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            timerText.setText(sdf.format(new Date(Timer.getRemaining())));
        }
        return view;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.songDuration: {
                final TextView songDuration = (TextView) getView().findViewById(R.id.songDurationText);
                // A stored number of seconds maps to a row as value/5-1, and a saved row maps back
                // as (row+1)*5. For example, 15 seconds opens on row 2, and saving row 2 stores 15
                // again. The mapping holds for stored values from 5 to 60 in steps of five.
                showDialog(seconds, sPrefs.getSongDuration() / 5 - 1, new OnDialogListener() {
                    @Override
                    public void onSave(int position) {
                        songDuration.setText(seconds[position]);
                        sPrefs.setSongDuration((position + 1) * 5);
                    }
                }, R.string.songDuration);
            }break;
            case R.id.notifyUpdates: {
                CheckBox notifyUpdates = (CheckBox) getView().findViewById(R.id.notifyUpdates);
                // A CheckBox toggles before its click listener runs, so isChecked already reports
                // the new state. The same holds for showCovers below.
                sPrefs.setShowUpdate(notifyUpdates.isChecked());
            }break;
                case R.id.showCovers: {
                    CheckBox showCovers = (CheckBox) getView().findViewById(R.id.showCovers);
                    sPrefs.enableCovers(showCovers.isChecked());
                }break;
                case R.id.recentlyCount:
                {
                    final TextView count=(TextView)getView().findViewById(R.id.count);

                    // Uses the same row rule as song duration: 25 opens on row 4. Saving stores
                    // the parsed text of the chosen row, so the counts array decides what is
                    // stored.
                    showDialog(counts, sPrefs.getRecentlyCount() / 5 - 1, new OnDialogListener() {
                        @Override
                        public void onSave(int position) {
                            count.setText(counts[position]);
                            sPrefs.setRecentlyCount(Integer.parseInt(counts[position]));
                        }
                    }, R.string.setting2);
                }break;
                case R.id.timerSwitch:
                {
                    int hour=0,min=5;
                    // With time left, the picker opens on it split into hours and minutes. For
                    // example, 5,400,000 ms is 5,400 s or 90 min, giving hour 1 and min 30, with
                    // seconds dropped. With no time left the picker opens on 0:05.
                    if(Timer.getRemaining()>0) {
                        hour=(int)((Timer.getRemaining()/1000)/60/60);
                        min=(int)(((Timer.getRemaining()/1000)/60)%60);
                    }
                    // The true flag opens the picker in 24-hour mode, so hourOfDay arrives as 0 to
                    // 23 and is used as a number of hours.
                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // A new Timer is made from the picked hours and minutes. The enable
                            // switch is then unchecked through setChecked, which fires no click
                            // listener, so the enableTimer case below does not run. The new
                            // remaining time is shown if there is any.
                            new Timer(hourOfDay,minute);
                            TextView timerText=(TextView)getView().findViewById(R.id.timerText);
                            ((Switch)getView().findViewById(R.id.enableTimer)).setChecked(false);
                            if(Timer.getRemaining()>0) {
                                sdf = new SimpleDateFormat(timePattern);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                timerText.setText(sdf.format(new Date(Timer.getRemaining())));
                            }

                        }
                    }, hour, min, true);
                    tpd.show();
                } break;
            case R.id.enableTimer:{
                // The switch has already flipped when the click arrives. If it is now on, the
                // timer starts; if it is now off, the timer is cancelled.
                Switch enable=(Switch)v;
                if(enable.isChecked())
                    Timer.start();
                else
                    Timer.cancel();
            }break;
        }
    }

    /**
     * Single-choice dialog. checkedRow[0] keeps the last tapped row, and it is an array so the
     * anonymous listeners can write to it.
     */
    private void showDialog(final String[] data, int selection, final OnDialogListener onDialogListener, int title){
        // Starts at the preselected row, so pressing OK without a tap keeps the shown choice.
        final int[] checkedRow = {selection};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.checked_text_view_layout, data);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Dialog);
        // Cancel passes a null listener, so it only closes the dialog and nothing is saved.
        builder.setTitle(title).setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                checkedRow[0] = item;
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogListener.onSave(checkedRow[0]);
            }
        }).setNegativeButton(R.string.cancel,null).show();
    }
    /**
     * Receives the row index confirmed with OK. Each caller turns that index back into a value
     * using its own array.
     */
    private interface OnDialogListener{
        void onSave(int position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the text view and switch handed to Timer in onCreateView. The next onCreateView
        // hands over new ones.
        Timer.setTextView(null);
        Timer.setSwitchOn(null);
    }
}
