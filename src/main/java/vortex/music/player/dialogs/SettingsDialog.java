/*
 * Builds the settings view by filling spinners and check boxes from the shared preferences, and
 * later writes the user's choices back. getView must run before saveSettings, because it assigns
 * the widgets and sPrefs that saveSettings reads. Both numeric spinners map position p to the
 * value 5*(p+1). Lowering the recently-played limit also deletes surplus rows from the list the
 * DAO returns. onClick opens the policy and terms pages in a browser.
 */
package vortex.music.player.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import vortex.music.player.R;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;

public class SettingsDialog implements View.OnClickListener
{
	private Context context;
	private Spinner theme;
	private Spinner showFirst;
	private Spinner recentlyCount;
	private Spinner songDuration;
	private CheckBox rusEnabled;
	private CheckBox showCovers;
	private CheckBox updates;
	private SharedPreferences sPrefs;
	/**
	 * Choices for the recently-played limit: position p stands for 5*(p+1), which gives 5 to 50.
	 */
	private String[] count = new String[] {"5", "10", "15", "20", "25", "30", "35", "40", "45", "50"};
	/**
	 * Song-duration choices use the same mapping, which gives 5 to 30.
	 */
	private String[] seconds = new String[] {"5", "10", "15", "20", "25", "30"};

	public View getView(Context context)
	{
		this.context = context;
		View dialog = View.inflate(context, R.layout.settings_dialog, null);
		
		theme = (Spinner) dialog.findViewById(R.id.theme);
		String[] themes = new String[] {context.getString(R.string.dark), context.getString(R.string.lite)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, themes);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		theme.setAdapter(adapter);
		
		recentlyCount = (Spinner) dialog.findViewById(R.id.count);
		ArrayAdapter<String> recentlyCountAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, count);
		recentlyCountAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		recentlyCount.setAdapter(recentlyCountAdapter);
		sPrefs = SharedHelper.getSharedPreferences();
		// Inverts 5*(p+1): a stored 20 selects position 20/5-1 = 3. Only multiples of 5 from 5 to
		// 50 land on a matching entry.
		recentlyCount.setSelection(sPrefs.getRecentlyCount() / 5 - 1);

		updates = (CheckBox) dialog.findViewById(R.id.notifyUpdates);
		updates.setChecked(sPrefs.showUpdate());

		rusEnabled = (CheckBox) dialog.findViewById(R.id.rusEnabled);
		rusEnabled.setChecked(sPrefs.isRussianEnabled());

		showCovers = (CheckBox) dialog.findViewById(R.id.showCovers);
		showCovers.setChecked(sPrefs.isCoversEnabled());
		
		songDuration = (Spinner) dialog.findViewById(R.id.songDuration);
		ArrayAdapter<String> songDurationAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, seconds);
		songDurationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		songDuration.setAdapter(songDurationAdapter);
		// Same inversion for duration: a stored 30 selects position 5, the last entry.
		songDuration.setSelection(sPrefs.getSongDuration() / 5 - 1);
		
		// Start screens as MainActivity numbers them: 0 My music, 1 Playlists, and 2 (Auto) opens
		// My music.
		showFirst = (Spinner) dialog.findViewById(R.id.showFirst);
		String[] screens = new String[] {context.getString(R.string.my_music), context.getString(R.string.playlist), "Auto"};
		ArrayAdapter<String> showFirstAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, screens);
		showFirstAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		showFirst.setAdapter(showFirstAdapter);
		// The stored start-screen number is used directly as the spinner position.
		showFirst.setSelection(sPrefs.getShowFirst());
		
		TextView policyButton = (TextView) dialog.findViewById(R.id.policy);
		SpannableString policyStr = new SpannableString(context.getString(R.string.policy_text));
		// Underlines the whole text so the label looks like a link.
		policyStr.setSpan(new UnderlineSpan(), 0, policyStr.length(), 0);
		policyButton.setText(policyStr);
		
		TextView termsButton = (TextView) dialog.findViewById(R.id.terms);
		SpannableString termsStr = new SpannableString(context.getString(R.string.terms_text));
		termsStr.setSpan(new UnderlineSpan(), 0, termsStr.length(), 0);
		termsButton.setText(termsStr);
		
		// Both labels share this listener, and onClick tells them apart by view id.
		dialog.findViewById(R.id.terms).setOnClickListener(this);
		dialog.findViewById(R.id.policy).setOnClickListener(this);

		return dialog;
	}
	
	public void saveSettings()
	{
		// Maps the selected position back to a count, e.g. position 1 gives 10.
		int position = recentlyCount.getSelectedItemPosition() + 1;
		int result = 5 * position;
		
		// Rows are trimmed only when the limit is lowered; raising it keeps the existing rows.
		if(result < sPrefs.getRecentlyCount())
		{
			List<Sound> sounds;
			try
			{
				sounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
				
				// Keeps the last result entries and deletes the rest from the front: 25 sounds
				// with a new limit of 10 delete indexes 0 to 14. If the list holds fewer than
				// result entries, subList throws and nothing is deleted.
				List<Sound> deleteSounds = sounds.subList(0, sounds.size() - result);
				HelperFactory.getHelper().getSoundDao().delete(deleteSounds);
				
			}catch(Exception e){}
		}
		
		// Runs after the trim attempt, so the new limit is saved even when deletion failed.
		sPrefs.setRecentlyCount(5 * (recentlyCount.getSelectedItemPosition() + 1));
		sPrefs.setRussianEnabled(rusEnabled.isChecked());
		sPrefs.setShowUpdate(updates.isChecked());
		
		sPrefs.setSongDuration(5 * (songDuration.getSelectedItemPosition() + 1));
		sPrefs.setShowFirst(showFirst.getSelectedItemPosition());
		sPrefs.enableCovers(showCovers.isChecked());	
	}

	@Override
	public void onClick(View v)
	{
		// Each of the two ids opens its page with ACTION_VIEW, and any other id does nothing.
		switch(v.getId())
		{
			case R.id.policy:
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player-site.example/privacyPolicy.php")));
				break;
				
			case R.id.terms:
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player-site.example/terms.php")));
				break;
		}		
	}
}
