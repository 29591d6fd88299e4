/*
 * Shows a playlist's songs in a RecyclerView and sends taps to the app's playback service. Each
 * bind does several things: it highlights rows held in the selection map, animates an equalizer on
 * the song the service reports as current, and fills the cover. The cover comes from a check mark,
 * an in-memory bitmap cache, a background metadata read or Picasso. A long press starts or toggles
 * multi-selection and reports the selected sounds through the click listener. While anything is
 * selected, taps toggle selection instead of playing, and the popup menu is hidden and ignored.
 */
package vortex.music.player.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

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
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.interfaces.OnAdapterLongClickListener;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.utils.MetadataRetriever;

public class PlaylistSongAdapter extends RecyclerView.Adapter<PlaylistSongAdapter.ViewHolder> {

    private static final String TAG_POSITION = "position";
    /**
     * Formats a duration as minutes and seconds. The zone is set to UTC in the constructor so the
     * local offset does not shift the minutes of the epoch-based Date built from it.
     */
    private final SimpleDateFormat sdf;
    private final Context context;
    private final OnSongDeleting listener;
    private final boolean isCoversEnabled;
    /**
     * Holds embedded cover bitmaps for local songs, keyed by adapter position and bounded by total
     * bitmap bytes.
     */
    private final LruCache bitmapCache;
    private final OnAdapterClickListener clickListener;

    /**
     * The same list reference is handed to the playback service when a song is started from this
     * adapter.
     */
    private List<Sound> sounds;

    /**
     * Selected rows, position to sound. Being a TreeMap, its values come out in ascending position
     * order when passed to onLongClickContinue. An empty map means selection mode is off, and
     * bind, click and popup code all test its size for that.
     */
    private Map<Integer, Sound> mapClicked = new TreeMap<>();

    /**
     * Leaves selection mode and redraws each previously selected row unhighlighted. The old key
     * set is read before the map is replaced rather than cleared, so the keys are still there to
     * be notified.
     */
    public void clearAll() {
        Set<Integer> keys = mapClicked.keySet();
        mapClicked = new TreeMap<>();
        for (Integer key : keys) {
            notifyItemChanged(key);
        }
    }

