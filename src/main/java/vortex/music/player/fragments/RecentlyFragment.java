/*
 * Lists recently played sounds from the database helper in a single-column list, or shows a
 * message with a bold first line when there are none. init, onSuccess and update each reload by
 * building a new RecyclerViewAdapter, which reports back through the long-click and song callbacks
 * this fragment implements. Player events from the music service are posted to the UI thread and
 * only refresh the existing adapter. The instance is retained across configuration changes, which
 * keeps the listener passed to newInstance.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.adapters.RecyclerViewAdapter;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MusicPlayerListener;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.interfaces.OnAdapterLongClickListener;
import vortex.music.player.interfaces.SongListener;
import vortex.music.player.sharedpreferences.SharedHelper;

public class RecentlyFragment extends BaseFragment implements MusicPlayerListener, OnAdapterLongClickListener, SongListener {
    private RecyclerView mRecyclerView;
    private OnAdapterClickListener listener;
    private RecyclerViewAdapter adapter;
    private TextView noSongs;
    private LinearLayout linearLayout;
    /**
     * Kept in a field so that its own action button can dismiss it.
     */
    private Snackbar snackbar;

    public RecentlyFragment() {
    }

    @SuppressLint("ValidFragment")
    public RecentlyFragment(OnAdapterClickListener listener) {
        this.listener = listener;
    }

    public static RecentlyFragment newInstance(OnAdapterClickListener listener) {
        return new RecentlyFragment(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    /**
     * Loads recent sounds, toggles the list and the empty text, and attaches a new adapter. An
     * exception is printed, and the views and adapter keep their earlier state.
     */
    public void init() {
        try {
            List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
            if (sounds.size() == 0) {
                noSongs.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                noSongs.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            adapter = new RecyclerViewAdapter(getActivity(), sounds, this, listener, this);
            mRecyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.downloaded_fragment, null);
        noSongs = (TextView) view.findViewById(R.id.noSongs);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.recently));
        // Only the first string is bold; the span stops before the newline and the second line.
        String text = getString(R.string.recentEmpty);
        Spannable content = new SpannableString(text + "\n" + getString(R.string.recentEmpty1));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        content.setSpan(boldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noSongs.setText(content);
        linearLayout = (LinearLayout) view.findViewById(R.id.layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        init();

        return view;
    }

    @Override
    public void onError(String error) {
        snackbar = Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    public void onSuccess(Sound song) {
        try {
            List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
            if (sounds.size() == 0) {
                noSongs.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                noSongs.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            adapter = new RecyclerViewAdapter(getActivity(), sounds, this, listener, this);
            mRecyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until onCreateView has built an adapter. After that it refreshes the rows,
        // starts the music service if it is missing, and registers as the service's listener once
        // it exists.
        if (adapter != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            if (JustMusicApplication.getSevice() == null)
                JustMusicApplication.startService(getActivity());
            if (JustMusicApplication.getSevice() != null)
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    @Override
    public void onTrackChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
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
                    if (adapter != null) {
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

    @Override
    public void clearAll() {
        // Delegates to the adapter, so it relies on onCreateView having created one.
        adapter.clearAll();
    }

    @Override
    public void deleted() {
        onSuccess(null);
    }

    /**
     * Reloads only when getRecentlyCount returns less than the number of rows shown. For example,
     * a count of 10 with 12 rows triggers a fresh load, while a count of 12 with 10 rows leaves
     * the list unchanged. Any exception is ignored.
     */
    public void update() {
        // A local copy is used for the check because the field is replaced further down.
        RecyclerViewAdapter adapter = this.adapter;
        try {
            if (adapter != null && SharedHelper.initSharedPreferences(getActivity()).getRecentlyCount() < adapter.getItemCount()) {
                List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
                if (sounds.size() == 0) {
                    noSongs.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    noSongs.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                this.adapter = new RecyclerViewAdapter(getActivity(), sounds, this, listener, this);
                mRecyclerView.setAdapter(this.adapter);
            }
        } catch (Exception e) {

        }
    }
}
