/*
 * Shows a bottom mini-player panel above the main layout. When the window becomes visible it
 * registers itself with the playback service as its listener. The service's callbacks (init,
 * prepare, onTrackChanged, onStateChanged, metadataUpdated) post UI changes through post(), so
 * views are touched on the UI thread. The panel and the bottom padding of mainLayout are set to
 * the panel height while a track exists and to zero otherwise. A static isStarted flag, set once a
 * track is ready, gates the play and next buttons.
 */
package vortex.music.player.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.fragments.MediaPlayerFragment;
import vortex.music.player.interfaces.MediaPlayerListener;
import vortex.music.player.sharedpreferences.SharedHelper;

public class SlidingLayout extends SlidingUpPanelLayout implements View.OnClickListener, MediaPlayerListener {

    /**
     * Static, so a single listener is shared by all instances; it is called after each metadata
     * update.
     */
    private static SongUpdated songUpdated;
    /**
     * Static flag shared across instances: true once a track is loaded or prepared, false when the
     * service has no current sound; onClick ignores taps while it is false.
     */
    private static boolean isStarted = false;

    public static void setSongUpdatedListener(SongUpdated listener) {
        songUpdated = listener;
    }

    public interface SongUpdated {
        void songUpdated();
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Evaluated after the superclass constructor, when resources are available; getDimension
     * returns pixels, and the cast drops any fraction.
     */
    private final int DEFAULT_PANEL_HEIGHT = (int) getResources().getDimension(R.dimen.panel_height);

    /**
     * Reads the static artist and track from MediaPlayerFragment; a null value leaves the current
     * text unchanged.
     */
    private void setTitleArtist() {
        if (MediaPlayerFragment.artist != null) {
            ((TextView) findViewById(R.id.artistSong)).setText(MediaPlayerFragment.artist);
        }
        if (MediaPlayerFragment.track != null) {
            ((TextView) findViewById(R.id.nameSong)).setText(MediaPlayerFragment.track);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Registration and the state refresh happen only when the window becomes visible and the
        // service exists; otherwise nothing changes.
        if (visibility == View.VISIBLE && JustMusicApplication.getSevice() != null) {

            JustMusicApplication.getSevice().setSlideListener(this);
            if (JustMusicApplication.getSevice().getCurrentSound() != null) {
                setPanelHeight(DEFAULT_PANEL_HEIGHT);
                findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
                setTitleArtist();
                setPanelHeight(DEFAULT_PANEL_HEIGHT);
                findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
                isStarted = true;
            } else {
                // With no current sound the panel is collapsed to zero height and the padding
                // removed, so mainLayout fills the space.
                setPanelHeight(0);
                findViewById(R.id.mainLayout).setPadding(0, 0, 0, 0);
                setPanelState(PanelState.COLLAPSED);
                isStarted = false;
            }

            if (SharedHelper.getSharedPreferences() != null)
                findViewById(R.id.top).setBackgroundColor(getResources().getColor(R.color.actionbar_color));
            if (!JustMusicApplication.getSevice().isPlaying())
                findViewById(R.id.playMini).setBackgroundResource(R.drawable.play_w);
            else
                findViewById(R.id.playMini).setBackgroundResource(R.drawable.pause_w);
            findViewById(R.id.playMini).setOnClickListener(this);
            findViewById(R.id.nextMini).setOnClickListener(this);
        }
    }

    @Override
    public void onTrackChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                // Shows the progress bar while the new track loads; prepare hides it again.
                findViewById(R.id.progressBar).setVisibility(VISIBLE);
                if (!JustMusicApplication.getSevice().isPlaying())
                    findViewById(R.id.playMini).setBackgroundResource(R.drawable.play_w);
                else
                    findViewById(R.id.playMini).setBackgroundResource(R.drawable.pause_w);
                setTitleArtist();
            }
        });
    }

    @Override
    public void onStateChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                // Title and artist are refreshed only when playback is running; a pause changes
                // only the icon.
                if (!JustMusicApplication.getSevice().isPlaying())
                    findViewById(R.id.playMini).setBackgroundResource(R.drawable.play_w);
                else {
                    findViewById(R.id.playMini).setBackgroundResource(R.drawable.pause_w);
                    setTitleArtist();
                }
            }
        });
    }

    @Override
    public void prepare() {
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar).setVisibility(GONE);
                setPanelHeight(DEFAULT_PANEL_HEIGHT);
                findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
                // Marks the player ready, which enables the mini buttons in onClick.
                isStarted = true;

                if(SharedHelper.getSharedPreferences().isPlayerShowedFisrtTime()) {
                    findViewById(R.id.hintLayout).setVisibility(VISIBLE);
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        LinearLayout hintLandscapeLayout = (LinearLayout) findViewById(R.id.hintLandscapeLayout);
                        // The landscape hint view may be absent from the current layout, so it is
                        // shown only when it is found.
                        if(hintLandscapeLayout!=null)
                            hintLandscapeLayout.setVisibility(VISIBLE);
                    }
                }
            }
        });

    }


    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Taps are dropped until a track has been loaded or prepared.
        if (isStarted)
            switch (v.getId()) {
                case R.id.playMini:
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        JustMusicApplication.getSevice().pause(true);
                        // The icon is switched at once rather than waiting for onStateChanged.
                        findViewById(R.id.playMini).setBackgroundResource(R.drawable.play_w);
                    } else {
                        JustMusicApplication.getSevice().startPlay();
                        findViewById(R.id.playMini).setBackgroundResource(R.drawable.pause_w);
                    }
                    break;
                case R.id.nextMini:
                    JustMusicApplication.getSevice().next();
                    break;
            }
    }

    @Override
    public void init() {
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar).setVisibility(VISIBLE);
                setTitleArtist();
                setPanelHeight(DEFAULT_PANEL_HEIGHT);
                findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
                // In landscape, the tab list in MainActivity gets a bottom margin equal to the
                // panel height so the panel does not cover it; the cast expects a FrameLayout
                // parent.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && MainActivity.tabRecyclerLayout!=null){
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)MainActivity.tabRecyclerLayout.getLayoutParams();
                    params.setMargins(0,0,(int)getResources().getDimension(R.dimen.recycler_tab_margin_right),DEFAULT_PANEL_HEIGHT);
                    MainActivity.tabRecyclerLayout.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public void metadataUpdated(final String title, final String artist) {
        post(new Runnable() {
            @Override
            public void run() {
                // Empty or null values keep the text already shown, so partial metadata only
                // overwrites the fields it carries.
                if (!TextUtils.isEmpty(title))
                    ((TextView) findViewById(R.id.nameSong)).setText(title);
                if (!TextUtils.isEmpty(artist))
                    ((TextView) findViewById(R.id.artistSong)).setText(artist);
                if (songUpdated != null)
                    songUpdated.songUpdated();
            }
        });
    }
}
