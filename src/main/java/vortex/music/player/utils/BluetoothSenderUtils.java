/*
 * Sends a sticky broadcast on the music metachanged action with the given track's id, artist,
 * album, title and duration, plus its position and the list size, and always marks playback as
 * playing.
 */
package vortex.music.player.utils;

import android.content.Context;
import android.content.Intent;

import vortex.music.player.db.tables.Sound;

public class BluetoothSenderUtils {
    public static void bluetoothNotifyChange(final Context context, Sound currentSound, int songPosition, int count) {
        final Intent intent = new Intent("com.android.music.metachanged");
        intent.putExtra("id", Long.valueOf(currentSound.getIdSound()));
        intent.putExtra("artist", currentSound.getArtist());
        intent.putExtra("album", currentSound.getAlbum());
        intent.putExtra("track", currentSound.getTitle());
        intent.putExtra("playing", true);
        intent.putExtra("ListSize", count);
        intent.putExtra("duration", currentSound.getDuration());
        intent.putExtra("position", songPosition);
        // Because the broadcast is sticky, a receiver that registers later still gets the last
        // track sent.
        context.sendStickyBroadcast(intent);
    }
}
