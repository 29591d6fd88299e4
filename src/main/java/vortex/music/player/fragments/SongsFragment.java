/*
 * Shows MusicPlayerHelper's shared song list in a RecyclerView, filtered by per-folder visibility
 * settings and ordered by the saved sort choice. onCreateView builds the view and calls sort when
 * songs exist. sort reorders the shared list in place and installs a new SongFilesAdapter, while
 * songUpdated and hided rebuild the adapter without sorting. Becoming visible or resuming
 * registers the fragment as the player service's listener, and its callbacks redraw the rows on
 * the UI thread.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.adapters.SongFilesAdapter;
import vortex.music.player.comparators.SoundComparator;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MusicPlayerListener;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.mediaplayer.MusicPlayerHelper;
import vortex.music.player.sharedpreferences.SharedHelper;

public class SongsFragment extends BaseFragment implements MusicPlayerListener {
    private SongFilesAdapter adapter;
    private RecyclerView mRecyclerView;

    /**
     * Passed to each adapter this fragment creates; null when the no-argument constructor is used.
     */
    private OnAdapterClickListener listener;

    public SongsFragment() {
    }

    @SuppressLint("ValidFragment")
    public SongsFragment(OnAdapterClickListener listener) {
        this.listener = listener;
    }

    public static SongsFragment newInstance(OnAdapterClickListener listener) {
        return new SongsFragment(listener);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.artist_fragment, null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // Reloading is left to MainActivity; any other host activity makes the cast throw.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).updateSongs(true);
            }
        });

        String text = getString(R.string.myMusicEmpty);
        final TextView noSongs = (TextView) view.findViewById(R.id.noSongs);

        SpannableString content = new SpannableString(text + "\n" + getString(R.string.myMusicEmpty1));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Only the first line is bold because the span stops at text.length(): for a 10-character
        // first line it covers indices 0 to 9 and skips the newline at 10.
        content.setSpan(boldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noSongs.setText(content);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadedRecyclerView);


        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                              @Override
                                              public void onScrollStateChanged(RecyclerView recyclerView, int newState) {


                                                  try {
                                                      int firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                                                      // Pull-to-refresh is enabled only while the first
                                                      // item is fully visible, so swipes further down
                                                      // scroll the list. A result of -1, meaning no item
                                                      // is fully visible, also enables it.
                                                      if (firstPos > 0) {
                                                          swipeRefreshLayout.setEnabled(false);
                                                      } else {
                                                          swipeRefreshLayout.setEnabled(true);

                                                          // A drag that starts while a refresh is running is
                                                          // stopped at once.
                                                          if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                                                              if (swipeRefreshLayout.isRefreshing())
                                                                  mRecyclerView.stopScroll();
                                                          }
                                                      }
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }
                                              }

                                          }

        );

        // This list only picks which view shows, since the adapter is built in sort; with no songs
        // the adapter stays null until songUpdated or hided runs. The check ignores folder
        // filtering, so hidden songs still count.
        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();

        if (sounds.size() == 0) {
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            sort();
        }


        return view;
    }


    /**
     * Keeps a song only when the saved show-folders JSON maps its parent folder's name to true:
     * {"Music":true,"Podcasts":false} keeps /sdcard/Music/a.mp3 and drops /sdcard/Podcasts/b.mp3.
     * Folders are matched by name alone, so folders with the same name share one setting.
     */
    private List<vortex.music.player.db.tables.Sound> filterByFolders(List<vortex.music.player.db.tables.Sound> soundFiles) {
        List<vortex.music.player.db.tables.Sound> shownSounds = new ArrayList<>();
        JSONObject jsonObject = null;
        try {
            // If the saved value can't be parsed as JSON, jsonObject stays null and every song
            // passes.
            jsonObject = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (Exception e) {
        }
        for (vortex.music.player.db.tables.Sound sound : soundFiles) {
            try {
                // A missing folder key, a value getBoolean can't read, or a url without a parent
                // folder throws, and the catch drops that song.
                if (jsonObject == null || jsonObject.getBoolean(new File(sound.getUrl()).getParentFile().getName())) {
                    shownSounds.add(sound);
                }
            } catch (final Exception e) {
            }
        }

        return shownSounds;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Skipped while getSevice returns null.
            if (JustMusicApplication.getSevice() != null) {
                (JustMusicApplication.getSevice()).setMusicPlayerListener(this);
            }
            // adapter is only assigned in sort and songUpdated, which both require mRecyclerView,
            // so mRecyclerView is set here even if this hint arrives before onCreateView.
            if (adapter != null) {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.clearAll();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }

    /**
     * Rebuilds the adapter from the shared list in its current order, folder-filtered but not
     * re-sorted; does nothing before onCreateView runs.
     */
    public void songUpdated() {
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();

            adapter = new SongFilesAdapter(getActivity(), filterByFolders(sounds), listener);
            mRecyclerView.setAdapter(adapter);

            mRecyclerView.setLayoutManager(manager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike setUserVisibleHint, this keeps the adapter's data and only redraws it, and does
        // so only when the service exists.
        if (getUserVisibleHint()) {
            if (JustMusicApplication.getSevice() != null) {

                (JustMusicApplication.getSevice()).setMusicPlayerListener(this);
                if (adapter != null) {
                    RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                    adapter.notifyDataSetChanged();
                    mRecyclerView.setLayoutManager(manager);
                }
            }
        }

    }

    @Override
    public void prepare() {
    }

    @Override
    public void onTrackChanged() {
        // runOnUiThread puts the redraw on the main thread whichever thread calls this; a detached
        // fragment (null activity) or a missing adapter skips it.
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onStateChanged() {
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void hided() {
        songUpdated();
    }

    /**
     * Sorts MusicPlayerHelper's list in place, so every later reader of the shared list sees the
     * new order, then installs a fresh folder-filtered adapter.
     */
    public void sort() {
        if (mRecyclerView != null) {
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
            // Choices come in pairs: 0 and 1 for title, 2 and 3 for artist, 4 and 5 for duration,
            // with even values passing true and odd values false. For example, 5 gives DURATION
            // with false. Other values keep the current order but still rebuild the adapter.
            switch (SharedHelper.initSharedPreferences(getActivity()).getSort()) {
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
            }
            adapter = new SongFilesAdapter(getActivity(), filterByFolders(sounds), listener);
            mRecyclerView.setAdapter(adapter);
        }
    }
}
