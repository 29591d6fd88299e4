/*
 * Shows the device's songs grouped by artist, album or parent folder (chosen by the type given at
 * construction), and swaps the list to one group's songs when a group is opened. Each grouping is
 * rebuilt from MusicPlayerHelper.getSoundFiles() and filtered through the show-folders setting
 * every time the list is redrawn. Opening a group writes its name into the action bar title and
 * hands the list to a SongFilesAdapter. songUpdated later reads that title back to find the same
 * group. The static artist and album names let another screen ask for a group to be opened when
 * this page is created or next becomes visible.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.adapters.ArtistAdapter;
import vortex.music.player.adapters.SongFilesAdapter;
import vortex.music.player.comparators.SoundComparator;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MusicPlayerListener;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.mediaplayer.MusicPlayerHelper;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;
import vortex.music.player.utils.SoundMap;

public class ArtistAlbumFolderFragment extends Fragment implements ArtistAdapter.ArtistListener, MusicPlayerListener{



    /**
     * Receives open(name, type) after a group's songs are shown, and hided() when the group
     * adapter reports hide.
     */
    public interface ArtistAlbumListener{
        void open(String name, int type);
        void hided();
    }
    /**
     * Stays 0 (ARTIST) when the no-argument constructor is used, because nothing else assigns it.
     */
    private int type;

    /**
     * Chooses the grouping key; only FOLDER also passes true as the ArtistAdapter flag.
     */
    public static final int ARTIST = 0;
    public static final int ALBUM = 1;
    public static final int FOLDER = 2;

    /**
     * Handed to every SongFilesAdapter this fragment creates.
     */
    private OnAdapterClickListener listener;
    private RecyclerView.Adapter adapter;
    private ArtistAlbumListener artistAlbumListener;
    /**
     * The opened group's list as taken from the grouping map; sort() reorders this same list in
     * place.
     */
    private List<Sound> sounds;
    private TextView noSongs;
    /**
     * Static, so a name written here is seen by every instance; whichever instance opens it first
     * clears both back to empty.
     */
    public static String artist = "", album = "";

    @Override
    public void onTrackChanged() {
        // Posts to the UI thread so the views are touched only on the main thread, whatever thread
        // the player calls from; only the song list is refreshed, and a group list is left alone.
        if(getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter instanceof SongFilesAdapter)
                        mRecyclerView.getAdapter().notifyDataSetChanged();


                }
            });
        }
    }

    @Override
    public void onStateChanged() {
        if(getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter instanceof SongFilesAdapter)
                        mRecyclerView.getAdapter().notifyDataSetChanged();


                }
            });
        }
    }

    @Override
    public void prepare() {

    }

    /**
     * The framework exception from super is swallowed so the refresh below still runs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            super.setUserVisibleHint(isVisibleToUser);
        } catch (Exception e){

        }
        if (isVisibleToUser && mRecyclerView != null) {
            // A pending name is opened with the artist or album grouping even when this page's own
            // type differs, and both names are then cleared.
            if(TextUtils.isEmpty(artist) == false || TextUtils.isEmpty(album) == false){
                try {
                    List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
                    if(TextUtils.isEmpty(artist) == false)
                        open(artist, getArtistMap(sounds).get(artist));
                    if(TextUtils.isEmpty(album) == false){
                        open(album, getAlbumMap(sounds).get(album));
                    }
                    // Reached only if the opens did not throw, so a failed open leaves the names
                    // pending.
                    album = "";
                    artist = "";
                } catch (Exception e){

                }
            }
            // Registers this page for track and state callbacks whenever it becomes the visible
            // one.
            if(JustMusicApplication.getSevice() != null)
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
            if(adapter != null && adapter instanceof SongFilesAdapter){
                // The same layout manager instance read here is set back after the refresh.
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                ((SongFilesAdapter)adapter).clearAll();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }

    private RecyclerView mRecyclerView;

    /**
     * Needed by the framework to recreate the fragment; fields then keep their defaults, so type
     * is ARTIST and both listeners are null.
     */
    public ArtistAlbumFolderFragment(){

    }

    /**
     * Lint is silenced because a fragment with a non-default constructor loses these arguments
     * when the framework recreates it.
     */
    @SuppressLint("ValidFragment")
    public ArtistAlbumFolderFragment(int type, OnAdapterClickListener listener, ArtistAlbumListener artistAlbumListener) {
        this.listener = listener;
        this.type = type;
        this.artistAlbumListener = artistAlbumListener;
    }


    public static ArtistAlbumFolderFragment newInstance(int type, OnAdapterClickListener listener, ArtistAlbumListener artistAlbumListener) {
        return new ArtistAlbumFolderFragment(type, listener, artistAlbumListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.artist_fragment, null);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.layout);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ((MainActivity)getActivity()).updateSongs(true);
                    }
                }
        );
        String text = getString(R.string.myMusicEmpty);
        noSongs = (TextView)v.findViewById(R.id.noSongs);
        // The bold span covers exactly the length of the first string, so only the text before the
        // newline is bold.
        SpannableString content = new SpannableString(text + "\n" + getString(R.string.myMusicEmpty1));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        content.setSpan(boldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noSongs.setText(content);
        mRecyclerView = (RecyclerView)v.findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Pull-to-refresh is enabled only when no item past position 0 is the first fully visible
        // one. findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible,
        // which also falls into the enabling branch.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                try{
                    int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if(pos > 0){
                        swipeRefreshLayout.setEnabled(false);
                    } else {
                        swipeRefreshLayout.setEnabled(true);
                        // A drag that starts while a refresh is running is stopped.
                        if(mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
                            if(swipeRefreshLayout.isRefreshing()){
                                mRecyclerView.stopScroll();
                            }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        // With no songs at all, the empty message replaces the list and no adapter is built.
        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
        if(sounds.size() == 0){
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            SoundMap<String, List<Sound>> map;
            if (type == ArtistAlbumFolderFragment.ARTIST) {
                map = getArtistMap(sounds);
            } else if (type == ArtistAlbumFolderFragment.ALBUM) {
                map = getAlbumMap(sounds);
            } else {
                map = getFolderMap(sounds);
            }

            // A pending artist opens straight into its songs on the artist page, and a pending
            // album on the album page; any other page lists its groups and leaves it pending.
            if((type != ARTIST || TextUtils.isEmpty(artist)) && (type != ALBUM || TextUtils.isEmpty(album)))
                adapter = new ArtistAdapter(getActivity(), this, map, type == ArtistAlbumFolderFragment.FOLDER);
            else {
                // open() creates the song adapter and attaches it through sort(), so adapter is
                // non-null for the setAdapter below. If open throws, adapter is left as it was and
                // the names stay pending.
                try {
                    if (type == ARTIST)
                        open(artist, map.get(artist));
                    if (type == ALBUM) {
                        open(album, map.get(album));
                    }
                    album = "";
                    artist = "";
                } catch (Exception e){

                }
            }
            mRecyclerView.setAdapter(adapter);
        }
        return v;
    }

    /**
     * This does nothing unless songs are showing. It sorts the opened group in place. Codes 0–5
     * pair up on comparator fields 1, 0 and 2, differing only in the flag, and any other code
     * keeps the current order. The new adapter goes on the view and into the adapter field.
     */
    public void sort(){
        if(mRecyclerView != null && adapter instanceof SongFilesAdapter){
            SharedPreferences sharedPrefs = SharedHelper.initSharedPreferences(getActivity());
            switch (sharedPrefs.getSort()) {
                case 0:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.TITLE, true));
                    break;
                case 1:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.TITLE, false));
                    break;
                case 2:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.ARTIST, true));
                    break;
                case 3:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.ARTIST, false));
                    break;
                case 4:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.DURATION, true));
                    break;
                case 5:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.DURATION, false));
                    break;

                default:
                    break;
            }
            // A new adapter is built over the re-sorted list and attached here. open() depends on
            // this step to put its song adapter on the view.
            adapter = new SongFilesAdapter(getActivity(), sounds, listener);
            mRecyclerView.setAdapter(adapter);
        }
    }


    /**
     * Groups by artist in list order, appending to an existing group on a repeated key. For
     * example, sounds with artists A, B, A give A → [first, third] and B → [second].
     */
    private SoundMap<String, List<Sound>> getArtistMap(List<Sound> sounds){
        SoundMap<String, List<Sound>> map = new SoundMap<>();
        // Stays null when the saved setting is not valid JSON, and then no sound is filtered out.
        JSONObject showFolderObject = null;
        try {
            showFolderObject = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {

        }
        for(Sound sound : sounds){
            String parentFolder = new File(sound.getUrl()).getParentFile().getName();
            // getBoolean throws when the folder is missing from the setting or is not a boolean.
            // The catch then skips that sound, so only folders listed as true are kept.
            try {
                // only sounds from folders enabled in the show-folders setting
                if(showFolderObject == null || showFolderObject.getBoolean(parentFolder)) {
                    String key = sound.getArtist();
                    List<Sound> list = map.get(key);
                    if (list == null) {
                        List<Sound> newList = new ArrayList<>();
                        newList.add(sound);
                        map.put(key, newList);
                    } else {
                        list.add(sound);
                    }
                }
            } catch (Exception e){

            }
        }
        return map;
    }


    /**
     * Same filtering and grouping as getArtistMap, keyed by album name.
     */
    private SoundMap<String, List<Sound>> getAlbumMap(List<Sound> sounds){
        SoundMap<String, List<Sound>> map = new SoundMap<>();
        JSONObject showFolderObject = null;
        try {
            showFolderObject = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {

        }
        for(Sound sound : sounds){
            String parentFolder = new File(sound.getUrl()).getParentFile().getName();
            try {
                // only sounds from folders enabled in the show-folders setting
                if(showFolderObject == null || showFolderObject.getBoolean(parentFolder)) {
                    String key = sound.getAlbum();
                    List<Sound> list = map.get(key);
                    if (list == null) {
                        List<Sound> newList = new ArrayList<>();
                        newList.add(sound);
                        map.put(key, newList);
                    } else {
                        list.add(sound);
                    }
                }
            } catch (Exception e){

            }
        }
        return map;
    }


    /**
     * Keyed by the parent directory's name alone, so /a/Music/x and /b/Music/y both land in the
     * group "Music".
     */
    private SoundMap<String, List<Sound>> getFolderMap(List<Sound> sounds){
        SoundMap<String, List<Sound>> map = new SoundMap<>();
        JSONObject showFolderObject = null;
        try {
            showFolderObject = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {

        }
        for(Sound sound : sounds){
            String key = new File(sound.getUrl()).getParentFile().getName();
            try {
                // only sounds from folders enabled in the show-folders setting
                if(showFolderObject == null || showFolderObject.getBoolean(key)) {
                    List<Sound> list = map.get(key);
                    if (list == null) {
                        List<Sound> newList = new ArrayList<>();
                        newList.add(sound);
                        map.put(key, newList);
                    } else {
                        list.add(sound);
                    }
                }
            } catch (Exception e){}
        }
        return map;
    }



    @Override
    public void open(String name, List<Sound> sounds) {
        // Kept so sort() can reorder this list later.
        this.sounds = sounds;
        if(getActivity() != null) {
            // The title doubles as the opened group's key; songUpdated looks the group up again by
            // this text.
            ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(name);
        }
        // An empty or null group hides the list and leaves the previous adapter in the field.
        if(sounds == null || sounds.size() == 0){
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            adapter = new SongFilesAdapter(getActivity(), sounds, listener);
            sort();
        }
        // The listener is told even when the group turned out empty.
        artistAlbumListener.open(name, type);
    }

    @Override
    public void hide() {
        artistAlbumListener.hided();
    }

    public void hided(){
        // Only a group list is refreshed, by swapping a freshly built map into the existing
        // adapter. An open song list is left untouched.
        if(adapter != null && adapter instanceof ArtistAdapter){
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
            if(type == ARTIST){
                ((ArtistAdapter) adapter).setSoundMap(getArtistMap(sounds));
            } else if(type == ALBUM){
                ((ArtistAdapter) adapter).setSoundMap(getAlbumMap(sounds));
            } else {
                ((ArtistAdapter) adapter).setSoundMap(getFolderMap(sounds));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds whichever view is current from the latest song files, then re-sets the saved layout
     * manager.
     */
    public void songUpdated(){
        if(mRecyclerView != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
            if(adapter == null || adapter instanceof ArtistAdapter) {
                if (type == ARTIST) {
                    adapter = new ArtistAdapter(getActivity(), this, getArtistMap(sounds), false);
                } else if (type == ALBUM) {
                    adapter = new ArtistAdapter(getActivity(), this, getAlbumMap(sounds), false);
                } else {
                    adapter = new ArtistAdapter(getActivity(), this, getFolderMap(sounds), true);
                }
            } else {
                // Finds the open group again by the action bar title that open() set. This assumes
                // the activity and its action bar exist.
                String title = ((MainActivity) getActivity()).getSupportActionBar().getTitle().toString();
                if (type == ARTIST) {
                    sounds = getArtistMap(sounds).get(title);
                } else if (type == ALBUM) {
                    sounds = getAlbumMap(sounds).get(title);
                } else {
                    sounds = getFolderMap(sounds).get(title);
                }
                adapter = new SongFilesAdapter(getActivity(), sounds, listener);
            }
            mRecyclerView.setAdapter(adapter);
            // The same layout manager instance is set back after the adapter is replaced.
            mRecyclerView.setLayoutManager(manager);
        }
    }

    /**
     * Always returns to the group list for this type, without checking whether a group was open.
     */
    public void onBackPressed(){
        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
        if(type == ARTIST){
            adapter = new ArtistAdapter(getActivity(), this,getArtistMap(sounds),  false);
        } else if(type == ALBUM){
            adapter = new ArtistAdapter(getActivity(), this, getAlbumMap(sounds),  false);
        } else {
            adapter = new ArtistAdapter(getActivity(), this, getFolderMap(sounds),  true);
        }
        // The list is shown even if the rebuilt map has no groups.
        noSongs.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getUserVisibleHint())
        {
            // When the player service is not running it is started first, then this page registers
            // for callbacks if the service now exists.
            if(JustMusicApplication.getSevice() == null)
                JustMusicApplication.startService(getContext());
            if(JustMusicApplication.getSevice() != null)
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
            // Redraws the current adapter, keeping the same layout manager.
            if(adapter != null){
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }
}
