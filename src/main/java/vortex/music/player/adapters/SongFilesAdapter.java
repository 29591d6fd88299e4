/*
 * Backs a RecyclerView list of Sound rows, each showing title, artist, an mm:ss duration, an
 * optional cover and a playing indicator. Taps go to the shared playback service through play(),
 * which either carries on with the current track or reinitialises the service at the tapped
 * position. A long press turns on a selection mode held in mapClicked, keyed by adapter position.
 * While any row is selected, taps toggle rows instead of playing, the overflow menu stays closed
 * and the listener is told of every change. Covers load asynchronously through MetaDataLoader and
 * are cached by position in bitmapCache.
 */
package vortex.music.player.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.util.LruCache;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.interfaces.OnAdapterLongClickListener;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.utils.MetadataRetriever;

public class SongFilesAdapter extends RecyclerView.Adapter<SongFilesAdapter.ViewHolder>
		implements OnAdapterLongClickListener {

	/**
	 * Holds decoded covers keyed by adapter position, bounded by the total bytes of its bitmaps
	 * rather than by entry count.
	 */
	private final LruCache bitmapCache;
	private List<Sound> sounds = new ArrayList<>();
	private Context context;
	private final OnAdapterClickListener listener;
	private final SimpleDateFormat sdf;
	/**
	 * Selected rows keyed by adapter position. The TreeMap keeps its values in ascending position
	 * order, and that is the order the listener receives them in. An empty map means selection
	 * mode is off.
	 */
	private Map<Integer, Sound> mapClicked = new TreeMap<>();
	/**
	 * Read once here, so a change to the cover preference shows only in a newly created adapter.
	 */
	private final boolean isCoversEnabled;

	public SongFilesAdapter(Context context, List<Sound> sounds,
				   OnAdapterClickListener listener) {
		this.sounds = sounds;
		this.context = context;
		this.listener = listener;
		// Durations are formatted as minutes and seconds in UTC so no local offset shifts them. An
		// hour or more wraps: 3700 s prints as 01:40.
		sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();

		// This is 5 × 1024 × 1024 bytes. Because sizeOf returns byte counts, the cache holds about
		// 5 MiB of bitmaps, for example fourteen 300×300 ARGB_8888 covers at 360,000 bytes each.
		final int cacheSize = 5242880;

		bitmapCache = new LruCache(cacheSize) {
			protected int sizeOf(Object key, Object value) {
				return ((Bitmap) value).getByteCount();
			}

			protected void entryRemoved(boolean evicted, String key,
										Bitmap oldValue, Bitmap newValue) {

				if (oldValue.isRecycled()) {
					oldValue.recycle();
				}
			}
		};
	}

	@Override
	public void clearAll() {
		// The key set is a view of the old map, which stays intact after the field is replaced, so
		// every previously selected position is redrawn as unselected.
		Set<Integer> keys = mapClicked.keySet();
		mapClicked = new TreeMap<>();
		for (Integer key : keys) {
			notifyItemChanged(key);
		}
	}

	/**
	 * Swaps the backing list without notifying the RecyclerView, so the caller has to trigger the
	 * redraw.
	 */
	public void setSounds(List<Sound> sounds) {
		this.sounds = sounds;
	}

	@Override
	public int getItemCount() {
		return sounds == null ? 0 : sounds.size();
	}

	@Override
	public SongFilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
														  int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.songs_layout, parent, false);
		return new ViewHolder(v);
	}

	/**
	 * Keeps the row's child views so that binding does not repeat findViewById for them.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView cover, play, popup;
		TextView name, artist, duration;

		ViewHolder(View v) {
			super(v);
			cover = (ImageView) itemView.findViewById(R.id.cover);
			play = (ImageView) itemView.findViewById(R.id.playingSong);
			popup = (ImageView) itemView.findViewById(R.id.popup);
			name = (TextView) itemView.findViewById(R.id.songName);
			artist = (TextView) itemView.findViewById(R.id.artist);
			duration = (TextView) itemView.findViewById(R.id.length);
		}
	}


	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// The stored duration is multiplied by 1000 to get the milliseconds Date expects: 215
		// becomes 215000 ms and prints as 03:35.
		holder.duration.setText(sdf.format(new Date(sounds.get(
				holder.getAdapterPosition()).getDuration() * 1000)));

		// A selected row hides its overflow button, so no menu can be opened from it.
		if (mapClicked.size() > 0 && mapClicked.get(holder.getAdapterPosition()) != null) {
			holder.popup.setVisibility(View.GONE);
		} else {
			holder.popup.setVisibility(View.VISIBLE);
		}
		ImageView popup = (ImageView) holder.itemView
				.findViewById(R.id.popup);
		if (mapClicked.size() > 0
				&& mapClicked.get(holder.getAdapterPosition()) != null) {
			popup.setVisibility(View.GONE);
		} else {
			popup.setVisibility(View.VISIBLE);
		}
		// Selected rows take the selection colours for the separator line and the background.
		// Other rows get the normal colours, which also resets a reused view that last showed a
		// selected row.
		if (mapClicked.size() > 0
				&& mapClicked.get(holder.getAdapterPosition()) != null) {

			holder.itemView
					.findViewById(R.id.bottom_line_layout)
					.setBackgroundColor(
							context.getResources().getColor(
									R.color.selection_line_color));
			holder.itemView.setBackgroundColor(context.getResources().getColor(
					R.color.selection_background_color));

		} else {

			holder.itemView
					.findViewById(R.id.bottom_line_layout)
					.setBackgroundColor(
							context.getResources().getColor(
									R.color.navigation_line_color));
			holder.itemView.setBackgroundColor(context.getResources().getColor(
					R.color.background1));

		}
		// The equalizer animation is set as the background on every bind so that the
		// AnimationDrawable cast below finds it.
		holder.play.setBackgroundResource(R.drawable.equalizer_animation);
		holder.popup.setBackgroundResource(R.drawable.ic_more_vert_white_36dp);
		if (isCoversEnabled) {

			// The placeholder and the null tag are set first. A recycled view then neither shows
			// another row's cover nor accepts a late result from its earlier loader.
			holder.cover.setImageResource(R.drawable.album1);
			holder.cover.setTag(null);
			if (mapClicked.size() > 0
					&& mapClicked.get(holder.getAdapterPosition()) != null) {
				holder.cover.setImageResource(R.drawable.check1);

			} else {

				// Covers are cached by position. On a miss, a loader is started and fills the
				// image view when it finishes, unless the view has been bound again since (the
				// tag names the latest loader).
				if (bitmapCache.get(holder.getAdapterPosition()) == null) {
					holder.cover.setTag(new MetaDataLoader(holder.getAdapterPosition(), holder.cover));
				} else {
					Bitmap bitmap = (Bitmap) bitmapCache.get(holder.getAdapterPosition());
					holder.cover.setImageBitmap(bitmap);
				}
			}


		} else {
			// With covers off, the image view is hidden entirely.
			holder.cover.setVisibility(View.GONE);
		}
		holder.name.setText(sounds.get(holder.getAdapterPosition()).getTitle());
		holder.artist.setText(sounds.get(holder.getAdapterPosition())
				.getArtist());
		// Everything below needs the playback service. When there is none, this bind attaches no
		// click handlers and leaves the playing indicator as it was.
		if (JustMusicApplication.getSevice() != null) {
			// The row counts as playing when the service is playing and its current sound has the
			// same URL as this row.
			if (JustMusicApplication.getSevice().isPlaying()
					&& JustMusicApplication.getSevice().getCurrentSound() != null
					&& JustMusicApplication.getSevice().getCurrentSound().getUrl().equals(sounds.get(holder.getAdapterPosition()).getUrl())) {

				AnimationDrawable frameAnimation = (AnimationDrawable) holder.play
						.getBackground();
				holder.play.setVisibility(View.VISIBLE);
				frameAnimation.start();
			} else {
				holder.play.setVisibility(View.INVISIBLE);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With nothing selected, a tap plays the row. A sound with id 0 whose file
					// does not exist only shows a not-found toast.
					if (mapClicked.size() == 0) {
						JustMusicApplication.getSevice().setCurrentSounds(sounds);
						try {
							final Sound sound = sounds.get(holder.getAdapterPosition());
							File f = new File(sound.getUrl());
							if (sound.getIdSound() == 0 && !f.exists()) {
								Toast.makeText(
										context,
										context.getResources().getString(
												R.string.song)
												+ " \""
												+ sound.getArtist()
												+ " - "
												+ sound.getTitle()
												+ context
												.getString(R.string.not_found),
										Toast.LENGTH_SHORT).show();

							} else {
								play(holder.getAdapterPosition());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// In selection mode a tap toggles the row. If the selection becomes empty,
						// the mode ends through onLongClickFinish; otherwise the listener gets a
						// fresh copy of the selected sounds in position order.
						if (mapClicked.get(holder.getAdapterPosition()) == null) {
							mapClicked.put(holder.getAdapterPosition(),
									sounds.get(holder.getAdapterPosition()));
						} else {
							mapClicked
									.remove(holder
											.getAdapterPosition());
						}
						if (mapClicked.size() == 0) {
							listener.onLongClickFinish();
						} else {
							listener.onLongClickContinue(new ArrayList<Sound>(
									mapClicked.values()));
						}
						notifyItemChanged(holder.getAdapterPosition());
					}
				}
			});
			// The popup icon and its surrounding layout open the same menu, and only while nothing
			// is selected.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mapClicked.size() == 0) {
						switch (v.getId()) {
							case R.id.popup:
								showPopup(v, holder.getAdapterPosition());

								break;

							case R.id.popupLayout:
								showPopup(v, holder.getAdapterPosition());
								break;
						}
					}
				}
			};
			holder.itemView.findViewById(R.id.popupLayout).setOnClickListener(
					onClickListener);
			holder.popup.setOnClickListener(onClickListener);

			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press starts selection mode only when nothing is selected yet, and
					// registers this adapter with the listener so it can call clearAll(). That press
					// is consumed, so its release does not tap the row out of the selection again.
					if (mapClicked.size() == 0) {
						mapClicked.put(holder.getAdapterPosition(),
								sounds.get(holder.getAdapterPosition()));
						listener.onLongClickStart(
								sounds.get(holder.getAdapterPosition()),
								SongFilesAdapter.this, false);
						notifyItemChanged(holder.getAdapterPosition());
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Each instance starts one metadata fetch for a position and is stored as the image view's
	 * tag. Its result is applied to the view only if the view has not been bound again since.
	 */
	private class MetaDataLoader {

		private MetaDataLoader(final int position, final ImageView imageView) {
			MetadataRetriever mr = new MetadataRetriever(context, sounds.get(position), new MetadataRetriever.OnMetadataRetrieverListener() {
				@Override
				public void onError(Sound sound) {

				}

				@Override
				public void onSuccess(Bitmap bitmap) {
					// A null bitmap, like onError, leaves the placeholder in place and caches
					// nothing.
					if (bitmap != null) {
						try {
							// This is an identity check against the tag. A later bind replaces or
							// clears the tag, so a stale loader's bitmap is not shown.
							if (imageView.getTag() == MetaDataLoader.this) {
								imageView.setImageBitmap(bitmap);
							}
						} catch (Exception e) {
						} catch (Error e) {
						}

						// The cover is cached even when the view has moved on. An existing entry
						// for the position is kept rather than replaced.
						synchronized (bitmapCache) {
							if (bitmapCache.get(position) == null) {
								bitmapCache.put(position, bitmap);
							}
						}
					}
				}
			});
			mr.execute();
		}
	}

	/**
	 * Chooses between continuing the service's current track and reinitialising the service. Every
	 * path ends with startPlay().
	 */
	private void play(int position) throws Exception {
		if (position <= sounds.size()) {

			// When nothing is playing, the service is loaded with this list and set to start at
			// the tapped position.
			if (!JustMusicApplication.getSevice().isPlaying()) {

				JustMusicApplication.getSevice().setCurrentSounds(sounds);
				JustMusicApplication.getSevice().setInitPosition(position);
				JustMusicApplication.getSevice().init();
			} else if ((sounds.get(position).getIdSound() == JustMusicApplication
					.getSevice().getCurrentSoundId() && sounds.get(position)
					.getIdSound() != 0)
					|| (sounds.get(position).getUrl()
					.equals(JustMusicApplication.getSevice()
							.getCurrentSound().getUrl()) && (sounds.get(
					position).getIdSound() == 0))) {

				// Reached when the tapped row is the current sound, matched by id when the id is
				// non-zero and by URL otherwise. Two id-0 rows therefore match only if their paths
				// are equal. The service moves to the position within the new list, and the
				// listener is told through startPlayer().
				JustMusicApplication.getSevice().setCurrentSounds(sounds);
				JustMusicApplication.getSevice().currentSound(position);
				if(listener!=null) {
					listener.startPlayer();
				}

			} else {

				// Any other row, tapped while something is playing, reinitialises the service at
				// the tapped position.
				JustMusicApplication.getSevice().setCurrentSounds(sounds);
				JustMusicApplication.getSevice().setInitPosition(position);
				JustMusicApplication.getSevice().init();
			}
			JustMusicApplication.getSevice().startPlay();

		}
	}

	private void showPopup(final View v, final int position) {
	
		// The context is cast to MainActivity to theme the menu from its action bar, so this
		// adapter must be created with that activity.
		PopupMenu popupMenu = new PopupMenu(((MainActivity)context).getSupportActionBar().getThemedContext(),v);
		Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.popup, menu);
    	// Menu items are addressed by index: item 5 is hidden and item 0 is retitled below.
    	// Reordering R.menu.popup changes which items these lines affect.
    	popupMenu.getMenu().getItem(5).setVisible(false);

		// Captured when the menu opens, so the first item acts on the state its title showed even
		// if playback changes before it is tapped.
		final boolean playing;
		if (JustMusicApplication.getSevice().isPlaying()
				&& JustMusicApplication.getSevice().getCurrentSound() != null
				&& JustMusicApplication.getSevice()
				.getCurrentSound().getUrl()
				.equals(sounds.get(position)
						.getUrl())) {
			popupMenu.getMenu().getItem(0).setTitle(R.string.stop);
			playing = true;

		} else {
			popupMenu.getMenu().getItem(0).setTitle(R.string.play);
			playing = false;
		}
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
				
					switch(item.getItemId()){
	                    case R.id.play:
	                        if (playing) {
								JustMusicApplication.getSevice().stopPlay();
							
							} else {
								try {
									File f = new File(sounds.get(position).getUrl());
									if (sounds.get(position).getIdSound() == 0
											&& !f.exists()) {
										Toast.makeText(
												context,
												context.getResources()
														.getString(R.string.song)
														+ " \""
														+ sounds.get(position)
																.getArtist()
														+ " - "
														+ sounds.get(position)
																.getTitle()
														+ context
																.getString(R.string.not_found),
												Toast.LENGTH_SHORT).show();
									} else {
										play(position);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
	                    	return true;
	                        
	                    // Shares a text of the artist and title plus app strings through the
	                    // system chooser.
	                    case R.id.share : 
	                    	Intent share = new Intent(Intent.ACTION_SEND);
							share.putExtra(
									Intent.EXTRA_TEXT,
									context.getString(R.string.listen)
										+ " "
										+ sounds.get(position)
												.getArtist()
										+ " - "
										+ sounds.get(position)
												.getTitle()
										+ context
												.getString(R.string.inJsutMusic)
										+ "\n"
										+ context
												.getString(R.string.market_link));
							share.setType("text/plain");
							context.startActivity(Intent
									.createChooser(
											share,
											context.getString(R.string.shareWith)));
	                    	
	                    	return true;
	                    	
	                   case R.id.playlist : 
	                	   listener.startDialog(sounds.get(position));
	                	   return true;
	                    
	                    // Copies the artist and title, fixed text and the market link string to
	                    // the clipboard, then confirms with a toast.
	                    case R.id.copy : 
	                    	ClipboardManager clipboard = (ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"label",
									sounds.get(position)
											.getArtist()
											+ " - "
											+ sounds.get(position)
													.getTitle()
											+ " | Vortex Music - "
											+ context
													.getString(R.string.market_link));
							clipboard.setPrimaryClip(clip);
							Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT)
									.show();

                	   	return true;
	                    
	                    // Shares only the app's own text, not the song in this row.
	                    case R.id.sharePlayer:
                            
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.putExtra(
									Intent.EXTRA_TEXT,
									context.getString(R.string.shareText)
											+ "\n"
											+ context
													.getString(R.string.market_link));
							intent.setType("text/plain");
							context.startActivity(Intent
									.createChooser(
											intent,
											context.getString(R.string.shareWith)));
							return true;
	                    // Unhandled items return false so the menu's default handling applies.
	                    default:
	                    	return false;
	                }
				}
			});
		 popupMenu.show();

	}

	@Override
	public void deleted() {

	}
}
