/*
 * Reports either a resulting Sound or an error message.
 */
package vortex.music.player.interfaces;

import vortex.music.player.db.tables.Sound;

public interface SongListener {
    void onSuccess(Sound sound);

    void onError(String error);
}
