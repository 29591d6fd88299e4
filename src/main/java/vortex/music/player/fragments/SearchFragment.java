/*
 * Filters the device's sound files by a search text held in the static query field and shows the
 * matches in a RecyclerView, or a no-songs panel with a message when none match. A search runs
 * when the view is created and again whenever the page is reported visible to the user. searchSong
 * empties query afterwards, so a stored query is searched once until something sets it again. The
 * adapter class is fixed by isOnline, and initList and clearAll both follow it. As a player
 * listener the fragment refreshes the list on track, state, load and error events, then sets the
 * same layout manager back on the list.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.inappertising.ads.tracking.ModernTracker;

import java.util.ArrayList;
import java.util.List;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.adapters.RecyclerViewAdapter;
import vortex.music.player.adapters.SongFilesAdapter;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MusicPlayerListener;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.interfaces.OnAdapterLongClickListener;
import vortex.music.player.interfaces.SongListener;
import vortex.music.player.mediaplayer.MusicPlayerHelper;

public class SearchFragment extends Fragment implements SongListener,MusicPlayerListener,OnAdapterLongClickListener
{
	private List<Sound> songs=new ArrayList<>();
	private RecyclerView mRecyclerView;
	/**
	 * Static, so every instance shares it. searchSong lowercases it in place and then sets it to
	 * the empty string, and that empty value is what stops the next visibility change from
	 * searching again.
	 */
	public static String query;
	private RecyclerView.Adapter adapter;
	private boolean isStarted,isLocked;
	private View view,noSongs;
	private ProgressBar progress;
	private  OnAdapterClickListener listener;
	/**
	 * Fixed at construction. True selects RecyclerViewAdapter and false selects SongFilesAdapter,
	 * both in initList and in clearAll, whose casts depend on that match.
	 */
	private final boolean isOnline;

	public static SearchFragment newInstance(OnAdapterClickListener listener, boolean isOnline) {
		return new SearchFragment(listener,isOnline);
	}

	/**
	 * With this constructor isOnline is false and the listener is taken from the host activity in
	 * onAttach.
	 */
	public SearchFragment()
	{
		isOnline=false;
	}
	@SuppressLint("ValidFragment")
	public SearchFragment(OnAdapterClickListener listener, boolean isOnline)
	{
		this.listener=listener;
		this.isOnline=isOnline;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Re-created by the system, the fragment has no listener; the host activity is the one
		// newInstance is given.
		if(listener==null && context instanceof OnAdapterClickListener)
			listener=(OnAdapterClickListener)context;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs only when the page is shown. The current adapter is emptied first, with the cast
		// matching whichever class initList created, and then a stored query is searched again
		// over the full file list.
		if(isVisibleToUser)
		{
			if(adapter!=null) {
				if(adapter instanceof RecyclerViewAdapter)
					((RecyclerViewAdapter) adapter).clearAll();
				else
					((SongFilesAdapter)adapter).clearAll();
			}
			if (!TextUtils.isEmpty(query)) {
				loadData(query, false);
				// songs now holds the result of that search. The else branch restores text1, which
				// searchSong hides when nothing matches, and keeps the text searchSong set.
				if ((songs != null && songs.size() > 0)) {
					initList();
				} else
						try {
							// init binds noSongs and mRecyclerView from view. If the layout is not
							// inflated yet, the exception is caught and the panels are left as
							// they were.
							if(noSongs==null)
								init();
							noSongs.setVisibility(View.VISIBLE);
							noSongs.findViewById(R.id.text1).setVisibility(View.VISIBLE);
							mRecyclerView.setVisibility(View.GONE);
						}catch (Exception e){}

			}
			// The service is read again after startService, and this fragment is registered only
			// if the service now exists. Otherwise registration waits for a later call here or in
			// onResume.
			if(JustMusicApplication.getSevice()==null)
				JustMusicApplication.startService(getActivity());
			if(JustMusicApplication.getSevice()!=null)
				JustMusicApplication.getSevice().setMusicPlayerListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view=inflater.inflate(R.layout.search_layout, null);



		// loadData binds the views itself while progress is still null, so the init call below
		// repeats the lookups and sets a new item animator and layout manager.
		if(!TextUtils.isEmpty(query)) {

			loadData(query, false);

		}
		init();
		return view;

	}
	private void init()
	{

			noSongs=view.findViewById(R.id.noSongs);
			mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadedRecyclerView);
			mRecyclerView.setItemAnimator(new DefaultItemAnimator());
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);
			progress = (ProgressBar) view.findViewById(R.id.progressSearch);
	}
	/**
	 * searchSong runs synchronously on the calling thread, so the progress bar made visible here
	 * is hidden again before this method returns.
	 */
	private void loadData(String query, boolean isOnlineSearch)
	{
		// views may not be bound yet; bind them if the layout exists, otherwise skip
		if (progress == null && view != null)
			init();
		else if(progress == null && view == null)
			return;
		progress.setVisibility(View.VISIBLE);
		isStarted = true;
		searchSong();
	}


	/**
	 * Does a case-insensitive substring match on title or artist over all sound files. For
	 * example, query "beat" keeps a song titled "Beat It" and one by "The Beatles". songs always
	 * ends up as a new list, so an empty result shows the searchErrorFiles message.
	 */
	private void searchSong()
	{
		 List<Sound> soundList=MusicPlayerHelper.getSoundFiles();
		 List<Sound> sounds=new ArrayList<>();
		 query=query.toLowerCase();

		 for(Sound sound:soundList)
		 {if(sound.getTitle().toLowerCase().contains(query)||sound.getArtist().toLowerCase().contains(query))
			sounds.add(sound);
		 }

		songs = sounds;
		progress.setVisibility(View.GONE);
		mRecyclerView.setVisibility(View.GONE);
		if (songs == null || songs.size()==0) {
			int error = R.string.searchError;
			if (songs != null)
				error = R.string.searchErrorFiles;
			else
				ModernTracker.getInstance(getActivity().getApplicationContext()).sendEvent("SEARCH_PROBLEM", ((MainActivity) getActivity()).getAnalyticsParams());
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			progress.setVisibility(View.GONE);
			noSongs.setVisibility(View.VISIBLE);
			noSongs.findViewById(R.id.text1).setVisibility(View.GONE);
			((TextView) (noSongs.findViewById(R.id.text2))).setText(error);

		} else {
			initList();

		}
		isStarted = false;
		// Cleared after every search, whether it matched or not, so a later onCreateView or
		// visibility change skips searching until query is set again.
		query = "";
		// getView is null until onCreateView has returned, so during the search started from
		// onCreateView the locked view keeps its layout visibility.
		if(getView()!=null)
			if(isLocked)
				getView().findViewById(R.id.locked).setVisibility(View.VISIBLE);
			else
				getView().findViewById(R.id.locked).setVisibility(View.GONE);
	}
	/**
	 * Builds a fresh adapter over the current songs list on every search and swaps it into the
	 * RecyclerView. noSongs must already be bound, which is why callers run init first.
	 */
	private void initList() {
		noSongs.setVisibility(View.GONE);
		mRecyclerView.setVisibility(View.VISIBLE);
		if (isOnline)
			adapter = new RecyclerViewAdapter(getActivity(), songs, this,RecyclerViewAdapter.TOP_CHART,listener,this);
		else
			adapter = new SongFilesAdapter(getActivity(), songs, listener);
		mRecyclerView.setAdapter(adapter);
	}

	@Override
	public void onError(final String error) {
		// Both branches show the same toast: the quoted error, the status text and the
		// loading-error text. Only a non-empty error also refreshes the list. An empty error shows
		// as a pair of empty quotes.
		if(TextUtils.isEmpty(error))
		Toast.makeText(getActivity(),"\"" + error + "\" " + getActivity().getString(R.string.status) + " " + getActivity().getString(R.string.loadingError), Toast.LENGTH_LONG).show();
		else {
			RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);
		Toast.makeText(getActivity(), "\"" + error + "\" " + getActivity().getString(R.string.status) + " " + getActivity().getString(R.string.loadingError), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onSuccess(final Sound value) {
		// Matches by id, marks only the first matching song as loaded and stops there. If no song
		// matches, nothing is refreshed.
		for(Sound song:songs)
		if (song.getIdSound() == value.getIdSound())
		{
			RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            song.setIsLoaded(true);
			adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);

			return;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only a visible page that already has a list. Registering with the service here
		// covers the case where the service did not exist yet when setUserVisibleHint ran.
		if(getUserVisibleHint())
		if(adapter!=null){

			RecyclerView.LayoutManager manager=mRecyclerView.getLayoutManager();
			adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);
			if(JustMusicApplication.getSevice()!=null)
				JustMusicApplication.getSevice().setMusicPlayerListener(this);

		}
	}

	@Override
	public void onTrackChanged() {
		if(getActivity()!=null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(adapter!=null)
						if(mRecyclerView!=null) {
							RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
							adapter.notifyDataSetChanged();
							mRecyclerView.setLayoutManager(manager);
						}
				}
			});
	}

	@Override
	public void onStateChanged() {
		if(getActivity()!=null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(adapter!=null)
						if(mRecyclerView!=null) {
							RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
							adapter.notifyDataSetChanged();
							mRecyclerView.setLayoutManager(manager);
						}
				}
			});
	}

	@Override
	public void prepare() {

	}

	/**
	 * Empties the adapter using the class initList chose for isOnline. It expects a search to have
	 * created an adapter already.
	 */
	@Override
	public void clearAll() {
		if(isOnline)
			((RecyclerViewAdapter)adapter).clearAll();
		else
			((SongFilesAdapter)adapter).clearAll();
	}

	@Override
	public void deleted() {

	}
}
