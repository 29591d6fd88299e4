/*
 * Shows the user's local music as a five-page ViewPager (search, songs, artists, albums, folders),
 * with its tab strip held in static fields of MainActivity: a TabLayout in portrait and a recycler
 * adapter in landscape. If no sound files are loaded yet and the scan is still running, a
 * placeholder text and progress dialog are shown until MusicSearch calls onSuccess, which builds
 * the pager. The inner pager adapter creates the child fragments and stores them in fields, so
 * sort, search, songUpdated and back handling can reach them. Its open callback records drill-down
 * titles, which onPageScrolled and onBackPressed use to set the action bar title and drawer
 * indicator. Static artist and album values in ArtistAlbumFolderFragment send the pager to page 2
 * or 3 when the view is created or becomes visible.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.adapters.TabLayoutAdapter;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.mediaplayer.MusicPlayerHelper;
import vortex.music.player.utils.MusicSearch;

/**
 * Pager pages are fixed: 0 search, 1 songs, 2 artists, 3 albums, 4 folders. The artist, album and
 * folder fragments drill into one item and keep its title in artistTitle, albumTitle and
 * folderTitle; an empty title means that page shows its top-level list.
 */
public class MyMusicFragment extends Fragment implements MusicSearch.OnSearchListener, TabLayoutAdapter.onTabAdapterClick {

    /**
     * Passed to every child fragment the pager creates; it stays null when the fragment is built
     * through the no-argument constructor.
     */
    private OnAdapterClickListener listener;
    private ViewPager viewPager;
    private TextView noSongs;
    private CharSequence artistTitle, albumTitle, folderTitle;
    /**
     * Created only while waiting for the scan; onSuccess dismisses it.
     */
    private ProgressDialog pd;
    /**
     * These child references are filled in by TabFragmentPagerAdapter.getItem and stay null until
     * the pager creates that page, so callers check them before use.
     */
    private SearchFragment searchFragment;
    private SongsFragment soundFragment;
    private ArtistAlbumFolderFragment artist, album, folder;

    /**
     * Used by newInstance; the listener is held only in this field, not in the fragment arguments.
     */
    @SuppressLint("ValidFragment")
    public MyMusicFragment(OnAdapterClickListener listener) {
        this.listener = listener;
    }

    public MyMusicFragment() {
    }

