/*
 * Shows either a grid of all saved playlists or the song list of one opened playlist, and the id
 * field picks which: -1 means the grid, any other value is the opened playlist's id. A tap in the
 * grid goes to onPlaylistClick, which loads that playlist's sounds from the database helper and
 * swaps in a song adapter with a linear layout. onBackPressed resets id and rebuilds the grid. The
 * floating button opens a dialog whose create button stores a new playlist and rebuilds the grid.
 * Player callbacks from the music service are posted to the UI thread before the adapter is
 * refreshed, and playlist and song events go to the two listeners passed to newInstance.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.adapters.PlaylistAdapter;
import vortex.music.player.adapters.PlaylistSongAdapter;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Playlist;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MusicPlayerListener;
import vortex.music.player.interfaces.OnAdapterClickListener;

public class PlaylistFragment extends BaseFragment implements PlaylistAdapter.OnLongClickListener, PlaylistAdapter.OnClickListener, PlaylistSongAdapter.OnSongDeleting, View.OnClickListener, MusicPlayerListener {
    /**
     * -1 while the playlist grid is shown; otherwise the id of the opened playlist, which decides
     * what onCreateView, onResume, update, onBackPressed and the player callbacks do.
     */
    private int id = -1;
    /**
     * Holds a PlaylistAdapter in grid mode or a PlaylistSongAdapter once songs are loaded; code
     * that depends on the mode checks its type or the id field.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView mRecyclerView;
    private TextView noPlaylists;
    private View fab;
    /**
     * Sounds of the opened playlist, reloaded from the database each time a playlist is opened or
     * refreshed.
     */
    private List<Sound> sounds = new ArrayList<>();
    /**
     * Receives playlist opens, edits and player start requests; it is set only by the two-argument
     * constructor, so it stays null after the no-argument one.
     */
    private OnClickListener clickListener;
    private OnAdapterClickListener listener;
    private TextView noSongs;

    public PlaylistFragment() {
    }

    /**
     * Listeners are passed through the constructor instead of arguments; because onCreate retains
     * the instance, the same object and its listeners are reused across configuration changes.
     */
    @SuppressLint("ValidFragment")
    public PlaylistFragment(OnClickListener clickListener, OnAdapterClickListener listener) {
        this.clickListener = clickListener;
        this.listener = listener;
    }

    public static PlaylistFragment newInstance(OnClickListener clickListener, OnAdapterClickListener listener) {
        return new PlaylistFragment(clickListener, listener);
    }

    /**
     * Handles the floating button. The create-playlist dialog has autoDismiss off, so a rejected
     * name leaves it open, and only the success path in onDialogClick or the cancel button closes
     * it.
     */
    @Override
    public void onClick(View v) {
        View view = View.inflate(getActivity(), R.layout.playlist_dialog, null);
        new MaterialDialog.Builder(getActivity()).title(R.string.addPlaylist).customView(view, true).positiveText(R.string.create).negativeText(R.string.cancel).autoDismiss(false).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                PlaylistFragment.this.onDialogClick(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {

            }
        }).backgroundColorRes(R.color.actionbar_color).positiveColorRes(R.color.colorAccent).negativeColorRes(R.color.colorAccent).neutralColorRes(R.color.colorAccent)
                .titleColor(getResources().getColor(R.color.textColor)).show();
    }

    @Override
    public void clearAll() {
        // Only the songs adapter is cleared; in grid mode the call has no effect.
        if (adapter instanceof PlaylistSongAdapter) {
            ((PlaylistSongAdapter) adapter).clearAll();
        }
    }

    /**
     * Reloads the open playlist's songs into a new adapter, shown as a list, or the "no songs"
     * text when it has none. The playlist grid keeps its current adapter.
     */
    public void songUpdated() {
        // Does nothing until onCreateView has created the list view.
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            // In grid mode this block is skipped and the current adapter and manager are simply
            // set again below.
            if (id != -1) {
                try {
                    // If loading throws, the previous sounds list is kept and shown.
                    sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((MainActivity) getActivity()).getSupportActionBar().getTitle().toString();
                adapter = new PlaylistSongAdapter(getActivity(), sounds, this, listener);
                mRecyclerView.setAdapter(adapter);
                noSongs.setVisibility(sounds.size() == 0 ? View.VISIBLE : View.GONE);
                mRecyclerView.setVisibility(sounds.size() == 0 ? View.GONE : View.VISIBLE);
                // A grid manager is replaced by a single-column list for songs; a list manager
                // already in place is reused.
                if (manager instanceof GridLayoutManager)
                    manager = new LinearLayoutManager(getActivity());
            }
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(manager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as id, sounds and both listeners across configuration changes, so
        // onCreateView can reopen the playlist that was showing.
        this.setRetainInstance(true);
    }

    /**
     * Builds grid mode: shows the floating button, lays playlists out in 3 columns in portrait and
     * 5 otherwise, and shows either the grid or the "no playlists" text. Callers that leave songs
     * mode reset id before calling it.
     */
    private void initPlaylist() {
        fab.setVisibility(View.VISIBLE);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        GridLayoutManager mLayoutManager;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
        else
            mLayoutManager = new GridLayoutManager(getActivity(), 5);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        List<Playlist> playlists = null;
        try {
            playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A database error leaves playlists null, so the empty text is shown, the same as for zero
        // playlists.
        if (playlists != null && playlists.size() != 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            noPlaylists.setVisibility(View.GONE);
            noSongs.setVisibility(View.GONE);
            adapter = new PlaylistAdapter(getActivity(), playlists, this, this);
            mRecyclerView.setAdapter(adapter);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            noPlaylists.setVisibility(View.VISIBLE);
            noSongs.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs when the page becomes visible: it refreshes the rows and registers this fragment as
        // the service's player listener. Before the first adapter exists, nothing happens.
        if (isVisibleToUser && adapter != null) {
            // The current manager is read before the refresh and set back afterwards, so the same
            // layout stays attached.
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.playlist_fragment, null);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.playlist));
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.playlistRecyclerView);
        noPlaylists = (TextView) view.findViewById(R.id.textView4);
        // Only the first string is bold: the span runs from 0 to its length, and the line after
        // the newline stays plain. For a 10-character title, the span covers positions 0 to 10.
        String text = getString(R.string.noPlaylist);
        Spannable content = new SpannableString(text + "\n" + getString(R.string.noPlaylist1));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        content.setSpan(boldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noPlaylists.setText(content);
        text = getString(R.string.noSongsPlaylist);
        noSongs = (TextView) view.findViewById(R.id.noSongs);
        Spannable noSongsContent = new SpannableString(text + "\n" + getString(R.string.noSongsPlaylist1));
        StyleSpan noSongsBoldSpan = new StyleSpan(Typeface.BOLD);
        noSongsContent.setSpan(noSongsBoldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noSongs.setText(noSongsContent);
        // Only when the test flag resource is true, a second button appears that overwrites the
        // URL of every sound in the current in-memory list.
        if (getResources().getBoolean(R.bool.test)) {
            view.findViewById(R.id.fab1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fab1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < sounds.size(); i++)
                        sounds.get(i).setUrl("");
                }
            });
        }
        // A retained instance that was showing a playlist reopens its songs instead of the grid.
        if (id == -1) {
            initPlaylist();
        } else {
            deleted();
        }
        return view;
    }

    @Override
    public void onLongClick() {
        List<Playlist> playlists = null;
        try {
            playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playlists != null && playlists.size() != 0) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            mRecyclerView.setVisibility(View.VISIBLE);
            noPlaylists.setVisibility(View.GONE);
            adapter = new PlaylistAdapter(getActivity(), playlists, this, this);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(manager);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            noPlaylists.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        fab.setVisibility(View.GONE);
        // Reset first, so a failed load leaves an empty list instead of the previous playlist's
        // songs.
        sounds = new ArrayList<>();
        id = playlist.getId();
        try {
            sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sounds == null || sounds.size() == 0) {
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            noPlaylists.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            noPlaylists.setVisibility(View.GONE);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            adapter = new PlaylistSongAdapter(getActivity(), sounds, this, listener);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLongClickable(true);
        }
        clickListener.onPlaylistClick(playlist.getName());

    }

    @Override
    public void onUpdate() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
    }

    @Override
    public void onEdit(Playlist playlist) {
        clickListener.onEdit(playlist);
    }

    /**
     * Rebuilds the grid from the database only in grid mode; in songs mode it does nothing. Errors
     * are printed and the views keep their current state.
     */
    public void update() {
        if (id == -1)
            try {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                List<Playlist> playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
                if (playlists == null || playlists.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    noPlaylists.setVisibility(View.VISIBLE);
                    noSongs.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    noPlaylists.setVisibility(View.GONE);
                    noSongs.setVisibility(View.GONE);
                    adapter = new PlaylistAdapter(getActivity(), playlists, this, this);
                    mRecyclerView.setAdapter(adapter);
                    mRecyclerView.setLayoutManager(manager);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void deleted() {
        fab.setVisibility(View.GONE);
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        // If the load throws, this empty list remains and the "no songs" text is shown.
        sounds = new ArrayList<>();
        try {
            sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sounds.size() == 0) {
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            noPlaylists.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            noPlaylists.setVisibility(View.GONE);
            adapter = new PlaylistSongAdapter(getActivity(), sounds, this, listener);
            mRecyclerView.setAdapter(adapter);
            // Coming from the grid or into a new view without a manager, the layout switches to a
            // single-column list for songs. An existing list manager is kept.
            if (manager == null || manager instanceof GridLayoutManager) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            } else
                mRecyclerView.setLayoutManager(manager);

        }
    }

    @Override
    public void startPlayer() {
        if (clickListener != null)
            clickListener.startPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again as the player listener, then refreshes songs mode. A song adapter is
        // rebuilt through deleted. The else branch covers an opened playlist that was empty, where
        // the grid adapter is still attached, and only refreshes it.
        if (JustMusicApplication.getSevice() != null)
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        if (id != -1 && adapter != null) {
            if (adapter instanceof PlaylistSongAdapter) {
                deleted();
            } else {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }

    @Override
    public void onTrackChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (id != -1) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                        adapter.notifyDataSetChanged();
                        mRecyclerView.setLayoutManager(manager);
                    }
                }
            });
        }
    }

    @Override
    public void onStateChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (id != -1) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                        adapter.notifyDataSetChanged();
                        mRecyclerView.setLayoutManager(manager);
                    }
                }
            });
        }
    }

    @Override
    public void prepare() {

    }

    /**
     * Returns false when back was used to leave a playlist for the grid, which also restores the
     * title and the drawer indicator. True tells the caller to handle back itself.
     */
    public boolean onBackPressed() {
        boolean res = true;
        if (id != -1) {
            id = -1;
            initPlaylist();
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.playlist));
            MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
            res = false;
        }
        return res;
    }

    /**
     * Creates a playlist from the dialog's name field with empty type and link, then closes the
     * dialog and rebuilds the grid. An empty name shows a short toast, and a database error shows
     * a long one; in both cases the dialog stays open.
     */
    public void onDialogClick(MaterialDialog dialog) {
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.name);
        if (!TextUtils.isEmpty(name.getText().toString())) {
            String type = "";
            String link = "";
            Playlist playlist = new Playlist(name.getText().toString(), type, link);
            try {
                HelperFactory.getHelper().getPlaylistDAO().create(playlist);
                if (dialog.isShowing())
                    dialog.dismiss();
                initPlaylist();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.emptyName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the host to react to playlist opens, player start requests and playlist edits
     * from this fragment.
     */
    public interface OnClickListener {
        void onPlaylistClick(String name);

        void startPlayer();

        void onEdit(Playlist plist);
    }
}
