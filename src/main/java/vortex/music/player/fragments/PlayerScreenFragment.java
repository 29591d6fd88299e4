/*
 * Shows the player screen as a ViewPager with a playback page, plus an equalizer page when the
 * playback service has an equalizer, bass boost and virtualizer. The nested adapter builds those
 * pages and sends their toolbar, panel and playlist callbacks back to onItemClick. onItemClick
 * switches pages or opens dialogs for the track list, sharing, ringtones, song details and tag
 * editing. The listener, pager and page count are static, so the static onBackPressed acts on the
 * pager of whichever instance last built its view. Ringtone choices return through onClick, which
 * registers the current song's file in MediaStore before assigning it.
 */
package vortex.music.player.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.adapters.TrackListDialogAdapter;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.dialogs.SongDetailsDialog;
import vortex.music.player.dialogs.TagEditorDialog;
import vortex.music.player.fragments.MediaPlayerFragment.OnDialogCreateListener;
import vortex.music.player.interfaces.PlayerFragmentListener;
import vortex.music.player.interfaces.TolbarClickListener;
import vortex.music.player.sharedpreferences.SharedHelper;

public class PlayerScreenFragment extends BaseFragment implements OnItemSelectedListener, OnClickListener
{
	/**
	 * Host callback used to hide the panel and to start the playlist dialog. It is shared by all
	 * instances and stays null until setListener runs.
	 */
	private static PlayerFragmentListener listener;
	/**
	 * Static so that onBackPressed can reach it. Each initPager call replaces it.
	 */
	private static ViewPager viewPager;
	/**
	 * Page count the adapter reports. FragmentAdapter's constructor sets it to 2 only when all
	 * three audio effects exist, and to 1 otherwise.
	 */
	private static int size = 0;
	/**
	 * Inflated root that findViewById searches; it is null until onCreateView runs.
	 */
	private View view;

	public static void setListener(PlayerFragmentListener listener)
	{
		PlayerScreenFragment.listener = listener;
	}

	public static PlayerScreenFragment newInstance()
	{
		return new PlayerScreenFragment();
	}

	/**
	 * When the search query is non-empty, one press both returns to page 0 and hides the panel.
	 * Otherwise the first press on page 1 only goes to page 0, and a later press on page 0 hides
	 * the panel.
	 */
	public static void onBackPressed()
	{
		if (!TextUtils.isEmpty(SearchFragment.query))
		{
			if (viewPager != null && viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0);
			if (listener != null) listener.hidePanel();
		}
		else if (viewPager != null && viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0);
		else if (listener != null) listener.hidePanel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment object and its fields across activity recreation, while the view is
		// still rebuilt each time.
		setRetainInstance(true);
	}

	public View findViewById(int id)
	{
		return view.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// If inflating with the supplied inflater throws, View.inflate with the activity is tried
		// instead. Both calls pass a null parent, so the layout is not attached to container here.
		try
		{
			view = inflater.inflate(R.layout.music_activity, null);
		}
		catch (Exception e)
		{
			view = View.inflate(getActivity(), R.layout.music_activity, null);
		}
		// Must follow the view assignment, because initPager looks the pager up inside that view.
		initPager();
		view.setBackgroundColor(getResources().getColor(R.color.background1));
		return view;
	}

