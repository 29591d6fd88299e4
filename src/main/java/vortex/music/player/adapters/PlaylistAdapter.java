/*
 * Binds playlists to RecyclerView rows that show a name and a cover, and routes user actions
 * through two callbacks. A tap calls onPlaylistClick, and the popup's edit item calls onEdit. A
 * long tap or the popup's delete item opens a confirmation dialog. Confirming removes the playlist
 * and its sounds through the database helper, then calls onLongClick so the host can refresh.
 * Before Picasso loads a cover, its stored string is turned into a loadable URI by cover type. The
 * items list is held by reference, so its owner must notify the adapter after changing it.
 */
package vortex.music.player.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.List;

import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Playlist;
import vortex.music.player.db.tables.Sound;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {


    /**
     * May be null, in which case row taps do nothing.
     */
    private final OnClickListener onClickListener;
    /**
     * Serves as the after-delete notification; a null value skips it.
     */
    private final OnLongClickListener onLongClickListener;
    private final List<Playlist> items;
    private final Context context;

    public PlaylistAdapter(Context context, List<Playlist> items,
                           OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        this.context = context;
        this.items = items;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.ViewHolder holder, int position) {
        final View view = holder.view;
        final Playlist playlist = items.get(position);
        String cover = "";
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(playlist.getName());
        ImageView imageView = (ImageView) view.findViewById(R.id.cover);
        // An empty cover skips Picasso and shows the placeholder, as a recycled row may still show
        // another playlist's cover.
        if (!TextUtils.isEmpty(playlist.getCover())) {
            if (!TextUtils.isEmpty(playlist.getTypeCover())) {
                if (playlist.getTypeCover().equals("file")) {
                    String coverPath = playlist.getCover();
                    int start = coverPath.indexOf("/storage/");
                    cover = "file://" + coverPath.substring(Math.max(start, 0));
                } else if (playlist.getTypeCover().equals("content")) {
                    if (playlist.getCover().contains("media/external"))
                        cover = "content://" + playlist.getCover();
                    else
                        cover = "content://media" + playlist.getCover();
                } else {
                    // Any other cover type, or no type at all, passes the stored string to Picasso
                    // unchanged.
                    cover = playlist.getCover();
                }
            } else {
                cover = playlist.getCover();
            }
            Picasso.with(context).load(cover).into(imageView);
        } else {
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.album1);
            try {
                getCover(playlist.getId(), 0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        view.findViewById(R.id.playlistPopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, playlist);
            }
        });
        // A new Click per bind carries the currently bound playlist, so a recycled row always acts
        // on its present item.
        view.setOnClickListener(new Click(playlist));
        view.setOnLongClickListener(new Click(playlist));

    }

    public void showPopup(View v, final Playlist playlist) {
        // The cast requires the adapter's context to be a MainActivity with a support action bar,
        // whose themed context styles the popup.
        PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getSupportActionBar().getThemedContext(), v);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.playlist_popup, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit:
                        onClickListener.onEdit(playlist);
                        return true;
                    case R.id.delete:
                        delete(playlist.getId());
                        return true;
                }
                // Items not handled here return false, leaving the click unconsumed.
                return false;
            }
        });
        popupMenu.show();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnClickListener {

        void onPlaylistClick(Playlist playlist);

        void onEdit(Playlist playlist);

        void onUpdate();
    }

    public interface OnLongClickListener {

        void onLongClick();
    }
    /**
     * Nothing is deleted until the user confirms. The playlist row goes first, then each of its
     * sounds: by numeric sound id when that id is nonzero, otherwise by URL. Both kinds of
     * deletion are scoped to this playlist id.
     */
    private void delete(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog);
        builder.setTitle(context.getString(R.string.warning))
                .setMessage(R.string.deletePlaylist)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            HelperFactory.getHelper().getPlaylistDAO().deletePlaylist(id);
                            List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
                            if (sounds != null) {
                                for (Sound sound : sounds) {
                                    // A failure on one sound is caught so the remaining sounds are
                                    // still processed.
                                    try {
                                        if (sound.getIdSound() != 0) {
                                            HelperFactory.getHelper().getSoundDao().deleteSound(Integer.valueOf(sound.getIdSound()), id);
                                        } else {
                                            HelperFactory.getHelper().getSoundDao().deleteSound(sound.getUrl(), id);
                                        }
                                    } catch (Exception e) {

                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when deletion threw, so after any confirmation the host is
                        // told to refresh.
                        if (PlaylistAdapter.this.onLongClickListener != null) {
                            PlaylistAdapter.this.onLongClickListener.onLongClick();
                        }
                    }
                }).setNegativeButton(R.string.no, null).show();
    }
    private void getCover(int id, int index) throws SQLException {
        List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
        if (sounds.size() != 0) {
            if (sounds.size() > index) {
                Sound sound = sounds.get(index);
            } else {
                Sound sound = sounds.get(sounds.size() - 1);
            }

        }
    }

    /**
     * Keeps only the row's root view; child views are looked up again on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            this.view = v;
        }
    }

    /**
     * Handles both tap and long tap for one row. A long tap always returns true, consuming the
     * event so no tap follows it.
     */
    private class Click implements View.OnClickListener, View.OnLongClickListener {
        private final Playlist playlist;

        public Click(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public boolean onLongClick(View v) {
            delete(playlist.getId());
            return true;
        }

        @Override
        public void onClick(View v) {
            if (PlaylistAdapter.this.onClickListener != null) {
                PlaylistAdapter.this.onClickListener.onPlaylistClick(playlist);
            }
        }
    }

}
