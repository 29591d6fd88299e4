/*
 * Drives the music player screen for the track the playback service is playing, and mirrors the
 * service's state in the views. onCreateView registers the fragment as the service's player
 * listener and buffering listener. It then either starts playback of the position passed in the
 * activity's intent extras through doAction(PLAY), or wires the controls and toolbar and starts a
 * once-a-second ticker that moves the seek bar. Service callbacks (init, prepare, onTrackChanged,
 * onStateChanged, metadataUpdated, onBufferingUpdate) then refresh labels, icons, cover art and
 * buffer progress. The inflated view, several controls, the cover cache (imageUrl, imagePosition),
 * lyricsText, isStarted and the banner are static, so the static helpers hideHint, setShowBanner
 * and clearBannerView always act on the most recently inflated layout.
 */
package vortex.music.player.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.inappertising.ads.views.BannerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.MediaPlayerListener;
import vortex.music.player.interfaces.TolbarClickListener;
import vortex.music.player.mediaplayer.MediaPlayerService;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.utils.MetadataRetriever;

/**
 * One instance is at once the service's player listener, the seek bar listener, the click listener
 * for the controls and the buffering listener, so every callback below updates this fragment's
 * views.
 */
public class MediaPlayerFragment extends BaseFragment implements MediaPlayerListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Used with a UTC time zone to turn millisecond offsets into elapsed minutes and seconds, e.g.
     * 185000 ms formats as "03:05".
     */
    private static final String TIME_FORMAT = "mm:ss";

    /**
     * Set to true when the view is built with a running service and again in prepare; cleared by
     * doAction and onTrackChanged. The back, next and play buttons and onStateChanged act only
     * while it is true.
     */
    private static boolean isStarted;
    /**
     * Static so the static setShowBanner and clearBannerView can reach them; bannerLayout is
     * assigned only on the onCreateView path without intent extras.
     */
    private static BannerView bannerView;
    private static LinearLayout bannerLayout;

    private Button play;

    private SeekBar seekBar;
    private TextView time;
    private TextView allTime;

    private Toolbar toolbar;
    /**
     * Length of the current track, already formatted as "mm:ss", rewritten into allTime by
     * startListener, onProgressChanged and currentSound.
     */
    private String duration;
    private SimpleDateFormat sdf;
    private OnDialogCreateListener listener;

    /**
     * Queue of tracks that position indexes into; taken from the service, or an empty list when no
     * service exists yet.
     */
    private List<Sound> sounds;
    /**
     * Restored from saved state, then overwritten by the intent's "position" extra when the
     * activity was started with extras.
     */
    private int position;

    /**
     * True while the user drags the seek bar: the ticker then stops moving the thumb, and prepare
     * does not restart the ticker.
     */
    private boolean startedTracking;

    private Handler mHandler = new Handler();
    private TextView text;

    private static final String TAG_NAME = "TAG_NAME";
    private static final String TAG_POSITION = "position";

    /**
     * Last artist and title shown, set by initPlayer, init and currentSound.
     */
    public static String artist = null;
    public static String track = null;

    /**
     * Latest inflated layout; the static findViewById helper and hideHint search this view, not
     * the caller's own.
     */
    private static View view;
    private ImageView imageView;
    private static ImageView addToPlaylist;
    private static ImageView repeate;
    private static ImageView shuffle;
    private static ImageView equalizer;
    private static ImageView showCurrentList;

    /**
     * Action codes for doAction, kept in type; prepare re-reads the track and restarts the ticker
     * only when the last action was PLAY.
     */
    public static  final int PLAY = 0;
    public static  final int NEXT = 1;
    public static  final int PREVIOUS = 2;

    private int type;

    /**
     * Cover URL of the current track; empty means none is known, which lets setCover try embedded
     * metadata for id-0 tracks.
     */
    private static String imageUrl = "";
    /**
     * Service queue position whose cover was last requested, -1 for none; onCreateView keeps
     * imageUrl only while this still matches the service's current position.
     */
    private static int imagePosition = -1;

    /**
     * Text placed on the clipboard by the copyLyrics button; cleared on every track change, init
     * and new PLAY.
     */
    private static String lyricsText = "";
    /**
     * Set by init and reset by prepare; onStateChanged only updates the play button while it is
     * false.
     */
    private boolean inited = false;
    private TolbarClickListener menuItemClickListener;

    private static boolean isCollapsed = false;

    /**
     * A single instance is shared by every element of the hint overlay, so a tap anywhere on it
     * dismisses the whole hint.
     */
    private class HintClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideHint((MainActivity) getActivity());
        }
    }

    /**
     * Static so callers without a fragment reference can dismiss the hint. It hides the overlay in
     * the latest view if one exists, tells the activity, and records through SharedHelper that the
     * hint has been shown.
     */
    public static void hideHint(MainActivity activity) {
        if (view != null) {
            findViewById(R.id.playerHint).setVisibility(View.GONE);
        }
        activity.hidePlayerHint();
        SharedHelper.getSharedPreferences().setPlayerHintShowedFisrtTime();
    }

    public MediaPlayerFragment() {
    }

    /**
     * Both listeners are the pager's adapter. A fragment that the system recreates through the
     * no-argument constructor takes them from the adapter of the pager it is shown in.
     */
    @SuppressLint("ValidFragment")
    public MediaPlayerFragment(OnDialogCreateListener listener, TolbarClickListener menuItemClickListener) {
        this.listener = listener;
        this.menuItemClickListener = menuItemClickListener;
    }

    /**
     * Plain factory over the two-argument constructor; the listeners it gets are not kept in the
     * fragment's arguments.
     */
    public static MediaPlayerFragment newInstance(OnDialogCreateListener listener, TolbarClickListener menuItemClickListener) {
        return new MediaPlayerFragment(listener, menuItemClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads this back before the intent extras, which take precedence when
        // present.
        outState.putInt(TAG_NAME, position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only menuItemClickListener is tested, as the sign that both listeners are missing.
        // Recovery needs the container to be the ViewPager whose adapter implements both
        // interfaces, otherwise the casts throw.
        if (menuItemClickListener == null) {
            listener = (OnDialogCreateListener) ((ViewPager) container).getAdapter();
            menuItemClickListener = (TolbarClickListener) ((ViewPager) container).getAdapter();
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(TAG_NAME);
        }
        // Inflating through a themed clone of the inflater makes the layout use AppTheme whatever
        // the host activity's theme is. The static view is assigned before any call to the static
        // findViewById helper, which depends on it.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        view = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.new_music_fragment, container, false);
        text = (TextView) view.findViewById(R.id.text);
        // UTC keeps Date(0) at zero elapsed time; in a zone offset by half an hour the same value
        // would format as "30:00".
        sdf = new SimpleDateFormat(TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Registering early lets service callbacks that fire during setup reach this instance.
        if (JustMusicApplication.getSevice() != null) {
            JustMusicApplication.getSevice().setMusicPlayerListener(MediaPlayerFragment.this);
        }
        imageView = (ImageView) findViewById(R.id.cover);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        time = (TextView) findViewById(R.id.time);
        allTime = (TextView) findViewById(R.id.duration);
        play = (Button) findViewById(R.id.play);
        repeate = (ImageView) findViewById(R.id.repeat);
        shuffle = (ImageView) findViewById(R.id.shuffle);
        equalizer = (ImageView) view.findViewById(R.id.equalizer_img);
        equalizer.setOnClickListener(this);
        showCurrentList = (ImageView) view.findViewById(R.id.trackList_img);
        showCurrentList.setOnClickListener(this);
        ImageView star = (ImageView) findViewById(R.id.star);
        Button next = (Button) findViewById(R.id.next);
        Button back = (Button) findViewById(R.id.back);
        star.setOnClickListener(MediaPlayerFragment.this);
        Intent intent = getActivity().getIntent();
        intent.getDataString();
        // A non-null list is kept so that currentSound and doAction can index or size it without a
        // null check.
        if (JustMusicApplication.getSevice() != null) {
            sounds = JustMusicApplication.getSevice().getCurrentSounds();
        } else {
            sounds = new ArrayList<>();
        }
        Bundle bundle = intent.getExtras();
        // Intent-started path: only the star, equalizer and track list buttons have click
        // listeners here, and the seek bar gets its listener later through initPlayer or init.
        if (bundle != null) {
            position = bundle.getInt(MediaPlayerFragment.TAG_POSITION);
            if (JustMusicApplication.getSevice() == null) {
                return view;
            }
            // A cached cover URL is reused only for the same queue position; otherwise it is
            // cleared and the new position recorded before loading, so setCover does not show
            // another track's art.
            if (imagePosition == JustMusicApplication.getSevice().getCurrentSoundPosition()) {
                setCover();
            } else {
                imageUrl = "";
                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                setCover();
            }
            // doAction starts or reuses playback, then currentSound fills the labels from the
            // local list at once, before the service reports it is prepared.
            doAction(PLAY);
            currentSound(position);
        } else {
            play.setOnClickListener(MediaPlayerFragment.this);
            repeate.setOnClickListener(MediaPlayerFragment.this);
            shuffle.setOnClickListener(MediaPlayerFragment.this);
            next.setOnClickListener(MediaPlayerFragment.this);
            back.setOnClickListener(MediaPlayerFragment.this);
            findViewById(R.id.artist).setOnClickListener(MediaPlayerFragment.this);
            // The toolbar exists only in portrait; in landscape it stays null and the track
            // callbacks skip their menu updates.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
                toolbar.setPopupTheme(R.style.AppTheme1);
                // An error while inflating the menu or setting the icon is ignored and the rest of
                // the screen is still built.
                try {
                    toolbar.inflateMenu(R.menu.player);
                } catch (Exception | NoClassDefFoundError e) {
                }
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener != null) {
                            menuItemClickListener.onNavigationItemClick();
                        }
                    }
                });
                toolbar.setOnMenuItemClickListener(menuItemClickListener);
                toolbar.setTitle("");
                // The first menu item is hidden unless the service exists and has equalizer, bass
                // boost and virtualizer objects.
                if (JustMusicApplication.getSevice() == null || JustMusicApplication.getSevice().getEqualizer() == null || JustMusicApplication.getSevice().getBassBoost() == null || JustMusicApplication.getSevice().getVirtualizer() == null) {
                    toolbar.getMenu().getItem(0).setVisible(false);
                }
                try {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                } catch (Exception | NoClassDefFoundError e) {
                }
            } else {
                toolbar = null;
            }
            if (JustMusicApplication.getSevice() == null) {
                return view;
            }
            // Only the pause icon is set here; when not playing, the layout's default background
            // remains.
            if (JustMusicApplication.getSevice().isPlaying()) {
                play.setBackgroundResource(R.drawable.pause);
            }
            // Controls respond at once because a service already exists to act on.
            isStarted = true;
            if (imagePosition == JustMusicApplication.getSevice().getCurrentSoundPosition()) {
                setCover();
            } else {
                imageUrl = "";
                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                setCover();
            }
            bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
            // With the sliding panel expanded, any existing banner is destroyed and the activity's
            // expanded handler is run again with a null panel.
            if (((MainActivity) getActivity()).panelStateExpanded) {
                clearBannerView();
                ((MainActivity) getActivity()).onPanelExpanded(null);
            }
            // initPlayer sets the seek bar maximum and labels before the ticker starts reading
            // positions against it.
            initPlayer();
            startListener();
        }

        // 0 = repeat off, 1 = repeat one, 2 = repeat all
        switch (JustMusicApplication.getSevice().getRepeateMode()) {
            case MediaPlayerService.NO_REPEATE:
                repeate.setImageResource(R.drawable.repeatoff);
                break;
            case MediaPlayerService.REPEATE_ALL:
                repeate.setImageResource(R.drawable.repeaton);
                break;
            case MediaPlayerService.SINGLE_TRACK_REPEATE:
                repeate.setImageResource(R.drawable.repeatone);
                break;
        }
        if (JustMusicApplication.getSevice().isShuffleEnabled()) {
            shuffle.setImageResource(R.drawable.shuffleon);
        } else {
            shuffle.setImageResource(R.drawable.shuffleoff);
        }

        // Buffering percentages from the service then become secondary progress on the seek bar.
        setOnBufferingUpdateListener();

        // Each hint element gets the same handler, so a tap on any of them dismisses the hint.
        if (SharedHelper.initSharedPreferences(getActivity()).isPlayerShowedFisrtTime()) {
            view.findViewById(R.id.playerHint).setVisibility(View.VISIBLE);
        }
        HintClick click = new HintClick();
        view.findViewById(R.id.playerHint).setOnClickListener(click);
        view.findViewById(R.id.equalizerHint).setOnClickListener(click);
        view.findViewById(R.id.trackListHint).setOnClickListener(click);
        view.findViewById(R.id.gotItButton).setOnClickListener(click);

        return view;
    }

    /**
     * Shows the bitmap, or the placeholder for null. On Jelly Bean and later it also hands a
     * non-null bitmap to the service, but only while the fragment is attached.
     */
    public void setCover(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (bitmap.isRecycled()){
                bitmap.recycle();
            }
        } else {
            imageView.setImageResource(R.drawable.noartplaceholder);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null && bitmap != null) {
            JustMusicApplication.getSevice().setCover(bitmap);
        }
    }

    /**
     * Picks a cover source. For an id-0 track with no known URL, a MetadataRetriever task loads
     * embedded art and passes it, or null on error, to setCover(Bitmap). With a URL, Picasso loads
     * it into the image view and a separate fetch clears the service's cover on success. With
     * neither, nothing changes.
     */
    public void setCover() {
        final Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        if (sound != null && sound.getIdSound() == 0 && TextUtils.isEmpty(imageUrl)) {
            new MetadataRetriever(getActivity(), sound, new MetadataRetriever.OnMetadataRetrieverListener() {
                @Override
                public void onError(Sound sound) {
                    setCover(null);
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    setCover(bitmap);
                }
            }).execute();
        } else if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(getActivity()).load(imageUrl).into(imageView);
            Picasso.with(getActivity()).load(imageUrl).fetch(new Callback() {
                @Override
                public void onSuccess() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null) {
                        JustMusicApplication.getSevice().setCover(null);
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Resets the elapsed label to "00:00" and clears any ticker already queued, then runs the
     * ticker once at once. The thumb moves in whole seconds: 65432 ms from the service becomes
     * progress 65, which onProgressChanged shows as "01:05".
     */
    private void startListener() {
        time.setText(sdf.format(new Date(0)));
        allTime.setText(duration);
        mHandler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!startedTracking && JustMusicApplication.getSevice() != null) {
                    int mCurrentPosition = JustMusicApplication.getSevice().getCurrentPosition();
                    seekBar.setProgress(mCurrentPosition / 1000);
                }
                // The runnable reposts itself on mHandler every 1000 ms. Each startListener call
                // first removes the loop already running, and onDestroy removes the last one.
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.artist:
                ((MainActivity)getParentFragment().getActivity()).setSearchText(((TextView) findViewById(R.id.artist)).getText().toString());
                if (menuItemClickListener != null) {
                    menuItemClickListener.onNavigationItemClick();
                }
                break;
            case R.id.star:
                if (listener != null) {
                    listener.addSongToPlaylist(JustMusicApplication.getSevice().getCurrentSound());
                }
                break;
            case R.id.back:
                // Skip and play clicks are ignored between a new action and the service's prepare
                // callback, while isStarted is false.
                if (isStarted) {
                    doAction(PREVIOUS);
                }
                break;
            case R.id.next:
                if (isStarted) {
                    doAction(NEXT);
                }
                break;
            case R.id.play:
                if (isStarted) {
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        JustMusicApplication.getSevice().pause(true);
                        play.setBackgroundResource(R.drawable.play);
                    } else {
                        JustMusicApplication.getSevice().startPlay();
                        play.setBackgroundResource(R.drawable.pause);
                    }
                }
                break;
            case R.id.repeat:
                // Each tap moves the mode one step in the cycle off → all → one → off, updating
                // the icon and showing a toast.
                switch (JustMusicApplication.getSevice().getRepeateMode()) {
                    case MediaPlayerService.NO_REPEATE:
                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.REPEATE_ALL);
                        repeate.setImageResource(R.drawable.repeaton);
                        Toast.makeText(getActivity(), R.string.repeate_all, Toast.LENGTH_SHORT).show();
                        break;
                    case MediaPlayerService.REPEATE_ALL:
                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.SINGLE_TRACK_REPEATE);
                        repeate.setImageResource(R.drawable.repeatone);
                        Toast.makeText(getActivity(), R.string.repeate_one, Toast.LENGTH_SHORT).show();
                        break;
                    case MediaPlayerService.SINGLE_TRACK_REPEATE:
                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.NO_REPEATE);
                        repeate.setImageResource(R.drawable.repeatoff);
                        Toast.makeText(getActivity(), R.string.repeate_off, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case R.id.shuffle:
                // The service's state is read again after the toggle, so the icon and toast follow
                // what the service actually holds.
                JustMusicApplication.getSevice().enableShuffleRepeate(!JustMusicApplication.getSevice().isShuffleEnabled());
                if (JustMusicApplication.getSevice().isShuffleEnabled()) {
                    shuffle.setImageResource(R.drawable.shuffleon);
                    Toast.makeText(getActivity(), R.string.shuffle_on, Toast.LENGTH_SHORT).show();
                } else {
                    shuffle.setImageResource(R.drawable.shuffleoff);
                    Toast.makeText(getActivity(), R.string.shuffle_off, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyLyrics:
                try {
                    Sound song = JustMusicApplication.getSevice().getCurrentSound();
                    String textToCopy;
                    // Lyrics with paragraph or line-break tags are passed through Html.fromHtml to
                    // strip the markup. The clip reads "Artist - Title:", the lyrics, then an app
                    // name and the market_link string. Any exception is swallowed, so nothing is
                    // copied and no toast appears.
                    if (lyricsText.contains("<p>") || lyricsText.contains("</br>") || lyricsText.contains("<br />")) {
                        Spanned html = Html.fromHtml(lyricsText);
                        textToCopy = html.toString();
                    } else {
                        textToCopy = lyricsText;
                    }
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + ":\n" + textToCopy + "\n\nVortex Music - " + getString(R.string.market_link));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                break;
            case R.id.equalizer_img:
            case R.id.trackList_img:
                // Both panel buttons pass their own view id, so the listener tells them apart by
                // id.
                if (menuItemClickListener != null) {
                    menuItemClickListener.onPanelItemClick(v.getId());
                }
                break;
        }
    }

    /**
     * Searches the static view, so from any instance it reaches the most recently inflated layout.
     */
    private static View findViewById(int id) {
        return view.findViewById(id);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress counts seconds, so it is scaled to milliseconds before formatting, e.g. 125
        // becomes "02:05". It runs for ticker updates as well as drags, since fromUser is not
        // checked.
        time.setText(sdf.format(new Date(progress * 1000)));
        allTime.setText(duration);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startedTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the seconds on the bar back to milliseconds, e.g. progress 90 seeks to 90000
        // ms, and only then lets the ticker move the thumb again.
        JustMusicApplication.getSevice().seekTo(seekBar.getProgress() * 1000);
        startedTracking = false;
    }

    /**
     * Track durations are treated as seconds: scaled by 1000 for the label and used directly as
     * the seek bar maximum, matching the ticker's division by 1000. Nothing changes when the
     * service has no current track.
     */
    public void initPlayer() {
        Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        if (sound != null) {
            duration = sdf.format(new Date(sound.getDuration() * 1000));
            artist = sound.getArtist();
            track = sound.getTitle();
            setArtistTrack(artist, track);
            seekBar.setMax(sound.getDuration());
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    private void setArtistTrack(String artist, String track) {
        // Empty or null names fall back to fixed English placeholders; the artist is underlined
        // across its full length.
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        SpannableString content = new SpannableString(artist);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        ((TextView) findViewById(R.id.title)).setText(track);
        ((TextView) findViewById(R.id.artist)).setText(content);
    }

    @Override
    public void init() {
        // Any exception while reading the current sound leaves sound null, and then the method
        // changes nothing.
        Sound sound = null;
        try {
            sound = JustMusicApplication.getSevice().getCurrentSound();
        } catch (Exception e) {}
        if (sound != null) {
            duration = sdf.format(new Date(sound.getDuration() * 1000));
            artist = sound.getArtist();
            track = sound.getTitle();
            setArtistTrack(artist, track);
            seekBar.setMax(sound.getDuration());
            seekBar.setOnSeekBarChangeListener(this);
            // Skip buttons are given their track icons only while the service is playing.
            if (JustMusicApplication.getSevice().isPlaying()) {
                findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack);
                findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack);
                play.setBackgroundResource(R.drawable.pause);
            }
            // The cover URL and lyrics of the previous track are dropped, and the buffered part of
            // the bar is cleared.
            imageUrl = "";
            inited = true;
            lyricsText = "";
            if (seekBar != null) {
                seekBar.setSecondaryProgress(0);
            }
        }
    }

    @Override
    public void metadataUpdated(String title, String artist) {
        // Parameters arrive as title then artist and are swapped here to match setArtistTrack's
        // order.
        setArtistTrack(artist, title);
    }

    @Override
    public void onTrackChanged() {
        // Posted through runOnUiThread, which drops the work when the fragment has no activity.
        // The cover cache and lyrics are reset and the placeholder cover shown; isStarted stays
        // false until prepare.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageUrl = "";
                imagePosition = -1;
                lyricsText = "";
                isStarted = false;
                seekBar.setSecondaryProgress(0);
                setCover(null);
                initPlayer();
                Sound sound = JustMusicApplication.getSevice().getCurrentSound();
                if (toolbar != null && sound != null) {
                    // Ringtone, details, tag editor, album and artist entries are shown only for
                    // tracks whose id is 0.
                    if (sound.getIdSound() == 0) {
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(true);
                        toolbar.getMenu().findItem(R.id.details).setVisible(true);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(true);
                    } else {
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(false);
                        toolbar.getMenu().findItem(R.id.details).setVisible(false);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(false);
                    }
                }
            }
        });
    }

    @Override
    public void onStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates the play icon only while started. When paused with no connected network
                // and a track whose id is not 0, it shows a connection toast.
                if (!inited) {
                    if (isStarted) {
                        if (JustMusicApplication.getSevice().isPlaying()) {
                            play.setBackgroundResource(R.drawable.pause);
                        } else {
                            play.setBackgroundResource(R.drawable.play);
                            if (JustMusicApplication.getSevice() == null) {
                                JustMusicApplication.startService(getActivity());
                            }
                            if (!internetEnabled() && view != null && JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getCurrentSound().getIdSound() != 0) {
                                Toast.makeText(getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    inited = false;
                }
            }
        });
    }

    @Override
    public void prepare() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called by the service when the track is ready, and directly by doAction when the
                // selected track is already playing. It re-enables the controls, refreshes the
                // menu, icons and cover.
                isStarted = true;
                Sound sound = JustMusicApplication.getSevice().getCurrentSound();
                if (toolbar != null && sound != null) {
                    if (sound.getIdSound() == 0) {
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(true);
                        toolbar.getMenu().findItem(R.id.details).setVisible(true);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(true);
                    } else {
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(false);
                        toolbar.getMenu().findItem(R.id.details).setVisible(false);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(false);
                    }
                }
                findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack);
                findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack);
                if (JustMusicApplication.getSevice().isPlaying()) {
                    play.setBackgroundResource(R.drawable.pause);
                } else {
                    play.setBackgroundResource(R.drawable.play);
                }
                if (sound != null) {
                    // Id-0 tracks try embedded art first and fall back to getCover if that fails;
                    // other tracks go straight to getCover.
                    if (sound.getIdSound() == 0) {
                        new MetadataRetriever(getActivity(), sound, new MetadataRetriever.OnMetadataRetrieverListener() {
                            @Override
                            public void onError(Sound sound) {
                                getCover(sound);
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                setCover(bitmap);
                            }
                        }).execute();
                    } else {
                        getCover(sound);
                    }
                }
                // After NEXT or PREVIOUS the seek bar and ticker are not reset here; the ticker is
                // also left alone while the user is dragging.
                if (type == PLAY) {
                    initPlayer();
                    if (!startedTracking) {
                        startListener();
                    }
                }
                setOnBufferingUpdateListener();
                inited = false;
            }
        });
    }

    private void setOnBufferingUpdateListener() {
        // Registered again on prepare as well as in onCreateView, so the service again reports
        // buffering to this fragment.
        JustMusicApplication.getSevice().setOnBufferingUpdateListener(this);
    }

    private boolean internetEnabled() {
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // False when the fragment is detached or no active network is both connected and
            // available.
            return (activeNetwork != null) && activeNetwork.isConnected() && activeNetwork.isAvailable();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (JustMusicApplication.getSevice() == null) {
            JustMusicApplication.startService(getActivity());
        }
        if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getCurrentSound() != null) {
            // The percentage is mapped onto the track length in seconds, the same unit as the bar
            // maximum; e.g. 40 percent of a 250 s track gives secondary progress 100.
            seekBar.setSecondaryProgress((int) ((percent / 100f) * JustMusicApplication.getSevice().getCurrentSound().getDuration()));
        }
    }

    protected void doAction(int type) {
        // Records the action for prepare and disables the controls until the service reports the
        // track is ready.
        this.type = type;
        isStarted = false;
        switch (type) {
            case PLAY:
                try {
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        // A selection matches the playing track by id when its id is non-zero, or
                        // by URL when its id is 0. A match reuses playback: the queue and position
                        // are set, play resumes and prepare runs directly.
                        if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId() && sounds.get(position).getIdSound() != 0) ||
                                (sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()) && sounds.get(position).getIdSound() == 0)) {
                            JustMusicApplication.getSevice().setCurrentSounds(sounds);
                            JustMusicApplication.getSevice().currentSound(position);
                            JustMusicApplication.getSevice().startPlay();
                            prepare();
                        } else {
                            // A different track is selected: the cover and lyrics cache is
                            // cleared, playback stops and the service reinitializes at the chosen
                            // position.
                            imageUrl = "";
                            imagePosition = -1;
                            lyricsText = "";
                            JustMusicApplication.getSevice().stop();
                            JustMusicApplication.getSevice().setInitPosition(position);
                            JustMusicApplication.getSevice().init();
                        }
                    } else {
                        // Nothing is playing: the local list becomes the service queue and
                        // playback is initialized at position.
                        imageUrl = "";
                        imagePosition = -1;
                        lyricsText = "";
                        JustMusicApplication.getSevice().setCurrentSounds(sounds);
                        JustMusicApplication.getSevice().setInitPosition(position);
                        JustMusicApplication.getSevice().init();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case NEXT:
                // Next and previous are left to the service; isStarted stays false until its
                // prepare callback.
                JustMusicApplication.getSevice().next();
                break;
            case PREVIOUS:
                JustMusicApplication.getSevice().back();
                break;
        }
    }

    public void currentSound(int index) {
        // If the index lies past the end of the local list, the service's list is used instead.
        // Any failure below leaves the labels as they were.
        if (index >= sounds.size()) {
            sounds = JustMusicApplication.getSevice().getCurrentSounds();
        }
        try {
            artist = sounds.get(index).getArtist();
            track = sounds.get(index).getTitle();
            setArtistTrack(artist, track);
            // Durations are in seconds, so 212 formats as "03:32"; the elapsed label is reset to
            // "00:00" alongside it.
            duration = sdf.format(new Date(sounds.get(index).getDuration() * 1000));

            time.setText(sdf.format(new Date(0)));
            allTime.setText(duration);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Implemented by the pager's adapter; the star button passes it the service's current sound.
     */
    public interface OnDialogCreateListener {
        void addSongToPlaylist(Sound sound);
    }

    /**
     * Static, so it acts on the last view that set bannerLayout. Showing creates the banner once
     * from MainActivity and adds it; hiding hides the layout and destroys the banner. Any
     * exception is swallowed, leaving the banner as far as the call got.
     */
    public static void setShowBanner(boolean isVisible) {
        try {
            if (isVisible) {
                if (bannerView == null) {
                    bannerView = MainActivity.getBanner();
                    bannerLayout.addView(bannerView);
                }
                if (bannerLayout.getVisibility() != View.VISIBLE) {
                    bannerLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (bannerLayout.getVisibility() == View.VISIBLE) {
                    bannerLayout.setVisibility(View.GONE);
                }
                clearBannerView();
            }
        } catch (Exception e){}
    }

    /**
     * Drops the runnable when the fragment is detached, so callbacks that arrive after detaching
     * do nothing.
     */
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Clearing the static reference lets the next setShowBanner(true) fetch and add a new banner.
     */
    public static void clearBannerView() {
        if (bannerView != null) {
            bannerLayout.removeAllViews();
            bannerView.destroy();
            bannerView = null;
        }
    }

    /**
     * Expects a non-null sound. It records the current queue position and stores the sound's cover
     * URL when present; without one, imageUrl stays as it was and setCover picks the source from
     * that.
     */
    public void getCover(Sound sound) {
        if (TextUtils.isEmpty(sound.getCover())) {
            imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
            setCover();
        } else {
            imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
            imageUrl = sound.getCover();
            setCover();
        }
    }
}