    /**
     * The first long press, on an empty map, selects the row and calls onLongClickStart with the
     * deleting listener. Later presses toggle the row. If that leaves nothing selected,
     * onLongClickFinish is called; otherwise the whole current selection is sent again. For
     * example, pressing rows 4, 2 and then 4 again sends [2, 4], then [2], and the row is redrawn
     * each time.
     */
    public void longClick(int position){

        if (mapClicked.size() == 0 ){
            mapClicked.put(position, sounds.get(position));
            clickListener.onLongClickStart(sounds.get(position), listener, true);
            notifyItemChanged(position);
        } else {
            if ( mapClicked.get(position) == null ){
                mapClicked.put(position, sounds.get(position));
            } else {
                mapClicked.remove(position);
            }
            if (mapClicked.size() == 0){
                clickListener.onLongClickFinish();
            } else {
                clickListener.onLongClickContinue(new ArrayList<>(mapClicked.values()));
            }
            notifyItemChanged(position);
        }

    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    /**
     * Keeps only the row's root view; its child views are looked up again on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;

        }
    }

    public PlaylistSongAdapter(Context context, List<Sound> sounds, OnSongDeleting listener, OnAdapterClickListener clickListener) {
        this.sounds = sounds;
        this.context = context;
        this.listener = listener;
        this.clickListener = clickListener;
        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Read once here, so covers stay on or off for the life of this adapter instance.
        isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();
        // 5242880 bytes is 5 MiB. Because sizeOf returns a bitmap's byte count, a 300x300
        // ARGB_8888 bitmap (360000 bytes) counts that much, and about 14 of them fit before the
        // least recently used is dropped.
        int cacheSize = 5242880;
        bitmapCache = new LruCache(cacheSize) {
            protected int sizeOf(Object key, Object value) {
                return ((Bitmap) value).getByteCount();
            }
        };

    }

    // Create new views (invoked by the layout manager)
    @Override
    public PlaylistSongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.songs_layout, parent, false);
        return new PlaylistSongAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlaylistSongAdapter.ViewHolder holder, final int position) {
        View view = holder.view;

        final ImageView play = (ImageView) view.findViewById(R.id.playingSong);
        final ImageView popup = (ImageView) view.findViewById(R.id.popup);
        TextView name = (TextView) view.findViewById(R.id.songName);
        TextView artist = (TextView) view.findViewById(R.id.artist);
        TextView duration = (TextView) view.findViewById(R.id.length);
        Sound song = sounds.get(position);
        // The duration is taken as seconds. For example, 245 becomes 245000 ms, which formats as
        // "04:05".
        duration.setText(sdf.format(new Date(song.getDuration() * 1000)));
        final ImageView imageView = (ImageView) view.findViewById(R.id.cover);

        // Selected rows get the selection colors. Every other row must be set back explicitly
        // because recycled views keep the colors of their last bind.
        if ( mapClicked.size() > 0  &&  mapClicked.get(position) != null ){
            holder.itemView.findViewById(R.id.bottom_line_layout).setBackgroundColor(context.getResources().getColor(R.color.selection_line_color));
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.selection_background_color));
        } else {
            holder.itemView.findViewById(R.id.bottom_line_layout).setBackgroundColor(context.getResources().getColor(R.color.navigation_line_color));
            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.background1));
        }

        // The cover is reset to the placeholder before any async load, so a recycled row never
        // keeps the previous song's art. The tag names the load this bind started, if any.
        play.setBackgroundResource(R.drawable.equalizer_animation);
        popup.setBackgroundResource(R.drawable.ic_more_vert_white_36dp);
        imageView.setImageResource(R.drawable.album1);
        imageView.setTag(null);

        name.setText(song.getTitle());
        artist.setText(song.getArtist());

        // A song counts as current either by a non-zero service sound id equal to its own, or,
        // while playing, by its URL matching the service's current sound. The URL test covers
        // local songs whose id is 0.
        if ( (JustMusicApplication.getSevice().getCurrentSoundId() != 0 && JustMusicApplication.getSevice().getCurrentSoundId() == song.getIdSound())
                || (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null && song.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()))) {
            // The background was just set to the equalizer animation resource, so it can be cast
            // and started here.
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) play.getBackground();
            play.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            play.setVisibility(View.INVISIBLE);
        }

        if (isCoversEnabled) {
            // The cover comes from one of three sources. Selected rows show a check mark. Local
            // songs (id 0) use the cache or start a background read tagged on the view. Other
            // songs load their cover URL through Picasso, and with no URL they keep the
            // placeholder.
            if ( mapClicked.size() > 0  &&  mapClicked.get(position) != null ){
                imageView.setImageResource(R.drawable.check1);
            } else if (song.getIdSound() == 0) {
                if (bitmapCache.get(position) == null) {
                    // The tag is the loader instance itself, so its callback can tell whether this
                    // view has since been rebound to another load.
                    imageView.setTag(new MetaDataLoader(position, imageView));
                } else {
                    Bitmap bitmap = (Bitmap) bitmapCache.get(position);
                    imageView.setImageBitmap(bitmap);
                }
            } else if (song.getCover() != null && !TextUtils.isEmpty(song.getCover())) {
                Picasso.with(context).load(song.getCover()).into(imageView);
            }
        } else {
            // With covers off the view is hidden, and since the flag is fixed it never needs to be
            // shown again.
            imageView.setVisibility(View.GONE);
        }

        // The popup button is hidden on selected rows. SongClick also ignores taps whenever any
        // row is selected.
        if ( mapClicked.size() > 0  &&  mapClicked.get(position) != null ) {
            popup.setVisibility(View.GONE);
        } else {
            popup.setVisibility(View.VISIBLE);
        }

        popup.setOnClickListener(new SongClick(position));
        view.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(position));

        view.setOnClickListener(new Click(position));
        view.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(position));
        popup.setOnClickListener(new SongClick(position));

        // The position is captured when bound. Returning true consumes the press so the row's
        // click listener does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClick(position);
                return true;
            }
        });

    }

    /**
     * Reads embedded art for one song in the background. It puts the result into the given view,
     * unless the view has been bound again since, and caches it under the position.
     */
    private class MetaDataLoader {
        /**
         * Starts the retriever for the sound at this position. In the callback, a null bitmap is
         * ignored and an error does nothing, which leaves the placeholder in place. The cache
         * write is locked on the cache, and a bitmap already stored for the position is not
         * replaced.
         */
        private MetaDataLoader(int position, final ImageView imageView) {
            MetadataRetriever mr = new MetadataRetriever(context, sounds.get(position), new MetadataRetriever.OnMetadataRetrieverListener() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    if (bitmap != null) {
                        if (imageView.getTag() == MetaDataLoader.this) {
                            imageView.setImageBitmap(bitmap);
                        }
                        synchronized (PlaylistSongAdapter.this.bitmapCache) {
                            if (bitmapCache.get(position) == null) {
                                bitmapCache.put(position, bitmap);
                            }
                        }
                    }
                }

                @Override
                public void onError(Sound sound) {
                }
            });
            mr.execute();
        }
    }

    /**
     * Asks for confirmation before removing the sound from its playlist. Sounds with a database id
     * are deleted by id; local ones (id 0) are deleted by URL. listener.deleted() runs only after
     * the DAO call returns without throwing, so the host can refresh its list.
     */
    private void delete(final Sound sound) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.Dialog);
        ad.setTitle(context.getString(R.string.warning));
        ad.setMessage(context.getString(R.string.deleting));
        ad.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (sound.getIdSound() != 0) {
                        HelperFactory.getHelper().getSoundDao().deleteSound(Integer.valueOf(sound.getIdSound()), sound.getIdPlaylist());
                    } else {
                        HelperFactory.getHelper().getSoundDao().deleteSound(sound.getUrl(), sound.getIdPlaylist());
                    }
                    listener.deleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ad.setNegativeButton(context.getString(R.string.no), null);
        ad.setCancelable(true);

        ad.show();
    }

    /**
     * Counts as online only when an active network exists and reports itself both connected and
     * available.
     */
    private boolean internetEnabled() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
        return isConnected;
    }

    /**
     * There are three cases. If the service is idle, it is loaded with this list at the chosen
     * position and initialised. If the tapped song is the one already current, it is selected
     * without re-initialising, and the listener is asked to open the player. Otherwise the service
     * is re-initialised at the position. In every case playback is then started.
     */
    private void play(int position) throws Exception {
        if (!JustMusicApplication.getSevice().isPlaying()) {
            JustMusicApplication.getSevice().setCurrentSounds(sounds);
            JustMusicApplication.getSevice().setIsPlaylist(true);
            JustMusicApplication.getSevice().setInitPosition(position);
            JustMusicApplication.getSevice().init();
        } else if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId() && sounds.get(position).getIdSound() != 0) || (sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()) && sounds.get(position).getIdSound() == 0)) {
            JustMusicApplication.getSevice().setCurrentSounds(sounds);
            JustMusicApplication.getSevice().setIsPlaylist(true);
            JustMusicApplication.getSevice().currentSound(position);
            if (listener != null) {
                listener.startPlayer();
            }

        } else {
            JustMusicApplication.getSevice().setCurrentSounds(sounds);
            JustMusicApplication.getSevice().setIsPlaylist(true);
            JustMusicApplication.getSevice().setInitPosition(position);
            JustMusicApplication.getSevice().init();
        }
        JustMusicApplication.getSevice().startPlay();
    }

    /**
     * Handles both the popup icon and its surrounding layout. Both open the same menu, and only
     * when no rows are selected.
     */
    private class SongClick implements View.OnClickListener {

        private final int position;

        public SongClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if ( mapClicked.size() == 0 ) {
                switch (v.getId()) {
                    case R.id.popup:
                        showPopup(v);
                        break;
                    case R.id.popupLayout:
                        showPopup(v);
                        break;
                }
            }
        }

        public void showPopup(View v) {
            PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getSupportActionBar().getThemedContext(), v);
            Menu menu = popupMenu.getMenu();
            MenuInflater menuInflate = popupMenu.getMenuInflater();
            menuInflate.inflate(R.menu.popup, menu);
            // Menu items are hidden and retitled by index, so these indices depend on the item
            // order in the popup menu resource.
            popupMenu.getMenu().getItem(1).setVisible(false);

            final Sound song = sounds.get(position);
            popupMenu.getMenu().getItem(6).setVisible(false);

            final boolean isPlaying;
            // The same current-song test used when binding. The result is fixed when the menu
            // opens, so choosing the first item stops or plays according to the state at that
            // moment.
            if ((JustMusicApplication.getSevice().getCurrentSoundId() != 0 && JustMusicApplication.getSevice().getCurrentSoundId() == song.getIdSound()) || (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null && song.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()))) {
                popupMenu.getMenu().getItem(0).setTitle(R.string.stop);
                isPlaying = true;
            } else {
                popupMenu.getMenu().getItem(0).setTitle(R.string.play);
                isPlaying = false;
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.play:
                            // A database song can be played offline only if its file exists under
                            // the .JustMusic folder on external storage, named after its id.
                            // Without that file and without a network it is refused with a toast.
                            File file = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");
                            if (!internetEnabled() && !file.exists() && song.getIdSound() != 0) {
                                Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                            } else {
                                File f = new File(song.getUrl());
                                // A local song (id 0) whose file path no longer exists is reported
                                // as not found instead of played.
                                if (song.getIdSound() == 0 && !f.exists()) {
                                    Toast.makeText(context, context.getResources().getString(R.string.song) + " \"" +
                                            song.getArtist() + " - " + song.getTitle() + context.getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (isPlaying) {
                                        JustMusicApplication.getSevice().stopPlay();
                                    } else {
                                        try {
                                            play(position);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            return true;
                        case R.id.share:
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.listen) + " " + song.getArtist() + " - " + song.getTitle() + " " + context.getString(R.string.inJsutMusic) + "\n" + context.getString(R.string.market_link));
                            share.setType("text/plain");
                            context.startActivity(Intent.createChooser(share, context.getString(R.string.shareWith)));
                            return true;
                        case R.id.delete:
                            delete(song);
                            return true;
                        case R.id.copy:
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + " | Vortex Music - " + context.getString(R.string.market_link));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                            return true;
                        case R.id.sharePlayer:
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText) + "\n" + context.getString(R.string.market_link));
                            intent.setType("text/plain");
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareWith)));
                            return true;
                    }

                    // Returning false for any other item leaves the event unhandled.
                    return false;
                }
            });

            popupMenu.show();

        }
    }


    /**
     * Outside selection mode, a tap plays the row after the same offline and missing-file checks
     * as the popup's play item. During selection, it toggles the row exactly as a long press
     * would.
     */
    private class Click implements View.OnClickListener {

        private final int position;

        public Click(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if ( mapClicked.size() == 0 ) {

                File file = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");
                if (!internetEnabled() && !file.exists() && sounds.get(position).getIdSound() != 0) {
                    Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                } else {
                    try {

                        Sound sound = sounds.get(position);
                        File f = new File(sound.getUrl());
                        if (sound.getIdSound() == 0 && !f.exists()) {
                            Toast.makeText(context, context.getResources().getString(R.string.song) + " \"" +
                                    sound.getArtist() + " - " + sound.getTitle() + context.getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                        } else {
                            play(position);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                longClick(position);
            }
        }

    }


    /**
     * Callbacks the host supplies. deleted() follows a confirmed removal; startPlayer() follows a
     * tap on the song already current. The same object is passed to onLongClickStart when
     * selection begins.
     */
    public static interface OnSongDeleting extends OnAdapterLongClickListener {
        @Override
        public void deleted();

        public void startPlayer();
    }
}