    public static MyMusicFragment newInstance(OnAdapterClickListener listener) {
        return new MyMusicFragment(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its child references and drill-down titles, across
        // configuration changes such as rotation; only the view is rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pending artist selection jumps to page 2 and a pending album selection to page 3. If
        // the pager is already on that page, the child's visibility hint is re-sent so it reacts;
        // otherwise the page changes and the tab indicator is synced by hand: in portrait the
        // TabLayout scroll position moves, in landscape the adapter's selected position is set and
        // refreshed. When both are set, the album check runs second, so page 3 wins.
        if (isVisibleToUser && viewPager != null) {
            if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
                if (viewPager.getCurrentItem() == 2 && artist != null) {
                    artist.setUserVisibleHint(true);
                } else {
                    viewPager.setCurrentItem(2);

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        MainActivity.tabLayout.setScrollPosition(2, 0.0f, true);
                    } else {
                        MainActivity.tabLayoutAdapter.setSelectedTabPosition(2);
                        MainActivity.tabLayoutAdapter.notifyDataSetChanged();
                    }
                }
            }
            if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album)) {
                if (viewPager.getCurrentItem() == 3 && album != null) {
                    album.setUserVisibleHint(true);
                } else {
                    viewPager.setCurrentItem(3);

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        MainActivity.tabLayout.setScrollPosition(3, 0.0f, true);
                    } else {
                        MainActivity.tabLayoutAdapter.setSelectedTabPosition(3);
                        MainActivity.tabLayoutAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.online_fragment, null);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));

        viewPager = view.findViewById(R.id.pager);
        // A limit of 5 is more than the four other pages, so every page fragment stays created and
        // the stored references remain live.
        viewPager.setOffscreenPageLimit(5);

        noSongs = view.findViewById(R.id.noSongs);

        // Registers for scan completion, which arrives in onSuccess.
        MusicSearch.setListener(this);

        // The empty state needs both conditions: if the scan has already finished with zero files,
        // the pager is still built and shown.
        if (MusicPlayerHelper.getSoundFiles().size() == 0 && !MusicSearch.isFinished()) {
            noSongs.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                MainActivity.tabLayout.setVisibility(View.GONE);
            } else {
                MainActivity.tabRecyclerFrame.setVisibility(View.GONE);
            }

            // An indeterminate horizontal bar with both number and percent formats cleared shows
            // only the bar and the loading message.
            pd = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(true);
            pd.setProgressNumberFormat(null);
            pd.setProgressPercentFormat(null);
            pd.setMessage(getString(R.string.loadingFromSD));
            pd.show();

            String text = getString(R.string.myMusicEmpty);
            SpannableString content = new SpannableString(text + "\n" + getString(R.string.myMusicEmpty1));
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            // Only the first string is bolded: its length bounds the span, so the newline and the
            // second string stay in normal weight. For example, a 10-character first string bolds
            // characters 0 to 9.
            content.setSpan(styleSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noSongs.setText(content);
        } else {
            initViewPager();
        }

        // Repeats the jump done in setUserVisibleHint for the freshly created view.
        if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
            if (viewPager.getCurrentItem() == 2 && artist != null) {
                artist.setUserVisibleHint(true);
            } else {
                viewPager.setCurrentItem(2);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    MainActivity.tabLayout.setScrollPosition(2, 0.0f, true);
                } else {
                    MainActivity.tabLayoutAdapter.setSelectedTabPosition(2);
                    MainActivity.tabLayoutAdapter.notifyDataSetChanged();
                }
            }
        }
        if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album)) {
            if (viewPager.getCurrentItem() == 3 && album != null) {
                album.setUserVisibleHint(true);
            } else {
                viewPager.setCurrentItem(3);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    MainActivity.tabLayout.setScrollPosition(3, 0.0f, true);
                } else {
                    MainActivity.tabLayoutAdapter.setSelectedTabPosition(3);
                    MainActivity.tabLayoutAdapter.notifyDataSetChanged();
                }
            }
        }

        return view;
    }

    public void initViewPager() {
        // Returns early if onSuccess arrives before onCreateView has found the views.
        if (viewPager == null || noSongs == null) {
            return;
        }
        noSongs.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && MainActivity.tabLayout != null) {
            MainActivity.tabLayout.setVisibility(View.VISIBLE);
            // The tabs switch to scrollable mode on screens smaller than the large size class.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                MainActivity.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        } else {
            if (MainActivity.tabRecyclerFrame != null) {
                MainActivity.tabRecyclerFrame.setVisibility(View.VISIBLE);
            }
        }

        viewPager.setAdapter(new TabFragmentPagerAdapter(getChildFragmentManager(), listener));
        viewPager.setOffscreenPageLimit(5);
        // onPageScrolled runs repeatedly while swiping and after setCurrentItem, so it updates the
        // landscape tab highlight and the action bar. A page with a stored drill-down title shows
        // that title and hides the drawer indicator. For example, on page 3 with albumTitle
        // "Blue", the title becomes "Blue". Any other page shows the my_music title and turns the
        // drawer indicator back on. The adapter is created lazily if it is missing.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (MainActivity.tabLayoutAdapter == null && getActivity() != null) {
                        MainActivity.tabLayoutAdapter = new TabLayoutAdapter(getActivity());
                    }
                    if (MainActivity.tabLayoutAdapter != null) {
                        MainActivity.tabLayoutAdapter.setSelectedTabPosition(viewPager.getCurrentItem());
                        MainActivity.tabLayoutAdapter.notifyDataSetChanged();
                    }
                }
                if (!TextUtils.isEmpty(artistTitle) && position == 2) {
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(artistTitle);
                    MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
                } else if (!TextUtils.isEmpty(albumTitle) && position == 3) {
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(albumTitle);
                    MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
                } else if (!TextUtils.isEmpty(folderTitle) && position == 4) {
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(folderTitle);
                    MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
                } else {
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
                    MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs only when MainActivity.position is 0. In portrait, the songs page is selected and
        // the TabLayout is linked to the pager, taking its labels from getPageTitle. In landscape,
        // an existing adapter is replaced by one that reports taps to this.onClick with five
        // labels; if no adapter exists yet, nothing is replaced.
        if (MainActivity.position == 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && MainActivity.tabLayout != null) {
                viewPager.setCurrentItem(1);
                MainActivity.tabLayout.setupWithViewPager(viewPager);
                MainActivity.tabLayout.setScrollPosition(1, 0.0f, true);
            } else {
                if (MainActivity.tabLayoutAdapter != null) {
                    MainActivity.tabLayoutAdapter = new TabLayoutAdapter(getActivity(), this, new String[]{getString(R.string.global_search), getString(R.string.songs),
                            getString(R.string.artists), getString(R.string.album), getString(R.string.folders)});
                    MainActivity.tabRecyclerLayout.setAdapter(MainActivity.tabLayoutAdapter);
                    viewPager.setCurrentItem(1);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity's positionViewPager uses 1 as the default. Any other value moves the pager
        // once and is then reset to 1, so a later resume does not repeat the jump.
        int position = ((MainActivity) getActivity()).positionViewPager;
        if (position != 1) {
            viewPager.setCurrentItem(position);
            ((MainActivity) getActivity()).positionViewPager = 1;
        }
    }

    @Override
    public void onSuccess() {
        // The runnable is posted to the UI thread because it dismisses a dialog and touches views.
        // If the fragment is detached, the event is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    initViewPager();
                }
            });
        }
    }

    /**
     * On the first call the pager moves to the search page; when already there, the search
     * fragment is told again that it is visible.
     */
    public void search() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else {
            if (searchFragment != null) {
                searchFragment.setUserVisibleHint(true);
            }
        }
    }

    /**
     * Forwards the sort to each child that has been created; pages not yet created are skipped.
     */
    public void sort() {
        if (soundFragment != null) {
            soundFragment.sort();
        }
        if (album != null) {
            album.sort();
        }
        if (artist != null) {
            artist.sort();
        }
        if (folder != null) {
            folder.sort();
        }
    }

    /**
     * Called by the landscape tab adapter; a tap on the current page does nothing.
     */
    @Override
    public void onClick(int position) {
        if (viewPager != null && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Returns false when it has closed a drill-down on the current page, which means the back
     * press was consumed; true tells the caller to handle it. Clearing the title makes
     * onPageScrolled show the top-level title again.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (viewPager.getCurrentItem() == 2 && !TextUtils.isEmpty(artistTitle)) {
            artist.onBackPressed();
            artistTitle = "";
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
            MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
            result = false;
        } else if (viewPager.getCurrentItem() == 3 && !TextUtils.isEmpty(albumTitle)) {
            album.onBackPressed();
            albumTitle = "";
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
            MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
            result = false;
        } else if (viewPager.getCurrentItem() == 4 && !TextUtils.isEmpty(folderTitle)) {
            folder.onBackPressed();
            folderTitle = "";
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
            MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
            result = false;
        }
        return result;
    }

    public void songUpdated() {
        // The children are updated in order; any exception, including one from a child that is not
        // created yet, skips the remaining children and is ignored.
        try {
            soundFragment.songUpdated();
            artist.songUpdated();
            album.songUpdated();
            folder.songUpdated();
        } catch (Exception e) {

        }
    }

    /**
     * Acts as the ArtistAlbumListener for the artist, album and folder pages, so their drill-downs
     * report back through open and hided.
     */
    public class TabFragmentPagerAdapter extends FragmentPagerAdapter implements ArtistAlbumFolderFragment.ArtistAlbumListener {
        private final OnAdapterClickListener listener;

        public TabFragmentPagerAdapter(FragmentManager fm, OnAdapterClickListener listener) {
            super(fm);
            this.listener = listener;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    searchFragment = SearchFragment.newInstance(listener, false);
                    return searchFragment;
                case 2:
                    artist = ArtistAlbumFolderFragment.newInstance(ArtistAlbumFolderFragment.ARTIST, listener, this);
                    return artist;
                case 3:
                    album = ArtistAlbumFolderFragment.newInstance(ArtistAlbumFolderFragment.ALBUM, listener, this);
                    return album;
                case 4:
                    folder = ArtistAlbumFolderFragment.newInstance(ArtistAlbumFolderFragment.FOLDER, listener, this);
                    return folder;
                default:
                    soundFragment = SongsFragment.newInstance(listener);
                    return soundFragment;
            }
        }

        /**
         * Left empty, so page fragments are never detached and the stored references stay usable.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle, which cover positions 0 to 4.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.global_search);
                case 2:
                    return getString(R.string.artists);
                case 3:
                    return getString(R.string.albums);
                case 4:
                    return getString(R.string.folders);
                default:
                    return getString(R.string.songs);
            }
        }

        @Override
        public void open(String title, int type) {
            switch (type) {
                case ArtistAlbumFolderFragment.ARTIST:
                    artistTitle = title;
                    break;
                case ArtistAlbumFolderFragment.ALBUM:
                    albumTitle = title;
                    break;
                case ArtistAlbumFolderFragment.FOLDER:
                    folderTitle = title;
                    break;
                default:
                    break;
            }
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
            MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
        }

        @Override
        public void hided() {
            if (artist != null) {
                artist.hided();
            }
            if (album != null) {
                album.hided();
            }
            if (folder != null) {
                folder.hided();
            }
            if (soundFragment != null) {
                soundFragment.hided();
            }
        }
    }
}
