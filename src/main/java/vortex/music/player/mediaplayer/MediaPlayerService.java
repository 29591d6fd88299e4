/*
 * Runs background music playback as a bound Android service: a client gets the instance through
 * LocalBinder, supplies a list of Sound entries with setCurrentSounds, and then calls init or
 * startPlay. Tracks are loaded by loadTrack, either from a local file descriptor or, when the file
 * is missing and a network is connected, from the Sound's URL, and prepareAsync hands control to
 * onPrepared, which begins playback only if the started flag is set. onCompletion, next and back
 * choose the following index from the shuffle and repeat settings. State changes are pushed to up
 * to three optional listeners, the foreground notification and an app-widget update broadcast.
 * Notification buttons reach the service through the static SwitchButtonListener receiver, and
 * Equalizer, BassBoost and Virtualizer are attached to the player's audio session in checkPlayer
 * and configured from shared preferences.
 */
package vortex.music.player.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MediaPlayerListener;
import vortex.music.player.interfaces.MusicPlayerListener;
import vortex.music.player.interfaces.OnButtonsClickListener;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;
import vortex.music.player.utils.BluetoothSenderUtils;

/**
 * Implements the player callbacks and OnButtonsClickListener itself, so MediaPlayer events and
 * notification-button broadcasts both call straight back into this instance.
 */
