/*
 * Callbacks for a song list's long-press selection (start, continue with the selected list,
 * finish), for starting the player and for a per-song dialog.
 */
package vortex.music.player.interfaces;

import java.util.List;

import vortex.music.player.db.tables.Sound;

public interface OnAdapterClickListener {
    void onLongClickStart(Sound sound, OnAdapterLongClickListener listener, boolean canDelete);

    void onLongClickContinue(List<Sound> selectedFiles);

    void onLongClickFinish();

    void startPlayer();

    void startDialog(Sound sound);
}
