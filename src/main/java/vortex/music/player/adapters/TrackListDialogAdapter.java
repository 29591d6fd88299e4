/*
 * Supplies rows for a dialog list of the playback service's current sounds, reusing the song row
 * layout without its cover or menu. Each row shows title, artist and an mm:ss duration. The
 * equalizer animates on the row whose position matches the service's current position while it
 * plays.
 */
package vortex.music.player.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.db.tables.Sound;

public class TrackListDialogAdapter extends ArrayAdapter {

    /**
     * Taken from the service when the adapter is built, so the service must exist at that point. A
     * null list is replaced with an empty one in the constructor.
     */
    private List<Sound> sounds = JustMusicApplication.getSevice()
            .getCurrentSounds();

    private final SimpleDateFormat sdf;

    public TrackListDialogAdapter(Context context) {

        // The resource id is 0 because getView inflates its own layout. getCount is overridden, so
        // ArrayAdapter's internal list is not used.
        super(context, 0);
        if (sounds == null) {
            sounds = new ArrayList<>();
        }
        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public int getCount() {
        return sounds.size();
    }
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call, so convertView is never reused.
        View view = View.inflate(getContext(), R.layout.songs_layout, null);
        view.findViewById(R.id.cover).setVisibility(View.GONE);
        view.findViewById(R.id.popupLayout).setVisibility(View.GONE);
        Sound sound = sounds.get(position);
        ((TextView)view.findViewById(R.id.songName))
                .setText(sound.getTitle());
        ((TextView)view.findViewById(R.id.artist))
                .setText(sound.getArtist());
        ((TextView)view.findViewById(R.id.length)).setText(sdf.format(new Date(sound.getDuration() * 1000)));
        final ImageView play = (ImageView)view.findViewById(R.id.playingSong);
        play.setBackgroundResource(R.drawable.equalizer_white_animation);
        // The playing row is matched by its position in the current list, not by URL as in the
        // song list.
        if (JustMusicApplication.getSevice().isPlaying()
                && JustMusicApplication.getSevice().getCurrentSound() != null
                && JustMusicApplication.getSevice().getCurrentSoundPosition() == position) {
            AnimationDrawable frameAnimation = (AnimationDrawable) play.getBackground();
            play.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            play.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
