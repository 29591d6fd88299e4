/*
 * Runs the app's main screen, made of a navigation drawer, a content frame and a sliding player
 * panel at the bottom. The static position selects which fragment switchFragment puts into the
 * content frame. Drawer rows and restored state change position, and fragments report back through
 * the listener methods this activity implements. A multi-selection of songs held in soundsTmp
 * swaps the toolbar menu and feeds the play, delete and add-to-playlist actions, which write
 * through the HelperFactory DAOs. The launch count kept in preferences drives analytics events,
 * the rating prompt and when an interstitial ad is scheduled on handlerFullscreen. onCreate must
 * build the drawer toggle before its first switchFragment call, because switchFragment uses
 * mDrawerToggle.
 */
package vortex.music.player.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.inappertising.ads.ExternalAnalyticsManager;
import com.inappertising.ads.Interstitial;
import com.inappertising.ads.SDKManager;
import com.inappertising.ads.ad.models.Ad;
import com.inappertising.ads.tracking.ModernTracker;
import com.inappertising.ads.views.BannerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.adapters.NavigationAdapter;
import vortex.music.player.adapters.TabLayoutAdapter;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Playlist;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.dialogs.AboutDialog;
import vortex.music.player.dialogs.SupportDialog;
import vortex.music.player.fragments.ArtistAlbumFolderFragment;
import vortex.music.player.fragments.MediaPlayerFragment;
import vortex.music.player.fragments.MyMusicFragment;
import vortex.music.player.fragments.PlayerScreenFragment;
import vortex.music.player.fragments.PlaylistFragment;
import vortex.music.player.fragments.RecentlyFragment;
import vortex.music.player.fragments.SearchFragment;
import vortex.music.player.fragments.SettingsFragment;
import vortex.music.player.interfaces.OnAdapterLongClickListener;
import vortex.music.player.interfaces.PlayerFragmentListener;
import vortex.music.player.receivers.NetworkChangeReceiver;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;
import vortex.music.player.utils.CrashReportHandler;
import vortex.music.player.utils.DeviceUtils;
import vortex.music.player.utils.MusicSearch;
import vortex.music.player.utils.Timer;
import vortex.music.player.widgets.SlidingLayout;

/**
 * Implements the fragment, playlist, drawer-list, song-update and panel-slide listener interfaces,
 * so player fragments, the drawer list and the sliding layout all call back into this one object.
 */