	private void initPager()
	{
		viewPager = (ViewPager) findViewById(R.id.musicPager);
		// The child fragment manager makes this fragment, not the activity, the owner of the
		// pages.
		viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The spinner position is used as the preset index: it is stored in preferences and also
		// sent to the service narrowed to a short.
		SharedHelper.getSharedPreferences().setEqualizerPreset(position);
		JustMusicApplication.getSevice().setPreset((short) position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Supplies the pages and also serves as their dialog and toolbar listener, so the pages'
	 * actions reach this fragment's handlers.
	 */
	private class FragmentAdapter extends FragmentPagerAdapter implements OnDialogCreateListener, TolbarClickListener
	{
		public FragmentAdapter(FragmentManager fm)
		{
			super(fm);
			// Page count is decided once, when the adapter is built; an exception while probing
			// the service counts the same as a missing effect.
			try
			{
				if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getEqualizer() != null && JustMusicApplication.getSevice().getBassBoost() != null && JustMusicApplication.getSevice().getVirtualizer() != null)
				{
					size = 2;
				}
				else
				{
					size = 1;
				}
			}
			catch (Exception e)
			{
				size = 1;
			}
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			// Position 1 gives the equalizer page; position 0 and any other position give a player
			// page.
			switch (position)
			{
				case 0:
					fragment = MediaPlayerFragment.newInstance(this, this);
					break;
				case 1:
					fragment = EqualizerFragment.newInstance(this);
					break;

				default:
					fragment = MediaPlayerFragment.newInstance(this, this);
					break;

			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			return size;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager rebuild every page on a data change instead of keeping
			// the existing ones.
			return POSITION_NONE;
		}

		@Override
		public void addSongToPlaylist(Sound song)
		{
			if (listener != null) listener.startDialog(song);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			// Menu items go through the same id switch as panel buttons, so the result is always
			// true.
			return onItemClick(item.getItemId());
		}

		@Override
		public void onNavigationItemClick()
		{
			// The navigation icon behaves exactly like the back key.
			onBackPressed();
		}

		@Override
		public void onPanelItemClick(int id)
		{
			onItemClick(id);
		}
	}

	/**
	 * Request code for the contact picker. The picker is started from the activity, so its result
	 * arrives at the activity.
	 */
	public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 737;

	/**
	 * Dispatches on a view or menu id and returns true for every id, known or not. Page switches
	 * invalidate the options menu so the toolbar is rebuilt for the new page.
	 */
	public boolean onItemClick(int id)
	{
		switch (id)
		{
			case R.id.player:
				viewPager.setCurrentItem(0);
				getActivity().invalidateOptionsMenu();
				break;
			case R.id.equalizer_img:
				viewPager.setCurrentItem(1);
				getActivity().invalidateOptionsMenu();
				break;
			case R.id.trackList_img:
				AlertDialog.Builder trackList = new AlertDialog.Builder(getActivity(), R.style.Dialog);
				ListAdapter tracklistAdapter = new TrackListDialogAdapter(getActivity());
				trackList.setAdapter(tracklistAdapter, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int position)
					{
						// Sets the current list to itself, then sets the tapped index as the start
						// position and restarts playback from there. An IOException from init is
						// only printed.
						JustMusicApplication.getSevice().setCurrentSounds(JustMusicApplication.getSevice().getCurrentSounds());
						JustMusicApplication.getSevice().setInitPosition(position);
						try
						{
							JustMusicApplication.getSevice().init();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				});
				trackList.show();
				break;
			case R.id.share:
				final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), R.style.Dialog);
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
				arrayAdapter.add(getString(R.string.shareTrack));
				arrayAdapter.add(getString(R.string.sharePlayer));
				arrayAdapter.add(getString(R.string.copyName));
				builderSingle.setAdapter(arrayAdapter, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The song is read when an option is chosen, not when the dialog opens. If
						// it is null, none of the three options runs, not even sharing the player.
						Sound song = JustMusicApplication.getSevice().getCurrentSound();
						if (song != null)
						{
							switch (which)
							{
								case 0:
									Intent shareTrackIntent = new Intent(Intent.ACTION_SEND);
									// Message text is "listen" followed by "artist - title", the
									// in-app phrase, a newline and the market link.
									shareTrackIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listen) + " " + song.getArtist() + " - " + song.getTitle() + " " + getString(R.string.inJsutMusic) + "\n" + getString(R.string.market_link));
									shareTrackIntent.setType("text/plain");
									startActivity(Intent.createChooser(shareTrackIntent, getString(R.string.shareWith)));
									break;
								case 1:
									Intent sharePlayerIntent = new Intent(android.content.Intent.ACTION_SEND);
									sharePlayerIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + "\n" + getString(R.string.market_link));
									sharePlayerIntent.setType("text/plain");
									startActivity(Intent.createChooser(sharePlayerIntent, getString(R.string.shareWith)));
									break;
								case 2:
									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
									// The clipboard text is built the same way from artist and
									// title, followed by the market link.
									ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + " | Vortex Music - " + getString(R.string.market_link));
									clipboard.setPrimaryClip(clip);
									Toast.makeText(getActivity(),R.string.copied,Toast.LENGTH_SHORT).show();
									break;
								default:
									break;
							}
						}
					}
				});
				builderSingle.show();
				break;
			case R.id.ringtone:
				AlertDialog.Builder ringtoneList = new AlertDialog.Builder(getActivity(), R.style.Dialog);
				final ArrayAdapter<String> ringtoneAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
				ringtoneAdapter.add(getString(R.string.standartRingtone));
				ringtoneAdapter.add(getString(R.string.contactRingtone));
				ringtoneAdapter.add(getString(R.string.notificationRingtone));
				ringtoneAdapter.add(getString(R.string.alarmRingtone));
				// This fragment handles the clicks. The list order (standard, contact,
				// notification, alarm) must match the indices 0 to 3 in onClick.
				ringtoneList.setAdapter(ringtoneAdapter, this);
				ringtoneList.show();
				break;
			case R.id.toArtist:
				Sound artistSong = JustMusicApplication.getSevice().getCurrentSound();
				if (artistSong != null)
				{
					// Only the static artist field is set before the panel is hidden; it is left
					// unchanged when no song is current.
					ArtistAlbumFolderFragment.artist = artistSong.getArtist();
				}
				listener.hidePanel();
				break;
			case R.id.toAlbum:
				Sound albumSong = JustMusicApplication.getSevice().getCurrentSound();
				if (albumSong != null)
				{
					// Same as the artist case, but sets the album field.
					ArtistAlbumFolderFragment.album = albumSong.getAlbum();
				}
				listener.hidePanel();
				break;
			case R.id.details:
				try
				{
					// Any exception while building the details dialog is ignored, so no dialog
					// appears in that case.
					AlertDialog.Builder details = new AlertDialog.Builder(getActivity(), R.style.Dialog);
					details.setView(SongDetailsDialog.getView(getActivity())).setPositiveButton("Ok", null).show();
				}
				catch (Exception ignored)
				{

				}
				break;
			case R.id.tagEditor:
				try
				{
					// Kept in one final variable so the save callback acts on the same instance
					// whose view is on screen.
					final TagEditorDialog editorDialog = new TagEditorDialog();
					AlertDialog.Builder tagEditor = new AlertDialog.Builder(getActivity(), R.style.Dialog);
					tagEditor.setView(editorDialog.getView(getActivity())).setPositiveButton(R.string.save, new OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							editorDialog.save(getActivity());

						}
					}).setNegativeButton(R.string.cancel, null).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Ringtone menu handler: which is the list position, from 0 to 3.
		final Sound song = JustMusicApplication.getSevice().getCurrentSound();
		if (which <= 3 && song != null)
		{
			// Assumes the song URL is a local file path, since its size and absolute path are read
			// from it.
			File file = new File(song.getUrl());

			ContentValues values = new ContentValues();
			// The entry is flagged as ringtone, notification and alarm but not as music, with the
			// app name as artist. The MIME type is always audio/mp3.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			// Deleting any row with the same DATA before inserting means repeated choices for one
			// file leave a single entry.
			getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri newUri = getActivity().getContentResolver().insert(uri, values);

			switch (which)
			{
				case 0:
					try
					{
						// Any Throwable from setting the default, including one caused by a null
						// newUri, shows the error toast instead of crashing.
						RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
						Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG).show();
					}
					catch (Throwable e)
					{
						Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					// The file is registered, then a contact is picked. No ringtone is assigned in
					// this method; the pick result goes to the activity under
					// CONTACT_CHOOSER_ACTIVITY_CODE.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					getActivity().startActivityForResult(intent, CONTACT_CHOOSER_ACTIVITY_CODE);
					break;
				case 2:
					try
					{
						// Same flow as case 0, for the default notification sound.
						RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, newUri);
						Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG).show();
					}
					catch (Throwable e)
					{
						Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
					}
					break;
				case 3:
					try
					{
						// Same flow as case 0, for the default alarm sound.
						RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, newUri);
						Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG).show();
					}
					catch (Throwable e)
					{
						Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
			}
		}
	}
}