@SuppressLint("NewApi")
public class MediaPlayerService extends Service implements OnPreparedListener,
		MediaPlayer.OnCompletionListener, OnButtonsClickListener, MediaPlayer.OnErrorListener {

	/**
	 * Values for repeateMode; onCompletion checks SINGLE_TRACK_REPEATE before it checks shuffle,
	 * so single-track repeat takes priority over shuffle.
	 */
	public static final int NO_REPEATE = 0;
	public static final int SINGLE_TRACK_REPEATE = 1;
	public static final int REPEATE_ALL = 2;

	/**
	 * Broadcast actions attached to the notification buttons; SwitchButtonListener.onReceive
	 * matches on these exact strings.
	 */
	public static final String WIDGET_BUTTON = "com.adeco.catalog2.WIDGET_BUTTON";
	public static final String WIDGET_BUTTON_NEXT = "com.adeco.catalog2.WIDGET_BUTTON_NEXT";
	public static final String WIDGET_BUTTON_BACK = "com.adeco.catalog2.WIDGET_BUTTON_BACK";
	public static final String WIDGET_BUTTON_CLOSE = "com.adeco.catalog2.WIDGET_BUTTON_CLOSE";
	public static final String SERVICE_BOOT_SYSTEM = "android.intent.action.BOOT_COMPLETED";

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Static, so it is shared by every instance of the service; null means there is no player yet,
	 * and several methods create one lazily.
	 */
	private static MediaPlayer mediaPlayer;
	private BassBoost bassBoost;
	private Equalizer equalizer;

	private Bitmap cover;
	private Virtualizer virtualizer;

	/**
	 * Static playback flag: SwitchButtonListener reads it to choose between pause and play, and
	 * onPrepared reads it to decide whether to start as soon as asynchronous preparation finishes.
	 */
	private static boolean started;
	/**
	 * When true, loadTrack and init do not set a URL data source for tracks that are not on disk.
	 */
	private boolean isPlaylist = false;

	/**
	 * Equalizer band bounds used by getLevel to map 0–100 percentages; checkPlayer replaces them
	 * with the range the device reports.
	 */
	private int min_level = -1500;
	private int max_level = 1500;

	/**
	 * Drives back(): false means the next back press rewinds the current track, true means it
	 * moves to another track.
	 */
	private boolean reloaded = false;
	private int repeateMode = NO_REPEATE;
	private boolean shuffleEnabled;

	private Random random;
	private List<Sound> sounds;

	private MusicPlayerListener musicListener;
	private MediaPlayerListener musicPlayerListener;
	private MediaPlayerListener slideListener;
	private SharedPreferences sharedPrefs;
	/**
	 * Index into sounds of the current track, while position holds the requested start index that
	 * init applies.
	 */
	private int currentSound;
	private int position;
	/**
	 * Set while a track is being loaded; onCompletion ignores completion events while it is true.
	 */
	private boolean initializing;
	private SwitchButtonListener switchButtonListener;

	public MediaPlayerService() {
		random = new Random();
		sounds = new ArrayList<Sound>();
		position = 0;
		initializing = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	/**
	 * Returns 0 when no player exists yet.
	 */
	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	public void setInitPosition(int position) {
		this.position = position;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// Completion events fired during a track switch are ignored, so they do not advance the
		// index a second time.
		if (!initializing) {
			// When there is no network and the current sound has a nonzero id, playback pauses and
			// the listeners are notified instead of a new track being loaded.
			if (!internetEnabled() && getCurrentSound() != null && getCurrentSound().getIdSound() != 0) {
				pause(true);
				started = false;

				if (musicPlayerListener != null)
					musicPlayerListener.onStateChanged();

				if (musicListener != null)
					musicListener.onStateChanged();
				if (slideListener != null)
					slideListener.onStateChanged();
				return;
			}

			// Single-track repeat rewinds and restarts the same prepared player without reloading
			// the track.
			if (repeateMode == SINGLE_TRACK_REPEATE) {
				mediaPlayer.seekTo(0);
				start();
			} else if (shuffleEnabled) {
				if (sounds == null || sounds.size() == 0) return;
				// Picks a random index and retries at most three times to avoid the current one;
				// with a single sound every draw is 0, so the same track is chosen.
				int position = random.nextInt(sounds.size());
				int tries = 0;
				while(position == currentSound && tries < 3){
					position = random.nextInt(sounds.size());
					tries++;
				}
				currentSound = position;

				try {
					loadTrack();
					if (musicPlayerListener != null)
						musicPlayerListener.onTrackChanged();
					if (musicListener != null)
						musicListener.onTrackChanged();
					if (slideListener != null)
						slideListener.onStateChanged();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				switch (repeateMode) {
				case NO_REPEATE:
					// No-repeat example: with 5 sounds at index 4, the index wraps to 0 and
					// started is cleared, so onPrepared prepares the first track without starting
					// it.
					if (currentSound < sounds.size() - 1) {
						currentSound++;

						try {
							loadTrack();
							if (musicPlayerListener != null)
								musicPlayerListener.onTrackChanged();
							if (musicListener != null)
								musicListener.onTrackChanged();
							if (slideListener != null)
								slideListener.onStateChanged();
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {
						currentSound = 0;
						
						started = false;

						try {
							loadTrack();
							if (musicPlayerListener != null)
								musicPlayerListener.onTrackChanged();
							if (musicListener != null)
								musicListener.onTrackChanged();
							if (slideListener != null)
								slideListener.onStateChanged();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					break;

				case REPEATE_ALL:

					// Repeat-all also wraps to 0 but leaves started set, so onPrepared starts the
					// first track again.
					if (currentSound < sounds.size() - 1) {
						currentSound++;

						try {
							loadTrack();
							if (musicPlayerListener != null)
								musicPlayerListener.onTrackChanged();
							if (musicListener != null)
								musicListener.onTrackChanged();
							if (slideListener != null)
								slideListener.onStateChanged();
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {
						currentSound = 0;

						try {
							loadTrack();
							if (musicPlayerListener != null)
								musicPlayerListener.onTrackChanged();
							if (musicListener != null)
								musicListener.onTrackChanged();
							if (slideListener != null)
								slideListener.onStateChanged();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}

		}
	}

	public Bitmap getCover() {
		return cover;
	}

	/**
	 * Stores the artwork and, through setCover(), refreshes the notification and widget so they
	 * show it.
	 */
	public void setCover(Bitmap bitmap) {
		if (cover != null && cover.isRecycled()) {
			cover.recycle();
		}
		cover = bitmap;
		setCover();
	}

	/**
	 * Rebuilds the notification only while started, so a paused or closed player is not pushed
	 * back into the foreground; any failure is swallowed so callers are unaffected.
	 */
	private void setCover() {
		try {
			if(started){
				startForeground();
			}
			sendMessageToWidget();
		} catch (Exception e) {
		}
	}

	/**
	 * Promotes the service to the foreground with a freshly built notification; reusing the same
	 * id replaces the existing notification rather than adding another.
	 */
	public void startForeground() {
		try {
			startForeground(10, addNotification());
		} catch (Exception e) {
		}
	}

	/**
	 * The two overloads differ only by parameter type: this one fills musicListener and the next
	 * fills musicPlayerListener, and every callback site null-checks each of them.
	 */
	public void setMusicPlayerListener(MusicPlayerListener listener) {
		this.musicListener = listener;
	}

	public void setMusicPlayerListener(MediaPlayerListener listener) {
		this.musicPlayerListener = listener;
	}

	public void setSlideListener(MediaPlayerListener listener) {
		this.slideListener = listener;
	}

	/**
	 * Used by single-track repeat; if no player exists it creates and loads one, and setting
	 * started lets onPrepared also start playback after an asynchronous load.
	 */
	private void start() {

		if (mediaPlayer == null) {
			initMediaPlayer();
			try {
				loadTrack();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mediaPlayer != null)
			mediaPlayer.start();

		startForeground();

		started = true;

		if (musicPlayerListener != null) {
			musicPlayerListener.onStateChanged();
		}

		if (musicListener != null) {
			musicListener.onStateChanged();
		}

		if (slideListener != null)
			slideListener.onStateChanged();
	}

	@SuppressWarnings("deprecation")
	private Notification addNotification() {

		// Points the receiver's static click target at this service each time a notification is
		// built.
		SwitchButtonListener.setListener(this);

		// Registered once; onDestroy unregisters it.
		if (switchButtonListener == null) {
			switchButtonListener = new SwitchButtonListener();
			getApplicationContext().registerReceiver(switchButtonListener, new IntentFilter());
		}

		RemoteViews mRemoteViews;
		RemoteViews mRemoteViewsSmall;
		// The expanded and compact layouts receive identical cover, button and title wiring.
		mRemoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_widget);
		mRemoteViewsSmall = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_widget_small);

		if (cover != null) {
			mRemoteViews.setImageViewBitmap(R.id.cover, cover);
			mRemoteViewsSmall.setImageViewBitmap(R.id.cover, cover);
		} else {
			mRemoteViews.setImageViewResource(R.id.cover, R.drawable.noartplaceholder);
			mRemoteViewsSmall.setImageViewResource(R.id.cover, R.drawable.noartplaceholder);
		}

		// Each button broadcasts its own action; because the actions differ, the request code 0
		// still yields four separate PendingIntents.
		Intent buttonIntent = new Intent(WIDGET_BUTTON);
		PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntent, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.notificationPlay, buttonPendingIntent);
		mRemoteViewsSmall.setOnClickPendingIntent(R.id.notificationPlay, buttonPendingIntent);

		Intent buttonIntentN = new Intent(WIDGET_BUTTON_NEXT);
		PendingIntent buttonPendingIntentN = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntentN, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.notificationNext, buttonPendingIntentN);
		mRemoteViewsSmall.setOnClickPendingIntent(R.id.notificationNext, buttonPendingIntentN);

		Intent buttonIntentB = new Intent(WIDGET_BUTTON_BACK);
		PendingIntent buttonPendingIntentB = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntentB, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.notificationBack, buttonPendingIntentB);
		mRemoteViewsSmall.setOnClickPendingIntent(R.id.notificationBack, buttonPendingIntentB);

		Intent buttonIntentCl = new Intent(WIDGET_BUTTON_CLOSE);
		PendingIntent buttonPendingIntentCl = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntentCl, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.notificationClose, buttonPendingIntentCl);
		mRemoteViewsSmall.setOnClickPendingIntent(R.id.notificationClose, buttonPendingIntentCl);

		// Build the notification with the standard content
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getApplicationContext()).setSmallIcon(R.drawable.player)
				.setContentTitle("Now playing:").setTicker(getName())
				.setContentText(getName())
				.setContentIntent(
						PendingIntent.getActivity(getApplicationContext(),
								0,
								new Intent(getApplicationContext(),
										MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

		// The notification is ongoing only while audio is playing, so it can be swiped away once
		// paused.
		if (isPlaying()) {
			mBuilder.setOngoing(true);
		} else {
			mBuilder.setOngoing(false);
		}

		Notification mNote;

		mNote = mBuilder.build();

		// Pause icons are the default and are swapped for play icons below when nothing is
		// playing.
		mRemoteViews.setImageViewResource(R.id.notificationPlay,
				R.drawable.pause_w);
		mRemoteViewsSmall.setImageViewResource(R.id.notificationPlay,
				R.drawable.ic_pause_white_48dp);

		mRemoteViews.setTextViewText(R.id.notificationTitle, getName());
		mRemoteViews.setTextColor(R.id.notificationTitle,
				getResources().getColor(R.color.textColor));

		mRemoteViewsSmall.setTextViewText(R.id.notificationTitle, getName());
		mRemoteViewsSmall.setTextColor(R.id.notificationTitle, getResources()
				.getColor(R.color.textColor));

		// The custom layouts are assigned to the notification's content-view fields after build(),
		// replacing the standard content.
		mNote.bigContentView = mRemoteViews;
		mNote.contentView = mRemoteViewsSmall;

		if (!isPlaying()) {
			mNote.bigContentView.setImageViewResource(R.id.notificationPlay,
					R.drawable.play_w);
			mNote.contentView.setImageViewResource(R.id.notificationPlay,
					R.drawable.ic_play_arrow_white_48dp);
		}

		return mNote;
	}

	/**
	 * Updates the widget first; releasing the player also drops the foreground state, and the
	 * receiver registered in addNotification is unregistered.
	 */
	@Override
	public void onDestroy() {
		sendMessageToWidget();

		if (mediaPlayer != null)
			release();
		else
			stopForeground(true);

		if (switchButtonListener != null)
			getApplicationContext().unregisterReceiver(switchButtonListener);

		super.onDestroy();
	}

	/**
	 * Static receiver whose static clickListener is the service set in addNotification; until that
	 * call, button clicks are ignored.
	 */
	public static class SwitchButtonListener extends BroadcastReceiver {
		private static OnButtonsClickListener clickListener;

		private static void setListener(OnButtonsClickListener clickListener) {
			SwitchButtonListener.clickListener = clickListener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WIDGET_BUTTON)) {
				// The play button toggles on the static started flag rather than on isPlaying.
				if (started) {
					if (clickListener != null)
						clickListener.stopPlay();
				} else {
					if (clickListener != null)
						clickListener.startPlay();
				}
			} else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
				if (clickListener != null)
					clickListener.next();
			} else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
				if (clickListener != null)
					clickListener.back();
			} else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
				if (clickListener != null)
					clickListener.close();
			}
		}
	}

	/**
	 * Releases and nulls the shared player and removes the notification; the effects are rebuilt
	 * by checkPlayer only when it next runs.
	 */
	public void release() {
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;

		stopForeground(true);
	}

	public BassBoost getBassBoost() {
		return bassBoost;
	}

	public Virtualizer getVirtualizer() {
		return virtualizer;
	}

	/**
	 * Registers this service for completion, prepared and error callbacks and asks for a partial
	 * wake lock so the CPU keeps running during playback with the screen off.
	 */
	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setLooping(false);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

	}

	@SuppressWarnings("deprecation")
	public void checkPlayer() {
		if (sharedPrefs == null) {
			sharedPrefs = SharedHelper.getSharedPreferences();
		}

		try {
			if (mediaPlayer == null || equalizer == null || bassBoost == null || virtualizer == null) {

				if (mediaPlayer != null)
					mediaPlayer.release();

				initMediaPlayer();

				equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());

				short[] bandRange = equalizer.getBandLevelRange();
				// Example: a device range of -1500 to 1500 makes getLevel(50) return 0.
				min_level = bandRange[0];
				max_level = bandRange[1];

				equalizer.setEnabled(true);
				initEqualizer();

				bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
				initBassBoost();

				virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
				initVirtualizer();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * If stop() throws, the player is released and nulled so that the next use recreates it;
	 * started is cleared in either case.
	 */
	public void stop() {
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = null;
		}
		started = false;
	}

	public void pause(boolean isInternetNotAvaliable) {

		// Creates a player if none exists so there is something to pause, then refreshes the
		// notification with the paused state.
		if (mediaPlayer == null) {
			initMediaPlayer();
		}

		if (mediaPlayer != null)
			mediaPlayer.pause();

		startForeground();

		if (musicPlayerListener != null) {
			musicPlayerListener.onStateChanged();
		}

		if (musicListener != null) {
			musicListener.onStateChanged();
		}

		if (slideListener != null)
			slideListener.onStateChanged();
		
		// started is cleared only after the listeners have been told and before the widget update
		// is broadcast.
		started = false;
		
		sendMessageToWidget();

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String TAG = "JUST_MUSIC_LOG";

		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(TAG, "unknown media playback error");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(TAG, "server connection died");
		default:
			Log.e(TAG, "generic audio playback error");
		}

		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e(TAG, "IO media error");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			Log.e(TAG, "media error, malformed");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			Log.e(TAG, "media timeout error");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			Log.e(TAG, "unsupported media content");
			break;
		default:
			Log.e(TAG, "unknown playback error");
		}

		return false;
	}

	/**
	 * Sends a blocking HEAD request on the calling thread and returns true only for a 200
	 * response; setFollowRedirects is a static setting, so redirects count as false here and for
	 * every later HttpURLConnection.
	 */
	public boolean exists(String URLName) {
		boolean result = false;

		try {
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName)
					.openConnection();
			con.setRequestMethod("HEAD");
			result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Starts the prepared track only when started is set; in every case it clears initializing and
	 * resets the volume to full, which also notifies the listeners and the Bluetooth sender.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		if (started) {
			mp.start();
			startForeground();
			started = true;

			if (musicPlayerListener != null)
				musicPlayerListener.onStateChanged();

			if (musicListener != null)
				musicListener.onStateChanged();

			if (slideListener != null)
				slideListener.onStateChanged();
		}

		initializing = false;

		setVolume(1.0f, 1.0f);
	}

	/**
	 * Presets below 10 take five percentages from EqualizerPresets, 10 and above use the five
	 * saved custom bands, and a disabled equalizer puts every band at 50 percent; exceptions are
	 * swallowed, for example when sharedPrefs is null.
	 */
	public void initEqualizer() {
		try {
			if (sharedPrefs.isEqualizerEnabled()) {

				int preset = sharedPrefs.getEqualizerPreset();

				if (preset < 10) {

					int levels[] = EqualizerPresets.getPresetBandLevel(preset);

					for (int i = 0; i < 5; i++)
						equalizer.setBandLevel((short) i, (short) getLevel(levels[i]));

				} else {

					equalizer.setBandLevel((short) 0, (short) getLevel(sharedPrefs.getBandLevel1()));
					equalizer.setBandLevel((short) 1, (short) getLevel(sharedPrefs.getBandLevel2()));
					equalizer.setBandLevel((short) 2, (short) getLevel(sharedPrefs.getBandLevel3()));
					equalizer.setBandLevel((short) 3, (short) getLevel(sharedPrefs.getBandLevel4()));
					equalizer.setBandLevel((short) 4, (short) getLevel(sharedPrefs.getBandLevel5()));
				}
			} else {

				equalizer.setBandLevel((short) 0, (short) getLevel(50));
				equalizer.setBandLevel((short) 1, (short) getLevel(50));
				equalizer.setBandLevel((short) 2, (short) getLevel(50));
				equalizer.setBandLevel((short) 3, (short) getLevel(50));
				equalizer.setBandLevel((short) 4, (short) getLevel(50));

			}
		} catch (Exception e) {

		}
	}

	/**
	 * The stored level is multiplied by 10 into a strength and the effect is enabled only for
	 * positive levels; for example, level 100 becomes 1000, the top of BassBoost's strength range.
	 */
	public void initBassBoost() {
		int level = sharedPrefs.getBassBoots();
		bassBoost.setEnabled(level > 0);
		bassBoost.setStrength((short) (level * 10));
	}

	/**
	 * Uses the same scaling as initBassBoost: a level of 30 becomes strength 300, and level 0
	 * disables the effect.
	 */
	public void initVirtualizer() {
		int level = sharedPrefs.getVirtualizer();
		virtualizer.setEnabled(level > 0);
		virtualizer.setStrength((short) (level * 10));

	}

	/**
	 * True only when an active network exists and reports both connected and available.
	 */
	private boolean internetEnabled() {
		ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
			return true;
		} else
			return false;

	}

	/**
	 * Maps a 0–100 percentage linearly onto the band range, multiplying before dividing to keep
	 * integer precision; with -1500 to 1500, 75 gives -1500 + 3000*75/100 = 750.
	 */
	private int getLevel(int level) {
		return min_level + (max_level - min_level) * level / 100;
	}

	/**
	 * Preset 11 is stored as 10, so both values select the custom-band branch of initEqualizer.
	 */
	public void setPreset(short preset) {

		if (preset != 11)
			sharedPrefs.setEqualizerPreset(preset);
		else
			sharedPrefs.setEqualizerPreset(10);

		initEqualizer();

	}

	public void enableShuffleRepeate(boolean enable) {
		this.shuffleEnabled = enable;
	}

	public boolean isShuffleEnabled() {
		return shuffleEnabled;
	}

	public int getRepeateMode() {
		return repeateMode;
	}

	public void setRepeateMode(int code) {
		repeateMode = code;
	}

	/**
	 * Clears the cover, marks the player as initializing, makes sure a player exists and resets it
	 * before choosing a source for the current index.
	 */
	private void loadTrack() throws IOException {
		cover = null;

		initializing = true;
		
		if (mediaPlayer == null) {
			checkPlayer();
		}
		if(mediaPlayer != null){
			mediaPlayer.reset();	
		}
		

		if (sounds.size() != 0) {

			if (sounds.size() == 1) {
				currentSound = 0;
			}

			if (currentSound >= sounds.size()) {
				// An out-of-range index wraps around: with 5 sounds, index 7 becomes 2.
				currentSound %= sounds.size();
			}

			Sound sound = sounds.get(currentSound);

			File song = new File(sound.getUrl());

			if (song.exists()) {

				// A local file is passed as a descriptor, and the stream is closed once
				// setDataSource and prepareAsync have returned.
				FileInputStream fileInputStream = new FileInputStream(song);
				FileDescriptor fd = fileInputStream.getFD();

				try {
					mediaPlayer.setDataSource(fd);
					mediaPlayer.prepareAsync();
					reloaded = false;
					initializing = false;
						saveToRecently();				
				} catch (Exception e) {
					
				}
				fileInputStream.close();
				
			} else {

				// A missing file with sound id 0 cannot be streamed, so playback stops and the
				// method returns without refreshing the cover.
				if (sound.getIdSound() == 0) {
					stop();
					return;
				}

				// Without a network, a remote track is not loaded; the player pauses and the
				// listeners are told.
				if (!internetEnabled()) {
					pause(true);
					if (musicPlayerListener != null)
						musicPlayerListener.onStateChanged();

					if (musicListener != null)
						musicListener.onStateChanged();

					if (slideListener != null) {
						slideListener.onStateChanged();
					}

					return;
				}

				try {

					// When isPlaylist is set, remote tracks are skipped and the player stays
					// reset.
					if (!isPlaylist){
						mediaPlayer.setDataSource(sound.getUrl());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.prepareAsync();
						reloaded = false;
						saveToRecently();
					}
				} catch (Exception e) {}
			}

			// Refreshes the notification and widget, with the cleared cover, after a source has
			// been chosen.
			setCover();
		}
	}

	public void setCurrentSounds(List<Sound> sounds) {
		this.sounds = sounds;
	}

	public void init() throws IOException {
		cover = null;

		// Starts from the requested position unless it is -1 or the list holds exactly one sound,
		// in which case index 0 is used.
		if (position != -1 && sounds.size() != 1) {
			currentSound = position;
		} else {
			currentSound = 0;
		}		

		initializing = true;

		// Listener init callbacks run before any track is loaded.
		if(musicPlayerListener != null)
			musicPlayerListener.init();
		
		if (slideListener != null) {
			slideListener.init();
		}

		if (sounds.size() != 0) {

			Sound sound = sounds.get(currentSound);

			File song = new File(sound.getUrl());

			if (song.exists()) {

				FileInputStream fileInputStream = new FileInputStream(song);
				FileDescriptor fd = fileInputStream.getFD();

				// A local file is loaded only when a player already exists; this branch never
				// creates one, yet started is still set.
				if(mediaPlayer != null){
					mediaPlayer.reset();
					mediaPlayer.setDataSource(fd);
					mediaPlayer.prepareAsync();
				}
				fileInputStream.close();
				
				reloaded = false;
				// started is set, so onPrepared begins playback as soon as preparation completes.
				started = true;

				saveToRecently();

			} else {

				if (sound.getIdSound() == 0) {
					stop();
					return;
				}

				if (!internetEnabled()) {

					pause(true);

					sendMessageToWidget();

					if (musicPlayerListener != null)
						musicPlayerListener.onStateChanged();

					if (musicListener != null)
						musicListener.onStateChanged();

					if (slideListener != null) {
						slideListener.onStateChanged();
					}

					return;
				}

				mediaPlayer.reset();

				try {
					if (!isPlaylist) {
						mediaPlayer.setDataSource(sound.getUrl());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.prepareAsync();
						reloaded = false;
						started = true;
						saveToRecently();
					}
				} catch (Exception e) {
					
				}

			}

		}

	}

	/**
	 * Needs an existing player; it then signals prepare to every listener and sends the track
	 * details over Bluetooth, ignoring any failure.
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		mediaPlayer.setVolume(leftVolume, rightVolume);

		if (musicPlayerListener != null)
			musicPlayerListener.prepare();

		if (musicListener != null)
			musicListener.prepare();

		if (slideListener != null)
			slideListener.prepare();

		try {
			BluetoothSenderUtils.bluetoothNotifyChange(getApplicationContext(),
					getCurrentSound(), currentSound, sounds.size());
		} catch (Exception e) {

		}
	}

	@Override
	public void next() {

		// next() wraps from the last track to the first regardless of the repeat mode, and shuffle
		// uses the same random pick as onCompletion.
		if (sounds == null || sounds.size() == 0) return;

		if (shuffleEnabled) {
			if (sounds == null || sounds.size() == 0) return;
			int position = random.nextInt(sounds.size());
			int tries = 0;
			while(position == currentSound && tries < 3){
				position = random.nextInt(sounds.size());
				tries++;
			}
			currentSound = position;
		} else {
			if (currentSound < sounds.size() - 1) {
				currentSound += 1;
			} else {
				currentSound = 0;
			}
		}

		// Clears reloaded so that a back press after skipping rewinds first.
		reloaded = false;

		try {
			loadTrack();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (musicPlayerListener != null)
			musicPlayerListener.onTrackChanged();

		if (musicListener != null)
			musicListener.onTrackChanged();

		if (slideListener != null)
			slideListener.onTrackChanged();

		startForeground();
		
	}

	@Override
	public void back() {
		// The first press restarts the current track, the next one moves to the previous track
		if (reloaded) {
			if (shuffleEnabled) {
				if (sounds == null || sounds.size() == 0) return;
				int position = random.nextInt(sounds.size());
				int tries = 0;
				while(position == currentSound && tries < 3){
					position = random.nextInt(sounds.size());
					tries++;
				}
				currentSound = position;
			} else {
				if (currentSound > 0) {
					currentSound -= 1;
				} else {
					// Going back from index 0 wraps to the last sound.
					currentSound = sounds.size() - 1;
				}
			}

			try {
				loadTrack();
			} catch (IOException e) {
				e.printStackTrace();
			}

			reloaded = false;

			if (musicPlayerListener != null)
				musicPlayerListener.onTrackChanged();

			if (musicListener != null)
				musicListener.onTrackChanged();

			if (slideListener != null)
				slideListener.onTrackChanged();

			startForeground();

		} else {
			// The first back press only rewinds and marks reloaded; the listeners get prepare
			// rather than onTrackChanged.
			reloaded = true;

			mediaPlayer.seekTo(0);

			if (musicPlayerListener != null)
				musicPlayerListener.prepare();

			if (musicListener != null)
				musicListener.prepare();

			if (slideListener != null)
				slideListener.prepare();
		}

	}

	@Override
	public void startPlay() {

		try {
			
			Log.d("CW3", MusicPlayerHelper.getSoundFiles().size() + "  |||  " + sounds.size() + "   |||||  " + position);

			// Creates and loads a player only when none exists, so an already-prepared player is
			// simply started.
			if (mediaPlayer == null) {
				initMediaPlayer();

				loadTrack();

			}

			if (mediaPlayer != null)
				mediaPlayer.start();


			startForeground();
			
			sendMessageToWidget();

			if (musicPlayerListener != null)
				musicPlayerListener.onStateChanged();

			if (musicListener != null)
				musicListener.onStateChanged();

			if (slideListener != null)
				slideListener.onStateChanged();

			// started is set only after the listeners have been notified; any exception in this
			// method is swallowed.
			started = true;

		} catch (Exception e) {

		}

	}

	@Override
	public void stopPlay() {
		// pause already refreshes the notification, notifies every listener and clears started, so
		// the listeners receive onStateChanged twice.
		pause(false);

		startForeground();

		if (musicListener != null)
			musicListener.onStateChanged();

		if (musicPlayerListener != null)
			musicPlayerListener.onStateChanged();

		if (slideListener != null)
			slideListener.onStateChanged();

		started = false;
	}

	/**
	 * Pauses without releasing the player, then drops the foreground state and removes the
	 * notification; it needs an existing player.
	 */
	@Override
	public void close() {
		mediaPlayer.pause();

		if (musicPlayerListener != null)
			musicPlayerListener.onStateChanged();

		if (musicListener != null)
			musicListener.onStateChanged();

		if (slideListener != null)
			slideListener.onStateChanged();

		started = false;

		stopForeground(true);
	}

	public List<Sound> getCurrentSounds() {
		return sounds;
	}

	/**
	 * Returns null when the list is empty or when the index equals its size; with 3 sounds, index
	 * 3 yields null.
	 */
	public Sound getCurrentSound() {
		return sounds.size() != 0 && sounds.size() != getCurrentSoundPosition() ? sounds
				.get(currentSound) : null;
	}

	/**
	 * Returns -1 unless the player is playing and the list is non-empty; any exception also leaves
	 * -1.
	 */
	public int getCurrentSoundId() {
		int soundId = -1;

		try {
			if (mediaPlayer.isPlaying() && sounds != null && sounds.size() > 0) {
				soundId = sounds.get(currentSound).getIdSound();
			}
		} catch (Exception e) {

		}

		return soundId;
	}

	public int getCurrentSoundPosition() {
		return currentSound;
	}

	/**
	 * Builds the "artist - title" text for the notification and needs a current sound.
	 */
	private String getName() {

		Sound sound = getCurrentSound();

		return sound.getArtist() + " - " + sound.getTitle();
	}

	/**
	 * Copies the current sound as a "recently" entry with playlist id 0, so the stored list is
	 * separate from the source Sound.
	 */
	private void saveToRecently() {
		Sound tempFromList = sounds.get(currentSound);
		Sound tempToRecently = new Sound(tempFromList.getArtist(), tempFromList.getTitle(), tempFromList.getAlbum(), 
				tempFromList.getDuration(), tempFromList.getUrl(), tempFromList.getIdSound());

		tempToRecently.setIdPlaylist(0);
		tempToRecently.setType("recently");

		try {
			List<Sound> recently = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
			boolean exist = false;

			for (Sound s : recently) {
				// A sound counts as already saved when its nonzero id or its URL matches an
				// existing entry.
				if ((tempToRecently.getIdSound() != 0 && s.getIdSound() == tempToRecently.getIdSound()) || tempToRecently.getUrl().equals(s.getUrl())) {
					exist = true;
					break;
				}
			}

			if (!exist) {
				// At capacity, the first entry the DAO returns is deleted by id, or by URL when
				// its id is 0, before inserting; for example, 20 entries at a limit of 20 stay at
				// 20.
				if (recently.size() < SharedHelper.getSharedPreferences().getRecentlyCount()) {
					HelperFactory.getHelper().getSoundDao().create(tempToRecently);
				} else {
					if(recently.get(0).getIdSound() != 0){
						HelperFactory.getHelper().getSoundDao().deleteRecentlySound(Integer.valueOf(recently.get(0).getIdSound()));
					} else {
						HelperFactory.getHelper().getSoundDao().deleteRecentlySound(recently.get(0).getUrl());
					}
					HelperFactory.getHelper().getSoundDao().create(tempToRecently);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		boolean isPlaying = false;

		try{
			// Any exception from the player is reported as not playing.
			isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
		} catch(Exception e){

		}

		return isPlaying;
	}

	/**
	 * Changes the index without loading a track; the change takes effect at the next load.
	 */
	public void currentSound(int position) {
		this.currentSound = position;
	}

	public Equalizer getEqualizer() {
		return equalizer;
	}

	/**
	 * Returns 0 when no player exists or it throws.
	 */
	public int getCurrentPosition() {
		int position = 0;

		try {
			position = mediaPlayer.getCurrentPosition();
		} catch (Exception e) {

		}

		return position;
	}

	/**
	 * seekTo and getDuration both need an existing player.
	 */
	public void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	/**
	 * Attaches only to the current player; a player recreated later by initMediaPlayer does not
	 * get this listener.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnBufferingUpdateListener(listener);
	}

	public void setIsPlaylist(boolean isPlaylist) {
		this.isPlaylist = isPlaylist;
	}

	/**
	 * Overwrites artist and title on the in-memory Sound; only musicPlayerListener and
	 * slideListener are notified.
	 */
	public void metadataUpdated(String title, String artist) {

		getCurrentSound().setArtist(artist);
		getCurrentSound().setTitle(title);

		if (musicPlayerListener != null)
			musicPlayerListener.metadataUpdated(title, artist);

		if (slideListener != null)
			slideListener.metadataUpdated(title, artist);

	}

	/**
	 * Broadcasts the standard widget-update action with no component or extras, so any receiver
	 * for that action can refresh its views.
	 */
	public void sendMessageToWidget(){
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		sendBroadcast(intent);
	}
}