public class MainActivity extends AppCompatActivity implements PlayerFragmentListener, PlaylistFragment.OnClickListener, AdapterView.OnItemClickListener,
													SlidingLayout.SongUpdated, SlidingUpPanelLayout.PanelSlideListener {

	/**
	 * Pixel height from R.dimen.panel_height, truncated to int. It is the full height of the top
	 * view while the panel is collapsed, it is scaled by 1 - slideOffset while the panel slides,
	 * and it is the bottom margin of the landscape tab list.
	 */
	private int DEFAULT_PANEL_HEIGHT;
	private DrawerLayout mDrawerLayout;
	private LinearLayout navigationView;
	/**
	 * Static so other classes can reach it. setupDrawer creates it, and switchFragment and
	 * onPlaylistClick enable or disable its hamburger indicator.
	 */
	public static ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Fragment shown in the content frame: 0 music, 1 playlists, 2 recently played, 6 settings. It
	 * is written to the saved state and read back on recreation.
	 */
	public static int position;
	/**
	 * In portrait onCreate sets only tabLayout and nulls the adapter and recycler. In landscape it
	 * sets the recycler fields and nulls tabLayout.
	 */
	public static TabLayout tabLayout = null;
	public static RecyclerView tabRecyclerLayout = null;
	public static TabLayoutAdapter tabLayoutAdapter = null;
	public static FrameLayout tabRecyclerFrame = null;
	private PlaylistFragment playlistFragment;
	private MyMusicFragment myMusicFragment;
	private SharedPreferences sharedPreferences;
	private SlidingLayout mLayout;
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean exists = false;
	/**
	 * Callback of the adapter that started the current selection. onLongClickStart sets it,
	 * onLongClickFinish clears it, and delete calls deleted() on it.
	 */
	private OnAdapterLongClickListener adapterListener;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int PICKFILE_RESULT_CODE = 1, QUIZ_RECULT_CODE = 2;
	/**
	 * Last add-to-playlist dialog shown. It is shown again when a create-playlist dialog opened
	 * from it is cancelled.
	 */
	private MaterialDialog addToPlaylist;
	/**
	 * spinner and playlists are filled together by getDialogView, in the same order, so the
	 * spinner's selected index is also the index into playlists.
	 */
	private Spinner spinner;
	private List<Playlist> playlists;
	/**
	 * Cover-path field of the edit-playlist dialog. getDialogPlaylistView assigns it only when
	 * editing, and cancelling that dialog nulls it again.
	 */
	private EditText filePath;
	private NetworkChangeReceiver receiver;
	/**
	 * True while no expansion has been handled since the last collapse. onPanelExpanded turns the
	 * player banner on only when it is true, then clears it.
	 */
	private boolean prevState;
	private BannerView bannerView;
	/**
	 * Set near the end of onCreate. getBanner builds views with it and casts it to MainActivity,
	 * so it must point at a live MainActivity.
	 */
	private static Context activityContext;
	/**
	 * Posted on handlerFullscreen 30 s after a failed load to retry preloading the interstitial.
	 */
	private final Runnable runnableFullscreen = new Runnable() {
		@Override
		public void run() {
			SDKManager.preloadInterstitialAd();
		}
	};
	/**
	 * Posted 5 s after the interstitial reports ready, to show it.
	 */
	private final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			SDKManager.showInterstitialAd();
		}
	};
	private final Handler handlerFullscreen = new Handler();
	/**
	 * Tab index restored from saved state. It defaults to 1 when nothing was saved.
	 */
	public int positionViewPager = 1;
	public boolean panelStateExpanded = false;
	/**
	 * Image picked in the chooser for a playlist cover. Uri.EMPTY means no new pick is pending.
	 */
	private Uri imagePath = Uri.EMPTY;

	/**
	 * Current multi-selection. An empty list means the normal menu is shown, and any other size
	 * means the long-tap menu is shown.
	 */
	private List<Sound> soundsTmp = new ArrayList<>();
	private boolean canDelete = false;
	/**
	 * Stays false until the panel has been expanded once, so the player hint cannot be dismissed
	 * before then.
	 */
	private boolean canHide = false;
	private MenuItem searchItem = null;
	private SearchView search = null;
	public static final int CONTACT_CHOOSER_ACTIVITY_CODE = PlayerScreenFragment.CONTACT_CHOOSER_ACTIVITY_CODE;
	/**
	 * Set once an interstitial is ready, shown, clicked or dismissed. It is saved under
	 * "fullscreen" so a recreated activity does not schedule another one.
	 */
	private boolean isShownFullscreen = false;
	/**
	 * True between the two taps of hideSearchHint, while the overlay shows the multi-selection
	 * hint. isHintShowed reads it.
	 */
	private boolean showedMultiSelectionHint = false;

	/**
	 * Builds a new full-width banner on activityContext and starts loading an ad. The load result
	 * switches MediaPlayerFragment's banner flag on or off. The failure path posts to the UI
	 * thread through the MainActivity cast, so it needs onCreate to have run first.
	 */
	public static BannerView getBanner() {
		BannerView b = new BannerView(activityContext);
		b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		b.loadAd(DeviceUtils.getAdParams(activityContext));
		b.setListener(new BannerView.Listener() {
			@Override
			public void onAdLoaded() {
				MediaPlayerFragment.setShowBanner(true);
			}

			@Override
			public void onAdLoadFailed() {
				((MainActivity) activityContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MediaPlayerFragment.setShowBanner(false);
					}
				});
			}
		});
		return b;
	}

	/**
	 * Loads an ad into the layout's banner and makes bannerLayout visible or gone to match the
	 * outcome, on the UI thread because the SDK callbacks may arrive elsewhere. It runs from
	 * onCreate and on each panel collapse while ads are enabled.
	 */
	private void initBanner() {
		bannerView.loadAd(DeviceUtils.getAdParams(this));
		bannerView.setListener(new BannerView.Listener() {
			@Override
			public void onAdLoaded() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.bannerLayout).setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onAdLoadFailed() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.bannerLayout).setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Stops analytics, marks the fullscreen as shown in preferences, and cancels the interstitial
	 * and its pending runnables. The receiver is nulled after it is unregistered so it is
	 * unregistered only once.
	 */
	@Override
	protected void onDestroy() {
		ExternalAnalyticsManager.stopAllMetrics(this);
		sharedPreferences.setShownFullscreen(true);
		deleteInterstitionalAd();
		exists = false;
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the options menu whenever the drawer settles open or closed. The toggle becomes the
	 * drawer's listener, so its icon follows the drawer's slide.
	 */
	private void setupDrawer() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded first because nearly every step below reads them.
		sharedPreferences = SharedHelper.getSharedPreferences();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prevState = true;
		DEFAULT_PANEL_HEIGHT = (int) getResources().getDimension(R.dimen.panel_height);
		exists = true;
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (LinearLayout) findViewById(R.id.navigationView);
		navigationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing, we just do not want to pass the click through
			}
		});
		// The inflated header becomes row 0 of the drawer list, ahead of the adapter's rows.
		View header = View.inflate(this, R.layout.navigation_header, null);
		ListView navigationList = (ListView) findViewById(R.id.navigation);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		navigationList.addHeaderView(header);
		navigationList.setAdapter(new NavigationAdapter(this));
		navigationList.setOnItemClickListener(this);
		navigationList.setDividerHeight(0);
		setSupportActionBar(toolbar);
		// Portrait uses a TabLayout and landscape uses a vertical RecyclerView for the tabs. The
		// static fields for the other orientation are nulled so callers can tell which one is
		// present.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tabLayout = (TabLayout) findViewById(R.id.tabLayout);
			tabLayoutAdapter = null;
			tabRecyclerLayout = null;
		} else {
			tabLayout = null;
			tabRecyclerFrame = (FrameLayout) findViewById(R.id.tab_recycler_frame);
			tabRecyclerLayout = (RecyclerView) findViewById(R.id.tabRecyclerView);
			tabRecyclerLayout.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			tabLayoutAdapter = new TabLayoutAdapter(this);
			tabRecyclerLayout.setAdapter(tabLayoutAdapter);
			// When a song is already loaded in the service, the landscape tab list gets a bottom
			// margin of DEFAULT_PANEL_HEIGHT so the collapsed player bar does not cover it.
			if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getCurrentSound() != null) {
				((FrameLayout.LayoutParams) tabRecyclerLayout.getLayoutParams()).setMargins(0, 0, (int) getResources().getDimension(R.dimen.recycler_tab_margin_right), DEFAULT_PANEL_HEIGHT);
			}
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setupDrawer();
		// Only a fresh start, with no saved state, increments the launch count, so rotations do
		// not count as launches. A restored bundle without the "fullscreen" key counts as already
		// shown.
		if (savedInstanceState != null) {
			isShownFullscreen = savedInstanceState.getBoolean("fullscreen", true);
		} else {
			sharedPreferences.setLaunchCount();
		}
		int launchCount = sharedPreferences.getLaunchCount();
		// Sends a conversion event on every third launch, that is 3, 6, 9 and so on. A count of 0
		// is excluded even though 0 % 3 == 0.
		if (launchCount % 3 == 0 && launchCount != 0) {
			ModernTracker.getInstance(getApplicationContext()).sendEvent(ModernTracker.TrackEvent.CONVERSION, getAnalyticsParams());
		}
		// An install date of 0 means unset, so it is stamped with the current time in epoch
		// milliseconds.
		if (sharedPreferences.getInstallDate() == 0) {
			SharedHelper.getSharedPreferences().setInstallDate(Calendar.getInstance().getTime().getTime());
		}
		if (sharedPreferences.getTotChartUpdateDate() == 0) {
			SharedHelper.getSharedPreferences().setTotChartUpdateDate(Calendar.getInstance().getTime().getTime());
		}
		// 1000 * 60 * 60 * 24 * 10 = 864,000,000 ms, which is ten days and still fits in an int.
		// Storing -1 as the install date afterwards makes this event fire once, and the check
		// above only resets a 0, never a -1.
		if (launchCount >= 10 && sharedPreferences.getInstallDate() != -1 && Calendar.getInstance().getTime().getTime() - sharedPreferences.getInstallDate() >= 1000 * 60 * 60 * 24 * 10) {
			ModernTracker.getInstance(getApplicationContext()).sendEvent("ACTIVE_USER", getAnalyticsParams());
			SharedHelper.getSharedPreferences().setInstallDate(-1);
		}
		// Asks for a rating on launches 10, 20, 30 and so on until the user rates. Only the Rate
		// button records the rating, so Later lets the prompt come back ten launches on.
		if (launchCount % 10 == 0 && launchCount != 0 && !sharedPreferences.isRated()) {
			new AlertDialog.Builder(this, R.style.Dialog).setTitle(R.string.rateUs).setMessage(R.string.rateUsMessage).setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link))));
					sharedPreferences.rated();
				}
			}).setNegativeButton(R.string.later, null).show();
		}
		// A restored activity keeps its screen and tab. A fresh start opens the screen chosen in
		// preferences, except that a stored 2 opens the music screen instead.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("fragment_position");
			positionViewPager = savedInstanceState.getInt("pager_position", 1);
		} else {
			position = SharedHelper.getSharedPreferences().getShowFirst();
			if (position == 2) {
				position = 0;
			}
		}
		// The first-run menu hint forces the music screen and opens the drawer under its overlay.
		// The search hint shows only once the menu hint is done.
		if (SharedHelper.getSharedPreferences().isMenuHintShowedFisrtTime()) {
			findViewById(R.id.hintMenuLayout).setVisibility(View.VISIBLE);
			mDrawerLayout.openDrawer(navigationView);
			position = 0;
		} else if (SharedHelper.getSharedPreferences().isSearchHintShowedFisrtTime()) {
			findViewById(R.id.hintSearchLayout).setVisibility(View.VISIBLE);
		}
		// false keeps the panel where it is, and hidePanel is not called during setup.
		switchFragment(false);
		mLayout = (SlidingLayout) findViewById(R.id.sliding_layout);
		mLayout.setPanelSlideListener(this);
		mLayout.setClickable(false);
		PlayerScreenFragment.setListener(this);
		Intent intent = getIntent();

		// An intent carrying data starts with the player panel expanded and the top view hidden,
		// at alpha 0 and height 0, the same layout onPanelSlide gives at offset 1.
		String file = intent.getDataString();
		if (!TextUtils.isEmpty(file)) {
			mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			findViewById(R.id.top).setAlpha(0);
			LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			findViewById(R.id.top).setLayoutParams(topParams);
		}
		// Shows the current song's title and artist in the panel when the service is already
		// playing something.
		if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getCurrentSound() != null) {
			mLayout.metadataUpdated(JustMusicApplication.getSevice().getCurrentSound().getTitle(), JustMusicApplication.getSevice().getCurrentSound().getArtist());
		}
		CrashReportHandler.attach(this);
		SlidingLayout.setSongUpdatedListener(this);
		// The receiver listens for Wi-Fi state and connectivity changes. onDestroy unregisters it.
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkChangeReceiver();
		registerReceiver(receiver, filter);
		activityContext = this;
		if (savedInstanceState != null) {
			panelStateExpanded = savedInstanceState.getBoolean("panel_state_expanded", false);
		}
		bannerView = (BannerView) findViewById(R.id.banner);
		initBanner();
		// Runs after the launch count was incremented above, which showFullscreen's schedule
		// depends on.
		showFullscreen();
	}

	/**
	 * Cancels any pending interstitial first, so nothing is shown while the activity is being torn
	 * down. pager_position is written only for the music screen in portrait. If reading the tab
	 * throws, the key is simply missing and onCreate falls back to tab 1.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		deleteInterstitionalAd();
		outState.putInt("fragment_position", position);
		if (position == 0 && tabLayout != null) {
			try {
				outState.putInt("pager_position", tabLayout.getSelectedTabPosition());
			} catch (Exception e) {
			}
		}
		outState.putBoolean("fullscreen", isShownFullscreen);
		if (mLayout != null) {
			outState.putBoolean("panel_state_expanded", mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
		}
	}

	/**
	 * Schedules an interstitial on launches where launchCount - 1 is even and above 2, unless one
	 * was already shown. For example count 5 gives 4 and qualifies, count 4 gives 3, which is odd,
	 * and count 3 gives 2, which is not above 2. The result is launches 5, 7, 9 and so on. Any
	 * earlier interstitial is destroyed before a new one is created and its listener attached.
	 */
	private void showFullscreen() {
		if (sharedPreferences.getLaunchCount() - 1 > 2 && (sharedPreferences.getLaunchCount() - 1) % 2 == 0 && !isShownFullscreen) {
			SDKManager.destroyInterstitialAd();
			SDKManager.createInterstitialAd(this);
			SDKManager.setInterstitialListener(new Interstitial.InterstitialListener() {
				@Override
				public void onOptLoadFailed(Interstitial.ErrorCode errorCode) {
					// Passing the runnable as a token removes only messages carrying that token.
					// The null call then clears every pending callback, so at most one retry is
					// queued.
					handlerFullscreen.removeCallbacksAndMessages(runnableFullscreen);
					handlerFullscreen.removeCallbacksAndMessages(null);
					handlerFullscreen.postDelayed(runnableFullscreen, 30000);
				}

				@Override
				public void onAdReady(Ad ad) {
					// A ready ad marks the session as shown and replaces any pending retry with a
					// single show after 5000 ms.
					isShownFullscreen = true;
					handlerFullscreen.removeCallbacksAndMessages(runnableFullscreen);
					handlerFullscreen.removeCallbacksAndMessages(null);
					handlerFullscreen.postDelayed(showRunnable, 5000);
				}

				@Override
				public void onAdReadyFailed(Interstitial.ErrorCode errorCode) {
					handlerFullscreen.removeCallbacksAndMessages(runnableFullscreen);
					handlerFullscreen.removeCallbacksAndMessages(null);
					handlerFullscreen.postDelayed(runnableFullscreen, 30000);
				}

				@Override
				public void onAdShow(Ad ad) {
					isShownFullscreen = true;
				}

				@Override
				public void onAdClick(Ad ad) {
					isShownFullscreen = true;
				}

				@Override
				public void onDismiss(Ad ad) {
					isShownFullscreen = true;
					// Destroys the ad once dismissed, so each scheduled interstitial is shown at
					// most once.
					SDKManager.destroyInterstitialAd();
				}
			});
			SDKManager.preloadInterstitialAd();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PICKFILE_RESULT_CODE:
				// The picked image path goes into the edit dialog's cover field, and the Uri
				// itself is kept in imagePath for onDialogClick. Nothing is stored when no edit
				// dialog field exists.
				if (resultCode == RESULT_OK && data != null && filePath != null && data.getData() != null) {
					filePath.setText(data.getData().getPath());
					imagePath = data.getData();
				}
				break;
			case QUIZ_RECULT_CODE:
				sharedPreferences.setShownFullscreen(true);
				break;
			// A successful result for request 1001 stores the without-ads flag and restarts this
			// activity in a cleared task, so the banner and drawer are rebuilt.
			case 1001:
				if (resultCode == RESULT_OK) {
					SharedHelper.initSharedPreferences(this).setWithoutAds();
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				break;
			// Reads the picked contact's id and display name, then sets that contact's custom
			// ringtone to the file path of the song playing now. Any exception leads to the error
			// toast, including null data, an empty cursor or no current song.
			case CONTACT_CHOOSER_ACTIVITY_CODE:
				if (resultCode == RESULT_OK) {
					try {
						Uri contactData = data.getData();
						String contactId = contactData.getLastPathSegment();
						String[] PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
						Cursor localCursor = getContentResolver().query(contactData, PROJECTION, null, null, null);
						localCursor.moveToFirst();
						String contactID = localCursor.getString(localCursor.getColumnIndexOrThrow("_id"));
						String contactDisplayName = localCursor.getString(localCursor.getColumnIndexOrThrow("display_name"));
						Uri localUri = ContactsContract.Contacts.CONTENT_URI;
						localUri = Uri.withAppendedPath(localUri, contactID);
						localCursor.close();
						ContentValues localContentValues = new ContentValues();
						localContentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
						localContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, new File(JustMusicApplication.getSevice().getCurrentSound().getUrl()).getAbsolutePath());
						MainActivity.this.getContentResolver().update(localUri, localContentValues, null, null);
						Toast.makeText(this, "Ringtone assigned to: " + contactDisplayName, Toast.LENGTH_LONG).show();
					} catch (Exception localException) {
						Toast.makeText(this, "Sorry... Error", Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	/**
	 * Clears both fragment references before the switch, so afterwards only the fragment just
	 * created is non-null. onBackPressed, songUpdated and sort test these references to know what
	 * is shown. Screens other than 0 hide the tab views for the current orientation. A position
	 * not in the switch commits an empty transaction. If commit throws, the exception is swallowed
	 * and the menu is not rebuilt.
	 */
	private void switchFragment(boolean hidePlayer) {
		if (hidePlayer) {
			hidePanel();
		}
		playlistFragment = null;
		myMusicFragment = null;
		if (position != 0) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				tabLayout.setVisibility(View.GONE);
			} else {
				tabRecyclerFrame.setVisibility(View.GONE);
			}
		}
		// Restores the hamburger that onPlaylistClick turns off.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		switch (position) {
			case 0:
				myMusicFragment = MyMusicFragment.newInstance(this);
				fragmentTransaction.replace(R.id.content_frame, myMusicFragment);
				break;
			case 1:
				playlistFragment = PlaylistFragment.newInstance(this, this);
				fragmentTransaction.replace(R.id.content_frame, playlistFragment);
				break;
			case 2:
				fragmentTransaction.replace(R.id.content_frame, RecentlyFragment.newInstance(this));
				break;
			case 6:
				fragmentTransaction.replace(R.id.content_frame, new SettingsFragment());
				break;
		}
		try {
			fragmentTransaction.commit();
			invalidateOptionsMenu();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns a new mutable map on each call, so callers such as onItemClick can add keys without
	 * affecting other events.
	 */
	public Map<String, String> getAnalyticsParams() {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("aff", getString(R.string.aff_id));
		result.put("pub", getString(R.string.user_id));
		result.put("app", getString(R.string.app_key));
		return result;
	}

	/**
	 * Resets imagePath so a pick from an earlier dialog is not applied to this one. With a
	 * playlist, the name and cover fields are prefilled and shown. Without one, only the name
	 * field is used.
	 */
	private View getDialogPlaylistView(Playlist playlist) {
		View view = View.inflate(this, R.layout.playlist_dialog, null);
		imagePath = Uri.EMPTY;
		if (playlist != null) {
			view.findViewById(R.id.coverText).setVisibility(View.VISIBLE);
			view.findViewById(R.id.to_text_input_layout).setVisibility(View.VISIBLE);
			((EditText) view.findViewById(R.id.name)).setText(playlist.getName());
			filePath = (EditText) view.findViewById(R.id.filePath);
			filePath.setText(playlist.getCover());
		}
		return view;
	}

	/**
	 * Handles back in priority order, and only the first matching case acts. Open hints lead to
	 * the exit dialog, then the player hint, the open drawer, a non-collapsed panel, and an active
	 * selection. After those, the playlist and music fragments each get to handle back, and a true
	 * result from them, meaning nothing was handled, falls through to the exit dialog. On the
	 * recently or settings screens both references are null, so back goes straight to the exit
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		if (isHintShowed()) {
			showExitDialog();
		} else if (!sharedPreferences.isPlayerShowedFisrtTime() && sharedPreferences.isPlayerHintShowedFisrtTime()) {
			MediaPlayerFragment.hideHint(this);
		} else if (mDrawerLayout.isDrawerOpen(Gravity.START) && !SharedHelper.getSharedPreferences().isMenuHintShowedFisrtTime()) {
			mDrawerLayout.closeDrawer(navigationView);
		} else if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
			PlayerScreenFragment.onBackPressed();
		} else if (soundsTmp.size() > 0) {
			onLongClickFinish();
		} else if (playlistFragment == null || playlistFragment.onBackPressed()) {
			if (myMusicFragment == null || myMusicFragment.onBackPressed()) {
				showExitDialog();
			}
		}
	}

	/**
	 * finish is overridden below, so confirming also cancels any pending interstitial.
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(this, R.style.Dialog)
				.setTitle(R.string.exit_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * True while any first-run overlay is visible. onBackPressed then offers exit instead of
	 * dismissing anything.
	 */
	private boolean isHintShowed() {
		return sharedPreferences.isMenuHintShowedFisrtTime() || sharedPreferences.isSearchHintShowedFisrtTime() || showedMultiSelectionHint;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The toggle consumes Home only while its indicator is enabled. When onPlaylistClick
		// disabled it, Home falls through to onBackPressed below.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.sort: {
				// A one-element array lets the anonymous listener record the choice. The sort is
				// saved only when OK is pressed, so Cancel leaves it unchanged.
				final int[] type = {SharedHelper.initSharedPreferences(this).getSort()};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.checked_text_view_layout, getResources().getStringArray(R.array.sort));
				new AlertDialog.Builder(this, R.style.Dialog)
						.setTitle(R.string.sort)
						.setSingleChoiceItems(adapter, SharedHelper.initSharedPreferences(this).getSort(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								type[0] = item;
							}
						})
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedHelper.getSharedPreferences().setSort(type[0]);
								if (myMusicFragment != null) {
									myMusicFragment.sort();
								}
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				break;
			}
			case R.id.play: {
				// Replaces the service's queue with the selection and starts from its first song.
				// An IOException from init is only logged, and the selection ends either way.
				JustMusicApplication.getSevice().setCurrentSounds(soundsTmp);
				JustMusicApplication.getSevice().setInitPosition(0);
				try {
					JustMusicApplication.getSevice().init();
				} catch (IOException e) {
					e.printStackTrace();
				}
				onLongClickFinish();
				break;
			}
			case R.id.delete:
				delete(soundsTmp);
				break;
			case R.id.playlist: {
				addSongToPlaylist(soundsTmp);
				break;
			}
			case R.id.timerSwitch: {
				// The dialog's text view and switch are handed to Timer's statics so it can update
				// them. The dismiss listener below sets them back to null.
				View view = View.inflate(this, R.layout.timer_dialog, null);
				final TextView timerText = (TextView) view.findViewById(R.id.timerText);
				final Switch enableTimer = (Switch) view.findViewById(R.id.enableTimer);
				Timer.setTextView(timerText);
				final SimpleDateFormat[] sdf = new SimpleDateFormat[1];
				enableTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// setChecked below fires this listener. The isEnabled guard keeps an
							// already running timer from restarting when the dialog opens.
							if (!Timer.isEnabled()) {
								Timer.start();
							}
						} else {
							Timer.cancel();
						}
					}
				});
				enableTimer.setChecked(Timer.isEnabled());
				Timer.setSwitchOn(enableTimer);
				view.findViewById(R.id.timerSwitch).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker opens at 0:05, or at the time left. For example 5,430,000 ms
						// left gives 5,430 s, which is 90 min, so hour 1 and min 30.
						int hour = 0;
						int min = 5;
						if (Timer.getRemaining() > 0) {
							hour = (int) (Timer.getRemaining() / 1000 / 60 / 60);
							min = (int) (Timer.getRemaining() / 1000 / 60 % 60);
						}
						TimePickerDialog tpd = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								// Setting a new duration unchecks the switch, so the timer does
								// not run until the user switches it on again.
								new Timer(hourOfDay, minute);
								enableTimer.setChecked(false);
								if (Timer.getRemaining() > 0) {
									// Formatting the remaining milliseconds as a date in UTC
									// prints them as a duration with no time-zone offset. For
									// example 5,430,000 ms prints as 01:30:30. HH wraps at 24
									// hours.
									sdf[0] = new SimpleDateFormat("HH:mm:ss");
									sdf[0].setTimeZone(TimeZone.getTimeZone("UTC"));
									timerText.setText(sdf[0].format(new Date(Timer.getRemaining())));
								} else {
									timerText.setText("00:00:00");
								}
								// A zero duration disables the switch, so an empty timer cannot be
								// started.
								if (Timer.getTextView().getText().toString().equals("00:00:00")) {
									enableTimer.setEnabled(false);
								} else {
									enableTimer.setEnabled(true);
								}
							}
						}, hour, min, true);
						tpd.show();
					}
				});
				if (Timer.getRemaining() > 0) {
					sdf[0] = new SimpleDateFormat("HH:mm:ss");
					sdf[0].setTimeZone(TimeZone.getTimeZone("UTC"));
					timerText.setText(sdf[0].format(new Date(Timer.getRemaining())));
					enableTimer.setEnabled(true);
				} else {
					enableTimer.setEnabled(false);
				}
				new AlertDialog.Builder(this, R.style.Dialog)
						.setView(view)
						.setPositiveButton("Ok", null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Timer.setTextView(null);
								Timer.setSwitchOn(null);
							}
						})
						.show();
				break;
			}
		}
		// Every branch falls through to the superclass, so an item handled here still reaches it.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The DAO delete runs on the calling thread, and an SQLException is only logged. The adapter
	 * is told to drop the rows and the selection ends whether or not the delete worked.
	 * adapterListener is non-null here because the delete item exists only in the long-tap menu
	 * that onLongClickStart brings up.
	 */
	private void delete(List<Sound> sounds) {
		try {
			HelperFactory.getHelper().getSoundDao().delete(sounds);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapterListener.deleted();
		onLongClickFinish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// An empty selection gets the main menu, with search and overflow on the music and
		// playlist screens and sort only on music. Any selection gets the long-tap menu, with
		// delete only when the starting adapter allowed it.
		if (soundsTmp.size() == 0) {
			getMenuInflater().inflate(R.menu.main, menu);
			if (position == 0 || position == 1) {
				menu.findItem(R.id.action_search).setVisible(true);
				menu.findItem(R.id.popup).setVisible(true);
				if (position == 0) {
					menu.findItem(R.id.sort).setVisible(true);
				}
			}
			searchItem = menu.findItem(R.id.action_search);
			SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			search = (SearchView) MenuItemCompat.getActionView(searchItem);
			if (search != null) {
				search.setQueryHint(getString(R.string.findHint));
				search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
				search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						// The query is put in SearchFragment's static field for the music fragment
						// to read. Returning false leaves the default submit handling to the
						// SearchView.
						SearchFragment.query = query;
						if (myMusicFragment != null) {
							myMusicFragment.search();
						}
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						return true;
					}
				});
				search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus collapses the search box, except while the search hint is
						// still pending, so the hint's target stays open.
						if (!hasFocus && !sharedPreferences.isSearchHintShowedFisrtTime()) {
							MenuItemCompat.collapseActionView(searchItem);
						}
					}
				});
			}
		} else {
			getMenuInflater().inflate(R.menu.long_tap_menu, menu);
			if (canDelete) {
				menu.findItem(R.id.delete).setVisible(true);
			}
		}
		return true;
	}

	/**
	 * Does nothing until the menu has been built. Submitting with true runs onQueryTextSubmit,
	 * which starts the search.
	 */
	public void setSearchText(String query) {
		if (searchItem != null && search != null) {
			MenuItemCompat.expandActionView(searchItem);
			search.setQuery(query, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (SharedHelper.initSharedPreferences(this).isWithoutAds()) {
			findViewById(R.id.bannerLayout).setVisibility(View.GONE);
			ListView navigationList = (ListView) findViewById(R.id.navigation);
			// A drawer list still holding 12 rows is rebuilt with a new NavigationAdapter, and the
			// listener and divider height are reapplied as in onCreate.
			if (navigationList.getAdapter().getCount() == 12) {
				navigationList.setAdapter(new NavigationAdapter(this));
				navigationList.setOnItemClickListener(this);
				navigationList.setDividerHeight(0);
			}
		}
		// Reapplies the hidden top view when returning with the panel expanded, matching onCreate
		// and onPanelSlide.
		if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
			findViewById(R.id.top).setAlpha(0);
			LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			findViewById(R.id.top).setLayoutParams(topParams);
		}
	}

	@Override
	public void startDialog(Sound sound) {
		// Wraps the single song in a list so it shares the multi-selection add-to-playlist path.
		List<Sound> list = new ArrayList<>();
		list.add(sound);
		addSongToPlaylist(list);
	}

	@Override
	public void startPlayer() {
		// Runs on the UI thread, so callers on other threads can use it. onPanelAnchored, below,
		// requests COLLAPSED when the layout reports the anchored state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLayout != null) {
					mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
					findViewById(R.id.top).setAlpha(0);
					LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
					findViewById(R.id.top).setLayoutParams(topParams);
				}
			}
		});

	}

	@Override
	public void onLongClickStart(Sound sound, OnAdapterLongClickListener listener, boolean canDelete) {
		// Starts a new selection containing only the long-pressed song and rebuilds the menu into
		// the long-tap menu. The delete item is shown only when canDelete is set.
		this.adapterListener = listener;
		this.canDelete = canDelete;
		soundsTmp = new ArrayList<>();
		soundsTmp.add(sound);
		invalidateOptionsMenu();
	}

	@Override
	public void onLongClickContinue(List<Sound> sounds) {
		// Stores the caller's list itself. The menu is not rebuilt here, so the items chosen at
		// start stay as they were.
		soundsTmp = sounds;
	}

	@Override
	public void onLongClickFinish() {
		// Tells the adapter to clear its marks, resets the selection state and rebuilds the normal
		// menu.
		if (adapterListener != null) {
			adapterListener.clearAll();
		}
		soundsTmp = new ArrayList<>();
		adapterListener = null;
		canDelete = false;
		invalidateOptionsMenu();
	}

	@Override
	public void onEdit(Playlist playlist) {
		// Passing no songs makes showPlaylistDialog label its buttons Save and Open for editing.
		showPlaylistDialog(null, playlist);
	}

	/**
	 * getDialogView runs inside the builder chain and reloads playlists, so the check at the Add
	 * button sees the current list. Add exists only when there is at least one playlist, which
	 * keeps the spinner index valid in onPositive. autoDismiss is off, so each button dismisses
	 * the dialog itself. Create, the neutral button, hands the songs to the create dialog. If show
	 * throws, the exception is swallowed and addToPlaylist keeps its old value.
	 */
	public void addSongToPlaylist(final List<Sound> sounds) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
				.title(R.string.addPlaylist)
				.customView(getDialogView(), true)
				.negativeText(R.string.cancel)
				.neutralText(R.string.create)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						Playlist playlist = playlists.get(spinner.getSelectedItemPosition());
						// Each song is looked up in the target playlist, by id when it has one and
						// by file URL when its id is 0. A song already there is reported and
						// skipped. Otherwise it is created with type "". One song's failure shows
						// an error and the loop goes on.
						for (Sound sound : sounds) {
							try {
								Sound song;
								if (sound.getIdSound() != 0) {
									song = HelperFactory.getHelper().getSoundDao().getSoundFromPlaylist(sound.getIdSound(), playlist.getId());
								} else {
									song = HelperFactory.getHelper().getSoundDao().getSoundFileFromPlaylist(sound.getUrl(), playlist.getId());
								}
								// The playlist id is set on the caller's Sound object before the
								// duplicate check, so the object is changed even when it is
								// skipped.
								sound.setIdPlaylist(playlist.getId());
								if (song != null) {
									// The toast names each song when several are added and uses a
									// generic wording for a single song.
									if (sounds.size() > 1) {
										Toast.makeText(getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " + getString(R.string.songExist), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(), getString(R.string.thisSong) + " " + getString(R.string.songExist), Toast.LENGTH_SHORT).show();
									}
								} else {
									sound.setType("");
									HelperFactory.getHelper().getSoundDao().create(sound);
									if (sounds.size() > 1) {
										Toast.makeText(getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(), getString(R.string.song) + " " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
							}
						}
						onLongClickFinish();
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						showPlaylistDialog(sounds);
					}
				});
		if (playlists != null && playlists.size() > 0) {
			builder.positiveText(R.string.add);
		}
		builder.backgroundColorRes(R.color.actionbar_color)
				.positiveColorRes(R.color.colorAccent)
				.negativeColorRes(R.color.colorAccent)
				.neutralColorRes(R.color.colorAccent)
				.titleColor(getResources().getColor(R.color.textColor));
		try {
			addToPlaylist = builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the spinner with playlist names in list order. With no playlists, or when loading
	 * throws, the spinner row is hidden and a "no playlists" text is shown instead.
	 */
	private View getDialogView() {
		View view = View.inflate(this, R.layout.playlist_add_song_dialog, null);
		spinner = (Spinner) view.findViewById(R.id.spinner2);
		TextView text = (TextView) view.findViewById(R.id.text);
		try {
			playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
			if (playlists == null || playlists.size() == 0) {
				view.findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
				text.setText(R.string.noPlaylists);
			} else {
				String[] data = new String[playlists.size()];
				for (int i = 0; i < playlists.size(); i++) {
					data[i] = playlists.get(i).getName();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			view.findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
			text.setText(getString(R.string.noPlaylists));
		}
		return view;
	}

	private void showPlaylistDialog(final List<Sound> soundList) {
		showPlaylistDialog(soundList, null);
	}

	/**
	 * Serves two cases. With songs it creates a playlist and adds them, with a single Create
	 * button. With no songs it edits the given playlist, with Save and Open buttons. The positive
	 * and neutral buttons both go to onDialogClick, and autoDismiss is off so a validation failure
	 * leaves the dialog open.
	 */
	private void showPlaylistDialog(final List<Sound> soundList, final Playlist playlist) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
				.title(R.string.addPlaylist)
				.customView(getDialogPlaylistView(playlist), true)
				.positiveText(R.string.create)
				.negativeText(R.string.cancel)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						onDialogClick(dialog, Dialog.BUTTON_POSITIVE, soundList, playlist);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						// The add-to-playlist dialog is shown again only when this dialog was
						// opened with songs, from its Create button. The pending cover choice is
						// dropped either way.
						if (addToPlaylist != null && soundList != null && soundList.size() > 0) {
							addToPlaylist.show();
						}
						filePath = null;
						imagePath = Uri.EMPTY;
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						MainActivity.this.onDialogClick(dialog, Dialog.BUTTON_NEUTRAL, soundList, playlist);
					}
				});
		if (soundList == null || soundList.size() == 0) {
			builder.neutralText(R.string.open);
			builder.positiveText(R.string.save);
		}
		builder.backgroundColorRes(R.color.actionbar_color)
				.positiveColorRes(R.color.colorAccent)
				.negativeColorRes(R.color.colorAccent)
				.neutralColorRes(R.color.colorAccent)
				.titleColor(getResources().getColor(R.color.textColor))
				.show();
	}

	/**
	 * Neutral opens the system image chooser, and the result returns through onActivityResult into
	 * filePath and imagePath. Positive either creates a playlist from the songs or saves edits. An
	 * empty name shows a toast and keeps the dialog open in both cases.
	 */
	public void onDialogClick(final MaterialDialog dialog, int which, final List<Sound> soundList, final Playlist playlist) {
		if (which == Dialog.BUTTON_NEUTRAL) {
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Open"), PICKFILE_RESULT_CODE);
		} else {
			EditText name = (EditText) dialog.getCustomView().findViewById(R.id.name);
			if (soundList != null && soundList.size() > 0) {
				if (!TextUtils.isEmpty(name.getText().toString())) {
					String type = "", link = "";
					try {
						// Creates the playlist with empty type and link. Each song is then given
						// newPlaylist.getId() as read after create and inserted. The dialog is
						// dismissed after the first song that saves, so it stays open only when
						// every insert fails.
						Playlist newPlaylist = new Playlist(name.getText().toString(), type, link);
						HelperFactory.getHelper().getPlaylistDAO().create(newPlaylist);
						for (Sound sound : soundList) {
							try {
								sound.setIdPlaylist(newPlaylist.getId());
								HelperFactory.getHelper().getSoundDao().create(sound);
								if (soundList.size() > 1) {
									Toast.makeText(getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " + getString(R.string.addedSong)
											, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.song) + " " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
								}
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
							}
						}
						onLongClickFinish();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.emptyName, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (!TextUtils.isEmpty(name.getText().toString())) {
					boolean isEdited = false;
					// A newly picked image takes priority over the typed path. Its type is the Uri
					// scheme, forced to "file" when the path contains "/storage/", and the Uri
					// path is stored as the link.
					if (imagePath != null && imagePath != Uri.EMPTY) {
						String type = imagePath.getScheme();
						String link = imagePath.getPath();
						if (link.contains("/storage/")) {
							type = "file";
						}
						try {
							HelperFactory.getHelper().getPlaylistDAO().updatePlaylistCover(playlist.getId(), link, type);
							isEdited = true;
						} catch (SQLException e) {
							e.printStackTrace();
							Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
						}
						imagePath = Uri.EMPTY;
					} else if (filePath != null && !TextUtils.isEmpty(filePath.getText().toString())) {
						// A typed path is checked only when it differs from the stored cover. It
						// must be longer than four characters and end in ".jpg" or ".png", matched
						// case-sensitively. For example "a.png" passes, while ".png" (length 4)
						// and "x.JPG" fail. Failing returns early, which leaves the dialog open
						// and skips the rename.
						if (!playlist.getCover().equals(filePath.getText().toString())) {
							String type = "url";
							String link = filePath.getText().toString();
							if (link.length() > 4) {
								if (link.substring(link.length() - 4).equals(".jpg") || link.substring(link.length() - 4).equals(".png")) {
								} else {
									Toast.makeText(MainActivity.this, R.string.wrong_link, Toast.LENGTH_LONG).show();
									return;
								}
							} else {
								Toast.makeText(MainActivity.this, R.string.wrong_link, Toast.LENGTH_LONG).show();
								return;
							}
							try {
								HelperFactory.getHelper().getPlaylistDAO().updatePlaylistCover(playlist.getId(), link, type);
								isEdited = true;
							} catch (SQLException e) {
								e.printStackTrace();
								Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
							}
						}
					}
					// Renames only when the name changed. "Saved" is shown only when at least one
					// update succeeded, and the playlist list reloads if it is the current screen.
					if (!name.getText().toString().equals(playlist.getName())) {
						try {
							// rename
							HelperFactory.getHelper().getPlaylistDAO().renamePlaylist(playlist.getId(), name.getText().toString());
							isEdited = true;
						} catch (SQLException e) {
							e.printStackTrace();
							Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
						}
					}

					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (isEdited) {
						Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
					}
					if (playlistFragment != null) {
						playlistFragment.update();
					}
				} else {
					Toast.makeText(this, R.string.emptyName, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onPlaylistClick(String playlistTitle) {
		// Disabling the indicator shows the Up arrow, so Home goes to onBackPressed.
		// switchFragment turns the indicator back on.
		getSupportActionBar().setTitle(playlistTitle);
		mDrawerToggle.setDrawerIndicatorEnabled(false);
	}

	/**
	 * Expects the first song's URL field to hold a JSON object with a numeric "version", a text
	 * per language code and a "default" text. The dialog appears only when that version is above
	 * versionName parsed as a double, for example 1.6 against "1.5". A versionName that does not
	 * parse, an empty list or bad JSON throws and is only logged, so nothing is shown.
	 */
	public void showUpdateDialog(List<Sound> sounds) {
		try {
			JSONObject data = new JSONObject(sounds.get(0).getUrl());
			Double version = data.getDouble("version");
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (version > Double.parseDouble(pInfo.versionName)) {
				String text;
				// isNull is also true for a missing key, so a language with no entry falls back to
				// "default".
				if (!data.isNull(Locale.getDefault().getLanguage())) {
					text = data.getString(Locale.getDefault().getLanguage());
				} else {
					text = data.getString("default");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
				builder.setTitle(getString(R.string.newVersion) + " " + version + " " + getString(R.string.available))
						.setMessage(getString(R.string.updates) + " " + text)
						.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
							}
						})
						.setNegativeButton(R.string.later, null)
						.setNeutralButton(R.string.dontShow, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sharedPreferences.dontShowUpdate();
							}
						})
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int row, final long rowId) {
		// Row 0 is the header added in onCreate.
		// Items are therefore numbered row - 1, and rows 4 and 9 of that numbering do nothing.
		if (row == 0) {
			return;
		}
		if (row - 1 == 4 || row - 1 == 9) {
			return;
		}
		// The drawer closes before the action runs, and each screen row switches only when a
		// different screen is chosen.
		mDrawerLayout.closeDrawer(navigationView);
		switch (row - 1) {
			case 0:
				if (position != 0) {
					position = 0;
					switchFragment(true);
				}
				break;
			case 1:
				if (position != 1) {
					position = 1;
					switchFragment(true);
				}
				break;
			case 2:
				if (position != 2)
				{
					position = 2;
					switchFragment(true);
				}
				break;
			case 3:
				// Opens the app wall and records an impression event tagged "appwall".
				SDKManager.showAppWall(this, true, null, false, false);
				Map<String, String> result = getAnalyticsParams();
				result.put("request_type", "appwall");
				ModernTracker.getInstance(getApplicationContext()).sendEvent(ModernTracker.TrackEvent.IMPRESSION, result);
				break;
			case 5:
				final SupportDialog supportDialog = new SupportDialog();
				new MaterialDialog.Builder(this)
						.customView(supportDialog.getView(this), true)
						.positiveText(R.string.send_message)
						.negativeText(R.string.cancel)
						.autoDismiss(false)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								supportDialog.send(dialog);
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							}

							@Override
							public void onNeutral(MaterialDialog dialog) {

							}
						})
						.backgroundColorRes(R.color.actionbar_color)
						.positiveColorRes(R.color.colorAccent)
						.negativeColorRes(R.color.colorAccent)
						.neutralColorRes(R.color.colorAccent)
						.titleColor(getResources().getColor(R.color.textColor))
						.show();
				break;
			case 6:
				// Settings is rebuilt even when it is already the current screen, unlike rows 0 to
				// 2.
				position = 6;
				switchFragment(true);
				break;
			case 7:
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareText) + "\n" + getString(R.string.market_link));
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));
				break;
			case 8:
				new AlertDialog.Builder(this, R.style.Dialog).setTitle(R.string.aboutUs).setView(new AboutDialog().getView(this)).setPositiveButton(R.string.ok, null).show();
				break;
		}
	}

	/**
	 * When an artist or album filter or a search query is active in those fragments' statics, the
	 * music screen is brought back, rebuilt if needed. switchFragment is called with false here,
	 * since true would call hidePanel again. The panel then collapses, unless it is being dragged,
	 * and the top view returns to full alpha and height.
	 */
	@Override
	public void hidePanel() {
		if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album) || !TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
			if (myMusicFragment == null) {
				position = 0;
				switchFragment(false);
			} else {
				myMusicFragment.setUserVisibleHint(true);
			}
		}
		try {
			if (!TextUtils.isEmpty(SearchFragment.query)) {
				position = 0;
				switchFragment(false);
			}
		} catch (Exception e) {
		}
		if (mLayout != null) {
			if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING) {
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				findViewById(R.id.top).setAlpha(1);
				LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DEFAULT_PANEL_HEIGHT);
				findViewById(R.id.top).setLayoutParams(topParams);
			}
		}
	}

	/**
	 * Forwards the song change to whichever list fragment switchFragment left non-null.
	 */
	@Override
	public void songUpdated() {
		if (myMusicFragment != null) {
			myMusicFragment.songUpdated();
		}
		if (playlistFragment != null) {
			playlistFragment.songUpdated();
		}
	}

	@Override
	public void onPanelSlide(View panel, final float slideOffset) {
		// The top view fades and shrinks in step with the slide. For example with
		// DEFAULT_PANEL_HEIGHT 120 and offset 0.25 it gets alpha 0.75 and height 90.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.top).setAlpha(1 - slideOffset);
				LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (DEFAULT_PANEL_HEIGHT * (1 - slideOffset)));
				findViewById(R.id.top).setLayoutParams(topParams);
			}
		});
		// Once canHide is set, sliding the panel dismisses a visible player hint.
		if (SharedHelper.getSharedPreferences().isPlayerShowedFisrtTime() && findViewById(R.id.hintLayout).getVisibility() == View.VISIBLE && canHide) {
			hidePlayerHint();
		}
	}

	/**
	 * Hides the hint and, in landscape, its second layout, then records in preferences that the
	 * hint was seen.
	 */
	public void hidePlayerHint() {
		findViewById(R.id.hintLayout).setVisibility(View.GONE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.hintLandscapeLayout).setVisibility(View.GONE);
		}
		SharedHelper.getSharedPreferences().setPlayerShowedFisrtTime();
	}

	/**
	 * Re-arms prevState so the next expansion turns the player banner on again. While ads are
	 * enabled, a fresh banner load replaces the one onPanelExpanded destroyed.
	 */
	@Override
	public void onPanelCollapsed(View panel) {
		if (!prevState) {
			prevState = true;
		}
		if (!SharedHelper.getSharedPreferences().isWithoutAds()) {
			MediaPlayerFragment.setShowBanner(false);
			initBanner();
		}
	}

	@Override
	public void onPanelExpanded(View panel) {
		// The hint above the bar asks for the player to be opened. From now on a tap on it or a
		// slide closes it.
		canHide = true;
		if (prevState) {
			MediaPlayerFragment.setShowBanner(true);
			prevState = false;
		}
		// The bottom banner is destroyed and hidden while the player is expanded. onPanelCollapsed
		// loads a new one.
		bannerView.destroy();
		findViewById(R.id.bannerLayout).setVisibility(View.GONE);
	}

	@Override
	public void onPanelAnchored(View panel) {
		// Collapses the panel whenever the layout reports the anchored state, startPlayer's
		// request included.
		mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
	}

	@Override
	public void onPanelHidden(View panel) {

	}

	public void hideHintPanel(View view) {
		// Acts only when the hint is visible and canHide is set. It then hides it the same way
		// hidePlayerHint does and records it.
		if (SharedHelper.getSharedPreferences().isPlayerShowedFisrtTime() && findViewById(R.id.hintLayout).getVisibility() == View.VISIBLE && canHide) {
			findViewById(R.id.hintLayout).setVisibility(View.GONE);
			SharedHelper.getSharedPreferences().setPlayerShowedFisrtTime();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.hintLandscapeLayout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A two-tap hint. The first tap shows its second part. The second tap hides the overlay,
	 * records it, shows the search hint if that is still pending, and closes the drawer the hint
	 * opened.
	 */
	public void hideMenuHint(View view) {
		if (findViewById(R.id.hint2Layout).getVisibility() != View.VISIBLE && findViewById(R.id.hint2Text).getVisibility() != View.VISIBLE) {
			findViewById(R.id.hint2Layout).setVisibility(View.VISIBLE);
			findViewById(R.id.hint2Text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.hintMenuLayout).setVisibility(View.GONE);
			SharedHelper.getSharedPreferences().setMenuHintShowedFisrtTime();
			if (SharedHelper.getSharedPreferences().isSearchHintShowedFisrtTime()) {
				findViewById(R.id.hintSearchLayout).setVisibility(View.VISIBLE);
			}
			mDrawerLayout.closeDrawer(navigationView);
		}
	}

	/**
	 * A two-stage overlay. The first tap records the search hint and reuses the same overlay for
	 * the multi-selection hint. The second tap hides it and records that hint too.
	 * showedMultiSelectionHint covers the time in between, so back still offers exit.
	 */
	public void hideSearchHint(View view) {
		if (sharedPreferences.isSearchHintShowedFisrtTime()) {
			findViewById(R.id.hintSearchLayout).setVisibility(View.GONE);
			SharedHelper.getSharedPreferences().setSearchHintShowedFisrtTime();
			findViewById(R.id.hintSearchLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.multiHintImage).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.searchHintText)).setText(R.string.multiHintText);
			findViewById(R.id.searchButtonHint).setVisibility(View.GONE);
			showedMultiSelectionHint = true;
		} else {
			findViewById(R.id.hintSearchLayout).setVisibility(View.GONE);
			SharedHelper.getSharedPreferences().setMultiSelectHintShowedFisrtTime();
			showedMultiSelectionHint = false;
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, and sets the listener before the scan
	 * starts so no success is missed. The toast and optional fragment reload are posted to the UI
	 * thread because onSuccess may arrive on another thread.
	 */
	public void updateSongs(final boolean reloadFragment) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.scaning));
		dialog.show();
		MusicSearch.setListener(new MusicSearch.OnSearchListener() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, R.string.songsUpdated, Toast.LENGTH_SHORT).show();
						if (reloadFragment) {
							switchFragment(false);
						}
					}
				});
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		new MusicSearch(this).loadFiles();
	}

	/**
	 * Destroys the SDK interstitial and drops the preload and show runnables. The final null call
	 * clears every pending callback on the handler.
	 */
	private void deleteInterstitionalAd() {
		SDKManager.destroyInterstitialAd();
		if (handlerFullscreen != null) {
			handlerFullscreen.removeCallbacksAndMessages(runnableFullscreen);
			handlerFullscreen.removeCallbacksAndMessages(showRunnable);
			handlerFullscreen.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void finish() {
		// Cancels the interstitial before finishing, so a delayed show does not fire after the
		// screen closes.
		deleteInterstitionalAd();
		super.finish();
	}
}
