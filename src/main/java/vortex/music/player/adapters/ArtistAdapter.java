/*
 * Shows one row per key of a SoundMap in the map's sorted key order, with the key and how many
 * sounds its list holds. The keys are copied into names when a map is set, and each bind looks the
 * list up again by key. A tap hands the key and its list to ArtistListener.open. In folder mode
 * the hide button stores the folder as not shown through SharedHelper, then calls
 * ArtistListener.hide; the adapter leaves its own list unchanged.
 */
package vortex.music.player.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vortex.music.player.R;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.utils.SoundMap;

/**
 * Lists the groups of a SoundMap (artists, albums or folders) in key order, each with its number
 * of songs. A tap opens the group; in folder mode a row also offers to hide its folder.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    public interface ArtistListener {
        /**
         * Receives the tapped row's key and the list object the map holds for that key.
         */
        void open(String name, List<Sound> sounds);

        /**
         * Called with no arguments after the folder's flag has been written, so the listener
         * decides how to refresh.
         */
        void hide();
    }

    private final Context context;
    private final ArtistListener listener;
    private final boolean isFolder;
    private SoundMap<String, List<Sound>> soundMap;
    /**
     * Row i is names.get(i), so names and soundMap must hold the same keys.
     */
    private List<String> names;

    public ArtistAdapter(Context context, ArtistListener listener, SoundMap<String, List<Sound>> soundMap, boolean isFolder) {
        this.context = context;
        this.listener = listener;
        this.isFolder = isFolder;
        setSoundMap(soundMap);
    }

    /**
     * Does not notify the RecyclerView, so a caller that swaps maps after the first layout has to
     * request the refresh itself.
     */
    public void setSoundMap(SoundMap<String, List<Sound>> soundMap) {
        this.soundMap = soundMap;
        names = new ArrayList<>(soundMap.keySet());
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public ArtistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArtistAdapter.ViewHolder holder, int position) {
        final String name = names.get(position);
        final List<Sound> sounds = soundMap.get(name);
        holder.name.setText(name);
        // For a key with 3 sounds the text is "3 " followed by the songs string.
        holder.count.setText(sounds.size() + " " + context.getString(R.string.songs));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.open(name, sounds);
            }
        });
        holder.hide.setVisibility(isFolder ? View.VISIBLE : View.GONE);
        holder.hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before the listener runs, so a reload triggered from hide
                // already sees the folder hidden.
                SharedHelper.initSharedPreferences(context).setShowFolders(name, false);
                listener.hide();
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, count;
        View hide;

        ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            count = (TextView) v.findViewById(R.id.count);
            hide = v.findViewById(R.id.hide);
        }
    }
}
